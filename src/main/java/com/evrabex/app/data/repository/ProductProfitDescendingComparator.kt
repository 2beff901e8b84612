/*
 * Orders product profit rows by gross profit, highest first, because b is compared before a.
 */
package com.evrabex.app.data.repository

import com.evrabex.app.domain.model.ProductProfitRow

internal class ProductProfitDescendingComparator : Comparator<ProductProfitRow> {
    override fun compare(a: ProductProfitRow, b: ProductProfitRow): Int =
        compareValues(b.grossProfit, a.grossProfit)
}
