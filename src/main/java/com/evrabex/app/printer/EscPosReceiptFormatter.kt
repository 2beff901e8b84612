package com.evrabex.app.printer

import com.evrabex.app.domain.model.SaleRecord
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

/**
 * Thermal (58mm/80mm) প্রিন্টারের উপযোগী RAW ESC/POS রসিদ ফরম্যাটার।
 * ছবি ব্যবহার না করে শুধু টেক্সট ও কন্ট্রোল বাইট দিয়ে রসিদ তৈরি করে।
 */
object EscPosReceiptFormatter {

    // ESC/POS control byte streams
    private val ESC_INIT              = byteArrayOf(0x1B, 0x40)       // Initialize printer (ESC @)
    private val ESC_ALIGN_LEFT        = byteArrayOf(0x1B, 0x61, 0x00) // Left align (ESC a 0)
    private val ESC_ALIGN_CENTER      = byteArrayOf(0x1B, 0x61, 0x01) // Center align (ESC a 1)
    private val ESC_ALIGN_RIGHT       = byteArrayOf(0x1B, 0x61, 0x02) // Right align (ESC a 2)
    private val ESC_BOLD_ON           = byteArrayOf(0x1B, 0x45, 0x01) // Emphasized on (ESC E 1)
    private val ESC_BOLD_OFF          = byteArrayOf(0x1B, 0x45, 0x00) // Emphasized off (ESC E 0)
    private val ESC_FEED_AND_CUT      = byteArrayOf(0x1D, 0x56, 0x42, 0x00) // Feed to cutter, partial cut (GS V 66 0)
    private val LINE_FEED             = byteArrayOf(0x0A)             // Single Line Feed

    /**
     * বিক্রয়ের রসিদ RAW ESC/POS বাইটে রূপান্তর করে।
     *
     * @param sale বিক্রয়ের রেকর্ড
     * @param organizationName প্রতিষ্ঠানের নাম
     * @param paperWidth প্রিন্টার পেপারের প্রস্থ (58mm বা 80mm)
     */
    fun formatReceipt(
        sale: SaleRecord,
        organizationName: String,
        paperWidth: PrinterPaperWidth,
    ): ByteArray {
        val out = ByteArrayOutputStream()
        val charsPerLine = paperWidth.charsPerLine
        val charset = Charset.forName("UTF-8")

        // 1. Initial printer reset (ESC @)
        write(out, ESC_INIT)

        // 2. Centered Header
        write(out, ESC_ALIGN_CENTER)
        write(out, ESC_BOLD_ON)
        writeLine(out, charset, organizationName.take(charsPerLine))
        write(out, ESC_BOLD_OFF)

        sale.branchName?.let { branch ->
            writeLine(out, charset, "Branch: $branch".take(charsPerLine))
        }

        // Divider line
        val divider = "=".repeat(charsPerLine)
        writeLine(out, charset, divider)

        // 3. Invoice Details (Align Left)
        write(out, ESC_ALIGN_LEFT)
        writeLine(out, charset, formatTwoColumn("Receipt:", sale.saleNumber, charsPerLine))

        sale.completedAt?.let { completedAt ->
            writeLine(out, charset, formatTwoColumn("Date:", completedAt.take(19).replace("T", " "), charsPerLine))
        }

        val customerDisplayName = sale.customerName ?: "Walk-in Customer"
        writeLine(out, charset, formatTwoColumn("Customer:", customerDisplayName, charsPerLine))

        if (!sale.customerPhone.isNullOrBlank()) {
            writeLine(out, charset, formatTwoColumn("Phone:", sale.customerPhone, charsPerLine))
        }

        // Separator
        val dash = "-".repeat(charsPerLine)
        writeLine(out, charset, dash)

        // 4. Line Items Table Header
        write(out, ESC_BOLD_ON)
        writeLine(out, charset, formatItemHeader(charsPerLine))
        write(out, ESC_BOLD_OFF)
        writeLine(out, charset, dash)

        // 5. Iterate and layout line items
        sale.items.forEach { item ->
            val desc = item.productName
            val qtyStr = "${item.quantity.toInt()} x ${item.unitPrice}"
            val totalStr = "${item.lineTotal}"

            // Quantity/unit price and line total columns; a name wider than the first column
            // (charsPerLine - 20) wraps
            if (desc.length > charsPerLine - 20) {
                // Wrap long names to separate lines
                writeLine(out, charset, desc)
                writeLine(out, charset, formatTwoColumn("  $qtyStr", totalStr, charsPerLine))
            } else {
                val rowText = formatThreeColumn(desc, qtyStr, totalStr, charsPerLine)
                writeLine(out, charset, rowText)
            }
        }

        writeLine(out, charset, dash)

        // 6. Totals List
        writeLine(out, charset, formatTwoColumn("Subtotal:", "${sale.subtotal}", charsPerLine))

        if (sale.discountAmount > java.math.BigDecimal.ZERO) {
            writeLine(out, charset, formatTwoColumn("Discount:", "${sale.discountAmount}", charsPerLine))
        }

        if (sale.taxAmount > java.math.BigDecimal.ZERO) {
            writeLine(out, charset, formatTwoColumn("Tax:", "${sale.taxAmount}", charsPerLine))
        }

        // Bolded Totals
        write(out, ESC_BOLD_ON)
        writeLine(out, charset, formatTwoColumn("Grand Total:", "${sale.totalAmount}", charsPerLine))
        write(out, ESC_BOLD_OFF)

        writeLine(out, charset, formatTwoColumn("Paid Amount:", "${sale.paidAmount}", charsPerLine))

        if (sale.dueAmount > java.math.BigDecimal.ZERO) {
            write(out, ESC_BOLD_ON)
            writeLine(out, charset, formatTwoColumn("Due Balance:", "${sale.dueAmount}", charsPerLine))
            write(out, ESC_BOLD_OFF)
        }

        // 7. Notes / Terms
        if (!sale.note.isNullOrBlank()) {
            writeLine(out, charset, dash)
            writeLine(out, charset, "Note: ${sale.note}".take(charsPerLine))
        }

        // Divider
        writeLine(out, charset, divider)

        // 8. Footer (Center Aligned)
        write(out, ESC_ALIGN_CENTER)
        writeLine(out, charset, "Thank you for your business!")
        writeLine(out, charset, "Powered by EvraBex")

        // 9. Three line breaks, then feed and cut paper
        write(out, LINE_FEED)
        write(out, LINE_FEED)
        write(out, LINE_FEED) 
        write(out, ESC_FEED_AND_CUT)

        return out.toByteArray()
    }

    private fun write(out: ByteArrayOutputStream, bytes: ByteArray) {
        out.write(bytes)
    }

    private fun writeText(out: ByteArrayOutputStream, charset: Charset, text: String) {
        out.write(text.toByteArray(charset))
    }

    private fun writeLine(out: ByteArrayOutputStream, charset: Charset, text: String = "") {
        writeText(out, charset, text)
        write(out, LINE_FEED)
    }

    /**
     * বাম কলাম বামে ও ডান কলাম ডানে রেখে মাঝে স্পেস দিয়ে এক লাইন তৈরি করে।
     */
    fun formatTwoColumn(left: String, right: String, totalWidth: Int): String {
        val availableLeft = totalWidth - right.length - 1
        val safeLeft = if (availableLeft > 0) left.take(availableLeft) else left
        val spacesCount = (totalWidth - safeLeft.length - right.length).coerceAtLeast(1)
        return safeLeft + " ".repeat(spacesCount) + right
    }

    /**
     * তিনটি নির্দিষ্ট প্রস্থের কলামে এক লাইন সাজায়।
     */
    private fun formatThreeColumn(col1: String, col2: String, col3: String, totalWidth: Int): String {
        val col3Width = 9
        val col2Width = 11
        val col1Width = (totalWidth - col3Width - col2Width).coerceAtLeast(8)

        val c1 = col1.take(col1Width).padEnd(col1Width)
        val c2 = col2.take(col2Width).padStart(col2Width)
        val c3 = col3.take(col3Width).padStart(col3Width)

        return c1 + c2 + c3
    }

    private fun formatItemHeader(totalWidth: Int): String {
        return if (totalWidth >= 48) {
            formatThreeColumn("Item Description", "Qty x Price", "Total", totalWidth)
        } else {
            formatTwoColumn("Item (Qty x Price)", "Total", totalWidth)
        }
    }
}
