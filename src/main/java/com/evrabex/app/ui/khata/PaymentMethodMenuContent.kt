/*
 * Shows a read-only payment-method field whose dropdown lists every method; the caller owns the
 * expanded flag and receives the pick through onMethodChange, after which the menu closes.
 */
package com.evrabex.app.ui.khata

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.evrabex.app.domain.model.AppPaymentMethod

/**
 * Declared on the box scope so menuAnchor and ExposedDropdownMenu resolve, so callers must invoke
 * it inside ExposedDropdownMenuBox.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.PaymentMethodMenuContent(
    state: KhataUiState,
    methodExpanded: MutableState<Boolean>,
    onMethodChange: (AppPaymentMethod) -> Unit,
) {
    // Typing is ignored because readOnly is set; the text changes only when the caller updates
    // state.selectedMethod.
    OutlinedTextField(
        value = state.selectedMethod.displayName,
        onValueChange = {},
        modifier = Modifier.fillMaxWidth().menuAnchor(),
        label = { Text("Payment Method") },
        trailingIcon = {
            ExposedDropdownMenuDefaults.TrailingIcon(expanded = methodExpanded.value)
        },
        readOnly = true,
    )
    ExposedDropdownMenu(
        expanded = methodExpanded.value,
        onDismissRequest = { methodExpanded.value = false },
    ) {
        // Lists entries in declaration order, including the selected one; clicking that one still
        // calls onMethodChange.
        AppPaymentMethod.entries.forEach { method ->
            DropdownMenuItem(
                text = { Text(method.displayName) },
                onClick = {
                    onMethodChange(method)
                    methodExpanded.value = false
                },
            )
        }
    }
}
