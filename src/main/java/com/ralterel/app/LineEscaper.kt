package com.ralterel.app

/**
 * Wraps AttachFill.esc as a function value.
 */
class LineEscaper : (String) -> String {
    override fun invoke(p0: String): String = AttachFill.esc(p0)
}
