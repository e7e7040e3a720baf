/*
 * Collects a span's plain text by concatenating the contents of every w:t element in its XML, in
 * document order.
 */
package com.ralterel.app

private object CellPlainTextSpan : ((ProcedureFill.Span) -> CharSequence) {
    override fun invoke(para: ProcedureFill.Span): CharSequence =
        para.xml.replace(Regex("<w:(br|tab)[^>]*/>"), " ")
            .let { text -> Regex("<w:t[^>]*>([^<]*)</w:t>").findAll(text).joinToString("") { match -> match.groupValues[1] } }
}
