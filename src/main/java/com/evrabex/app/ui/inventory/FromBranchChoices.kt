/*
 * Renders the loaded branches as choice chips, marking the one whose id equals the state's
 * fromBranchId and reporting each tap to the view model.
 */
package com.evrabex.app.ui.inventory

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.evrabex.app.domain.model.Branch
import com.evrabex.app.ui.components.ChoiceChips

// Section card content for choosing the source branch.
@Composable
internal fun ColumnScope.FromBranchChoices(
    viewModel: StockOperationsViewModel,
    state: State<StockOperationsUiState>
) {
    val branches = state.value.branches
    // Null when no branch has the current fromBranchId, for example before any choice.
    val selected = branches.firstOrNull { it.id == state.value.fromBranchId }
    val labelOf = remember { { branch: Branch -> branch.name } }
    // Rebuilt only when the view model instance changes.
    val onSelect = remember(viewModel) { { branch: Branch -> viewModel.selectFromBranch(branch.id) } }
    ChoiceChips(branches, selected, labelOf, onSelect)
}
