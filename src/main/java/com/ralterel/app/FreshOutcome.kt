/*
 * Builds a fresh UniversalFill outcome only when invoked, so Dates.today() is taken at call time
 * and not at construction.
 */
package com.ralterel.app

import kotlin.jvm.internal.Ref

internal class FreshOutcome(
    private val merged: AgnosticFill.AgnosticModel,
    private val freshTitle: String,
    private val p: Project,
    private val intakeNotes: List<String>,
    private val agParseNotes: Ref.ObjectRef<List<String>>,
    private val instruction: String,
    private val sample: ByteArray
) : () -> UniversalFill.UOutcome {
    override fun invoke(): UniversalFill.UOutcome {
        // The parse notes are read from the shared Ref on each call, so notes set after
        // construction are still appended after the intake notes.
        return UniversalFill.freshOutcome(merged, freshTitle, p, Dates.today(),
                intakeNotes + agParseNotes.element, instruction, sample)
    }
}
