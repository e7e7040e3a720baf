package com.ralterel.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The maths behind the HSE calculators and the lifting tools. */
class CalcRulesTest {

    @Test fun ratesRiskAndExcavation() {
        assertEquals(4.0, Calcs.ltifr(2.0, 500_000.0), 1e-9)
        assertEquals(0.0, Calcs.trir(3.0, 0.0, 200_000.0), 0.0)
        assertEquals(Calcs.RiskBand.HIGH, Calcs.riskBand(Calcs.riskScore(3, 4)))
        assertEquals(Calcs.RiskBand.MEDIUM, Calcs.riskBand(5))
        assertEquals(8.0, Calcs.excavationTopWidth(2.0, 2.0, "c"), 1e-9)
    }

    @Test fun noiseDoseAndHeat() {
        assertEquals(150.0, Calcs.noiseDose(listOf(95.0 to 4.0, 90.0 to 4.0, 100.0 to 0.0)), 1e-6)
        assertEquals(95.0, Calcs.noiseTwa(200.0), 1e-9)
        assertTrue(Calcs.noiseTwa(0.0).isNaN())
        assertEquals(50, Calcs.heatGuidance(28.5, "moderate").workPercent)
        assertEquals(100, Calcs.heatGuidance(40.0, "heavy").restPercent)
    }

    @Test fun fallClearanceAndConversions() {
        assertEquals(6.3, Calcs.fallClearance(2.0), 1e-9)
        assertTrue(Calcs.fallOk(6.3, 6.3))
        assertEquals(212.0, Calcs.cToF(100.0), 1e-9)
        assertEquals(10.0, Calcs.windConvert(36.0, "km/h", "m/s"), 1e-9)
    }

    @Test fun boomAndSlingGeometry() {
        assertEquals(60.0, LiftMath.angleDeg(30.0, 15.0)!!, 1e-9)
        assertNull(LiftMath.angleDeg(30.0, 31.0))
        assertEquals(10.0, LiftMath.slingTensionPerLegT(10.0, 2, 30.0)!!, 1e-9)
        assertNull(LiftMath.slingTensionPerLegT(10.0, 2, 90.0))
    }
}
