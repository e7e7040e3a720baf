package com.ralterel.app

/**
 * Outcome of comparing a measured value against a threshold.
 */
enum class MeasureVerdict { ABOVE, BORDERLINE, BELOW }
