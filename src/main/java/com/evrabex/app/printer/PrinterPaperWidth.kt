package com.evrabex.app.printer

/**
 * থার্মাল প্রিন্টার পেপারের প্রস্থ (Paper width)।
 */
enum class PrinterPaperWidth(val charsPerLine: Int, val widthMm: Int) {
    /** 58mm thermal printer — মোট 32 অক্ষর প্রতি লাইনে */
    WIDTH_58MM(charsPerLine = 32, widthMm = 58),
    /** 80mm thermal printer — মোট 48 অক্ষর প্রতি লাইনে */
    WIDTH_80MM(charsPerLine = 48, widthMm = 80),
}
