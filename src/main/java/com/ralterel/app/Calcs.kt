/*
 * Computes workplace-safety figures as stateless functions on one object: incident rates, a
 * likelihood-times-severity risk band, excavation top width, WBGT heat work/rest guidance, noise
 * dose and time-weighted average, fall clearance, and unit conversions. The four indicator
 * functions all delegate to rate(). The result of riskScore feeds riskBand, and riskBandLabel
 * turns that band into text. noiseDose sums per-segment doses through noiseAllowable, and noiseTwa
 * maps a dose back to a level. fmt renders any result for display. No call writes shared state, so
 * calls need no particular order.
 */
package com.ralterel.app

import java.util.Locale
import kotlin.math.log10
import kotlin.math.pow

/**
 * Safety & occupational-health indicators and unit-conversion helpers.
 * Pure functions — no Android dependencies, easy to reason about and test.
 */
object Calcs {

    // ---- Indicator formulas (LTIFR is per 1,000,000 hours worked) ----
    fun ltifr(ltis: Double, hours: Double): Double = rate(ltis, hours, 1_000_000.0)
    /**
     * Unlike ltifr's fixed one million, these take the scaling base from the caller.
     */
    fun trir(recordables: Double, hours: Double, base: Double): Double = rate(recordables, hours, base)
    fun severityRate(lostDays: Double, hours: Double, base: Double): Double = rate(lostDays, hours, base)
    fun incidentRate(incidents: Double, hours: Double, base: Double): Double = rate(incidents, hours, base)

    /**
     * Returns cases per base hours, so 3 cases over 600,000 hours with base 200,000 gives 1.0.
     */
    fun rate(cases: Double, hours: Double, base: Double): Double {
        // Zero or negative hours yield 0 instead of a division by zero or a negative rate.
        if (hours <= 0) return 0.0
        return cases * base / hours
    }

    // ---- Risk matrix ----
    enum class RiskBand { LOW, MEDIUM, HIGH, CRITICAL }

    /** Risk score = likelihood × severity. */
    fun riskScore(likelihood: Int, severity: Int): Int = likelihood * severity

    /**
     * Checked from the top down, so 4 × 4 = 16 is HIGH, 17 and above is CRITICAL, and 1 to 4 is
     * LOW.
     */
    fun riskBand(score: Int): RiskBand = when {
        score >= 17 -> RiskBand.CRITICAL
        score >= 10 -> RiskBand.HIGH
        score >= 5 -> RiskBand.MEDIUM
        else -> RiskBand.LOW
    }

    fun riskBandLabel(band: RiskBand): String = when (band) {
        RiskBand.LOW -> "Low"
        RiskBand.MEDIUM -> "Medium"
        RiskBand.HIGH -> "High"
        RiskBand.CRITICAL -> "Critical"
    }

    // ---- Excavation slope rule: H:V by soil type ----
    fun slopeRatio(soilType: String): Double = when (soilType.uppercase()) {
        "A" -> 0.75  // Type A: 3/4 : 1
        "B" -> 1.0   // Type B: 1 : 1
        else -> 1.5  // Type C and anything else: 1 1/2 : 1
    }

    /** Top width = base width + 2 × depth × H:V ratio. */
    fun excavationTopWidth(depth: Double, baseWidth: Double, soilType: String): Double =
        baseWidth + depth * 2.0 * slopeRatio(soilType)

    // ---- Heat guidance (WBGT screening) ----
    // Upper WBGT limits (°C) per workload for 100 / 75 / 50 / 25 % work each hour.
    private val heatLimits = mapOf(
        "LIGHT" to doubleArrayOf(30.0, 30.6, 31.4, 32.2),
        "MODERATE" to doubleArrayOf(26.7, 28.0, 29.4, 31.1),
        "HEAVY" to doubleArrayOf(25.0, 25.9, 27.9, 30.0)
    )
    /**
     * Each index pairs with the same column of every heatLimits array, so both must keep the same
     * length and order.
     */
    private val heatWork = intArrayOf(100, 75, 50, 25)

    data class HeatResult(val workPercent: Int, val restPercent: Int, val water: String, val note: String)

    fun heatGuidance(wbgt: Double, workload: String): HeatResult {
        val load = workload.uppercase()
        // An unknown workload uses the MODERATE limits, and the water advice below also falls to
        // its else branch.
        val limits = heatLimits[load] ?: heatLimits.getValue("MODERATE")
        val water = when (load) {
            "LIGHT" -> "Drink about 2–4 cups of water per hour."
            "HEAVY" -> "Drink about 4–6 cups of water per hour; add electrolytes on long shifts."
            else -> "Drink about 4 cups of water per hour."
        }
        // The first limit that wbgt does not exceed sets the work share; for HEAVY at 27.0 °C,
        // 25.0 and 25.9 are exceeded and 27.9 is not, giving 50% work and 50% rest.
        for (i in limits.indices) {
            if (wbgt <= limits[i]) {
                val work = heatWork[i]
                val rest = 100 - work
                val note = "$work% work / $rest% rest each hour at WBGT $wbgt °C. " +
                    "Never more than 6 cups per hour or 12 quarts per day."
                return HeatResult(work, rest, water, note)
            }
        }
        // Reached only when wbgt exceeds every limit; the text uses the caller's workload string,
        // not the normalized key.
        val note = "WBGT $wbgt °C is above the screening limit for ${workload.lowercase()} work — " +
            "suspend work, move the crew to shade, hydrate and reassess. Never more than 6 cups per hour or 12 quarts per day."
        return HeatResult(0, 100, water, note)
    }

    // ---- Noise dose (criterion 90 dBA, 5 dB exchange, 8 h) ----
    fun noiseAllowable(levelDba: Double, criterion: Double = 90.0, exchange: Double = 5.0): Double =
        8.0 / 2.0.pow((levelDba - criterion) / exchange)

    /**
     * Each pair is a dBA level and the hours spent at it, and segments with non-positive hours add
     * nothing; 4 h at 95 dBA has an allowable time of 8 / 2^1 = 4 h, which is 100%.
     */
    fun noiseDose(segments: List<Pair<Double, Double>>): Double =
        segments.sumOf { (level, hours) -> if (hours <= 0) 0.0 else hours * 100.0 / noiseAllowable(level) }

    fun noiseTwa(dosePercent: Double, criterion: Double = 90.0, exchange: Double = 5.0): Double {
        // A non-positive dose has no logarithm, and the resulting NaN shows as a dash in fmt.
        if (dosePercent <= 0) return Double.NaN
        // Inverts the dose formula, so 100% gives 90 dBA and 200% gives 95 dBA.
        return criterion + exchange / log10(2.0) * log10(dosePercent / 100.0)
    }

    // ---- Fall arrest ----
    /** Fall clearance: lanyard + deceleration + harness stretch + height + margin. */
    fun fallClearance(
        lanyard: Double, deceleration: Double = 1.0,
        harnessStretch: Double = 0.5, workerHeight: Double = 1.8, safetyMargin: Double = 1.0
    ): Double = lanyard + deceleration + harnessStretch + workerHeight + safetyMargin

    /**
     * An available clearance exactly equal to the required clearance passes.
     */
    fun fallOk(required: Double, available: Double): Boolean = available >= required

    // ---- Unit conversions ----
    fun lbToKg(lb: Double) = lb / 2.20462
    fun kgToLb(kg: Double) = kg * 2.20462
    fun ftToM(ft: Double) = ft / 3.28084
    fun mToFt(m: Double) = m * 3.28084
    fun luxToFc(lux: Double) = lux / 10.7639
    fun fcToLux(fc: Double) = fc * 10.7639

    fun manhoursCalc(manpower: Double, hoursPerDay: Double, days: Double): Double =
        manpower * hoursPerDay * days

    /**
     * These are the unit strings that windConvert matches.
     */
    val WIND_UNITS = listOf("km/h", "m/s", "mph")

    fun windConvert(value: Double, from: String, to: String): Double {
        // Converts through m/s and reads any unrecognized unit as km/h, so 36 km/h to mph becomes
        // 10 m/s and then about 22.37 mph.
        val ms = when (from) {
            "m/s" -> value
            "mph" -> mphToMs(value)
            else -> kmhToMs(value)
        }
        return when (to) {
            "m/s" -> ms
            "mph" -> msToMph(ms)
            else -> msToKmh(ms)
        }
    }

    fun kmhToMs(kmh: Double) = kmh / 3.6
    fun msToKmh(ms: Double) = ms * 3.6
    fun mphToMs(mph: Double) = mph / 2.23694
    fun msToMph(ms: Double) = ms * 2.23694
    fun kmhToMph(kmh: Double) = kmh * 0.621371
    fun mphToKmh(mph: Double) = mph / 0.621371
    fun cToF(c: Double) = c * 9.0 / 5.0 + 32.0
    fun fToC(f: Double) = (f - 32.0) * 5.0 / 9.0

    /** Formats a number compactly: drops trailing zeros, thousands separators. */
    fun fmt(v: Double): String {
        if (v.isNaN() || v.isInfinite()) return "—"
        val rounded = Math.round(v)
        // Values within 0.0001 of a whole number print as grouped integers, so 1234.00003 gives
        // "1,234".
        return if (kotlin.math.abs(v - rounded) < 0.0001) {
            String.format(Locale.US, "%,d", rounded)
        } else {
            // Prints two decimals and then trims, so 2.50 gives "2.5" and 2.001 gives "2.00", then
            // "2", with no trailing dot.
            String.format(Locale.US, "%,.2f", v).trimEnd('0').trimEnd('.')
        }
    }

}
