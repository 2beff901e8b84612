/*
 * Drives RealBluetoothPrinterManager against Robolectric's Bluetooth shadows. Setup pairs one
 * named device, and each test grants permissions itself. The first test checks the manager's
 * answers when permission is missing, when the connect fails and when the adapter is off. The
 * other two print formatter output and compare what reaches the shadow socket. printAndRead runs
 * the print on one IO coroutine while another reads the socket's output sink, and the local
 * indexOf helpers then search the received bytes for expected runs.
 */
package com.evrabex.app.printer

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import androidx.test.core.app.ApplicationProvider
import com.evrabex.app.domain.model.SaleRecord
import com.evrabex.app.domain.model.SaleRecordItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.io.IOException
import java.math.BigDecimal
import java.util.UUID

/** Robolectric's Bluetooth shadows are the printer: a paired device whose socket output we read. */
@RunWith(RobolectricTestRunner::class)
class BluetoothPrintingTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val address = "00:11:22:33:44:55"
    /**
     * Built once per test instance, so it sees whatever permissions and pairing the current test
     * has set up when its methods are called.
     */
    private val manager = RealBluetoothPrinterManager(app)

    /**
     * Grants the same two permissions, in the same order, that the first test expects
     * PermissionRequired to list.
     */
    private fun grantBluetooth() =
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)

    /**
     * Runs before each test: it enables the default adapter and bonds one device named POS-58 at
     * the test address, which the receipt test expects getPairedPrinters to return.
     */
    @Before
    fun pairPrinter() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = ShadowBluetoothDevice.newInstance(address)
        shadowOf(device).setName("POS-58")
        shadowOf(adapter).setBondedDevices(setOf(device))
    }

    /** Prints through the manager while the test reads what reaches the device's socket. */
    private fun printAndRead(bytes: ByteArray): Pair<PrintResult, ByteArray> = runBlocking {
        // Opens a socket to the same device and service UUID, so that its shadow's output sink
        // carries what the manager writes when it prints to that address.
        val socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        val sink = shadowOf(socket).outputStreamSink
        // The print runs concurrently because readNBytes blocks until bytes.size bytes arrive or
        // the stream ends; a longer write would show only its first bytes here.
        val result = async(Dispatchers.IO) { manager.printReceipt(address, bytes) }
        val received = withContext(Dispatchers.IO) { sink.readNBytes(bytes.size) }
        result.await() to received
    }

    /**
     * Naive search for part at or after from, returning -1 when there is no match. Example:
     * [1,2,3,2,3].indexOf([2,3], 2) tries i=2 (3≠2), then i=3 (match), and returns 3. If part is
     * longer than what remains, the range is empty and the result is -1.
     */
    private fun ByteArray.indexOf(part: ByteArray, from: Int = 0): Int =
        (from..size - part.size).firstOrNull { i -> part.indices.all { this[i + it] == part[it] } } ?: -1

    private fun ByteArray.contains(part: ByteArray) = indexOf(part) >= 0
    /**
     * Matches the text's UTF-8 bytes, which is Kotlin's default for toByteArray.
     */
    private fun ByteArray.containsText(text: String) = contains(text.toByteArray())

    @Test
    fun printFailures_askForPermissionOrGiveTheReason() {
        // With no permission granted, the bonded device is not listed, and printing answers
        // PermissionRequired rather than a Failure.
        assertEquals(emptyList<BluetoothPrinterDevice>(), manager.getPairedPrinters())
        assertEquals(
            PrintResult.PermissionRequired(listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)),
            runBlocking { manager.printReceipt(address, byteArrayOf(0x1B, 0x40)) },
        )

        grantBluetooth()
        val socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        // The shadow socket fails its connect once closed, with this exception.
        shadowOf(socket).setConnectException(IOException("printer is off"))
        socket.close()
        // With permissions granted, the connect exception's message must appear in the Failure
        // reason.
        val failure = runBlocking { manager.printReceipt(address, byteArrayOf(0x1B, 0x40)) }
        assertTrue(failure.toString(), failure is PrintResult.Failure && failure.reason.contains("printer is off"))

        // Permissions stay granted here, so turning the adapter off must still yield a Failure,
        // not PermissionRequired.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        assertFalse(manager.isBluetoothEnabled())
        assertTrue(runBlocking { manager.printReceipt(address, byteArrayOf(0x1B, 0x40)) } is PrintResult.Failure)
    }

    @Test
    fun receipt_reachesPairedPrinterAsEscPos() {
        grantBluetooth()
        assertTrue(manager.isBluetoothEnabled())
        assertEquals(listOf(BluetoothPrinterDevice("POS-58", address)), manager.getPairedPrinters())

        val sale = SaleRecord(
            id = "s1", organizationId = "o1", branchId = "b1", branchName = "Main", customerId = null,
            customerName = "Rahim", customerPhone = "01700000000", saleNumber = "S-0001", invoiceNumber = null,
            status = "COMPLETED", completedAt = "2026-12-16T10:20:30Z",
            subtotal = BigDecimal("100.00"), discountAmount = BigDecimal.ZERO, taxAmount = BigDecimal("5.00"),
            totalAmount = BigDecimal("105.00"), paidAmount = BigDecimal("100.00"), dueAmount = BigDecimal("5.00"),
            note = null,
            items = listOf(SaleRecordItem("p1", "Rice", null, 2.0, BigDecimal("50.00"), BigDecimal("100.00"), "kg"),
                SaleRecordItem("p2", "Mustard Oil 1 L", null, 1.0, BigDecimal("0.00"), BigDecimal("0.00"), "btl")),
        )
        // Formats the sale at 58 mm width. The assertions below expect fixed byte runs and padding
        // from this output, so layout changes in the formatter break them.
        val bytes = EscPosReceiptFormatter.formatReceipt(sale, "Shop", PrinterPaperWidth.WIDTH_58MM)
        val (result, received) = printAndRead(bytes)

        assertEquals(PrintResult.Success, result)
        assertArrayEquals(bytes, received)
        // Reset, then the shop name centred and bold.
        assertEquals(0, received.indexOf(byteArrayOf(0x1B, 0x40, 0x1B, 0x61, 0x01, 0x1B, 0x45, 0x01) + "Shop\n".toByteArray()))
        assertTrue(received.contains(byteArrayOf(0x1B, 0x61, 0x00) + "Receipt:".toByteArray()))
        // The test expects completedAt in ISO form to be printed as "2026-12-16 10:20:30", padded
        // after the label with eight spaces.
        assertTrue(received.containsText("Date:" + " ".repeat(8) + "2026-12-16 10:20:30\n"))
        // Quantity 2.0 is expected as "2 x 50.00", followed by the right-aligned line total of
        // 100.00.
        assertTrue(received.containsText("Rice" + " ".repeat(8) + "  2 x 50.00" + "   100.00\n"))
        assertTrue(received.containsText("Mustard Oil 1 L\n"))
        assertTrue(received.containsText("Tax:"))
        assertTrue(received.contains(byteArrayOf(0x1B, 0x45, 0x01) + "Due Balance:".toByteArray()))
        // Three feeds, then feed-and-cut.
        assertEquals(received.size - 7, received.indexOf(byteArrayOf(0x0A, 0x0A, 0x0A, 0x1D, 0x56, 0x42, 0x00)))
    }

    @Test
    fun label_reachesPairedPrinterWithCode128() {
        grantBluetooth()
        val bytes = EscPosLabelFormatter.format(ProductLabel("Rice 5kg", "RICE-5", "৳ 450.00"), 2, PrinterPaperWidth.WIDTH_58MM)
        val (result, received) = printAndRead(bytes)

        assertEquals(PrintResult.Success, result)
        assertArrayEquals(bytes, received)
        // Expected barcode command bytes followed by the code text. The label asks for two copies,
        // so this run must appear twice.
        val barcode = byteArrayOf(0x1D, 0x68, 0x50, 0x1D, 0x77, 0x02, 0x1D, 0x48, 0x02, 0x1D, 0x6B, 0x49, 8, 0x7B, 0x42) +
            "RICE-5\n\n".toByteArray()
        val first = received.indexOf(barcode)
        assertTrue(first > 0)
        // Searching again from first + 1 finds the second copy; a missing copy gives -1, which
        // fails the comparison.
        assertTrue("two copies", received.indexOf(barcode, first + 1) > first)
        assertTrue(received.contains(byteArrayOf(0x1B, 0x61, 0x01, 0x1B, 0x45, 0x01) + "Rice 5kg\n".toByteArray() + byteArrayOf(0x1B, 0x45, 0x00)))
        // The received output must end with exactly these four bytes.
        assertEquals(received.size - 4, received.indexOf(byteArrayOf(0x1D, 0x56, 0x42, 0x00)))
    }
}
