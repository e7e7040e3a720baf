package com.ralterel.app

// Joins the unescaped text of all runs inside one shared-string entry
class XlsxSharedStringsRun(private val tRe: Regex) : (MatchResult) -> String {
    /**
     * Joins runs without separators; an entry with no tRe match yields an empty string.
     */
    override fun invoke(m: MatchResult): String =
        tRe.findAll(m.value).joinToString("") { xlsxTextUnescape(it) }
}
