/*
 * Draws one account row: the code and name in bold, a smaller line with type, category and a
 * system marker, then an edit button and an active switch. The row keeps no state of its own.
 * Clicks go to the view model, and the switch shows account.isActive as it is passed in.
 */
package com.evrabex.app.ui.ledger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.evrabex.app.domain.model.AccountItem

/** অ্যাকাউন্টের সারি: কোড, নাম, ধরন, ক্যাটাগরি, এডিট বোতাম ও সক্রিয়তার সুইচ। */
@Composable
internal fun ColumnScope.AccountRowContent(
    viewModel: ChartOfAccountsViewModel,
    account: AccountItem,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the text column the width left over after the button and switch.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "${account.code}  ${account.name}",
                fontWeight = FontWeight.SemiBold
            )
            // Only system accounts get the trailing সিস্টেম marker.
            Text(
                text = "${AccountTypeOption.labelFor(account.type)} • ${accountCategoryLabel(account.category)}${if (account.isSystem) " • সিস্টেম" else ""}",
                fontSize = 12.sp
            )
        }
        TextButton(
            onClick = { viewModel.showEditForm(account) }
        ) {
            Text("এডিট")
        }
        // Disabled for system accounts, so toggleActive can be reached only from non-system rows.
        Switch(
            checked = account.isActive,
            onCheckedChange = { viewModel.toggleActive(account) },
            enabled = account.isSystem.not()
        )
    }
}
