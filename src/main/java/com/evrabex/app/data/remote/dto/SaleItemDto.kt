/*
 * Holds one sale line in the form that kotlinx.serialization reads from and writes to JSON.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing id, costPrice, discountAmount, taxAmount or product keys decode to their defaults, while
 * a missing productId, quantity, unitPrice or lineTotal makes decoding fail.
 */
@Serializable
data class SaleItemDto(
    @SerialName("id")              val id: String?       = null,
    @SerialName("productId")       val productId: String,
    @SerialName("quantity")        val quantity: Double,
    @SerialName("unitPrice")       val unitPrice: Double,
    @SerialName("costPrice")       val costPrice: Double?= null,
    @SerialName("discountAmount")  val discountAmount: Double = 0.0,
    @SerialName("taxAmount")       val taxAmount: Double      = 0.0,
    @SerialName("lineTotal")       val lineTotal: Double,
    @SerialName("product")         val product: SaleItemProductDto? = null,
)
