package com.ralterel.app

import kotlin.math.max

/**
 * Size limits and resize attempts for encoding a self-portrait as a small
 * base64 JPEG. Attempts are ordered from largest to smallest.
 *
 * Pure byte/geometry logic (no android.* / Bitmap), so the base64 / scale
 * math is testable without graphics.
 */
object SelfieCodec {
    /** Hard cap on the base64 string we send / store. */
    const val MAX_BASE64_CHARS = 80_000

    /** JPEG bytes matching [MAX_BASE64_CHARS]. */
    const val MAX_JPEG_BYTES = 60_000

    /** A JPEG-encoding attempt: longest-edge pixel cap + quality. */
    data class Attempt(val maxDim: Int, val quality: Int)

    /**
     * Tried in order until one fits: each step lowers both the edge cap and the JPEG quality.
     */
    val ATTEMPTS = listOf(
        Attempt(1024, 80),
        Attempt(800, 75),
        Attempt(640, 70),
        Attempt(512, 65),
        Attempt(400, 60),
        Attempt(320, 55),
        Attempt(256, 50),
    )

    /** JPEG byte count implied by a base64 string. */
    fun jpegBytesForBase64(base64: String): Int = base64.length * 3 / 4

    /**
     * The cap is on characters; by the 3/4 rule, 80_000 chars is 60_000 JPEG bytes.
     */
    fun base64Fits(base64: String): Boolean = base64.length <= MAX_BASE64_CHARS

    /**
     * Scale <= 1.0 so the image's longest edge is <= [attempt].maxDim
     * (never upscale).
     */
    fun scaleFor(width: Int, height: Int, attempt: Attempt): Double {
        val longEdge = max(width, height)
        // A zero or negative size would divide by zero, so it keeps scale 1.0.
        if (longEdge <= 0) return 1.0
        // Example: 4000x3000 with maxDim 1024 gives 1024/4000 = 0.256; a 300x200 image stays at
        // 1.0.
        return minOf(attempt.maxDim.toDouble() / longEdge.toDouble(), 1.0)
    }

    /**
     * Wider limits for a document photo: up to ~120 KB of JPEG bytes,
     * ~160 KB of base64.
     */
    const val DOC_MAX_JPEG_BYTES = 120_000   // JPEG bytes we allow for the doc photo
    /**
     * 160_000 chars × 3/4 = 120_000 bytes, matching DOC_MAX_JPEG_BYTES.
     */
    const val DOC_MAX_BASE64_CHARS = 160_000

    /** True when a doc-photo base64 fits the widened cap. */
    fun docBase64Fits(base64: String): Boolean = base64.length <= DOC_MAX_BASE64_CHARS

    /** Bigger sizes than a selfie uses. */
    val DOC_ATTEMPTS = listOf(
        Attempt(1600, 85),
        Attempt(1280, 80),
        Attempt(1024, 75),
        Attempt(800, 70),
        Attempt(640, 65),
        Attempt(512, 60),
        Attempt(400, 55),
    )
}
