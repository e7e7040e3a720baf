/*
 * Passes each text through AttachFill.esc, exactly as LineEscaper does.
 */
package com.ralterel.app

class NewRunsEscaper : (String) -> String {
    override fun invoke(text: String): String = AttachFill.esc(text)
}
