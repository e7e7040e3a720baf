package com.ralterel.app

internal class ParaLineEsc(
    private val receiver: com.ralterel.app.UniversalFill
) : kotlin.jvm.functions.Function1<String, String> {
    /**
     * Passes each string to the receiver's esc so callers can take a plain function.
     */
    override fun invoke(p1: String): String = receiver.esc(p1)
}
