/*
 * Looks up calculator entries in CalcDefs.ALL by id and computes each one from numeric inputs and
 * selector indices. It then checks the formatted result, the detail text and the highlighted
 * risk-matrix cell against numbers worked by hand.
 */
package com.ralterel.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Each calculator group, run through its CalcDefs entry as the calculator screen runs it. */
class CalcRulesTest {

    /**
     * first throws NoSuchElementException when no entry has the id, so a renamed id fails the test
     * at once.
     */
    private fun run(id: String, n: Map<String, Double>, s: Map<String, Int> = emptyMap()) =
        CalcDefs.ALL.first { it.id == id }.compute(n, s)

    @Test fun injuryRatesAndManhours() {
        // 2 lost-time injuries over 500,000 hours, scaled per million hours, give 4.00; zero hours
        // yield 0.00 rather than a division error.
        assertEquals("LTIFR = 4.00", run("ltifr", mapOf("ltis" to 2.0, "hours" to 500_000.0)).result)
        assertEquals("TRIR = 0.00", run("trir", mapOf("cases" to 3.0, "hours" to 0.0)).result)
        // 24 people × 10 h × 10 days = 2,400, printed with a thousands separator.
        assertEquals("2,400 manhours", run("manhours", mapOf("manpower" to 24.0, "hoursPerDay" to 10.0, "days" to 10.0)).result)
    }

    @Test fun riskMatrixMarksItsCell() {
        val o = run("risk", mapOf("likelihood" to 3.0, "severity" to 9.0))
        assertEquals("Score 15 — High risk", o.result)
        assertEquals(3 to 5, o.highlight)
    }

    @Test fun fallClearancePassAndFail() {
        val defaults = CalcDefs.ALL.first { it.id == "fall" }.fields.associate { it.key to it.default }
        // 7 m available leaving 0.9 m to spare means the default inputs require 6.1 m, so 5 m
        // falls short.
        assertTrue(run("fall", defaults + ("available" to 7.0)).detail.contains("0.9 m to spare"))
        assertTrue(run("fall", defaults + ("available" to 5.0)).detail.contains("LESS than required"))
    }

    @Test fun excavationHeatAndNoise() {
        assertEquals("Top width = 8 m", run("excavation", mapOf("depth" to 2.0, "baseWidth" to 2.0), mapOf("soil" to 2)).result)
        assertEquals("50% work / 50% rest per hour", run("heat", mapOf("wbgt" to 28.5), mapOf("workload" to 1)).result)
        assertEquals("STOP WORK — 0% work / 100% rest", run("heat", mapOf("wbgt" to 40.0), mapOf("workload" to 2)).result)
        // 4 h at 95 dBA uses its whole 4 h allowance and 4 h at 90 dBA half of its 8 h, so the
        // dose is 150%.
        val noise = run("noise", mapOf("lvl1" to 95.0, "hrs1" to 4.0, "lvl2" to 90.0, "hrs2" to 4.0))
        assertEquals("Dose = 150%  ·  TWA = 92.92 dBA", noise.result)
        assertTrue(noise.detail.endsWith("over the OSHA PEL."))
        // A level of 150 dBA is out of range and gives a prompt to check the input instead of a
        // dose.
        assertTrue(run("noise", mapOf("lvl1" to 150.0, "hrs1" to 1.0)).result.startsWith("Check the level"))
    }

    @Test fun liftingGeometryAndSlings() {
        // 30 m boom at 15 m radius gives arccos(15 / 30) = 60°; a radius longer than the boom is
        // refused.
        assertEquals("Boom angle = 60.00°", run("boom", mapOf("boomLen" to 30.0, "radius" to 15.0), mapOf("mode" to 1)).result)
        assertTrue(run("boom", mapOf("boomLen" to 30.0, "radius" to 31.0), mapOf("mode" to 1)).result.startsWith("The radius cannot"))
        val sling = run("sling", mapOf("load" to 10.0, "angle" to 30.0), mapOf("legs" to 0))
        assertEquals("Tension per leg = 10.00 t", sling.result)
        assertTrue(sling.detail.contains("DANGEROUS"))
    }

    @Test fun unitConversionsRoundTrip() {
        val temp = CalcDefs.CONVERSIONS.first { it.id == "temp" }
        assertEquals(212.0, temp.fwd(100.0), 1e-9)
        assertEquals(100.0, temp.inv(temp.fwd(100.0)), 1e-9)
        // 36 km/h ÷ 3.6 = 10 m/s.
        assertEquals(10.0, Calcs.windConvert(36.0, "km/h", "m/s"), 1e-9)
    }
}
