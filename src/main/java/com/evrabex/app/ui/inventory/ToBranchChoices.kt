/*
 * Renders choice chips for every branch except the current source, shows a short notice when none
 * remain, and sends the tapped branch's id to the view model.
 */
package com.evrabex.app.ui.inventory

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import com.evrabex.app.domain.model.Branch
import com.evrabex.app.ui.components.ChoiceChips

// Section card content for choosing the target branch; the source branch is excluded.
@Composable
internal fun ColumnScope.ToBranchChoices(
    viewModel: StockOperationsViewModel,
    state: State<StockOperationsUiState>
) {
    // With branches A and B and source A, only B is offered.
    val targets = state.value.branches.filter { it.id != state.value.fromBranchId }
    if (targets.isEmpty()) {
        Text("ট্রান্সফারের জন্য অন্তত দুটি শাখা লাগবে", fontSize = 13.sp)
    }
    // Searched only among targets, so a toBranchId equal to the source id gives no selection.
    val selected = targets.firstOrNull { it.id == state.value.toBranchId }
    val labelOf = remember { { branch: Branch -> branch.name } }
    val onSelect = remember(viewModel) { { branch: Branch -> viewModel.selectToBranch(branch.id) } }
    ChoiceChips(targets, selected, labelOf, onSelect)
}
