/*
 * Deserialized profitability response pairing a summary with per-product items; both fields have
 * defaults, so a payload missing either key still decodes.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ProductProfitabilityDto(
    val summary: ProductProfitSummaryDto = ProductProfitSummaryDto(),
    val products: List<ProductProfitItemDto> = emptyList(),
)
