package com.evrabex.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Customer khata response. Customer, balances and transactions may come nested
 * under `data` or at the response top level; the resolved properties prefer `data`.
 */
@Serializable
data class CustomerKhataResponseDto(
    val success: Boolean? = null,
    val data: CustomerKhataDataDto? = null,
    val customer: KhataCustomerInfoDto? = null,
    val openingBalance: String? = null,
    val outstanding: String? = null,
    val total: Int = 0,
    val page: Int = 1,
    val limit: Int = 20,
    val transactions: List<KhataTransactionDto> = emptyList(),
) {
    /**
     * Never null: falls back to a placeholder customer when neither location supplies one.
     */
    val resolvedCustomer: KhataCustomerInfoDto
        get() = data?.customer ?: customer ?: KhataCustomerInfoDto("", "")

    /**
     * Absent balances resolve to "0.00".
     */
    val resolvedOpeningBalance: String
        get() = data?.openingBalance ?: openingBalance ?: "0.00"

    val resolvedOutstanding: String
        get() = data?.outstanding ?: outstanding ?: "0.00"

    val resolvedTotal: Int
        get() = data?.total ?: total

    /**
     * A non-null transaction list under `data` wins even when empty; the top-level list is used
     * only when that list or `data` is null.
     */
    val resolvedTransactions: List<KhataTransactionDto>
        get() = data?.transactions ?: transactions
}
