/*
 * Regex callback that gives a table cell's a:txBody an autofit element, but only when some text
 * run unescapes to non-blank text. Cells without a:txBody or already holding normAutofit return
 * unchanged. Insertion follows the shape replacer's rules without its prstTxWarp ordering, and
 * existing noAutofit and then spAutoFit elements are replaced through the caller's regexes.
 */
package com.ralterel.app

internal class AutofitTableCellReplacer(
    private val spRe: Regex,
    private val noRe: Regex,
    private val autofit: String
) : (MatchResult) -> CharSequence {

    override fun invoke(tc: MatchResult): CharSequence {
        val body = tc.value
        val txIdx = body.indexOf("<a:txBody")
        if (txIdx < 0) return body
        val hasText = PptxFill.TEXT_RE.findAll(body).any { PptxFill.unescape(it.groupValues[1]).isNotBlank() }
        if (!hasText) return body
        if ("normAutofit" in body) return body
        if ("noAutofit" !in body && "spAutoFit" !in body) {
            val bodyPrIdx = body.indexOf("<a:bodyPr", txIdx)
            // With no bodyPr, a fresh one wrapping autofit follows the txBody start tag.
            if (bodyPrIdx < 0) {
                val pStart = body.indexOf(">", txIdx)
                if (pStart < 0) return body
                val insert = pStart + 1
                return body.substring(0, insert) + "<a:bodyPr>$autofit</a:bodyPr>" + body.substring(insert)
            }
            val tagEnd = body.indexOf(">", bodyPrIdx)
            if (tagEnd < 0) return body
            val endInsert = tagEnd + 1
            val tag = body.substring(bodyPrIdx, endInsert)
            if (tag.endsWith("/>")) {
                val trimmed = tag.dropLast(2)
                return body.substring(0, bodyPrIdx) + trimmed + ">" + autofit +
                    "</a:bodyPr>" + body.substring(endInsert)
            }
            // Autofit becomes the first child of bodyPr.
            return body.substring(0, endInsert) + autofit + body.substring(endInsert)
        }
        val fixed = noRe.replace(body, autofit)
        return spRe.replace(fixed, autofit)
    }
}
