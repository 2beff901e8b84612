/*
 * Renders the category screen from two ViewModel flows: uiState drives the search text, messages,
 * refresh and dialog state, while categories supplies the rows. Every user action is forwarded to
 * CategoryViewModel, and the screen holds no state of its own. The add dialog is drawn outside the
 * scaffold whenever uiState marks it visible, and while it is open it takes over error display
 * from the banner.
 */
package com.evrabex.app.ui.category

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrabex.app.ui.components.ErrorBanner
import com.evrabex.app.ui.components.FormField
import com.evrabex.app.ui.components.ManageScaffold
import com.evrabex.app.ui.components.ScreenStateBox

/**
 * Product categories: search over the Room list, refresh from the server and the add dialog.
 */
@Composable
fun CategoryListScreen(vm: CategoryViewModel, onBack: () -> Unit) {
    // Both flows are collected with lifecycle awareness, so collection pauses while the screen is
    // below STARTED.
    val uiState by vm.uiState.collectAsStateWithLifecycle()
    val categories by vm.categories.collectAsStateWithLifecycle()

    ManageScaffold(
        title = "ক্যাটাগরি",
        onNavigateBack = onBack,
        message = uiState.successMessage,
        onMessageConsumed = vm::clearSuccessMessage,
        actions = {
            IconButton(onClick = { vm.refresh() }) {
                Icon(Icons.Default.Refresh, contentDescription = "Refresh")
            }
        },
        floatingActionButton = {
            FloatingActionButton(onClick = vm::showAddCategoryDialog) {
                Icon(Icons.Default.Add, contentDescription = "নতুন ক্যাটাগরি")
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each keystroke goes to onSearchQueryChanged; the list below shows whatever the
            // categories flow emits next, with no filtering done here.
            FormField(value = uiState.searchQuery, onValueChange = vm::onSearchQueryChanged, label = "ক্যাটাগরি খুঁজুন")
            // The dialog shows its own errors while it is open.
            if (!uiState.isAddCategoryDialogVisible) {
                uiState.errorMessage?.let { ErrorBanner(message = it) }
            }
            // The spinner shows only while refreshing with no rows; for example, with 3 categories
            // and isRefreshing true the list stays visible. errorMessage is null here because the
            // banner above already shows it.
            ScreenStateBox(
                isLoading = uiState.isRefreshing && categories.isEmpty(),
                errorMessage = null,
                isEmpty = categories.isEmpty(),
                emptyMessage = "কোনো ক্যাটাগরি নেই",
                contentPadding = PaddingValues(0.dp),
                onRetry = { vm.refresh() },
            ) {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keyed by id so rows keep their identity when the list changes after a search
                    // or refresh.
                    items(categories, key = { it.id }) { category ->
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Text(category.name, fontWeight = FontWeight.SemiBold)
                                // A null or blank description adds nothing, so the card shows only
                                // the name.
                                category.description?.takeIf { it.isNotBlank() }?.let {
                                    Text(it, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Drawn after the scaffold so it sits above it; both dismissing and tapping cancel call
    // dismissAddCategoryDialog.
    if (uiState.isAddCategoryDialogVisible) {
        AlertDialog(
            onDismissRequest = vm::dismissAddCategoryDialog,
            title = { Text("নতুন ক্যাটাগরি", fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    FormField(
                        value = uiState.newCategoryName,
                        onValueChange = { vm.onCategoryFieldChanged(name = it) },
                        label = "নাম *",
                    )
                    FormField(
                        value = uiState.newCategoryDescription,
                        onValueChange = { vm.onCategoryFieldChanged(description = it) },
                        label = "বিবরণ",
                    )
                    uiState.errorMessage?.let { ErrorBanner(message = it) }
                }
            },
            confirmButton = {
                TextButton(onClick = vm::saveCategory, enabled = !uiState.isSavingCategory) {
                    // While saving, the button is disabled and shows a small spinner in place of
                    // its label, so a repeat tap cannot start a second save.
                    if (uiState.isSavingCategory) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    else Text("সংরক্ষণ করুন")
                }
            },
            dismissButton = { TextButton(onClick = vm::dismissAddCategoryDialog) { Text("বাতিল") } },
        )
    }
}
