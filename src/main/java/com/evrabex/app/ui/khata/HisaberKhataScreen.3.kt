package com.evrabex.app.ui.khata

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.evrabex.app.data.remote.dto.CustomerDto
import com.evrabex.app.data.remote.dto.LedgerAccountDto
import com.evrabex.app.data.remote.dto.ProductDto

// ═════════════════════════════════════════════════════════════════════════════
// NEW KHATA ENTRY DIALOG
// ═════════════════════════════════════════════════════════════════════════════

@Composable
private fun NewKhataEntryDialog(
    customers: List<CustomerDto>,
    products: List<ProductDto>,
    accounts: List<LedgerAccountDto>,
    onDismiss: () -> Unit,
    onCreateCustomerQuick: (name: String, phone: String, address: String) -> Unit,
    onSubmit: (saleType: String, customer: CustomerDto?, items: List<KhataCartItem>, amount: Double, note: String) -> Unit,
) {
    // Sale type starts as "DUE" and is the first value handed to onSubmit.
    var saleType by remember { mutableStateOf("DUE") }

    // Null means no customer is chosen, and onSubmit accepts a null customer.
    var selectedCustomer by remember { mutableStateOf<CustomerDto?>(null) }
    var customerSearch by remember { mutableStateOf("") }
    var showCustomerPicker by remember { mutableStateOf(false) }

    var productSearch by remember { mutableStateOf("") }
    var showProductPicker by remember { mutableStateOf(false) }
    var selectedProduct by remember { mutableStateOf<ProductDto?>(null) }
    var customItemName by remember { mutableStateOf("") }

    var itemRateText by remember { mutableStateOf("") }
    var showPurchaseCost by remember { mutableStateOf(false) }
    // Quantity is kept as text so the field shows exactly what was typed, and it starts at "1".
    var itemQtyText by remember { mutableStateOf("1") }
    var itemUnit by remember { mutableStateOf("পিস") }

    // The cart is a read-only list, so adding or removing an item must assign a new list for the
    // state to change and trigger recomposition.
    var cartItems by remember { mutableStateOf(listOf<KhataCartItem>()) }
    // Recomputed on every recomposition and 0.0 for an empty cart; lines of 50.0 and 30.0 give
    // 80.0.
    val cartTotal = cartItems.sumOf { it.lineTotal }

    var manualAmountText by remember { mutableStateOf("") }
    var noteText by remember { mutableStateOf("") }
    var calcQtyText by remember { mutableStateOf("") }
    var calcRateText by remember { mutableStateOf("") }
    var showQuickCalc by remember { mutableStateOf(false) }


    // All entry state above is remembered in this composable, so it is lost once the dialog leaves
    // composition.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 650.dp),
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
        ) {
            NewKhataEntryDialogContent(
                onSubmit = onSubmit,
                onDismiss = onDismiss,
                saleType = saleType,
                showCustomerPicker = showCustomerPicker,
                selectedCustomer = selectedCustomer,
                customerSearch = customerSearch,
                customers = customers,
                showProductPicker = showProductPicker,
                productSearch = productSearch,
                products = products,
                selectedProduct = selectedProduct,
                customItemName = customItemName,
                itemRateText = itemRateText,
                showPurchaseCost = showPurchaseCost,
                itemQtyText = itemQtyText,
                itemUnit = itemUnit,
                cartItems = cartItems,
                cartTotal = cartTotal,
                manualAmountText = manualAmountText,
                showQuickCalc = showQuickCalc,
                calcQtyText = calcQtyText,
                calcRateText = calcRateText,
                noteText = noteText,
            )
        }
    }
}
