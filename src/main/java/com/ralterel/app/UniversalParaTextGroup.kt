package com.ralterel.app

internal object UniversalParaTextGroup : kotlin.jvm.functions.Function1<kotlin.text.MatchResult, CharSequence> {
    /**
     * Needs a pattern with a second capture group; returns that group's text unescaped.
     */
    override fun invoke(p1: kotlin.text.MatchResult): CharSequence = com.ralterel.app.UniversalFill.unesc(p1.groupValues[2])
}
