package com.ralterel.app

import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin

/**
 * Crane geometry + rigging math. PURE — no Android dependencies. All inputs are in
 * metres/degrees/tonnes; angles are boom angle above horizontal.
 *
 * DISCLAIMER (must travel with any UI that shows this): this does GEOMETRY and SLING MATH. It does
 * NOT know a crane's safe working load (SWL). Crane capacity depends on boom configuration,
 * radius, outriggers, wind and counterweight and is ONLY published in the crane manufacturer's
 * load chart for the exact crane and setup. This module never invents or estimates
 * an SWL; the caller data must come from that chart.
 */
object LiftMath {

    /** Horizontal reach (radius) of the boom tip. radius = L × cos(angle). */
    fun radiusM(boomLenM: Double, angleDeg: Double): Double =
        boomLenM * cos(Math.toRadians(angleDeg))

    /** Height of the boom tip above the boom foot pin. height = L × sin(angle). */
    fun tipHeightM(boomLenM: Double, angleDeg: Double): Double =
        boomLenM * sin(Math.toRadians(angleDeg))

    /** Boom angle that gives a target radius: angle = acos(R / L). Null if not reachable. */
    fun angleDeg(boomLenM: Double, radiusM: Double): Double? {
        // acos needs R/L in [0, 1]; out-of-range or non-positive inputs return null instead of
        // NaN. R = L gives 0°.
        if (boomLenM <= 0 || radiusM < 0 || radiusM > boomLenM) return null
        // Example: L = 30 m, R = 15 m gives acos(0.5) = 60°.
        return Math.toDegrees(acos(radiusM / boomLenM))
    }

    /**
     * Tension in EACH leg of an equally-loaded multi-leg sling, where the sling legs make [angleDeg]
     * with horizontal. T = (load / legs) / sin(angle). As the angle shallows the tension rises
     * sharply (angle 30° gives 2× the straight-leg tension) — the hidden spike that overloads slings.
     */
    fun slingTensionPerLegT(loadT: Double, legs: Int, angleDeg: Double): Double? {
        // The angle must lie strictly between 0° and 90°; at 0° sin is zero and the division would
        // blow up.
        if (loadT < 0 || legs <= 0 || angleDeg <= 0 || angleDeg >= 90) return null
        // Example: 10 t on 2 legs at 30° gives 5 / 0.5 = 10 t per leg; at 60° it gives 5 / 0.866 ≈
        // 5.77 t.
        return (loadT / legs) / sin(Math.toRadians(angleDeg))
    }
}
