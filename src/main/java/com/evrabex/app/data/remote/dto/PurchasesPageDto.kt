/*
 * A page of PurchaseDto with optional meta; absent data gives an empty list.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PurchasesPageDto(
    val success: Boolean? = true,
    val data: List<PurchaseDto> = emptyList(),
    val meta: PageMetaDto? = null,
)
