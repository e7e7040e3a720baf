package com.ralterel.app

import kotlin.jvm.internal.Ref

// Builds the fresh universal outcome from the merged model, dated today,
// with the intake notes followed by the parse notes.
internal class ShapedFromModelCall(
        private val merged: AgnosticFill.AgnosticModel,
        private val freshTitle: String,
        private val sample: ByteArray,
        private val instruction: String,
        private val project: Project,
        private val intakeNotes: List<String>,
        private val agParseNotes: Ref.ObjectRef<List<String>>,
) : () -> UniversalFill.UOutcome {
        /**
         * The parse notes are read when this runs, not when it is built, so notes set after
         * construction are included. The date is also taken then.
         */
        override fun invoke(): UniversalFill.UOutcome =
            UniversalFill.shapedFreshOutcome(merged, freshTitle, sample, instruction, project, Dates.today(), intakeNotes + agParseNotes.element)
}
