package com.ralterel.app

/**
 * Code 128 (code set B) for tool and equipment labels: the bar/space run widths of a code, and
 * whether a code can be printed at all.
 */
object ToolCode128 {

    /** Run widths of symbols 0..105, bar first; each symbol is 11 modules wide. */
    private val PATTERNS = intArrayOf(
        212222, 222122, 222221, 121223, 121322, 131222, 122213, 122312, 132212, 221213,
        221312, 231212, 112232, 122132, 122231, 113222, 123122, 123221, 223211, 221132,
        221231, 213212, 223112, 312131, 311222, 321122, 321221, 312212, 322112, 322211,
        212123, 212321, 232121, 111323, 131123, 131321, 112313, 132113, 132311, 211313,
        231113, 231311, 112133, 112331, 132131, 113123, 113321, 133121, 313121, 211331,
        231131, 213113, 213311, 213131, 311123, 311321, 331121, 312113, 312311, 332111,
        314111, 221411, 431111, 111224, 111422, 121124, 121421, 141122, 141221, 112214,
        112412, 122114, 122411, 142112, 142211, 241211, 221114, 413111, 241112, 134111,
        111242, 121142, 121241, 114212, 124112, 124211, 411212, 421112, 421211, 212141,
        214121, 412121, 111143, 111341, 131141, 114113, 114311, 411113, 411311, 113141,
        114131, 311141, 411131, 211412, 211214, 211232,
    )
    private const val START_B = 104
    /** The stop symbol: 13 modules, ending on a bar. */
    private val STOP = listOf(2, 3, 3, 1, 1, 1, 2)

    /**
     * Bar/space run widths in modules, starting with a bar: start B, one symbol a character,
     * the mod-103 check symbol and stop. The code must pass [validate].
     */
    fun modulesFor(code: String): List<Int> {
        require(validate(code) == null) { "not a Code 128 code: $code" }
        val values = code.map { it.code - 32 }
        // Weighted sum: the start symbol counts once, character i (from 1) i times.
        val check = (START_B + values.mapIndexed { i, v -> v * (i + 1) }.sum()) % 103
        val out = ArrayList<Int>((values.size + 2) * 6 + 7)
        for (v in listOf(START_B) + values + check) {
            PATTERNS[v].toString().forEach { out.add(it - '0') }
        }
        out.addAll(STOP)
        return out
    }

    /** Null when [code] can be printed, else why not. */
    fun validate(code: String): String? {
        if (code.isEmpty()) return "empty code"
        val bad = code.firstOrNull { it.code < 32 || it.code > 126 } ?: return null
        return "character '$bad' is not allowed"
    }
}
