/*
 * Update body carrying only isActive, which is null unless it is set.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateExpenseCategoryRequestDto(
    val isActive: Boolean? = null,
)
