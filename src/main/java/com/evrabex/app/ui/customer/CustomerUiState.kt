/*
 * Holds the customer screen's UI state in one immutable value: search text, refresh and save
 * flags, optional error and success messages, and the add-customer form fields.
 */
package com.evrabex.app.ui.customer

/**
 * Every form field, including credit limit and opening balance, is stored as raw text; the two
 * amounts start as "0" rather than empty.
 */
data class CustomerUiState(
    val searchQuery: String = "",
    val isRefreshing: Boolean = false,
    val isAddCustomerDialogVisible: Boolean = false,
    val isSavingCustomer: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null,
    val newCustomerName: String = "",
    val newCustomerPhone: String = "",
    val newCustomerEmail: String = "",
    val newCustomerNotes: String = "",
    val newCustomerCreditLimit: String = "0",
    val newCustomerOpeningBalance: String = "0"
)
