/*
 * Runs the Google Play services code scanner for all barcode formats with auto zoom, and passes
 * the trimmed raw value to onSuccess. Errors from the asynchronous scan and exceptions thrown
 * while setting it up take the same route: onError when given, otherwise a short toast. A
 * cancelled scan only calls onCancel, so with no onCancel a cancel does nothing.
 */
package com.evrabex.app.util

import android.content.Context
import android.widget.Toast
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

object BarcodeScannerHelper {

    /**
     * Launches the Google Play services barcode scanner and reports the scanned value.
     */
    fun scanBarcode(
        context: Context,
        onSuccess: (String) -> Unit,
        onError: ((Exception) -> Unit)? = null,
        onCancel: (() -> Unit)? = null
    ) {
        try {
            val options = GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
                .enableAutoZoom()
                .build()

            val scanner = GmsBarcodeScanning.getClient(context, options)

            // startScan returns a Task, so these listeners run later and only the setup above can
            // throw into the outer catch.
            scanner.startScan()
                .addOnSuccessListener { barcode ->
                    val rawValue = barcode.rawValue
                    // A null or whitespace-only value never reaches onSuccess. A value such as "
                    // 123 " arrives as "123".
                    if (!rawValue.isNullOrBlank()) {
                        onSuccess(rawValue.trim())
                    } else {
                        Toast.makeText(context, "বারকোড শনাক্ত করা যায়নি", Toast.LENGTH_SHORT).show()
                    }
                }
                .addOnCanceledListener {
                    onCancel?.invoke()
                }
                .addOnFailureListener { e ->
                    if (onError != null) {
                        onError(e)
                    } else {
                        Toast.makeText(context, "স্ক্যানার লোড করা যায়নি: ${e.localizedMessage ?: "ত্রুটি"}", Toast.LENGTH_SHORT).show()
                    }
                }
        } catch (e: Exception) {
            // This handles exceptions thrown synchronously while building the options, getting the
            // client or starting the scan.
            if (onError != null) {
                onError(e)
            } else {
                Toast.makeText(context, "ক্যামেরা স্ক্যানার চালু করা যায়নি: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
