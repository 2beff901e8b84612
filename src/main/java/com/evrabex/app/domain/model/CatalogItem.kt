/*
 * Catalog product entry with a selling price, a status string and optional SKU, barcode and unit.
 */
package com.evrabex.app.domain.model

import java.math.BigDecimal

data class CatalogItem(
    val id: String,
    val name: String,
    val sku: String?,
    val barcode: String?,
    val sellingPrice: BigDecimal,
    val unit: String?,
    val status: String,
)
