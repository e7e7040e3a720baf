package com.ralterel.app

/** Text of a parsed paragraph. */
internal object ParsedParaText : (DensityMeasure.ParsedPara) -> CharSequence {
    /**
     * Returns the paragraph's text as is, for use wherever a function is expected.
     */
    override fun invoke(p: DensityMeasure.ParsedPara) = p.text
}
