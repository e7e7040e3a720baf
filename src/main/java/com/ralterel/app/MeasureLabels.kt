package com.ralterel.app

/**
 * Fixed wordings for the measure feature: the camera path is an AI estimate from a
 * photo, not a survey reading.
 */
object MeasureLabels {
    const val CAMERA_ESTIMATE = "AI estimate from a photo — not a survey measurement."

    const val PHOTO_LIMITS = "Photo check only — ties strength, foundations, load class and hidden fittings cannot be verified from a photo; the competent person's physical inspection decides."
}
