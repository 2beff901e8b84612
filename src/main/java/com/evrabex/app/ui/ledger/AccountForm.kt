package com.evrabex.app.ui.ledger

/** Chart-of-accounts add/edit form state. */
data class AccountForm(
    val editingId: String? = null,
    val code: String = "",
    val name: String = "",
    val type: AccountTypeOption = AccountTypeOption.ASSET,
    val category: String = AccountTypeOption.ASSET.categories.first(),
)
