/*
 * Serializable page of suppliers; missing fields decode to defaults: success true, no suppliers,
 * no page metadata.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SuppliersPageDto(
    val success: Boolean? = true,
    val data: List<SupplierDto> = emptyList(),
    val meta: PageMetaDto? = null,
)
