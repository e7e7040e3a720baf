/*
 * Concatenates the unescaped contents of each w:t text run, in order.
 */
package com.ralterel.app

internal fun docxParaText(body: String): String =
    Regex("""<w:t(?:\s[^>]*)?>(.*?)</w:t>""").findAll(body).joinToString("") { ReviseFill.xmlUnesc(it.groupValues[1]) }
