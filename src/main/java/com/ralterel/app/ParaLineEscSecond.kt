/*
 * Exposes esc of the held ProcedureFill as a String-to-String function.
 */
package com.ralterel.app

private class ParaLineEscSecond(private val receiver: ProcedureFill) : ((String) -> String) {
    override fun invoke(text: String): String = receiver.esc(text)
}
