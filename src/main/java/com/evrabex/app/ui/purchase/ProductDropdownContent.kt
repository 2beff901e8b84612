/*
 * Renders the product picker inside an exposed dropdown box, reading and writing caller-held state
 * for the selection, the menu's open flag and the cost text. Picking a product sets the selection
 * and cost together, then closes the menu.
 */
package com.evrabex.app.ui.purchase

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
import androidx.compose.ui.text.font.FontWeight

import com.evrabex.app.domain.model.Product

/**
 * Content of the product picker's dropdown box: a read-only field showing the
 * selected product and a menu listing the available products.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.ProductDropdownContent(
    selectedProduct: MutableState<Product?>,
    productExpanded: MutableState<Boolean>,
    uiState: PurchaseUiState,
    itemCost: MutableState<String>,
) {
    // With no selection, the field shows a placeholder prompt.
    val productName = selectedProduct.value?.name ?: "Select Product"
    // The field is read-only with a no-op change handler, so its text changes only through
    // selectedProduct.
    OutlinedTextField(
        value = productName,
        onValueChange = {},
        readOnly = true,
        label = { Text("Product", fontWeight = FontWeight.ExtraBold) },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = productExpanded.value) },
        modifier = Modifier.fillMaxWidth().menuAnchor(),
    )
    // Dismissing the menu leaves the selection and cost unchanged.
    ExposedDropdownMenu(
        expanded = productExpanded.value,
        onDismissRequest = { productExpanded.value = false },
    ) {
        // An empty product list yields one hint item whose click only closes the menu.
        if (uiState.availableProducts.isEmpty()) {
            DropdownMenuItem(
                text = { Text("No products found. Create one first.") },
                onClick = { productExpanded.value = false },
            )
        } else {
            uiState.availableProducts.forEach { product ->
                DropdownMenuItem(
                    text = { Text(product.name) },
                    onClick = {
                        selectedProduct.value = product
                        itemCost.value = if (product.purchasePrice > 0.0) {
                            // A positive price prefills the cost, so 12.5 becomes "12.5". Zero or
                            // less clears it, and either way any earlier cost is replaced.
                            product.purchasePrice.toString()
                        } else {
                            ""
                        }
                        productExpanded.value = false
                    },
                )
            }
        }
    }
}
