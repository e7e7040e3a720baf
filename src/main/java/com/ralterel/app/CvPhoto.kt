package com.ralterel.app

/**
 * A CV photo, held **as JPEG bytes** (not a live [android.graphics.Bitmap]).
 */
data class CvPhoto(
    /** The stored JPEG. */
    val jpeg: ByteArray,
    /** Stored width in px. */
    val widthPx: Int,
    /** Stored height in px. */
    val heightPx: Int,
)
