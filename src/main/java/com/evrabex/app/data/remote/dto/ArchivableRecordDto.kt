package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * A minimal projection of an archivable record.
 */
@Serializable
data class ArchivableRecordDto(
    val id: String = "",
    val name: String = "",
    val sku: String? = null,
    val barcode: String? = null,
    @Serializable(with = LenientDoubleSerializer::class) val sellingPrice: Double = 0.0,
    val unit: String? = null,
    val status: String = ""
)
