/*
 * Adapts esc on the held UniversalFill receiver into a plain String-to-String function.
 */
package com.ralterel.app

private class UniversalFillDocxCellWithTextFirstRunReplacementWrapEsc(private val receiver: UniversalFill) : (String) -> String {
    override fun invoke(text: String): String {
        return receiver.esc(text)
    }
}
