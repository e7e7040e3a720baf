package com.ralterel.app

/**
 * All the figures for a period report.
 */
data class PeriodStats(
    val projectName: String,
    val periodLine: String,
    val start: String,
    val end: String,

    val manpowerLatest: Int,
    val manpowerPeak: Int,
    val hasManpower: Boolean,

    val manhoursInPeriod: Double,
    val safeManhoursInPeriod: Double,
    val cumulativeSafe: Double,
    val estimatedDaysInCumulative: Int,

    val opened: Int,
    val openedScorecard: Int,
    val openedLeadership: Int,

    val closed: Int,
    val closedScorecard: Int,
    val closedLeadership: Int,

    val stillOpenFromPeriod: Int,
    val ltiInPeriod: List<LtiEvent>,
)
