package com.ralterel.app

/** Text of a density line. */
internal object DensityLineText : (DensityMeasure.DensityLine) -> CharSequence {
    /**
     * Returns the line's text as is, for use wherever a function is expected.
     */
    override fun invoke(l: DensityMeasure.DensityLine) = l.text
}
