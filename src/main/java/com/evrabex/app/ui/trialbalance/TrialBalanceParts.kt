package com.evrabex.app.ui.trialbalance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evrabex.app.domain.model.TrialBalanceReport
import com.evrabex.app.ui.components.LabelValueRow
import com.evrabex.app.ui.components.formatTaka

/** The branch filter: "All Branches" (null) or one branch; picking one closes the menu. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExposedDropdownMenuBoxScope.TrialBalanceBranchMenu(
    state: TrialBalanceUiState,
    branchExpanded: Boolean,
    onBranchExpandedChange: (Boolean) -> Unit,
    onBranchSelected: (String?) -> Unit,
) {
    val selectedName = state.branches.firstOrNull { it.id == state.selectedBranchId }?.name ?: "All Branches"
    OutlinedTextField(
        value = selectedName,
        onValueChange = {},
        readOnly = true,
        label = { Text("Branch") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = branchExpanded) },
        singleLine = true,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .menuAnchor(MenuAnchorType.PrimaryNotEditable),
    )
    ExposedDropdownMenu(expanded = branchExpanded, onDismissRequest = { onBranchExpandedChange(false) }) {
        DropdownMenuItem(
            text = { Text("All Branches") },
            onClick = {
                onBranchExpandedChange(false)
                onBranchSelected(null)
            },
        )
        state.branches.forEach { branch ->
            DropdownMenuItem(
                text = { Text(branch.name) },
                onClick = {
                    onBranchExpandedChange(false)
                    onBranchSelected(branch.id)
                },
            )
        }
    }
}

/** Totals of the report and whether debits and credits balance, with the discrepancy when not. */
@Composable
fun TrialBalanceReportSummary(report: TrialBalanceReport) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            if (report.isBalanced) "Balanced" else "Not balanced",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        LabelValueRow("As of", report.asOfDate)
        LabelValueRow("Total Debit", formatTaka(report.totalDebit))
        LabelValueRow("Total Credit", formatTaka(report.totalCredit))
        LabelValueRow("Total Debit Balance (DR)", formatTaka(report.totalDebitBalance), bold = true)
        LabelValueRow("Total Credit Balance (CR)", formatTaka(report.totalCreditBalance), bold = true)
        if (!report.isBalanced) {
            LabelValueRow("Discrepancy", formatTaka(report.discrepancy), valueColor = MaterialTheme.colorScheme.error, bold = true)
        }
    }
}
