/*
 * Shows an organization's settings inside a column: a read-only slug row and status pill when
 * present, an editable name field, a save button and a short note. Name edits and save clicks go
 * to the view model, and the field value and button state come from the same observed UI state.
 */
package com.evrabex.app.ui.organization

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import com.evrabex.app.domain.model.OrganizationProfile
import com.evrabex.app.ui.components.FormField
import com.evrabex.app.ui.components.LabelValueRow
import com.evrabex.app.ui.components.StatusPill

@Composable
internal fun ColumnScope.OrganizationSettingsSectionContent(
    org: OrganizationProfile,
    stateDelegate: State<OrganizationSettingsUiState>,
    viewModel: OrganizationSettingsViewModel,
) {
    // Reading through the delegate inside composition means changes to nameInput, hasChanges or
    // isSaving recompose this section.
    val state by stateDelegate

    // The slug row and the status pill are each left out when their value is null.
    org.slug?.let {
        LabelValueRow(
            label = "স্লাগ",
            value = it,
        )
    }
    org.status?.let { StatusPill(it) }

    FormField(
        value = state.nameInput,
        onValueChange = viewModel::onNameChange,
        label = "প্রতিষ্ঠানের নাম",
    )

    // With hasChanges true and isSaving true the button is disabled, so a save in progress can't
    // be started again.
    Button(
        onClick = viewModel::save,
        modifier = Modifier.fillMaxWidth(),
        enabled = state.hasChanges && !state.isSaving,
    ) {
        SaveButtonLabel(stateDelegate = stateDelegate)
    }

    Text(
        text = "সার্ভার এখন শুধু প্রতিষ্ঠানের নাম বদলানো সমর্থন করে।",
        fontSize = 12.sp,
    )
}
