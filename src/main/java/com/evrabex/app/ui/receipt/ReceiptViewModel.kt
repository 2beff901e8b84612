/*
 * Holds the receipt screen's state in one ReceiptUiState flow: the sale, the organization name,
 * the paired printers, the paper width, and the loading and printing status. At startup it reads
 * the active organization name, lists the paired printers, and fetches the sale by id only when no
 * sale object was passed in. printReceipt checks permissions and the chosen printer first, then
 * prints in a coroutine: it formats the sale with EscPosReceiptFormatter, sends it to the
 * printer's address and maps the PrintResult back into state. Factory passes its constructor
 * arguments straight through.
 */
package com.evrabex.app.ui.receipt

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.domain.model.SaleRecord
import com.evrabex.app.domain.repository.SalesRepository
import com.evrabex.app.printer.BluetoothPrinterDevice
import com.evrabex.app.printer.BluetoothPrinterManager
import com.evrabex.app.printer.EscPosReceiptFormatter
import com.evrabex.app.printer.PrintResult
import com.evrabex.app.printer.PrinterPaperWidth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ReceiptViewModel(
    initialSale: SaleRecord? = null,
    private val saleId: String? = null,
    private val salesRepository: SalesRepository,
    private val printerManager: BluetoothPrinterManager,
    private val secureStorage: SecureStorage
) : ViewModel() {
    /**
     * Every change goes through update with copy, so coroutine writes only replace the fields they
     * name and keep the rest.
     */
    private val _uiState = MutableStateFlow(ReceiptUiState(sale = initialSale))
    val uiState: StateFlow<ReceiptUiState> = _uiState.asStateFlow()

    init {
        secureStorage.getActiveOrganizationName()?.let { name -> _uiState.update { it.copy(organizationName = name) } }
        refreshDevices()
        // Fetch the sale only when none was passed in directly
        if (initialSale == null && !saleId.isNullOrBlank()) {
            loadSaleById(saleId)
        }
    }

    fun loadSaleById(id: String) {
        // With no active organization id this returns silently, so isLoading never turns on and no
        // error is shown.
        val orgId = secureStorage.getActiveOrganizationId() ?: return
        viewModelScope.launch {
            // Clears any earlier error so a retry doesn't show the old message while loading.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            salesRepository.getSaleDetails(orgId, id)
                .onSuccess { sale ->
                    _uiState.update { it.copy(sale = sale, isLoading = false) }
                }
                .onFailure { err ->
                    _uiState.update { it.copy(isLoading = false, errorMessage = err.message) }
                }
        }
    }

    fun setPaperWidth(width: PrinterPaperWidth) {
        _uiState.update { it.copy(paperWidth = width) }
    }

    fun selectDevice(device: BluetoothPrinterDevice) {
        _uiState.update { it.copy(selectedDevice = device) }
    }

    fun refreshDevices() {
        val devices = printerManager.getPairedPrinters()
        // An existing selection is kept even if it is no longer in the new list. Otherwise the
        // first paired printer is chosen: with no selection and devices [A, B], A is selected;
        // with no devices, the selection stays null.
        _uiState.update { it.copy(pairedDevices = devices, selectedDevice = it.selectedDevice ?: devices.firstOrNull()) }
    }

    fun printReceipt(context: Context) {
        // A single snapshot is taken here, so changing the paper width or printer while a print
        // runs does not affect that job.
        val state = _uiState.value
        val sale = state.sale ?: return
        // Permissions are checked before the printer, so missing permissions are reported even
        // when no printer is selected.
        val missing = printerManager.checkBluetoothPermissions(context)
        if (missing.isNotEmpty()) {
            _uiState.update {
                it.copy(
                    missingPermissions = missing,
                    printError = "Bluetooth permission required"
                )
            }
            return
        }

        val device = state.selectedDevice
        if (device == null) {
            _uiState.update { it.copy(printError = "No Bluetooth printer selected. Please pair a printer.") }
            return
        }

        viewModelScope.launch {
            // Resets success and error first, so the last print's result is not shown while this
            // one runs.
            _uiState.update { it.copy(isPrinting = true, printError = null, isPrintSuccess = false) }
            val payload = EscPosReceiptFormatter.formatReceipt(
                sale = sale,
                organizationName = state.organizationName,
                paperWidth = state.paperWidth
            )
            // The printer is addressed by the device address captured in the snapshot, not by
            // whatever is selected now.
            when (val result = printerManager.printReceipt(device.address, payload)) {
                is PrintResult.Success -> _uiState.update {
                    it.copy(isPrinting = false, printError = null, isPrintSuccess = true)
                }
                is PrintResult.Failure -> _uiState.update {
                    it.copy(isPrinting = false, printError = result.reason, isPrintSuccess = false)
                }
                is PrintResult.PermissionRequired -> _uiState.update {
                    // isPrintSuccess stays false from the reset above.
                    it.copy(
                        isPrinting = false,
                        missingPermissions = result.requiredPermissions,
                        printError = "Bluetooth permission denied"
                    )
                }
            }
        }
    }

    class Factory(
        private val initialSale: SaleRecord? = null,
        private val saleId: String? = null,
        private val salesRepository: SalesRepository,
        private val printerManager: BluetoothPrinterManager,
        private val secureStorage: SecureStorage
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The cast is unchecked because modelClass is ignored and a ReceiptViewModel is always
            // built.
            return ReceiptViewModel(initialSale, saleId, salesRepository, printerManager, secureStorage) as T
        }
    }
}
