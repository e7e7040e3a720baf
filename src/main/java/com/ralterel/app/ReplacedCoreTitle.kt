package com.ralterel.app

/** Replacement for the <dc:title> element in the core properties. */
internal class ReplacedCoreTitle(private val escTitle: String) : (MatchResult) -> CharSequence {
    /**
     * escTitle is inserted verbatim and replaces the whole match, so it must already be escaped.
     */
    override fun invoke(it: MatchResult): CharSequence = "<dc:title>$escTitle</dc:title>"
}
