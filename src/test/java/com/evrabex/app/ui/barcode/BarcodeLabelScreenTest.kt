/*
 * Drives the barcode-label screen end to end under Robolectric. A product with a barcode is
 * seeded, Bluetooth is faked as enabled with one bonded printer, and the bytes written to that
 * printer's socket are captured on a background thread. The screen is then walked through picking
 * the product, refusing a non-Latin code and out-of-range copy counts, and printing two labels.
 * The socket must already be draining before print is pressed, and the final checks poll the
 * captured bytes rather than reading them once.
 */
package com.evrabex.app.ui.barcode

import android.Manifest
import android.bluetooth.BluetoothAdapter
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.evrabex.app.ui.StockScreensTestBase
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.concurrent.thread
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

class BarcodeLabelScreenTest : StockScreensTestBase() {
    /**
     * The same address is used for the bonded device and for the socket lookup, so the captured
     * socket belongs to the printer the screen lists.
     */
    private val address = "00:11:22:33:44:66"

    /** J23: pick a product, check code and copies (1–100), choose the paired printer, print over Bluetooth. */
    @Test
    fun pickCheckAndPrint() {
        val org = newOrg()
        product(org, "Biscuit", price = 25.0, barcode = "BIS-001")
        // Connect and scan are runtime permissions on newer Android, so they are granted up front
        // for the screen's Bluetooth calls.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = ShadowBluetoothDevice.newInstance(address)
        shadowOf(device).setName("LABEL-58")
        // This single bonded device is why LABEL-58 appears as the printer choice once the product
        // is picked.
        shadowOf(adapter).setBondedDevices(setOf(device))
        // The test reads whatever is written to this socket; the byte checks at the end pass only
        // if the print goes through this same shadow socket.
        val socket = adapter.getRemoteDevice(address)
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        val received = ByteArrayOutputStream()
        val sink = shadowOf(socket).outputStreamSink
        // copyTo blocks until the sink ends, so it runs on a daemon thread that cannot keep the
        // JVM alive, and runCatching swallows the error if the stream is torn down.
        // ByteArrayOutputStream methods are synchronized, so the test thread can read while this
        // one writes.
        thread(isDaemon = true) { runCatching { sink.copyTo(received) } }

        val vm = viewModel<BarcodeLabelViewModel>(BarcodeLabelViewModel.Factory(container.masterDataRepository, container.bluetoothPrinterManager, container.secureStorage))
        rule.setContent { BarcodeLabelScreen(viewModel = vm, onBack = {}) }
        waitText("Biscuit")
        rule.onNodeWithText("Biscuit").performClick()
        waitText("BIS-001")
        waitText("LABEL-58")
        snap("barcode-labels")

        // A code Code128 can't encode is refused before printing.
        rule.onNode(hasText("BIS-001") and hasText("বারকোড")).performTextClearance()
        // Once cleared, the field no longer holds BIS-001, so from here it is found by its label
        // alone.
        rule.onNode(hasText("বারকোড")).performTextInput("বিস্কুট")
        waitText("শুধু ইংরেজি অক্ষর", substring = true)
        rule.onNode(hasText("বারকোড")).performTextClearance()
        rule.onNode(hasText("বারকোড")).performTextInput("BIS-001")

        // 0 and 101 sit just outside the allowed 1–100, so each press must show the range message
        // instead of printing.
        for (copies in listOf("0", "101")) {
            rule.onNode(hasText("কয়টি লেবেল")).performScrollTo().performTextClearance()
            rule.onNode(hasText("কয়টি লেবেল")).performTextInput(copies)
            rule.onNodeWithText("প্রিন্ট করুন", substring = true).performScrollTo().performClick()
            waitText("১ থেকে ১০০টি লেবেল দিন")
        }
        rule.onNode(hasText("কয়টি লেবেল")).performScrollTo().performTextClearance()
        rule.onNode(hasText("কয়টি লেবেল")).performTextInput("2")
        rule.onNodeWithText("প্রিন্ট করুন", substring = true).performScrollTo().performClick()
        waitText("2 টি লেবেল প্রিন্ট হয়েছে")
        // Printing finishes asynchronously, so this polls for up to five seconds, idling Compose
        // before each look. ISO-8859-1 maps every byte to one char, so the ASCII barcode is found
        // among any printer command bytes.
        rule.waitUntil(5_000) { rule.waitForIdle(); String(received.toByteArray(), Charsets.ISO_8859_1).contains("BIS-001") }
        assertTrue(String(received.toByteArray(), Charsets.ISO_8859_1).contains("Biscuit"))
    }
}
