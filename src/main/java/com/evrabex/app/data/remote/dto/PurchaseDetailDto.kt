/*
 * Carries one purchase decoded from a remote response: its amounts, note, creation time, supplier
 * and branch references, and item lines.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to an empty string, 0.0, null or an empty
 * list instead of failing; the six amounts are decoded with LenientDoubleSerializer.
 */
@Serializable
data class PurchaseDetailDto(
    val id: String = "",
    val purchaseNumber: String = "",
    val status: String = "",
    @Serializable(with = LenientDoubleSerializer::class) val subtotal: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class) val discount: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class) val tax: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class) val freight: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class) val total: Double = 0.0,
    @Serializable(with = LenientDoubleSerializer::class) val paidAmount: Double = 0.0,
    val note: String? = null,
    val createdAt: String? = null,
    val supplier: NamedRefDto? = null,
    val branch: NamedRefDto? = null,
    val items: List<PurchaseDetailItemDto> = emptyList()
)
