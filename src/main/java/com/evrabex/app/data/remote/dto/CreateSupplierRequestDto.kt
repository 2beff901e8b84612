/*
 * Serializable supplier-creation body: only name is required; optional fields default to null and
 * openingBalance to 0.0.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateSupplierRequestDto(
    val name: String,
    val phone: String? = null,
    val email: String? = null,
    val contactPerson: String? = null,
    val address: String? = null,
    val openingBalance: Double = 0.0,
    val notes: String? = null,
)
