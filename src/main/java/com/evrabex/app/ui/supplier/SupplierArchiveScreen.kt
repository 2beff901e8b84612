package com.evrabex.app.ui.supplier

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrabex.app.ui.components.ManageScaffold
import com.evrabex.app.ui.components.ScreenStateBox
import com.evrabex.app.ui.components.StatusPill

/** Archived suppliers; a row opens the supplier, where it can be restored. */
@Composable
fun SupplierArchiveScreen(
    vm: SupplierArchiveViewModel,
    onBack: () -> Unit,
    onOpenSupplier: (String) -> Unit,
) {
    val uiState by vm.uiState.collectAsStateWithLifecycle()

    ManageScaffold(title = "আর্কাইভ করা সাপ্লায়ার", onNavigateBack = onBack) { padding ->
        ScreenStateBox(
            isLoading = uiState.isLoading,
            errorMessage = uiState.errorMessage,
            isEmpty = uiState.suppliers.isEmpty(),
            emptyMessage = "কোনো আর্কাইভ করা সাপ্লায়ার নেই",
            contentPadding = padding,
            onRetry = vm::load,
        ) {
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(uiState.suppliers, key = { it.id }) { supplier ->
                    Card(modifier = Modifier.fillMaxWidth().clickable { onOpenSupplier(supplier.id) }) {
                        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(supplier.name, fontWeight = FontWeight.SemiBold)
                                Text(
                                    listOfNotNull(supplier.supplierCode, supplier.phone).filter { it.isNotBlank() }.joinToString(" · "),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            StatusPill(supplier.status)
                        }
                    }
                }
            }
        }
    }
}
