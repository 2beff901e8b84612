package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to these defaults; amounts stay strings as sent.
 */
@Serializable
data class CustomerKhataDataDto(
    val customer: KhataCustomerInfoDto = KhataCustomerInfoDto("", ""),
    val openingBalance: String = "0.00",
    val outstanding: String = "0.00",
    val total: Int = 0,
    val page: Int = 1,
    val limit: Int = 20,
    val transactions: List<KhataTransactionDto> = emptyList(),
)
