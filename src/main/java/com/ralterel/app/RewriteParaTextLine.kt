package com.ralterel.app

// Rewrites the paragraph XML for one Markdown line.
internal class RewriteParaTextLine(private val paraXml: String) : (String) -> CharSequence {
    /**
     * The same paragraph XML is the template; bullet status is decided per line.
     */
    override fun invoke(line: String) = JsaFill.rewriteParaLine(paraXml, line, MarkdownDocx.isBulletLine(line))
}
