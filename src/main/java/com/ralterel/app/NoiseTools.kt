package com.ralterel.app

import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Geluidsberekeningen als pure functions: dB-niveau uit RMS, geluidsbanden,
 * toegestane blootstellingsduur, aanbevolen bescherming en een A-weegfilter.
 */
object NoiseTools {

    /** 0 dBFS (gekalibreerd) ≈ 120 dB SPL. */
    const val FULL_SCALE_SPL = 120.0

    /** RMS/peak van een volle zuivere toon ≈ 0.707. */
    private val SINE_RMS = 1.0 / sqrt(2.0)

    /** RMS (genormaliseerd 0..1) → dB SPL, plus ijk-offset; -∞ bij RMS ≤ 0. */
    fun dbFromRms(rmsNorm: Double, calibrationDb: Double): Double =
        if (rmsNorm <= 0.0) Double.NEGATIVE_INFINITY
        else 20.0 * log10(rmsNorm / SINE_RMS) + FULL_SCALE_SPL + calibrationDb

    /** Geluidsband bij een niveau in dB. */
    fun bandFor(db: Double): NoiseBand = when {
        // Lower bounds are inclusive: exactly 85.0 gives ACTION. The -∞ that dbFromRms returns for
        // silence falls in LOW.
        db < 80.0 -> NoiseBand.LOW
        db < 85.0 -> NoiseBand.MODERATE
        db < 90.0 -> NoiseBand.ACTION
        db < 100.0 -> NoiseBand.HIGH
        else -> NoiseBand.VERY_HIGH
    }

    /** Toegestane duur bij 85 dB(A) / 3 dB-uitwisseling: 480 / 2^((L-85)/3). */
    fun permissibleMinutes(db: Double): Double =
        480.0 / 2.0.pow((db - 85.0) / 3.0)

    /** Aanbevolen bescherming per band. */
    fun protectionFor(band: NoiseBand): List<PpeType> = when (band) {
        // LOW recommends no protection at all.
        NoiseBand.LOW -> emptyList()
        NoiseBand.MODERATE -> listOf(PpeType.BANDED, PpeType.FOAM)
        NoiseBand.ACTION -> listOf(PpeType.FOAM, PpeType.MUFFS)
        NoiseBand.HIGH -> listOf(PpeType.MUFFS, PpeType.FOAM)
        NoiseBand.VERY_HIGH -> listOf(PpeType.FOAM, PpeType.MUFFS)
    }

    /** Alleen de band VERY_HIGH (≥ 100 dB) vereist dubbele bescherming. */
    fun dualProtection(band: NoiseBand): Boolean = band == NoiseBand.VERY_HIGH

    // --- per geluidsbron: typisch bereik + bescherming ---

    /** Typisch voorkomend geluidsbereik (Lmin–Lmax, dB) per bron. */
    fun sourceRange(source: NoiseSource): kotlin.Pair<Double, Double> = when (source) {
        NoiseSource.GENERATOR -> 85.0 to 100.0
        NoiseSource.BREAKER -> 100.0 to 115.0
        NoiseSource.CRUSHER -> 95.0 to 110.0
        NoiseSource.GRINDING -> 90.0 to 105.0
        NoiseSource.GENERAL -> 80.0 to 95.0
    }

    fun sourceProtection(source: NoiseSource): List<PpeType> = when (source) {
        NoiseSource.GENERATOR -> listOf(PpeType.FOAM, PpeType.MUFFS)
        NoiseSource.BREAKER -> listOf(PpeType.FOAM, PpeType.MUFFS)
        NoiseSource.CRUSHER -> listOf(PpeType.FOAM, PpeType.MUFFS)
        NoiseSource.GRINDING -> listOf(PpeType.MUFFS, PpeType.FOAM)
        NoiseSource.GENERAL -> listOf(PpeType.FOAM, PpeType.MUFFS)
    }

    /**
     * Only these two sources require dual protection, whatever level is measured.
     */
    fun sourceDual(source: NoiseSource): Boolean =
        source == NoiseSource.BREAKER || source == NoiseSource.CRUSHER

    /**
     * A-weegfilter: analoog prototype (4 nullen in 0, 6 polen) bilineair naar
     * het z-domein getransformeerd, genormeerd op |H(1 kHz)| = 1 en per sample
     * toegepast als direct-form-I IIR.
     */
    class AWeightFilter(private val sampleRate: Double = 44100.0) {

        private val numerator: DoubleArray
        private val denominator: DoubleArray

        // Laatste 7 in- en uitgangssamples (7 = aantal coëfficiënten)
        private val inputHistory = DoubleArray(7)
        private val outputHistory = DoubleArray(7)

        init {
            // Bilinear constant 2·fs, used without prewarping; at 44100 Hz, c = 88200.
            val c = sampleRate * 2.0
            // Hoekfrequenties (rad/s) van de polen van het analoge prototype
            val poles = doubleArrayOf(
                129.42731529303637, 129.42731529303637, 676.4015487589464, 4636.125122258764,
                76618.52508695953, 76618.52508695953
            )

            // Noemer: per pool (s + p) met s = c·(1 - z⁻¹)/(1 + z⁻¹) → (c + p) + (p - c)·z⁻¹
            var den = doubleArrayOf(1.0)
            for (p in poles) {
                // Six first-order factors give a degree-6 polynomial with 7 coefficients, which is
                // why both histories hold 7 samples.
                den = convolve(den, doubleArrayOf(c + p, p - c))
            }

            // Teller: s⁴ → (1 - z⁻¹)⁴·(1 + z⁻¹)²; constante factor valt weg bij de normering
            var num = doubleArrayOf(1.0)
            repeat(4) { num = convolve(num, doubleArrayOf(1.0, -1.0)) }
            // The two (1 + z⁻¹) factors bring the numerator to 7 coefficients, the same length as
            // the denominator.
            repeat(2) { num = convolve(num, doubleArrayOf(1.0, 1.0)) }

            // Normeer op |H(1 kHz)| = 1
            val w1k = 2.0 * Math.PI * 1000.0 / sampleRate
            // Dividing only the numerator by the gain at 1 kHz makes the filter's gain there
            // exactly 1.
            val gain = magnitude(num, den, w1k)
            for (i in num.indices) num[i] /= gain

            numerator = num
            denominator = den
        }

        private fun convolve(x: DoubleArray, y: DoubleArray): DoubleArray {
            val out = DoubleArray(x.size + y.size - 1)
            for (i in x.indices) for (j in y.indices) out[i + j] += x[i] * y[j]
            return out
        }

        // --- frequentie-respons via cos/sin voor de normering ---

        /** Reëel en imaginair deel van Σ c[k]·e^(-i·w·k). */
        private fun magnitudeEval(eps: Double, coefficients: DoubleArray): kotlin.Pair<Double, Double> {
            var rr = 0.0; var ii = 0.0
            for (k in coefficients.indices) {
                rr += coefficients[k] * cos(-eps * k); ii += coefficients[k] * sin(-eps * k)
            }
            return rr to ii
        }

        private fun magnitude(num: DoubleArray, den: DoubleArray, eps: Double): Double {
            val (nr, ni) = magnitudeEval(eps, num)
            val (dr, di) = magnitudeEval(eps, den)
            return sqrt(nr * nr + ni * ni) / sqrt(dr * dr + di * di)
        }

        /** Filtert één sample (direct-form I). */
        fun process(x: Double): Double {
            // shift state
            System.arraycopy(inputHistory, 0, inputHistory, 1, inputHistory.size - 1)
            // The newest sample sits at index 0, so numerator[i] multiplies x[n-i].
            inputHistory[0] = x
            var y = 0.0
            for (i in numerator.indices) y += numerator[i] * inputHistory[i]
            // outputHistory[0] still holds y[n-1] here, so denominator[i] pairs with y[n-i]; the
            // shift happens only after y is computed.
            for (i in 1 until denominator.size) y -= denominator[i] * outputHistory[i - 1]
            // denominator[0] is the product of (c + p) over all poles, not 1, so the result must
            // be divided by it.
            y /= denominator[0] // deel door a0
            System.arraycopy(outputHistory, 0, outputHistory, 1, outputHistory.size - 1)
            outputHistory[0] = y
            return y
        }

        /**
         * Clears the filter state so the next process call starts from silence, as for a new
         * stream.
         */
        fun reset() {
            inputHistory.fill(0.0)
            outputHistory.fill(0.0)
        }
    }
}
