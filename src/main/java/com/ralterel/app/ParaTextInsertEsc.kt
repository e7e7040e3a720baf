/*
 * Wraps receiver.esc as a function object taking and returning a String.
 */
package com.ralterel.app

internal class ParaTextInsertEsc(
    private val receiver: UniversalFill
) : (String) -> String {
    override fun invoke(text: String): String = receiver.esc(text)
}
