/*
 * Exposes DrillRecordFill.escape as a String-to-String function value for passing around.
 */
package com.ralterel.app

internal class NewRunEscape : (String) -> String {
    override fun invoke(text: String) = DrillRecordFill.escape(text)
}
