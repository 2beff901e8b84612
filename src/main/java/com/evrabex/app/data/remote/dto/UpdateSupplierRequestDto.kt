/*
 * Supplier update body; name is required and the other fields default to null.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateSupplierRequestDto(
    val name: String,
    val phone: String? = null,
    val email: String? = null,
    val contactPerson: String? = null,
    val address: String? = null,
    val notes: String? = null,
)
