package com.ralterel.app

    // yields the first captured group of the match
    internal object PptxKeepSlideOld : Function1<MatchResult, CharSequence> {
        /**
         * Everything outside group 1 is dropped, so the regex must define group 1.
         */
        override fun invoke(it: MatchResult): CharSequence = it.groupValues[1]
    }
