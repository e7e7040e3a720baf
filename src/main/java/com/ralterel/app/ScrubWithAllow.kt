/*
 * Binds allowText so UniversalFill.scrubInventedProgramNumbers runs as a one-argument String
 * mapper.
 */
package com.ralterel.app

internal class ScrubWithAllow(
    private val allowText: String
) : (String) -> String {
    override fun invoke(v: String): String = com.ralterel.app.UniversalFill.scrubInventedProgramNumbers(v, allowText)
}
