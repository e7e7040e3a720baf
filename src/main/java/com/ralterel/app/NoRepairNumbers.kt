/*
 * A repair step that does nothing: it returns the model unchanged with two empty lists, in the
 * same result shape as RepairProse.
 */
package com.ralterel.app

internal object NoRepairNumbers : (AgnosticFill.AgnosticModel, String) -> Triple<AgnosticFill.AgnosticModel, List<String>, List<String>> {
    override fun invoke(m: AgnosticFill.AgnosticModel, text: String): Triple<AgnosticFill.AgnosticModel, List<String>, List<String>> {
        return Triple(m, emptyList(), emptyList())
    }
}
