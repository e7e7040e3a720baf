/*
 * Wraps a DrillScenarioFill so that each string it is given goes straight to that owner's escape.
 */
package com.ralterel.app

private class DrillScenarioNewRunsEscaper(private val owner: DrillScenarioFill) : (String) -> String {
    /**
     * Callable as a plain (String) -> String, so it can be passed to map over lines.
     */
    override fun invoke(line: String): String = owner.escape(line)
}
