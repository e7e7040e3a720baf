/*
 * Adapts esc on the held UniversalFill receiver into a plain String-to-String function.
 */
package com.ralterel.app

private class UniversalFillDocxCellWithTextFirstRunReplacementEsc(private val receiver: UniversalFill) : (String) -> String {
    override fun invoke(text: String): String {
        return receiver.esc(text)
    }
}
