package com.evrabex.app.util

/**
 * Code 128 (code set B) bar pattern encoder for barcode labels.
 *
 * Code set B covers printable ASCII (space to '~'); each character's value is its code minus 32.
 * A symbol is Start B, the data characters, a modulo-103 check character and Stop.
 */
object Code128 {

    private const val START_B = 104
    private const val STOP = 106

    /**
     * Bar/space module widths of symbol values 0..106: six elements each (bar first), eleven
     * modules in all; Stop has seven elements (thirteen modules, ending with a bar).
     */
    private val PATTERNS = arrayOf(
        "212222", "222122", "222221", "121223", "121322",
        "131222", "122213", "122312", "132212", "221213",
        "221312", "231212", "112232", "122132", "122231",
        "113222", "123122", "123221", "223211", "221132",
        "221231", "213212", "223112", "312131", "311222",
        "321122", "321221", "312212", "322112", "322211",
        "212123", "212321", "232121", "111323", "131123",
        "131321", "112313", "132113", "132311", "211313",
        "231113", "231311", "112133", "112331", "132131",
        "113123", "113321", "133121", "313121", "211331",
        "231131", "213113", "213311", "213131", "311123",
        "311321", "331121", "312113", "312311", "332111",
        "314111", "221411", "431111", "111224", "111422",
        "121124", "121421", "141122", "141221", "112214",
        "112412", "122114", "122411", "142112", "142211",
        "241211", "221114", "413111", "241112", "134111",
        "111242", "121142", "121241", "114212", "124112",
        "124211", "411212", "421112", "421211", "212141",
        "214121", "412121", "111143", "111341", "131141",
        "114113", "114311", "411113", "411311", "113141",
        "114131", "311141", "411131", "211412", "211214",
        "211232",
        "2331112",
    )

    /** True when the text is non-empty and every character is in code set B. */
    fun isEncodable(text: String): Boolean =
        text.isNotEmpty() && text.all { it.code in 32..126 }

    /**
     * Module widths of the whole symbol, alternating bar, space, bar ... and ending with a bar.
     *
     * @throws IllegalArgumentException when [isEncodable] is false for the text
     */
    fun encode(text: String): IntArray {
        require(isEncodable(text)) { "Code128 cannot encode: $text" }
        val values = text.map { it.code - 32 }
        // Check character: Start value plus each data value times its 1-based position, mod 103.
        var sum = START_B
        values.forEachIndexed { index, value -> sum += value * (index + 1) }
        val symbols = listOf(START_B) + values + (sum % 103) + STOP
        return symbols.flatMap { symbol -> PATTERNS[symbol].map { it - '0' } }.toIntArray()
    }
}
