package com.ralterel.app

// Strips program numbers that the allowed text does not contain.
internal class ShapedProgramNumberScrubber(private val allowText: String) : (String) -> String {
    /**
     * Applies the same scrubbing rule as ModelProgramNumberScrubber, with its own allowText.
     */
    override fun invoke(s: String): String = UniversalFill.scrubInventedProgramNumbers(s, allowText)
}
