package com.evrabex.app.printer

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

/**
 * Thermal label printer-এর জন্য RAW ESC/POS sticker formatter.
 *
 * লেবেল লেআউট (প্রতিটি কপির জন্য):
 * - Header: product name (centered, bold, truncated to line width)
 * - Sub-header: price text (if provided)
 * - Barcode: Code128 (GS k 73)
 * - Padding: 2 newlines
 * শেষে feed and cut.
 */
object EscPosLabelFormatter {

    // ESC/POS control byte streams
    private val ESC_INIT              = byteArrayOf(0x1B, 0x40)             // Initialize printer (ESC @)
    private val ESC_ALIGN_CENTER      = byteArrayOf(0x1B, 0x61, 0x01)       // Center align (ESC a 1)
    private val ESC_BOLD_ON           = byteArrayOf(0x1B, 0x45, 0x01)       // Emphasized on (ESC E 1)
    private val ESC_BOLD_OFF          = byteArrayOf(0x1B, 0x45, 0x00)       // Emphasized off (ESC E 0)
    private val LINE_FEED             = byteArrayOf(0x0A)                   // Single Line Feed
    private val FEED_AND_CUT          = byteArrayOf(0x1D, 0x56, 0x42, 0x00) // Feed to cutter, partial cut (GS V 66 0)

    /**
     * লেবেলের RAW ESC/POS কমান্ড একটি byte array এ তৈরি করে।
     *
     * @param label পণ্যের নাম, বারকোড ও প্রাইস
     * @param copies প্রিন্ট কপির সংখ্যা (১ থেকে ১০০)
     * @param paperWidth লেবেলের প্রশস্ততা
     */
    fun format(
        label: ProductLabel,
        copies: Int,
        paperWidth: PrinterPaperWidth,
    ): ByteArray {
        require(copies in 1..100) { "১ থেকে ১০০টি লেবেল প্রিন্ট করা যায়" }
        require(label.barcode.toByteArray(Charsets.US_ASCII).let { it.isNotEmpty() && it.size <= 60 }) {
            "বারকোড ১ থেকে ৬০ অক্ষরের হতে হবে"
        }

        val out = ByteArrayOutputStream()
        val charset = Charset.forName("UTF-8")

        // Prepare text layout bounds
        val charsPerLine = paperWidth.charsPerLine
        val safeName = label.name.take(charsPerLine)
        val safePrice = label.priceText

        // 1. Initial printer reset (ESC @)
        out.write(ESC_INIT)

        repeat(copies) {
            // 2. Title (Center aligned, Bold ON)
            out.write(ESC_ALIGN_CENTER)
            out.write(ESC_BOLD_ON)
            out.write(safeName.toByteArray(charset))
            out.write(LINE_FEED)

            // 3. Price text (Bold OFF)
            out.write(ESC_BOLD_OFF)
            if (safePrice != null) {
                out.write(safePrice.toByteArray(charset))
                out.write(LINE_FEED)
            }

            // 4. Barcode streaming
            out.write(byteArrayOf(0x1D, 0x68, 0x50)) // Barcode height 80 dots (GS h 80)
            out.write(byteArrayOf(0x1D, 0x77, 0x02)) // Module width 2 dots (GS w 2)
            out.write(byteArrayOf(0x1D, 0x48, 0x02)) // Human-readable text below the bars (GS H 2)

            val barcodeData = byteArrayOf(0x7B, 0x42) + label.barcode.toByteArray(Charsets.US_ASCII)
            out.write(byteArrayOf(0x1D, 0x6B, 0x49, barcodeData.size.toByte())) // GS k 73 len, data starts with code set B ({B)
            out.write(barcodeData)

            out.write(LINE_FEED) // Feed line after barcode
            out.write(LINE_FEED) // Bottom trailing buffer
        }

        // 5. Finish feed and cut
        out.write(FEED_AND_CUT)

        return out.toByteArray()
    }
}
