/*
 * Serializable transfer result; absent fields decode to an empty transferId and a null createdAt.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class StockTransferResultDto(
    val transferId: String = "",
    val createdAt: String? = null,
)
