/*
 * Tests the scanner's corner steps: sorting four points clockwise from the top left, sizing the
 * flattened page from its side lengths, and finding a bright page on a darker frame. Detected
 * corners come back as fractions of the frame, each pixel coordinate divided by the side length
 * less one.
 */
package com.ralterel.app

import org.junit.Assert.assertEquals
import org.junit.Test

/** The scanner's page corners: finding them, putting them in order and sizing the flat page. */
class ScanWarpTest {

    private fun p(x: Float, y: Float) = ScanWarp.Pt(x, y)

    @Test fun cornersComeBackClockwiseFromTopLeft() {
        val tl = p(0.1f, 0.2f); val tr = p(0.9f, 0.1f); val br = p(0.8f, 0.9f); val bl = p(0.2f, 0.8f)
        assertEquals(listOf(tl, tr, br, bl), ScanWarp.orderCorners(listOf(br, tl, bl, tr)))
        // A page turned about 40° still starts at the corner nearest the top left.
        val a = p(0.45f, 0.05f); val b = p(0.95f, 0.5f); val c = p(0.5f, 0.95f); val d = p(0.05f, 0.55f)
        // a lies about 0.45 from the origin and d about 0.55, so a comes first.
        assertEquals(listOf(a, b, c, d), ScanWarp.orderCorners(listOf(c, d, b, a)))
    }

    @Test fun outputTakesTheLongerOfOppositeSides() {
        // Width takes the longer of top and bottom, and height the longer of left and right, as
        // whole pixels.
        val size = ScanWarp.outputSize(listOf(p(0f, 0f), p(400f, 30f), p(390f, 330f), p(10f, 300f)))
        // Top 401.1, bottom 381.2; left 300.2, right 300.2.
        assertEquals(Pair(401, 300), size)
        // Four equal points give sides of length zero, and the size still comes out as one by one.
        assertEquals(Pair(1, 1), ScanWarp.outputSize(listOf(p(5f, 5f), p(5f, 5f), p(5f, 5f), p(5f, 5f))))
    }

    @Test fun findsTheLargestBrightPage() {
        val w = 96; val h = 96
        val gray = IntArray(w * h) { 40 }
        for (y in 10..80) for (x in 20..70) gray[y * w + x] = 220   // the page
        for (y in 85..90) for (x in 85..90) gray[y * w + x] = 230   // a small bright speck
        // The page covers pixels 20 to 70 across and 10 to 80 down, both inclusive, and those
        // edges are the expected corners; the smaller speck is passed over.
        val c = ScanWarp.detectCorners(gray, w, h)
        val n = (w - 1).toFloat()
        // With w and h both 96, one divisor serves both axes.
        assertEquals(listOf(p(20 / n, 10 / n), p(70 / n, 10 / n), p(70 / n, 80 / n), p(20 / n, 80 / n)), c)
    }

    @Test fun noPageGivesTheWholeFrame() {
        val full = listOf(p(0f, 0f), p(1f, 0f), p(1f, 1f), p(0f, 1f))
        assertEquals(full, ScanWarp.detectCorners(IntArray(96 * 96) { 90 }, 96, 96))
        val speck = IntArray(96 * 96) { 30 }.also { it[96 * 50 + 50] = 250 }
        // A single bright pixel is not taken for a page, so the whole frame comes back, as it does
        // for a plain image.
        assertEquals(full, ScanWarp.detectCorners(speck, 96, 96))
    }
}
