package com.ralterel.app

// Plain text of a span's XML.
internal class PurposeTextOfSpan : (JsaFill.Span) -> CharSequence {
    /**
     * Only the span's xml is read; its offsets play no part.
     */
    override fun invoke(it: JsaFill.Span) = JsaFill.textOf(it.xml)
}
