package com.ralterel.app

    /** Re-point the Target attribute of the matched rels entry at relTarget. */
    internal class PptxRelTargetReplacer(private val relTarget: String) : Function1<MatchResult, CharSequence> {
        /**
         * This is a regex replacement string, so a '$' or backslash in relTarget is read as group
         * syntax.
         */
        override fun invoke(m: MatchResult): CharSequence = m.value.replace(Regex("Target=\"[^\"]*\""), "Target=\"$relTarget\"")
    }
