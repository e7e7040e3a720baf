/*
 * Turns a string of at most 34 Latin-1 bytes into a QR symbol grid at error-correction level H,
 * versions 1 to 4. encode picks the smallest fitting version from VERSIONS and packs the bytes
 * into data codewords. It appends Reed-Solomon codewords built by rsGenerator and rsRemainder on
 * the EXP/LOG tables filled in init, then interleaves everything into one bit stream. It draws
 * function patterns, marks them in isFunction, and lays the stream in a zigzag over the remaining
 * modules. It tries all eight masks and keeps the one that penalty scores lowest after drawFormat
 * writes its format bits.
 */
package com.ralterel.app

import kotlin.text.Charsets

/**
 * Offline QR Code generator (ISO/IEC 18004) – byte mode, error level H, mask
 * chosen by the standard penalty score. Supports versions 1–4 (21–33 modules,
 * up to 34 payload bytes). Output is a square [Matrix] of booleans.
 */
object ToolQrCode {

    /** [size] x [size] module grid, true = dark. */
    class Matrix(val size: Int, val modules: Array<BooleanArray>) {
        /**
         * Indexes row first, then column.
         */
        operator fun get(r: Int, c: Int): Boolean = modules[r][c]
    }

    /** True when [text] is printable ASCII and can be encoded at error-correction H within 4 versions. */
    fun canEncode(text: String): Boolean =
        text.toByteArray(Charsets.ISO_8859_1).size <= maxPayload(4) &&
            text.all { it.code in 32..126 }

    /**
     * Two codewords go to overhead: a 4-bit mode, an 8-bit length and a 4-bit terminator. Version
     * 1 therefore holds 9 - 2 = 7 bytes and version 4 holds 34.
     */
    private fun maxPayload(version: Int): Int = VERSIONS.getValue(version).dataCw - 2

    /** Pick the smallest version (1–4) fitting [text] at level H, or null. */
    fun versionFor(text: String): Int? {
        val len = text.toByteArray(Charsets.ISO_8859_1).size
        // A 10-byte text is too long for version 1 (7) and version 2 (14), so it gets version 3
        // (24). Over 34 bytes gives null.
        return (1..4).firstOrNull { maxPayload(it) >= len }
    }

    /** Produce a matrix for [text], or null when it doesn't fit (v1–v4, level H). */
    fun encode(text: String): Matrix? {
        val version = versionFor(text) ?: return null
        val info = VERSIONS.getValue(version)
        // The side grows 4 modules per version: 21 for version 1, 33 for version 4.
        val size = 17 + 4 * version

        // --- data codewords: byte mode bitstream ----------------------------
        val data = text.toByteArray(Charsets.ISO_8859_1)
        val bits = ArrayList<Boolean>()
        fun put(value: Int, count: Int) {
            for (i in count - 1 downTo 0) bits.add((value shr i) and 1 == 1)
        }
        put(0b0100, 4) // byte mode
        put(data.size, 8)
        for (b in data) put(b.toInt() and 0xFF, 8)
        // The payload never exceeds dataCw - 2 bytes, so at most dataCw*8 - 4 bits are used here
        // and the full terminator always fits. For "HI" in version 1 this is 4+8+16+4 = 32 bits,
        // already byte aligned.
        put(0, minOf(4, info.dataCw * 8 - bits.size)) // terminator
        while (bits.size % 8 != 0) bits.add(false)
        val cw = IntArray(info.dataCw)
        for (i in 0 until bits.size / 8) {
            var v = 0
            for (j in 0 until 8) if (bits[i * 8 + j]) v = v or (1 shl (7 - j))
            cw[i] = v
        }
        // Leftover codewords alternate 0xEC and 0x11. For "HI", cw[4..8] become EC, 11, EC, 11,
        // EC.
        var pad = 0xEC
        var idx = bits.size / 8
        while (idx < cw.size) {
            cw[idx] = pad
            pad = if (pad == 0xEC) 0x11 else 0xEC
            idx++
        }

        // --- error correction (Reed-Solomon over GF(256)) -------------------
        val gen = rsGenerator(info.ecLen)
        val blocks = ArrayList<IntArray>()
        val ecBlocks = ArrayList<IntArray>()
        var offset = 0
        // Codewords are cut into blocks in table order, and each block gets its own ecLen EC
        // codewords. Version 3 yields two blocks of 13.
        for ((count, dataLen) in info.groups) {
            repeat(count) {
                val block = cw.copyOfRange(offset, offset + dataLen)
                offset += dataLen
                blocks.add(block)
                ecBlocks.add(rsRemainder(block, gen))
            }
        }
        val stream = ArrayList<Boolean>()
        fun putByte(b: Int) {
            for (i in 7 downTo 0) stream.add((b shr i) and 1 == 1)
        }
        val maxData = blocks.maxOf { it.size }
        // Data is interleaved by column: byte i of every block comes before byte i+1 of any block.
        for (i in 0 until maxData) for (block in blocks) if (i < block.size) putByte(block[i])
        for (i in 0 until info.ecLen) for (ec in ecBlocks) putByte(ec[i])
        // Remainder bits pad the stream to the number of free modules; version 1 needs none.
        repeat(info.remainder) { stream.add(false) }

        // --- matrix ---------------------------------------------------------
        val m = Array(size) { BooleanArray(size) }
        val isFunction = Array(size) { BooleanArray(size) }
        // Out-of-range positions are ignored, so edge patterns need no clipping. function defaults
        // to true, which keeps data placement and masking away from these modules.
        fun set(r: Int, c: Int, dark: Boolean, function: Boolean = true) {
            if (r !in 0 until size || c !in 0 until size) return
            m[r][c] = dark
            if (function) isFunction[r][c] = true
        }
        fun drawFinder(r0: Int, c0: Int) {
            // The 9x9 window includes a one-module light separator around the 7x7 finder. Cells
            // falling outside the grid are skipped. The outer ring and the 3x3 centre are dark.
            for (dr in -1..7) for (dc in -1..7) {
                val r = r0 + dr; val c = c0 + dc
                if (r !in 0 until size || c !in 0 until size) continue
                val dark = (dr in 0..6 && dc in 0..6) &&
                    (dr == 0 || dr == 6 || dc == 0 || dc == 6 || (dr in 2..4 && dc in 2..4))
                set(r, c, dark)
            }
        }
        // marks a module as function without changing its value
        fun reserve(r: Int, c: Int) {
            if (r in 0 until size && c in 0 until size) isFunction[r][c] = true
        }
        drawFinder(0, 0); drawFinder(0, size - 7); drawFinder(size - 7, 0)
        // timing
        for (i in 8 until size - 8) { set(6, i, i % 2 == 0); set(i, 6, i % 2 == 0) }
        // alignment
        val centers = info.align
        for (r in centers) for (c in centers) {
            // Centres already covered by a finder are skipped. With centres 6 and 18 in version 2,
            // only (18,18) is drawn.
            if (isFunction[r][c]) continue
            // Modules are dark at Chebyshev distance 0 or 2 from the centre and light at 1.
            for (dr in -2..2) for (dc in -2..2)
                set(r + dr, c + dc, maxOf(kotlin.math.abs(dr), kotlin.math.abs(dc)) != 1)
        }
        // reserve format areas + dark module
        set(size - 8, 8, true)
        // These modules are only reserved here; drawFormat writes them for each mask. The dark
        // module at (size-8, 8) lies just above the second copy's rows.
        for (i in 0..5) reserve(8, i)
        reserve(8, 7)
        reserve(8, 8)
        reserve(7, 8)
        for (i in 9..14) reserve(14 - i, 8)
        for (i in 0..7) reserve(size - 1 - i, 8)
        for (i in 0..7) reserve(8, size - 8 + i)

        // place data bits in the standard zigzag
        var bitIdx = 0
        // Columns are taken in pairs from the right edge, alternating upward and downward. On
        // reaching the timing column 6 the pair shifts left by one, so the last pair is columns 1
        // and 0.
        var right = size - 1
        var upward = true
        while (right > 0) {
            if (right == 6) right-- // skip timing column
            for (row in 0 until size) {
                val r = if (upward) size - 1 - row else row
                for (dc in 0..1) {
                    val c = right - dc
                    if (isFunction[r][c]) continue
                    // Modules beyond the end of the stream stay light.
                    val dark = if (bitIdx < stream.size) stream[bitIdx] else false
                    m[r][c] = dark
                    bitIdx++
                }
            }
            upward = !upward
            right -= 2
        }

        // --- mask selection -------------------------------------------------
        var bestPenalty = Int.MAX_VALUE; var bestM: Array<BooleanArray>? = null
        for (mask in 0..7) {
            // Each mask works on its own copy, so the unmasked grid m stays intact for the next
            // mask.
            val testM = Array(size) { m[it].copyOf() }
            for (r in 0 until size) for (c in 0 until size) {
                if (isFunction[r][c]) continue
                if (maskBit(mask, r, c)) testM[r][c] = !testM[r][c]
            }
            drawFormat(testM, isFunction, size, mask)
            val p = penalty(testM)
            // The strict comparison keeps the lowest-numbered mask on ties. Every score is below
            // Int.MAX_VALUE, so mask 0 always sets bestM and the assertion below holds.
            if (p < bestPenalty) { bestPenalty = p; bestM = testM }
        }
        return Matrix(size, bestM!!)
    }

    /**
     * Each predicate takes row r and column c. A true result flips a data module.
     */
    private fun maskBit(mask: Int, r: Int, c: Int): Boolean = when (mask) {
        0 -> (r + c) % 2 == 0
        1 -> r % 2 == 0
        2 -> c % 3 == 0
        3 -> (r + c) % 3 == 0
        4 -> (r / 2 + c / 3) % 2 == 0
        5 -> (r * c) % 2 + (r * c) % 3 == 0
        6 -> ((r * c) % 2 + (r * c) % 3) % 2 == 0
        else -> ((r + c) % 2 + (r * c) % 3) % 2 == 0
    }

    private fun drawFormat(m: Array<BooleanArray>, isFunction: Array<BooleanArray>, size: Int, mask: Int) {
        // format bits: 5 data bits + 10 BCH EC bits, XOR 0x5412 (EC level H, mask)
        val data = (0b10 shl 3) or mask // EC level H = 0b10
        var rem = data
        // Computes the BCH remainder of the 5 data bits by 0x537. Each xor clears bit 10, so the
        // remainder stays within 10 bits. For mask 0, data is 16 and rem ends as 0x29B.
        repeat(10) { rem = (rem shl 1) xor ((rem shr 9) * 0x537) }
        // For mask 0 this gives (0x4000 or 0x29B) xor 0x5412 = 0x1689.
        val bits = ((data shl 10) or rem) xor 0x5412
        fun bit(i: Int) = (bits shr i) and 1 == 1
        fun place(r: Int, c: Int, i: Int) { m[r][c] = bit(i); isFunction[r][c] = true }
        // copy 1
        for (i in 0..5) place(8, i, 14 - i)
        // Row 8 skips timing column 6: bits 14..9 fill columns 0-5 and bit 8 goes to column 7.
        place(8, 7, 8)
        place(8, 8, 7)
        place(7, 8, 6)
        for (i in 0..5) place(i, 8, i)
        // copy 2
        for (i in 0..6) place(size - 1 - i, 8, 14 - i)
        // In the second copy, bits 14..8 run up column 8 from the bottom and bits 7..0 run along
        // row 8 to the right edge.
        for (i in 0..7) place(8, size - 8 + i, 7 - i)
    }

    /**
     * Adds the four penalty terms over the whole grid, function modules included.
     */
    private fun penalty(m: Array<BooleanArray>): Int {
        val n = m.size
        var score = 0
        // N1: runs of 5+
        for (r in 0 until n) {
            var run = 1
            for (c in 1 until n) {
                // A run of length L ≥ 5 adds L - 2, so a run of 5 adds 3 and a run of 7 adds 5.
                // The check after the loop counts runs ending at the edge.
                if (m[r][c] == m[r][c - 1]) run++ else { if (run >= 5) score += run - 5 + 3; run = 1 }
            }
            if (run >= 5) score += run - 5 + 3
        }
        for (c in 0 until n) {
            var run = 1
            for (r in 1 until n) {
                if (m[r][c] == m[r - 1][c]) run++ else { if (run >= 5) score += run - 5 + 3; run = 1 }
            }
            if (run >= 5) score += run - 5 + 3
        }
        // N2: 2x2 blocks
        for (r in 0 until n - 1) for (c in 0 until n - 1)
            // Overlapping 2x2 blocks count separately, 3 each.
            if (m[r][c] == m[r][c + 1] && m[r][c] == m[r + 1][c] && m[r][c] == m[r + 1][c + 1]) score += 3
        // N3: finder-like patterns
        val p1 = intArrayOf(1, 0, 1, 1, 1, 0, 1, 0, 0, 0, 0)
        val p2 = intArrayOf(0, 0, 0, 0, 1, 0, 1, 1, 1, 0, 1)
        // scan with an 11-window
        for (r in 0 until n) for (s in 0..n - 11) {
            var hit1 = true; var hit2 = true
            for (i in 0..10) {
                val dark = m[r][s + i]
                if (dark != (p1[i] == 1)) hit1 = false
                if (dark != (p2[i] == 1)) hit2 = false
            }
            // Each window matching either pattern adds 40.
            if (hit1 || hit2) score += 40
        }
        for (c in 0 until n) for (s in 0..n - 11) {
            var hit1 = true; var hit2 = true
            for (i in 0..10) {
                val dark = m[s + i][c]
                if (dark != (p1[i] == 1)) hit1 = false
                if (dark != (p2[i] == 1)) hit2 = false
            }
            if (hit1 || hit2) score += 40
        }
        // N4: dark ratio, rounded down to a multiple of 5 percent
        var dark = 0
        for (r in 0 until n) for (c in 0 until n) if (m[r][c]) dark++
        val percent = dark * 100 / (n * n) / 5 * 5
        // percent is the dark share floored to a multiple of 5. Each 5-point step from 50,
        // measured from the nearer end of the interval, costs 10. For 62% dark, percent is 60 and
        // the two bounds give 2 and 3, so 20 is added.
        val k = kotlin.math.abs(percent - 50) / 5
        score += minOf(k, kotlin.math.abs(percent + 5 - 50) / 5) * 10
        return score
    }

    // --- Reed-Solomon over GF(256), polynomial 0x11d --------------------------

    private val EXP = IntArray(512)
    private val LOG = IntArray(256)
    /**
     * Holds powers of 2 in GF(256): doubling, then reducing by 0x11D when bit 8 is set, so EXP[8]
     * is 0x1D. LOG[0] stays unused.
     */
    init {
        var x = 1
        for (i in 0 until 255) {
            EXP[i] = x; LOG[x] = i
            x = x shl 1
            if (x and 0x100 != 0) x = x xor 0x11D
        }
        // The doubled table lets gfMul index LOG[a]+LOG[b] up to 508 without a modulo.
        for (i in 255 until 512) EXP[i] = EXP[i - 255]
    }

    private fun gfMul(a: Int, b: Int): Int =
        if (a == 0 || b == 0) 0 else EXP[LOG[a] + LOG[b]]

    /**
     * Multiplies out (x + 2^i) for each i below degree, lowest power first, then reverses so index
     * 0 is the leading 1. Degree 2 gives [1, 3, 2].
     */
    private fun rsGenerator(degree: Int): IntArray {
        var poly = intArrayOf(1)
        for (i in 0 until degree) {
            val next = IntArray(poly.size + 1)
            for (j in poly.indices) {
                next[j] = next[j] xor gfMul(poly[j], EXP[i])
                next[j + 1] = next[j + 1] xor poly[j]
            }
            poly = next
        }
        // descending coefficient order
        return poly.reversedArray()
    }

    /**
     * Divides data times x^deg by gen. Each step cancels the leading term because gen[0] is 1. The
     * last gen.size - 1 cells are the EC codewords, highest degree first.
     */
    private fun rsRemainder(data: IntArray, gen: IntArray): IntArray {
        val res = IntArray(data.size + gen.size - 1)
        data.copyInto(res)
        for (i in data.indices) {
            val coef = res[i]
            if (coef == 0) continue
            for (j in gen.indices) res[i + j] = res[i + j] xor gfMul(gen[j], coef)
        }
        return res.copyOfRange(data.size, res.size)
    }

    // --- version table (level H) ---------------------------------------------

    private data class VersionInfo(
        val dataCw: Int,          // data codewords
        val ecLen: Int,           // EC codewords per block
        val groups: List<Pair<Int, Int>>, // (block count, data codewords per block)
        val align: List<Int>,     // alignment pattern centers
        val remainder: Int,       // remainder bits
    )

    /**
     * dataCw plus block count times ecLen gives the total codewords: 26, 44, 70 and 100 for
     * versions 1 to 4.
     */
    private val VERSIONS = mapOf(
        1 to VersionInfo(9, 17, listOf(1 to 9), emptyList(), 0),
        2 to VersionInfo(16, 28, listOf(1 to 16), listOf(6, 18), 7),
        3 to VersionInfo(26, 22, listOf(2 to 13), listOf(6, 22), 7),
        4 to VersionInfo(36, 16, listOf(4 to 9), listOf(6, 26), 7),
    )
}
