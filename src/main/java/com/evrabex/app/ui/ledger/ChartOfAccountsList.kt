/*
 * Supplies the pieces the chart-of-accounts screen plugs in: the lazy account list and the content
 * of its add, save and cancel controls. Rows come from state.visibleAccounts, are keyed by account
 * id and pass their content to AccountRowContent together with the view model. The save label
 * reads isSaving to swap its text for a spinner.
 */
package com.evrabex.app.ui.ledger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evrabex.app.ui.components.ListCard

/** The accounts passing the type filter, one keyed row each. */
@Composable
internal fun ChartOfAccountsList(state: ChartOfAccountsUiState, viewModel: ChartOfAccountsViewModel) {
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keys must be unique because LazyColumn throws on duplicate keys; keying by id keeps each
        // row's state tied to its account when the filter or the list changes.
        items(state.visibleAccounts, key = { it.id }) { account ->
            ListCard(modifier = Modifier.fillMaxWidth()) {
                AccountRowContent(viewModel = viewModel, account = account)
            }
        }
    }
}

/** Icon of the add-account button. */
@Composable
internal fun AddAccountIcon() {
    Icon(Icons.Default.Add, contentDescription = "নতুন হিসাব")
}

/** Label of the form's save button: a spinner while saving. */
@Composable
internal fun SaveLabel(state: ChartOfAccountsUiState) {
    // While isSaving is set, an 18 dp spinner stands in for the save text.
    if (state.isSaving) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
    else Text("সংরক্ষণ")
}

/** Label of the form's cancel button. */
@Composable
internal fun CancelLabel() {
    Text("বাতিল")
}
