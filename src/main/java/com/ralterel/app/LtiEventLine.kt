package com.ralterel.app

/** One-line label of an event: its date, an em dash, then its note. */
internal object LtiEventLine : (LtiEvent) -> CharSequence {
    /**
     * The dash is always present, even when the note is blank.
     */
    override fun invoke(e: LtiEvent): CharSequence = "${e.date} — ${e.note}"
}
