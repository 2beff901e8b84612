/*
 * Renders a supplier's details as a bold name row with a status pill, then optional label rows,
 * then the outstanding amount. The profile is fixed at construction, but the amount reads uiState
 * on each composition, so a khata arriving in the state changes the shown figure.
 */
package com.evrabex.app.ui.supplier

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.evrabex.app.domain.model.SupplierProfile
import com.evrabex.app.ui.components.LabelValueRow
import com.evrabex.app.ui.components.StatusPill
import com.evrabex.app.ui.components.formatTaka
import com.evrabex.app.ui.theme.errorRed

internal class SupplierInfoSectionContent(
    private val supplier: SupplierProfile,
    private val uiState: State<SupplierDetailUiState>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1F) gives the name the row's remaining width, which pushes the status pill to
            // the right end.
            Text(
                text = supplier.name,
                modifier = Modifier.weight(1F),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            StatusPill(supplier.status)
        }
        // Optional fields are shown only when present
        supplier.supplierCode?.let {
            LabelValueRow("\u0995\u09cb\u09a1", it)
        }
        supplier.phone?.let {
            LabelValueRow("\u09ab\u09cb\u09a8", it)
        }
        supplier.contactPerson?.let {
            LabelValueRow("\u09af\u09cb\u0997\u09be\u09af\u09cb\u0997", it)
        }
        supplier.address?.let {
            LabelValueRow("\u09a0\u09bf\u0995\u09be\u09a8\u09be", it)
        }
        // Falls back to the opening balance until the khata is loaded
        val outstanding = uiState.value.khata?.outstanding ?: supplier.openingBalance
        LabelValueRow("\u09b8\u09be\u09aa\u09cd\u09b2\u09be\u09af\u09bc\u09be\u09b0\u09c7\u09b0 \u09aa\u09be\u0993\u09a8\u09be", formatTaka(outstanding), errorRed, true)
    }
}
