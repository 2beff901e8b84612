/*
 * Renders a form where the user picks a product, types a quantity and unit cost, and submits them
 * as one purchase line. All input lives in MutableState holders passed in by the caller, and the
 * body reads and writes them directly. The dropdown, both text fields and the Add button share
 * these holders. On a tap, the button parses the text, passes the product, quantity and cost to
 * onAddItem, and then resets the inputs for the next line.
 */
package com.evrabex.app.ui.purchase

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evrabex.app.domain.model.Product

/** Content for the Add Item Line Card - composable with product dropdown, qty/cost inputs, add button. */
object AddItemLineContent {
    /**
     * onAddItem is called only with a selected product, a quantity above zero and a unit cost of
     * zero or more.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun AddItemLineContentBody(
        productExpanded: MutableState<Boolean>,
        selectedProduct: MutableState<Product?>,
        state: PurchaseUiState,
        itemCost: MutableState<String>,
        itemQty: MutableState<String>,
        onAddItem: (Product, Double, Double) -> Unit,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Add Item Line",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(modifier = Modifier.height(6.dp))

            // Reading through the delegate makes this composable recompose whenever the expanded
            // flag changes.
            val expanded by productExpanded
            ExposedDropdownMenuBox(
                expanded = expanded,
                onExpandedChange = { productExpanded.value = !productExpanded.value },
            ) {
                // The dropdown gets the same selection, expanded and cost holders, so whatever it
                // writes there is what the fields and button below read.
                ProductDropdownContent(selectedProduct, productExpanded, state, itemCost)
            }

            Spacer(modifier = Modifier.height(6.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The text is stored unparsed, and parsing waits for the button.
                OutlinedTextField(
                    value = itemQty.value,
                    onValueChange = { itemQty.value = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Qty") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = itemCost.value,
                    onValueChange = { itemCost.value = it },
                    modifier = Modifier.weight(1.5f),
                    label = { Text("Unit cost (Rs.)") },
                    singleLine = true,
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Enabling checks only that both fields parse, not their sign, so a quantity of "0"
            // leaves the button enabled but a tap adds nothing.
            val canAdd = selectedProduct.value != null &&
                (itemQty.value.toDoubleOrNull() != null) &&
                (itemCost.value.toDoubleOrNull() != null)

            Button(
                onClick = {
                    val product = selectedProduct.value ?: return@Button
                    val quantity = itemQty.value.toDoubleOrNull() ?: return@Button
                    val unitCost = itemCost.value.toDoubleOrNull() ?: return@Button
                    if (quantity > 0 && unitCost >= 0) {
                        onAddItem(product, quantity, unitCost)
                        // The reset runs only after a successful add. It clears the product, which
                        // disables the button until a new product is chosen.
                        selectedProduct.value = null
                        itemQty.value = "1"
                        itemCost.value = ""
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canAdd,
            ) {
                Text("Add Item")
            }
        }
    }
}
