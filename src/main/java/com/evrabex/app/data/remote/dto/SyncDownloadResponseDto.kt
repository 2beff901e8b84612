/*
 * One page of sync download data, with a cursor and a more-pages flag.
 */
package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization fills any missing key with an empty string,
 * false or an empty list.
 */
@Serializable
data class SyncDownloadResponseDto(
    val serverTime: String = "",
    val nextCursor: String = "",
    val hasMore: Boolean = false,
    val customers: List<CustomerDto> = emptyList(),
    val categories: List<CategoryDto> = emptyList(),
    val products: List<ProductDto> = emptyList(),
    val sales: List<SaleDto> = emptyList()
)
