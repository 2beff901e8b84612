package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to these defaults; amounts stay strings as sent. A missing customer or
 * balance is null, so the response's top-level value can stand in for it.
 */
@Serializable
data class CustomerKhataDataDto(
    val customer: KhataCustomerInfoDto? = null,
    val openingBalance: String? = null,
    val outstanding: String? = null,
    val total: Int? = null,
    val page: Int = 1,
    val limit: Int = 20,
    val transactions: List<KhataTransactionDto> = emptyList(),
)
