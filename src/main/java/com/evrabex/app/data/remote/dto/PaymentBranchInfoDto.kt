/*
 * Decodes a branch reference whose id and name are both required fields.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PaymentBranchInfoDto(
    val id: String,
    val name: String
)
