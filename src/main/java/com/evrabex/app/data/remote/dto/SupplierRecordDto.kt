/*
 * A supplier as read from the server; openingBalance decodes leniently from a number or a numeric
 * string, status defaults to ACTIVE, and other absent keys give empty or null.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SupplierRecordDto(
    val id: String = "",
    val name: String = "",
    val supplierCode: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val contactPerson: String? = null,
    val address: String? = null,
    val notes: String? = null,
    @Serializable(with = LenientDoubleSerializer::class) val openingBalance: Double = 0.0,
    val status: String = "ACTIVE",
)
