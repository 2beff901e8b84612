/*
 * Builds the barcode label form inside a caller's column from the shared UI state: a barcode
 * field, then either a label preview or an error hint, a price switch and a copies field. Each
 * input goes back to the view model through a handler object that is remembered per view model.
 */
package com.evrabex.app.ui.barcode

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrabex.app.domain.model.Product
import com.evrabex.app.ui.components.FormField
import com.evrabex.app.ui.theme.errorRed

/**
 * State is held as a State object, not a snapshot value, so each value read during composition
 * recomposes this content when the state changes.
 */
internal class BarcodeLabelScreenColumnContent(
    private val viewModel: BarcodeLabelViewModel,
    private val stateDelegate: State<BarcodeLabelUiState>,
    private val product: Product
) {
    /**
     * This is an extension on ColumnScope, so it must be called inside a Column, which stacks
     * these children vertically.
     */
    @Composable
    fun ColumnScope.Content() {
        // remember keyed on viewModel keeps one handler instance across recompositions and builds
        // a new one only when a different view model is passed.
        FormField(
            value = stateDelegate.value.barcodeText,
            onValueChange = remember(viewModel) { BarcodeChangeHandler(viewModel) },
            label = "বারকোড"
        )

        // The preview appears only while the state marks the barcode valid; otherwise the hint
        // replaces it.
        if (stateDelegate.value.isBarcodeValid) {
            // The fixed white background and black text keep the preview's colors the same
            // whatever the surrounding theme.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(product.name, color = Color.Black, fontWeight = FontWeight.Bold)
                Code128Preview(
                    stateDelegate.value.barcodeText,
                    Modifier
                        .fillMaxWidth()
                        .height(70.dp)
                )
                Text(stateDelegate.value.barcodeText, color = Color.Black, fontSize = 12.sp)
            }
        } else {
            Text(
                "শুধু ইংরেজি অক্ষর, সংখ্যা ও সাধারণ চিহ্ন (সর্বোচ্চ ৬০টি) দিয়ে বারকোড হয়",
                color = errorRed,
                fontSize = 12.sp
            )
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the label all the width the switch leaves, pushing the switch to
            // the row's end.
            Text("দাম দেখাবে", modifier = Modifier.weight(1f))
            Switch(
                checked = stateDelegate.value.showPrice,
                onCheckedChange = remember(viewModel) { ShowPriceChangeHandler(viewModel) }
            )
        }
        FormField(
            value = stateDelegate.value.copiesText,
            onValueChange = remember(viewModel) { CopiesChangeHandler(viewModel) },
            label = "কয়টি লেবেল",
            modifier = Modifier.width(160.dp),
            true
        )
    }
}
