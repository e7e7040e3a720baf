/*
 * Wraps the held ProcedureFill's esc as a String-to-String function.
 */
package com.ralterel.app

private class ParaLineEscNewRuns(private val receiver: ProcedureFill) : ((String) -> String) {
    override fun invoke(text: String): String = receiver.esc(text)
}
