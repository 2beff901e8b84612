/*
 * Holds the product of a purchase detail item, decoded with kotlinx.serialization.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when id, name or unit is absent.
 */
@Serializable
data class PurchaseDetailItemProductDto(
    val id: String = "",
    val name: String = "",
    val unit: String? = null
)
