/*
 * Wraps the receiver's esc as a function value that returns escaped text.
 */
package com.ralterel.app

private class ReplacementEscape(private val receiver: AgnosticFill) : (String) -> String {
    override fun invoke(text: String): String {
        return receiver.esc(text)
    }
}
