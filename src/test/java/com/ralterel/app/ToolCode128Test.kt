/*
 * Checks ToolCode128 against the Code 128 symbology. modulesFor returns the bar and space widths
 * in modules, from the start B symbol through the stop symbol. validate returns null for a code it
 * can print and a message otherwise.
 */
package com.ralterel.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Code 128 labels: the bar/space runs printed for a tool code, and which codes can be printed. */
class ToolCode128Test {

    @Test fun encodesStartCharactersCheckAndStop() {
        val m = ToolCode128.modulesFor("PJJ123C")
        // Start B, 7 characters and the check symbol at 11 modules each, then the 13-module stop.
        assertEquals(11 * 9 + 13, m.sum())
        assertEquals(listOf(2, 1, 1, 2, 1, 4), m.subList(0, 6))          // start B (104)
        // In code set B a character's value is its ASCII code minus 32, so 'P' (80) is 48.
        assertEquals(listOf(3, 1, 3, 1, 2, 1), m.subList(6, 12))         // 'P' (48)
        // Check: (104 + 48·1 + 42·2 + 42·3 + 17·4 + 18·5 + 19·6 + 35·7) mod 103 = 879 mod 103 = 55.
        assertEquals(listOf(3, 1, 1, 3, 2, 1), m.subList(m.size - 13, m.size - 7))
        assertEquals(listOf(2, 3, 3, 1, 1, 1, 2), m.takeLast(7))          // stop
        // Every symbol is 11 modules with an even number of bar modules.
        m.dropLast(7).chunked(6).forEach {
            // The seven widths of the stop symbol were dropped first. Each remaining symbol has
            // six widths alternating bar and space, starting with a bar, so widths 0, 2 and 4 are
            // its bars.
            assertEquals(11, it.sum())
            assertEquals(0, (it[0] + it[2] + it[4]) % 2)
        }
    }

    @Test fun registerSerialsEncodeAndOddCodesAreRefused() {
        assertNull(ToolCode128.validate("PCT/TOOLS/003"))
        // 13 characters plus the start and check symbols make 15 symbols.
        assertEquals(11 * 15 + 13, ToolCode128.modulesFor("PCT/TOOLS/003").sum())
        assertNotNull(ToolCode128.validate(""))
        // An accented letter and a tab both fall outside code set B's printable range.
        assertNotNull(ToolCode128.validate("Drill\u00E9"))
        assertNotNull(ToolCode128.validate("A\tB"))
        assertTrue(runCatching { ToolCode128.modulesFor("ÄB") }.isFailure)
    }
}
