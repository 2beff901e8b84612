/*
 * Renders the two summary rows of an inventory report: the total quantity as a plain decimal, and
 * the estimated value formatted as taka in bold.
 */
package com.evrabex.app.ui.report

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.evrabex.app.domain.model.InventoryReport
import com.evrabex.app.ui.components.LabelValueRow
import com.evrabex.app.ui.components.formatTaka

/** Summary rows of the inventory report card. */
internal class InventoryRowsLambda(private val report: InventoryReport) {
    @Composable
    fun invoke(scope: ColumnScope) {
        // stripTrailingZeros followed by toPlainString turns 100.00 into 100 instead of 1E+2.
        LabelValueRow("মোট পরিমাণ", report.totalQuantity.stripTrailingZeros().toPlainString())
        LabelValueRow("আনুমানিক মূল্য", formatTaka(report.estimatedValue), bold = true)
    }
}
