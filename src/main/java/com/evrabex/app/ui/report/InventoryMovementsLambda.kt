/*
 * Renders one label and value row per stock movement of an inventory report inside a Compose
 * column, or a short notice when the report has no movements.
 */
package com.evrabex.app.ui.report

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.evrabex.app.domain.model.InventoryReport
import com.evrabex.app.ui.components.LabelValueRow

/** Stock movement rows of the inventory report card. */
internal class InventoryMovementsLambda(private val report: InventoryReport) {
    @Composable
    fun invoke(scope: ColumnScope) {
        // The notice and the loop both run, and an empty list makes the loop draw nothing, so only
        // the notice shows.
        if (report.movements.isEmpty()) {
            Text("কোনো তথ্য নেই", fontSize = 13.sp)
        }
        // The amount drops trailing zeros, so 12.500 shows as 12.5, and a null secondary count is
        // printed as 0.
        report.movements.forEach { m ->
            LabelValueRow(
                label = movementLabel(m.label),
                value = "${m.amount.stripTrailingZeros().toPlainString()} (${m.secondary?.toPlainString() ?: "0"} বার)",
            )
        }
    }
}
