/*
 * Shows a finished sale as a receipt and prints it to a paired Bluetooth printer. ReceiptViewModel
 * supplies the sale, the organization name, the paper width, the paired and selected devices, and
 * the print progress and result. Whenever the state lists missing permissions the screen requests
 * them, and once every one is granted it reloads the devices and prints again. The on-screen card
 * rounds money to two decimals and drops the fraction from whole quantities.
 */
package com.evrabex.app.ui.receipt

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrabex.app.domain.model.SaleRecord
import com.evrabex.app.printer.PrinterPaperWidth
import com.evrabex.app.ui.components.formatIsoDate
import java.math.BigDecimal

/**
 * Money to two decimals, rounding half up: 12.345 gives "12.35" and 5 gives "5.00"; toPlainString
 * keeps large values out of exponent form.
 */
private fun BigDecimal.amount(): String = setScale(2, java.math.RoundingMode.HALF_UP).toPlainString()

/**
 * Whole quantities lose the fraction: 2.0 gives "2", while 1.5 stays "1.5".
 */
private fun Double.qty(): String = if (this % 1.0 == 0.0) toLong().toString() else toString()

/**
 * রসিদ: the sale as printed, the paper width and paired printer to print on, the print result and
 * a way back to a new sale.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReceiptScreen(
    vm: ReceiptViewModel,
    onBack: () -> Unit,
    onNewSale: () -> Unit,
) {
    val state by vm.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Asked for when a print finds Bluetooth permissions missing; once all are granted the print
    // is tried again.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { granted ->
        if (granted.values.all { it }) {
            // The devices are reloaded first, so the retried print sees the list read with the new
            // permissions; if any permission is denied, nothing is retried.
            vm.refreshDevices()
            vm.printReceipt(context)
        }
    }
    // Keyed on the missing list: the request launches each time the list changes to a non-empty
    // value, and an unchanged list does not launch it again.
    LaunchedEffect(state.missingPermissions) {
        if (state.missingPermissions.isNotEmpty()) {
            permissionLauncher.launch(state.missingPermissions.toTypedArray())
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("রসিদ") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "ফিরে যান")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A thin bar shows while the sale loads, and the rest of the screen stays usable.
            if (state.isLoading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }

            // The card appears only once a sale is loaded.
            state.sale?.let { sale -> ReceiptCard(state.organizationName, sale) }

            Text("কাগজের মাপ", fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per PrinterPaperWidth entry, labelled with its width in millimetres;
                // the chosen width goes to setPaperWidth.
                for (width in PrinterPaperWidth.entries) {
                    FilterChip(
                        selected = state.paperWidth == width,
                        onClick = { vm.setPaperWidth(width) },
                        label = { Text("${width.widthMm}mm") },
                    )
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("প্রিন্টার", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                IconButton(onClick = vm::refreshDevices) {
                    Icon(Icons.Default.Refresh, contentDescription = "প্রিন্টার খুঁজুন")
                }
            }
            // This note appears when no paired printer is listed; the print button's enabled state
            // does not depend on it.
            if (state.pairedDevices.isEmpty()) {
                Text("কোনো পেয়ার করা ব্লুটুথ প্রিন্টার নেই", fontSize = 13.sp)
            }
            for (device in state.pairedDevices) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The selection compares addresses, not objects, so the radio stays checked
                    // after a refresh returns new device objects for the same printer.
                    RadioButton(
                        selected = state.selectedDevice?.address == device.address,
                        onClick = { vm.selectDevice(device) },
                    )
                    Column {
                        Text(device.name)
                        Text(device.address, fontSize = 11.sp)
                    }
                }
            }

            // Enabled only while a sale is loaded and no print is running; a print started here
            // may set missingPermissions, which starts the request above.
            Button(
                onClick = { vm.printReceipt(context) },
                enabled = state.sale != null && !state.isPrinting,
                modifier = Modifier.fillMaxWidth(),
            ) {
                if (state.isPrinting) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Text("প্রিন্ট করুন")
                }
            }
            // Print errors and print success show below the button, apart from the load error at
            // the top.
            state.printError?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
            if (state.isPrintSuccess) {
                Text("রসিদ প্রিন্ট হয়েছে", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
            }

            OutlinedButton(onClick = onNewSale, modifier = Modifier.fillMaxWidth()) { Text("নতুন বিক্রি") }
        }
    }
}

/**
 * Builds the on-screen receipt from one SaleRecord; branch, date, phone and note get rows only
 * when they are present.
 */
@Composable
private fun ReceiptCard(organizationName: String, sale: SaleRecord) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                organizationName,
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            sale.branchName?.let { Text(it, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()) }
            HorizontalDivider()
            // The invoice number is used when present, otherwise the sale number.
            ReceiptRow("বিক্রি নং", sale.invoiceNumber ?: sale.saleNumber)
            sale.completedAt?.let { ReceiptRow("তারিখ", it.formatIsoDate()) }
            ReceiptRow("অবস্থা", sale.status)
            // When there is no customer name, a fixed label for a general buyer is shown.
            ReceiptRow("গ্রাহক", sale.customerName ?: "সাধারণ ক্রেতা")
            sale.customerPhone?.let { ReceiptRow("ফোন", it) }
            HorizontalDivider()
            for (item in sale.items) {
                Row {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(item.productName)
                        // Quantity, unit and unit price share one line, so 2.0 kg at 55 shows "2
                        // kg × 55.00", with the line total on the right.
                        Text("${item.quantity.qty()} ${item.unit} × ${item.unitPrice.amount()}", fontSize = 12.sp)
                    }
                    Text(item.lineTotal.amount())
                }
            }
            HorizontalDivider()
            ReceiptRow("সাবটোটাল", sale.subtotal.amount())
            ReceiptRow("ছাড়", sale.discountAmount.amount())
            ReceiptRow("ট্যাক্স", sale.taxAmount.amount())
            // Only the grand total carries the taka sign and bold weight.
            ReceiptRow("সর্বমোট", "৳ " + sale.totalAmount.amount(), bold = true)
            ReceiptRow("পরিশোধ", sale.paidAmount.amount())
            ReceiptRow("বাকি", sale.dueAmount.amount())
            sale.note?.let { ReceiptRow("নোট", it) }
        }
    }
}

/**
 * The label takes the spare width, so the values line up at the right edge.
 */
@Composable
private fun ReceiptRow(label: String, value: String, bold: Boolean = false) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(label, modifier = Modifier.weight(1f), fontSize = 13.sp)
        Text(value, fontSize = 13.sp, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal)
    }
}
