package com.ralterel.app

// Strips program numbers from model-written text that the allowed text does not contain.
internal class ModelProgramNumberScrubber(private val allowText: String) : (String) -> String {
    /**
     * Calls the same shared scrubbing rule as ShapedProgramNumberScrubber, with its own allowText.
     */
    override fun invoke(s: String): String = UniversalFill.scrubInventedProgramNumbers(s, allowText)
}
