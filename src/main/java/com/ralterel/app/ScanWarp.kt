package com.ralterel.app

import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Page finding for the scanner: the four corners of a bright page on a darker background, their
 * order around the page, and the size of the straightened page.
 */
object ScanWarp {

    data class Pt(val x: Float, val y: Float)

    /** The whole frame, used when no page stands out. */
    private val FULL = listOf(Pt(0f, 0f), Pt(1f, 0f), Pt(1f, 1f), Pt(0f, 1f))

    /**
     * Corners of the page in a [w]×[h] grey image (0..255, row by row), normalised to 0..1 and
     * ordered TL, TR, BR, BL. The page is the largest bright region after an Otsu threshold;
     * when it covers less than a tenth of the frame, the whole frame comes back.
     */
    fun detectCorners(gray: IntArray, w: Int, h: Int): List<Pt> {
        if (w < 2 || h < 2 || gray.size < w * h) return FULL
        val t = otsu(gray, w * h)
        val seen = BooleanArray(w * h)
        var best: IntArray? = null
        var bestSize = 0
        val queue = IntArray(w * h)
        for (start in 0 until w * h) {
            if (seen[start] || gray[start] <= t) continue
            // Flood fill of one bright region (4-neighbours).
            var head = 0; var tail = 0
            queue[tail++] = start; seen[start] = true
            while (head < tail) {
                val p = queue[head++]
                val x = p % w; val y = p / w
                if (x > 0) tail = visit(p - 1, gray, t, seen, queue, tail)
                if (x < w - 1) tail = visit(p + 1, gray, t, seen, queue, tail)
                if (y > 0) tail = visit(p - w, gray, t, seen, queue, tail)
                if (y < h - 1) tail = visit(p + w, gray, t, seen, queue, tail)
            }
            if (tail > bestSize) { bestSize = tail; best = queue.copyOf(tail) }
        }
        val region = best ?: return FULL
        if (bestSize < w * h / 10) return FULL
        // Extremes along the two diagonals are the page corners.
        var tl = region[0]; var br = region[0]; var tr = region[0]; var bl = region[0]
        fun sum(p: Int) = p % w + p / w
        fun diff(p: Int) = p % w - p / w
        for (p in region) {
            if (sum(p) < sum(tl)) tl = p
            if (sum(p) > sum(br)) br = p
            if (diff(p) > diff(tr)) tr = p
            if (diff(p) < diff(bl)) bl = p
        }
        val pts = listOf(tl, tr, br, bl).map {
            Pt((it % w).toFloat() / (w - 1), (it / w).toFloat() / (h - 1))
        }
        // Corners that collapse onto each other leave no quad to warp.
        if (pts.toSet().size < 4) return FULL
        return pts
    }

    /** [pts] (four corners in any order) as TL, TR, BR, BL, going round the page clockwise. */
    fun orderCorners(pts: List<Pt>): List<Pt> {
        require(pts.size == 4) { "four corners needed" }
        val cx = pts.sumOf { it.x.toDouble() } / 4
        val cy = pts.sumOf { it.y.toDouble() } / 4
        // With y pointing down, growing angles run clockwise on screen.
        val round = pts.sortedBy { atan2(it.y - cy, it.x - cx) }
        val first = round.indices.minByOrNull { round[it].x + round[it].y }!!
        return List(4) { round[(first + it) % 4] }
    }

    /** Width and height of the straightened page: the longer of each pair of opposite sides. */
    fun outputSize(corners: List<Pt>): Pair<Int, Int> {
        val (tl, tr, br, bl) = corners
        fun d(a: Pt, b: Pt) = hypot((a.x - b.x).toDouble(), (a.y - b.y).toDouble())
        val w = maxOf(d(tl, tr), d(bl, br)).roundToInt().coerceAtLeast(1)
        val h = maxOf(d(tl, bl), d(tr, br)).roundToInt().coerceAtLeast(1)
        return Pair(w, h)
    }

    private fun visit(p: Int, gray: IntArray, t: Int, seen: BooleanArray, queue: IntArray, tail: Int): Int {
        if (seen[p] || gray[p] <= t) return tail
        seen[p] = true
        queue[tail] = p
        return tail + 1
    }

    /** Otsu's threshold: the grey level that best splits the image into dark and bright. */
    private fun otsu(gray: IntArray, n: Int): Int {
        val hist = IntArray(256)
        for (i in 0 until n) hist[gray[i].coerceIn(0, 255)]++
        var total = 0.0
        for (i in 0..255) total += i.toDouble() * hist[i]
        var sumB = 0.0; var wB = 0
        var bestT = 127; var bestVar = -1.0
        for (i in 0..255) {
            wB += hist[i]
            if (wB == 0) continue
            val wF = n - wB
            if (wF == 0) break
            sumB += i.toDouble() * hist[i]
            val mB = sumB / wB; val mF = (total - sumB) / wF
            val between = wB.toDouble() * wF * (mB - mF) * (mB - mF)
            if (between > bestVar) { bestVar = between; bestT = i }
        }
        return bestT
    }
}
