package com.evrabex.app.printer

import android.content.Context

/**
 * Thermal প্রিন্টারের সাথে ব্লুটুথ সংযোগ ও প্রিন্টিং পরিচালনা করে।
 */
interface BluetoothPrinterManager {

    /**
     * ফোনের ব্লুটুথ চালু আছে কি না তা চেক করে।
     */
    fun isBluetoothEnabled(): Boolean

    /**
     * Paired Bluetooth Printer ডিভাইসগুলোর লিস্ট রিটার্ন করে।
     */
    fun getPairedPrinters(): List<BluetoothPrinterDevice>

    /**
     * নির্দিষ্ট ঠিকানার প্রিন্টারে ESC/POS বাইট পাঠায়।
     */
    suspend fun printReceipt(deviceAddress: String, bytes: ByteArray): PrintResult

    /**
     * ব্লুটুথ পারমিশন চেক করে এবং যেসব পারমিশন দরকার সেগুলোর লিস্ট রিটার্ন করে।
     */
    fun checkBluetoothPermissions(context: Context): List<String>
}
