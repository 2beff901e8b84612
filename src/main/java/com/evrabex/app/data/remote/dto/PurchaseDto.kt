/*
 * A purchase as the server returns it. All five money fields use LenientDoubleSerializer, so each
 * accepts a number or a numeric string and falls back to 0.0; branch and supplier carry nested
 * NamedRefDto objects next to their id fields.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseDto(
    val id: String = "",
    val purchaseNumber: String = "",
    val branchId: String = "",
    val supplierId: String? = null,
    val status: String = "",
    @Serializable(with = LenientDoubleSerializer::class) val subtotal: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class) val discount: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class) val tax: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class) val freight: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class) val total: Double = 0.0,
    val note: String? = null,
    val createdAt: String? = null,
    val branch: NamedRefDto? = null,
    val supplier: NamedRefDto? = null,
)
