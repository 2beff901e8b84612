/*
 * Renders one purchase's detail screen as a scrollable column: a header card with the purchase's
 * own fields, an items card, then a full-width cancel button. Item rendering is handed to
 * PurchaseDetailSectionContent, and the button sends clicks to the view model.
 */
package com.evrabex.app.ui.purchase

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evrabex.app.domain.model.PurchaseDetail
import com.evrabex.app.ui.components.LabelValueRow
import com.evrabex.app.ui.components.SectionCard
import com.evrabex.app.ui.components.StatusPill
import com.evrabex.app.ui.components.formatIsoDate
import com.evrabex.app.ui.theme.errorRed

/**
 * Draws nothing while purchase is null. Reading uiState.value recomposes this screen
 * whenever isWorking changes.
 */
@Composable
internal fun PurchaseDetailContent(
    purchase: PurchaseDetail?,
    viewModel: PurchaseDetailViewModel,
    uiState: State<PurchaseDetailUiState>,
) {
    // detail screen: summary card + items card + cancel button
    if (purchase == null) return
    // verticalScroll comes before padding, so the 16dp padding sits inside the scrolled content
    // and scrolls with it.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SectionCard(title = purchase.purchaseNumber) {
            StatusPill(purchase.status)
            // A null supplier or branch name shows "-", so these rows always appear.
            LabelValueRow("সাপ্লায়ার", purchase.supplierName ?: "-")
            LabelValueRow("শাখা", purchase.branchName ?: "-")
            LabelValueRow("তারিখ", formatIsoDate(purchase.createdAt))
            // The note row is left out entirely when note is null.
            purchase.note?.let { LabelValueRow("নোট", it) }
        }

        SectionCard(title = "\u09aa\u09a3\u09cd\u09af") {
            // with makes a new PurchaseDetailSectionContent the receiver, so its Content() member
            // runs inside this card each time the card recomposes.
            with(PurchaseDetailSectionContent(purchase)) { Content() }
        }

        // remember keyed on viewModel keeps one bound reference across recompositions; the button
        // is enabled only when the purchase is cancellable and no work is in progress.
        Button(
            onClick = remember(viewModel) { viewModel::showCancelDialog },
            modifier = Modifier.fillMaxWidth(),
            enabled = purchase.isCancellable && !uiState.value.isWorking,
            colors = ButtonDefaults.buttonColors(containerColor = errorRed),
        ) { Text("ক্রয় বাতিল করুন") }
    }
}
