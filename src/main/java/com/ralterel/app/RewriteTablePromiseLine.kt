package com.ralterel.app

    // applies rewriteTablePromise to each line
    internal object RewriteTablePromiseLine : Function1<String, CharSequence> {
        /**
         * It holds no state, so one instance serves every line.
         */
        override fun invoke(line: String): CharSequence = UniversalFill.rewriteTablePromise(line)
    }
