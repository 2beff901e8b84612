/*
 * Wraps a single BranchDto; data is required, success and message are optional.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class BranchEnvelopeDto(
    val success: Boolean? = true,
    val message: String? = null,
    val data: BranchDto,
)
