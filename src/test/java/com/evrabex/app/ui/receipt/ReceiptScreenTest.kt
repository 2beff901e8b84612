/*
 * Prints a stored sale's receipt through the Bluetooth printer manager, using Robolectric's
 * Bluetooth shadows as the printer. The sale is submitted directly through the sales repository.
 * The test then grants the Bluetooth permissions, enables the adapter, pairs a named device, and
 * copies the bytes written to that device's socket into a buffer on a daemon thread. The receipt
 * view model loads the sale by id, the screen shows the organization and the paired device, and
 * the printed bytes are checked after printing.
 */
package com.evrabex.app.ui.receipt

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.evrabex.app.domain.model.CartItem
import com.evrabex.app.domain.model.PosCart
import com.evrabex.app.ui.StockScreensTestBase
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLooper

class ReceiptScreenTest : StockScreensTestBase() {
    /** J17: the sale with the organization's name, 80 mm paper, printed to the paired printer; new sale. */
    @Test
    fun printsToPairedPrinter() {
        val org = newOrg()
        val product = product(org, "Tea", 20.0, 5.0)
        // Two units at 20 each.
        val cart = PosCart(items = listOf(CartItem(product, 2, BigDecimal("20"))))
        val sale = runBlocking {
            container.salesRepository.submitSale(org.id, defaultBranchId(org), cart, UUID.randomUUID().toString())
        }.getOrThrow()

        // Robolectric's Bluetooth is the printer: a bonded device whose socket output we drain.
        val context = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(device).setName("Thermal-58")
        // Only this device is bonded, so it is the one the receipt screen lists.
        shadowOf(adapter).setBondedDevices(setOf(device))
        val printed = ByteArrayOutputStream()
        // The printing checks below depend on the printer manager's writes arriving in this
        // socket's output sink.
        val sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        // The copy blocks until the stream ends, so it runs on a daemon thread; runCatching drops
        // the error if the stream fails.
        thread(isDaemon = true) { runCatching { sink.copyTo(printed) } }

        val vm = ReceiptViewModel.Factory(
            saleId = sale.id,
            salesRepository = container.salesRepository,
            printerManager = container.bluetoothPrinterManager,
            secureStorage = container.secureStorage,
        ).create(ReceiptViewModel::class.java)
        var newSale = false
        rule.setContent { ReceiptScreen(vm = vm, onBack = {}, onNewSale = { newSale = true }) }
        // The invoice number is shown when the sale has one, otherwise the sale number.
        waitText(sale.invoiceNumber ?: sale.saleNumber)
        rule.onNodeWithText("Stock Shop").assertExists()
        rule.onNodeWithText("Thermal-58").assertExists()

        rule.onNodeWithText("80mm").performScrollTo().performClick()
        rule.onNodeWithText("প্রিন্ট করুন").performScrollTo().performClick()
        waitText("রসিদ প্রিন্ট হয়েছে")
        // Output arrives through the copying thread, so the test polls until some bytes are in the
        // buffer.
        rule.waitUntil(5_000) { ShadowLooper.idleMainLooper(); printed.size() > 0 }
        val bytes = printed.toByteArray()
        // The output must begin with these two bytes and contain the organization name as UTF-8
        // text.
        assertArrayEquals(byteArrayOf(0x1B, 0x40), bytes.copyOf(2))
        assertTrue(String(bytes, Charsets.UTF_8).contains("Stock Shop"))

        rule.onNodeWithText("নতুন বিক্রি").performScrollTo().performClick()
        // The new-sale button calls onNewSale.
        assertTrue(newSale)
    }
}
