/*
 * Orders account items ascending by code; compareValues ranks any null code first.
 */
package com.evrabex.app.data.repository

import com.evrabex.app.domain.model.AccountItem

internal class AccountCodeComparator : Comparator<AccountItem> {
    override fun compare(a: AccountItem, b: AccountItem): Int = compareValues(a.code, b.code)
}
