/*
 * Serializable product record: a missing sku decodes as null, and a missing unit decodes as "pcs".
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SaleItemProductDto(
    val id: String,
    val name: String,
    val sku: String? = null,
    val unit: String = "pcs"
)
