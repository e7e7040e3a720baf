/*
 * Regex replacement callback that puts an autofit element into the bodyPr of selected shapes'
 * p:txBody. Each call bumps the shared idx counter before checking shapeIndices, so one IntRef
 * must be reused across a single replace pass, and its starting value decides which match counts
 * as which index. Shapes already holding normAutofit pass through unchanged.
 */
package com.ralterel.app

import kotlin.jvm.internal.Ref

internal class ApplyAutofitReplacer(
    private val idx: Ref.IntRef,
    private val shapeIndices: Set<Int>,
    private val autofit: String
) : (MatchResult) -> CharSequence {

    override fun invoke(match: MatchResult): CharSequence {
        idx.element += 1
        if (idx.element !in shapeIndices) return match.value
        val body = match.value
        if ("normAutofit" in body) return body
        // With no autofit element yet, one is inserted; otherwise existing noAutofit or spAutoFit
        // elements are swapped for it below.
        if ("noAutofit" !in body && "spAutoFit" !in body) {
            val txIdx = body.indexOf("<p:txBody")
            if (txIdx < 0) return body
            val bodyPrIdx = body.indexOf("<a:bodyPr", txIdx)
            if (bodyPrIdx >= 0) {
                val tagEnd = body.indexOf(">", bodyPrIdx)
                if (tagEnd < 0) return body
                val endInsert = tagEnd + 1
                val tag = body.substring(bodyPrIdx, endInsert)
                // Self-closing case, e.g. <a:bodyPr wrap="none"/> becomes <a:bodyPr
                // wrap="none">autofit</a:bodyPr>.
                if (tag.endsWith("/>")) {
                    val open = tag.dropLast(2)
                    return body.substring(0, bodyPrIdx) + open + ">" +
                        autofit + "</a:bodyPr>" + body.substring(endInsert)
                }
                val bodyPrClose = body.indexOf("</a:bodyPr>", tagEnd)
                val prst = body.indexOf("<a:prstTxWarp", tagEnd)
                // The autofit element has to come after prstTxWarp inside bodyPr
                if (prst >= 0 && (bodyPrClose < 0 || prst < bodyPrClose)) {
                    val prstEnd = body.indexOf(">", prst)
                    if (prstEnd < 0) return body
                    val prstInsert = prstEnd + 1
                    val prstTag = body.substring(prst, prstInsert)
                    if (prstTag.endsWith("/>")) {
                        return body.substring(0, prstInsert) + autofit + body.substring(prstInsert)
                    }
                    val prstClose = body.indexOf("</a:prstTxWarp>", prstEnd)
                    // If prstTxWarp is never closed, autofit goes right after the bodyPr start tag
                    // instead.
                    if (prstClose < 0) {
                        return body.substring(0, endInsert) + autofit + body.substring(endInsert)
                    }
                    val end = prstClose + "</a:prstTxWarp>".length
                    return body.substring(0, end) + autofit + body.substring(end)
                }
                return body.substring(0, endInsert) + autofit + body.substring(endInsert)
            }
            // With no bodyPr after p:txBody, a new one wrapping autofit goes right after the
            // txBody start tag.
            val pStart = body.indexOf(">", txIdx)
            if (pStart < 0) return body
            val insert = pStart + 1
            return body.substring(0, insert) + "<a:bodyPr>$autofit</a:bodyPr>" + body.substring(insert)
        }
        // Both self-closing and paired forms are matched; non-greedy DOT_MATCHES_ALL keeps a
        // paired match to its first closing tag, even across lines.
        val noRe = Regex("<a:noAutofit\\s*/>|<a:noAutofit\\s*>.*?</a:noAutofit>", RegexOption.DOT_MATCHES_ALL)
        val spRe = Regex("<a:spAutoFit\\s*/>|<a:spAutoFit\\s*>.*?</a:spAutoFit>", RegexOption.DOT_MATCHES_ALL)
        return spRe.replace(noRe.replace(body, autofit), autofit)
    }
}
