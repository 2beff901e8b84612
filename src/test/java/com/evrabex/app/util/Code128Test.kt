/*
 * Checks Code128 against a hand-computed encoding of one string and against text it must refuse.
 */
package com.evrabex.app.util

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class Code128Test {

    @Test
    fun encode_framesDataWithStartChecksumAndStop() {
        val modules = Code128.encode("PJJ123C")
        // Start B, 7 data symbols and the check symbol (6 elements each), then Stop (7 elements).
        assertEquals(9 * 6 + 7, modules.size)
        // Each of the nine six-element symbols spans 11 modules and Stop spans 13, so the widths
        // add up to 112.
        assertEquals(9 * 11 + 13, modules.sum())
        assertArrayEquals(intArrayOf(2, 1, 1, 2, 1, 4), modules.copyOfRange(0, 6)) // Start B
        assertArrayEquals(intArrayOf(3, 1, 3, 1, 2, 1), modules.copyOfRange(6, 12)) // 'P' = value 48
        // Check value: (104 + 48*1 + 42*2 + 42*3 + 17*4 + 18*5 + 19*6 + 35*7) % 103 = 879 % 103 = 55
        assertArrayEquals(intArrayOf(3, 1, 1, 3, 2, 1), modules.copyOfRange(48, 54))
        assertArrayEquals(intArrayOf(2, 3, 3, 1, 1, 1, 2), modules.copyOfRange(54, 61)) // Stop
    }

    @Test
    fun refusesTextOutsideCodeSetB() {
        assertTrue(Code128.isEncodable("AB-12 x~"))
        // An empty string, non-Latin script, a tab control character and an accented letter are
        // all refused, and encode throws for each.
        for (text in listOf("", "চাল-১", "tab\there", "é")) {
            assertFalse(text, Code128.isEncodable(text))
            assertThrows(IllegalArgumentException::class.java) { Code128.encode(text) }
        }
    }
}
