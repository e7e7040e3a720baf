package com.ralterel.app

import kotlin.text.MatchResult

/** Numbers and replaces text shape bodies in their original document order. */
internal class ShapeReplacer(
    private val shapeIdx: kotlin.jvm.internal.Ref.IntRef,
    private val preserveIndices: Set<Int>,
    private val textsByIndex: Map<Int, String>,
    private val widthsByIndex: Map<Int, Long>?,
) : kotlin.jvm.functions.Function1<MatchResult, CharSequence> {
    override fun invoke(m: MatchResult): CharSequence {
        // The counter advances before any lookup, so the first shape is index 1, and preserved or
        // textless shapes still take a number.
        shapeIdx.element++
        // Preserved shapes and shapes without text slots pass through unchanged
        return if (shapeIdx.element in preserveIndices || !PptxFill.TEXT_RE.containsMatchIn(m.value)) {
            m.value
        } else {
            // A shape missing from textsByIndex is emptied, not left as is.
            PptxFill.setShapeText(m.value, textsByIndex[shapeIdx.element] ?: "", widthsByIndex?.get(shapeIdx.element))
        }
    }
}
