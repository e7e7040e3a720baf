package com.ralterel.app

    /** Keep the matched text unchanged. */
    internal object XlsxBeforeHeader : Function1<MatchResult, CharSequence> {
        /**
         * Returning the match unchanged makes the replace a no-op for this region.
         */
        override fun invoke(it: MatchResult): CharSequence = it.value
    }
