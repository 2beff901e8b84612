/*
 * Sends ready-made ESC/POS bytes to a paired Bluetooth printer. Listing and printing both first
 * ask checkBluetoothPermissions for missing runtime permissions. printReceipt turns missing
 * permissions, a missing or disabled adapter and connection errors into PrintResult values instead
 * of throwing. The adapter is looked up from BluetoothManager on every access, and each print
 * opens, writes to and closes its own socket, so no connection is kept between calls.
 */
package com.evrabex.app.printer

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.UUID

/**
 * BluetoothPrinterManager over android.bluetooth: prints by writing the ESC/POS bytes to an
 * RFCOMM (Serial Port Profile) socket of a paired printer.
 */
class RealBluetoothPrinterManager(
    private val context: Context,
) : BluetoothPrinterManager {

    /**
     * Re-read on each access; null when the device has no Bluetooth service or adapter.
     */
    private val adapter: BluetoothAdapter?
        get() = context.getSystemService(BluetoothManager::class.java)?.adapter

    override fun isBluetoothEnabled(): Boolean = adapter?.isEnabled == true

    /** Paired devices by name and address; an empty list without permission or adapter. */
    @SuppressLint("MissingPermission")
    override fun getPairedPrinters(): List<BluetoothPrinterDevice> {
        // Checked up front so bondedDevices is never queried without permission; a
        // SecurityException below still maps to an empty list.
        if (checkBluetoothPermissions(context).isNotEmpty()) return emptyList()
        return try {
            // A device with no readable name is listed under its address.
            adapter?.bondedDevices.orEmpty().map { device ->
                BluetoothPrinterDevice(name = device.name ?: device.address, address = device.address)
            }
        } catch (e: SecurityException) {
            emptyList()
        }
    }

    @SuppressLint("MissingPermission")
    override suspend fun printReceipt(deviceAddress: String, bytes: ByteArray): PrintResult =
        withContext(Dispatchers.IO) {
            // Runs on Dispatchers.IO because connect and write block; the permission check comes
            // first, so no Bluetooth call is made without permission.
            val missing = checkBluetoothPermissions(context)
            if (missing.isNotEmpty()) return@withContext PrintResult.PermissionRequired(missing)
            val adapter = adapter ?: return@withContext PrintResult.Failure("এই ডিভাইসে ব্লুটুথ নেই")
            if (!adapter.isEnabled) return@withContext PrintResult.Failure("ব্লুটুথ বন্ধ আছে")

            // Declared outside the try so that finally can close whatever socket was created, even
            // when connect fails.
            var socket: BluetoothSocket? = null
            try {
                // getRemoteDevice throws IllegalArgumentException for a malformed address, which
                // maps to the address failure below.
                val device = adapter.getRemoteDevice(deviceAddress)
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                // Discovery slows the connection down, so it is stopped first.
                adapter.cancelDiscovery()
                // Blocks until the link is up, or throws IOException, which is caught below.
                socket.connect()
                socket.outputStream.apply {
                    write(bytes)
                    // Pushes any buffered bytes out before finally closes the socket.
                    flush()
                }
                PrintResult.Success
            } catch (e: SecurityException) {
                // The permissions are checked again so that the result lists what is missing at
                // this moment.
                PrintResult.PermissionRequired(checkBluetoothPermissions(context))
            } catch (e: IllegalArgumentException) {
                PrintResult.Failure("প্রিন্টারের ঠিকানা সঠিক নয়: $deviceAddress")
            } catch (e: IOException) {
                PrintResult.Failure("প্রিন্টারে পাঠানো যায়নি: ${e.message ?: "সংযোগ ব্যর্থ"}")
            } finally {
                try {
                    // Close errors are swallowed so they cannot replace the result already chosen
                    // in the try.
                    socket?.close()
                } catch (_: IOException) {
                }
            }
        }

    /** The Bluetooth permissions not yet granted: CONNECT and SCAN from API 31, else fine location. */
    override fun checkBluetoothPermissions(context: Context): List<String> {
        // Example: on API 30 the list is only ACCESS_FINE_LOCATION, so a granted location
        // permission yields an empty list.
        val required = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        return required.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
    }

    private companion object {
        /** Serial Port Profile, the service thermal printers offer. */
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
