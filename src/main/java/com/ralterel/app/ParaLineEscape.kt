/*
 * Wraps DrillRecordFill.escape so it fits where a String-to-String function is expected.
 */
package com.ralterel.app

internal class ParaLineEscape : (String) -> String {
    override fun invoke(text: String) = DrillRecordFill.escape(text)
}
