/*
 * Renders a product search field and the matching product list inside a column. It reads
 * everything from the shared UI state and sends edits and taps back to the view model. A row
 * counts as selected when its id matches the selected product's id.
 */
package com.evrabex.app.ui.barcode

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evrabex.app.ui.components.FormField
import com.evrabex.app.ui.theme.bronzePrimary

@Composable
internal fun ColumnScope.ProductSection(
    viewModel: BarcodeLabelViewModel,
    state: State<BarcodeLabelUiState>
) {
    FormField(
        value = state.value.search,
        onValueChange = viewModel::onSearchChange,
        label = "নাম, SKU বা বারকোড"
    )

    // When no product is selected, each row's id is compared against null, so no row is marked.
    // Tapping a row hands that product to the view model.
    state.value.filteredProducts.forEach { product ->
        val selected = product.id == state.value.selectedProduct?.id
        Text(
            text = (if (selected) "✓ " else "") + product.name,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { viewModel.selectProduct(product) }
                .padding(vertical = 6.dp),
            color = if (selected) bronzePrimary else Color.Unspecified,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
    }
}
