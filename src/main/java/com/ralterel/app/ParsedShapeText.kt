package com.ralterel.app

/** Text of a parsed shape. */
internal object ParsedShapeText : (DensityMeasure.ParsedShape) -> CharSequence {
    /**
     * Returns the shape's text as is, for use wherever a function is expected.
     */
    override fun invoke(s: DensityMeasure.ParsedShape) = s.text
}
