package com.evrabex.app.ui.organization

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrabex.app.ui.components.ManageScaffold
import com.evrabex.app.ui.components.ScreenStateBox
import com.evrabex.app.ui.components.SectionCard

/**
 * Organization settings: the active organization's profile with its name editable, and a way to
 * switch to another organization.
 */
@Composable
fun OrganizationSettingsScreen(
    viewModel: OrganizationSettingsViewModel,
    onBack: () -> Unit,
    onChangeOrganization: () -> Unit,
) {
    val stateDelegate = viewModel.uiState.collectAsStateWithLifecycle()
    val state by stateDelegate

    ManageScaffold(
        title = "প্রতিষ্ঠানের সেটিংস",
        onNavigateBack = onBack,
        message = state.message,
        onMessageConsumed = viewModel::consumeMessage,
    ) { padding ->
        ScreenStateBox(
            isLoading = state.isLoading,
            errorMessage = state.errorMessage,
            isEmpty = state.organization == null,
            emptyMessage = "সক্রিয় প্রতিষ্ঠান নেই",
            contentPadding = padding,
            onRetry = viewModel::load,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                state.organization?.let { org ->
                    SectionCard(title = org.name) {
                        OrganizationSettingsSectionContent(org, stateDelegate, viewModel)
                    }
                }
                OutlinedButton(onClick = onChangeOrganization, modifier = Modifier.fillMaxWidth()) {
                    Text("প্রতিষ্ঠান পরিবর্তন করুন")
                }
            }
        }
    }
}

/** The save button's label: a spinner while saving, otherwise the word. */
@Composable
internal fun SaveButtonLabel(stateDelegate: State<OrganizationSettingsUiState>) {
    val state by stateDelegate
    if (state.isSaving) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
    else Text("সংরক্ষণ করুন")
}
