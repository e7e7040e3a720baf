/*
 * Adapts the receiver's esc method into a String-to-String function object.
 */
package com.ralterel.app

internal class RewriteParaLineEscAlt(private val receiver: JsaFill) : (String) -> String {
    override fun invoke(text: String) = this.receiver.esc(text)
}
