/*
 * Builds the branch dropdown's items as a ColumnScope composable lambda. The first item passes
 * null to onBranchSelected, and then one item is added for each entry in state.value.branches.
 * Every click reports the choice to the view model and then sets branchMenuExpanded to false, so
 * the caller's menu closes after any selection.
 */
package com.evrabex.app.ui.report

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Suppress("ParameterWrapping")
internal val dropdownMenuContent:
    @Composable
    @Suppress("LambdaWithConfusingAlignment", "ParameterWrapping")
    androidx.compose.foundation.layout.ColumnScope.(
        viewModel: ReportViewModel,
        branchMenuExpanded: MutableState<Boolean>,
        state: State<ReportUiState>,
    ) -> Unit =
        { viewModel, branchMenuExpanded, state ->
            DropdownMenuItem(
                text = { Text("সকল ব্রাঞ্চ") },
                onClick = remember(viewModel) {
                    {
                        // Null is the selection sent for the all-branches entry, meaning no single
                        // branch.
                        viewModel.onBranchSelected(null)
                        branchMenuExpanded.value = false
                    }
                },
            )
            state.value.branches.forEach { branch ->
                DropdownMenuItem(
                    text = {
                        Column {
                            Text(text = branch.name, fontWeight = FontWeight.Medium)
                            // A null, empty or whitespace-only code falls through orEmpty and
                            // ifBlank, so it is shown as "No Code".
                            Text(text = branch.code.orEmpty().ifBlank { "No Code" }, fontSize = 10.sp)
                        }
                    },
                    onClick = remember(viewModel, branch) {
                        {
                            viewModel.onBranchSelected(branch)
                            branchMenuExpanded.value = false
                        }
                    },
                )
            }
        }
