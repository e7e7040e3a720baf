/*
 * Round-trips nested maps and lists through MiniJson and checks its lenient typed readers. It then
 * traces how ManhoursAuto.plan carries the latest manual headcount forward into AUTO rows on
 * working days, leaving Fridays out.
 */
package com.ralterel.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The JSON codec every saved thing goes through, and the man-hours carry-over rules. */
class DataCoreTest {

    @Test fun jsonWriteThenParseKeepsStructureOrderAndNumbers() {
        val src = linkedMapOf<String, Any?>("z" to 1, "a" to listOf(1.5, true, null, "q\"\\\n\u0001é"),
            "m" to linkedMapOf("tokens" to 2048L, "t" to 0.3, "at" to 1.7e12))
        val text = MiniJson.write(src)
        // Keys keep insertion order, quotes, backslashes, newlines and control characters are
        // escaped, and whole numbers such as 2048L and 1.7e12 print with no decimal point.
        assertEquals("""{"z":1,"a":[1.5,true,null,"q\"\\\n\u0001é"],"m":{"tokens":2048,"t":0.3,"at":1700000000000}}""", text)
        val back = MiniJson.obj(MiniJson.parse(text))
        assertEquals(listOf("z", "a", "m"), back.keys.toList())
        // Parsed numbers come back as Double, yet writing them again reproduces the text exactly.
        assertEquals(1.0, back["z"])
        assertEquals(text, MiniJson.write(back))
    }

    @Test fun jsonReadersFallBackAndCutOffTailsStayPartial() {
        assertEquals(emptyMap<String, Any>(), MiniJson.obj(listOf(1)))
        assertEquals(emptyList<Any?>(), MiniJson.arr(null))
        assertNull(MiniJson.str(3.0))
        // num does not parse strings, so "3" reads as 0.0, while a Long converts.
        assertEquals(0.0, MiniJson.num("3"), 0.0)
        assertEquals(7.0, MiniJson.num(7L), 0.0)
        // Cut-off input keeps the complete pairs, drops the unfinished string and closes the open
        // objects; a missing colon or empty text still fails.
        assertEquals(mapOf("a" to "x", "b" to mapOf("c" to 1.0)), MiniJson.parse("""{"a":"x","b":{"c":1,"d":"unfini"""))
        assertTrue(runCatching { MiniJson.parse("""{"a" 1}""") }.isFailure)
        assertTrue(runCatching { MiniJson.parse("") }.isFailure)
    }

    private fun e(date: String, head: Int, source: String = "MANUAL") =
        ManpowerEntry(projectId = "p", date = date, headcount = head, hoursPerDay = 10.0, source = source)

    @Test fun autoCarryFillsWorkingDaysAfterTheLastManualRow() {
        // 2026-12-07 is a Monday; the 11th is a Friday.
        val plan = ManhoursAuto.plan(listOf(e("2026-12-07", 20)), "2026-12-12")
        // The 11th, a Friday, is skipped, while the 12th is filled.
        assertEquals(listOf("2026-12-08", "2026-12-09", "2026-12-10", "2026-12-12"), plan.map { it.date })
        assertTrue(plan.all { it.headcount == 20 && ManhoursAuto.normalise(it.source) == "AUTO" })
        assertEquals(emptyList<ManpowerEntry>(), ManhoursAuto.plan(emptyList(), "2026-12-12"))
    }

    @Test fun autoCarryFollowsAnEditedManualRowAndDropsFridays() {
        val auto = e("2026-12-08", 20, "auto")
        val friday = e("2026-12-11", 20, "AUTO")
        val rows = listOf(e("2026-12-07", 30), auto, friday)
        val plan = ManhoursAuto.plan(rows, "2026-12-08")
        // The existing AUTO row on the 8th is reused by id and takes the edited manual headcount
        // of 30.
        assertEquals(listOf(auto.id), plan.map { it.id })
        assertEquals(30, plan.single().headcount)
        assertEquals(listOf(friday), ManhoursAuto.fridayAutoDays(rows))
        // 20 × 10 h plus 5 overtime workers × 10 h = 250.
        assertEquals(250.0, e("2026-12-07", 20).copy(otHeadcount = 5, otHours = 10.0).manhours, 0.0)
    }
}
