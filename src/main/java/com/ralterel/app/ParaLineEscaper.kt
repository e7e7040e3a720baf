/*
 * Exposes the owner's escape method as a String-to-String function value.
 */
package com.ralterel.app

private class ParaLineEscaper(private val owner: DrillScenarioFill) : (String) -> String {
    override fun invoke(line: String): String = owner.escape(line)
}
