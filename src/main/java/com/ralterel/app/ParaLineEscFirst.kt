/*
 * Adapts esc on the held ProcedureFill to a String-to-String function.
 */
package com.ralterel.app

private class ParaLineEscFirst(private val receiver: ProcedureFill) : ((String) -> String) {
    override fun invoke(text: String): String = receiver.esc(text)
}
