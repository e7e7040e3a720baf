package com.ralterel.app

internal class InsertRunEsc(
    private val receiver: com.ralterel.app.UniversalFill
) : (String) -> String {
    /**
     * Passes each string to the receiver's esc so callers can take a plain function.
     */
    override fun invoke(p1: String): String = receiver.esc(p1)
}
