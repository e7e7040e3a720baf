/*
 * Regex callback that hands each matched paragraph to PptxFill.fitPara, along with the shared
 * patterns and the point size and spacing refs shared across calls.
 */
package com.ralterel.app

import kotlin.jvm.internal.Ref

internal class CarrierTextFitter(
    private val szRe: Regex,
    private val endRe: Regex,
    private val bestPt: Ref.IntRef,
    private val pPrRe: Regex,
    private val bestSpc: Ref.DoubleRef,
    private val lnSpcRe: Regex
) : (MatchResult) -> CharSequence {

    override fun invoke(para: MatchResult): CharSequence {
        return PptxFill.fitPara(
            szRe, endRe, bestPt, pPrRe, bestSpc, lnSpcRe, para.value
        )
    }
}
