package com.ralterel.app

object MeasureJudge {

    // Default thresholds in metres.
    const val SCAFFOLD_THRESHOLD_M = 1.8
    const val EXCAVATION_THRESHOLD_M = 1.2

    fun judge(lowM: Double, highM: Double, thresholdM: Double): MeasureVerdict = when {
        lowM > thresholdM -> MeasureVerdict.ABOVE   // the WHOLE range is over the line
        highM <= thresholdM -> MeasureVerdict.BELOW // the WHOLE range is under it
        else -> MeasureVerdict.BORDERLINE           // the range crosses the line — say so
    }
}
