/*
 * Holds the state of a barcode label printing screen in one StateFlow and turns user input into a
 * print job. On creation it streams the active organization's products into that state. The user
 * picks a product, which seeds a default code, then adjusts the code, copy count, price toggle,
 * paper width and printer. print checks the label, copy count, Bluetooth permissions and chosen
 * device in that order and stops at the first failure. Only after all checks pass does it format
 * ESC/POS bytes and send them in viewModelScope; each print result clears isPrinting.
 */
package com.evrabex.app.ui.barcode

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.domain.model.Product
import com.evrabex.app.domain.repository.MasterDataRepository
import com.evrabex.app.printer.BluetoothPrinterDevice
import com.evrabex.app.printer.BluetoothPrinterManager
import com.evrabex.app.printer.EscPosLabelFormatter
import com.evrabex.app.printer.PrintResult
import com.evrabex.app.printer.PrinterPaperWidth
import com.evrabex.app.printer.ProductLabel
import com.evrabex.app.ui.components.formatTaka
import com.evrabex.app.util.Code128
import java.math.BigDecimal
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BarcodeLabelViewModel(
    private val masterDataRepository: MasterDataRepository,
    private val printerManager: BluetoothPrinterManager,
    private val secureStorage: SecureStorage,
) : ViewModel() {

    private val _uiState = MutableStateFlow(BarcodeLabelUiState())
    val uiState: StateFlow<BarcodeLabelUiState> = _uiState.asStateFlow()

    init {
        // With no active organization id, no collection starts and products stays at its initial
        // value; otherwise the collection runs until viewModelScope is cancelled.
        secureStorage.getActiveOrganizationId()?.let { orgId ->
            viewModelScope.launch {
                masterDataRepository.observeProducts(orgId).collect { products ->
                    _uiState.update { it.copy(products = products) }
                }
            }
        }
    }

    /** Picks a sensible default label code for a product: barcode > SKU > product id. */
    internal fun defaultCodeFor(product: Product): String {
        // A barcode or SKU is used only when Code128 can encode it; a null or unencodable value
        // falls through to the next choice.
        val fromProduct = product.barcode?.takeIf { Code128.isEncodable(it) }
            ?: product.sku?.takeIf { Code128.isEncodable(it) }
        // The id fallback keeps letters and digits, takes the first 12 and uppercases them, so an
        // id "ab-12_cd" becomes "AB12CD"; it is not passed through Code128.isEncodable.
        return fromProduct ?: product.id.filter { it.isLetterOrDigit() }.take(12).uppercase()
    }

    fun onSearchChange(text: String) {
        _uiState.update { it.copy(search = text) }
    }

    /**
     * Selecting a product replaces any code the user typed with the default, and clears the
     * previous error.
     */
    fun selectProduct(product: Product) {
        _uiState.update {
            it.copy(
                selectedProduct = product,
                barcodeText = defaultCodeFor(product),
                errorMessage = null,
            )
        }
    }

    fun onBarcodeChange(text: String) {
        // Surrounding whitespace is trimmed before storing, and editing clears any error.
        _uiState.update { it.copy(barcodeText = text.trim(), errorMessage = null) }
    }

    fun onCopiesChange(text: String) {
        // Non-digits are dropped and at most three digits kept, so the text can reach 999; the
        // 1..100 range is enforced only in print.
        _uiState.update { it.copy(copiesText = text.filter(Char::isDigit).take(3)) }
    }

    fun onShowPriceChange(show: Boolean) {
        _uiState.update { it.copy(showPrice = show) }
    }

    fun selectPaperWidth(width: PrinterPaperWidth) {
        _uiState.update { it.copy(paperWidth = width) }
    }

    fun selectDevice(device: BluetoothPrinterDevice) {
        _uiState.update { it.copy(selectedDevice = device) }
    }

    fun loadPairedPrinters(context: Context) {
        // Returns the permissions still missing; when any are missing the device list is left
        // unchanged.
        val missingPermissions = printerManager.checkBluetoothPermissions(context)
        if (missingPermissions.isNotEmpty()) {
            _uiState.update { it.copy(missingPermissions = missingPermissions) }
            return
        }
        val devices = printerManager.getPairedPrinters()
        _uiState.update { state ->
            state.copy(
                pairedDevices = devices,
                missingPermissions = emptyList(),
                selectedDevice = state.selectedDevice ?: devices.firstOrNull(),
            )
        }
    }

    /** Builds the [ProductLabel] for the current selection, or null if it is not printable. */
    fun buildLabel(state: BarcodeLabelUiState = _uiState.value): ProductLabel? {
        val product = state.selectedProduct ?: return null
        // Validity comes from the state's isBarcodeValid, so this also applies to a state passed
        // in by a caller.
        if (!state.isBarcodeValid) return null
        return ProductLabel(
            name = product.name,
            barcode = state.barcodeText,
            priceText = if (state.showPrice) formatTaka(BigDecimal.valueOf(product.sellingPrice)) else null,
        )
    }

    fun print(context: Context) {
        // One snapshot supplies the label, copies, device and paper width, so edits made while
        // printing do not mix into this job.
        val state = _uiState.value
        val label = buildLabel(state)
        if (label == null) {
            _uiState.update { it.copy(errorMessage = "পণ্য বেছে নিন এবং সঠিক বারকোড দিন") }
            return
        }
        // "0", "150" and an empty text all yield null and an error; "5" yields 5.
        val copies = state.copiesText.toIntOrNull()?.takeIf { it in 1..100 }
        if (copies == null) {
            _uiState.update { it.copy(errorMessage = "১ থেকে ১০০টি লেবেল দিন") }
            return
        }
        val missingPermissions = printerManager.checkBluetoothPermissions(context)
        if (missingPermissions.isNotEmpty()) {
            _uiState.update { it.copy(missingPermissions = missingPermissions) }
            return
        }
        val device = state.selectedDevice
        if (device == null) {
            _uiState.update { it.copy(errorMessage = "আগে একটি ব্লুটুথ প্রিন্টার বেছে নিন") }
            return
        }
        // isPrinting is set before launching, and every branch below resets it to false.
        _uiState.update { it.copy(isPrinting = true, errorMessage = null) }
        viewModelScope.launch {
            val bytes = EscPosLabelFormatter.format(label, copies, state.paperWidth)
            val result = printerManager.printReceipt(device.address, bytes)
            _uiState.update {
                when (result) {
                    is PrintResult.Success -> it.copy(
                        isPrinting = false,
                        message = "$copies \u099f\u09bf \u09b2\u09c7\u09ac\u09c7\u09b2 \u09aa\u09cd\u09b0\u09bf\u09a8\u09cd\u099f \u09b9\u09af\u09bc\u09c7\u099b\u09c7",
                    )
                    is PrintResult.PermissionRequired -> it.copy(
                        isPrinting = false,
                        missingPermissions = result.requiredPermissions,
                    )
                    is PrintResult.Failure -> it.copy(
                        isPrinting = false,
                        errorMessage = result.reason,
                    )
                }
            }
        }
    }

    /**
     * Only message is cleared here; errorMessage is cleared by selectProduct, onBarcodeChange or
     * the next print that passes its checks.
     */
    fun consumeMessage() {
        _uiState.update { it.copy(message = null) }
    }

    class Factory(
        private val masterDataRepository: MasterDataRepository,
        private val printerManager: BluetoothPrinterManager,
        private val secureStorage: SecureStorage,
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is ignored, so the cast holds only when this factory is asked for a
         * BarcodeLabelViewModel.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            BarcodeLabelViewModel(masterDataRepository, printerManager, secureStorage) as T
    }
}
