/*
 * Works like the plain prose repair step, but uses the prose prompt and gives repairMissingNumbers
 * a MergeWithTables built over the tables model held here.
 */
package com.ralterel.app

internal class RepairProseWithTables(
    private val activity: StudioFormActivity,
    private val agClient: AiClient,
    private val prosePrompt: String,
    private val agSystem: String,
    private val instruction: String,
    private val agRepairAllowed: Boolean,
    private val tablesModel: AgnosticFill.AgnosticModel
) : (AgnosticFill.AgnosticModel, String) -> Triple<AgnosticFill.AgnosticModel, List<String>, List<String>> {
    override fun invoke(m: AgnosticFill.AgnosticModel, text: String): Triple<AgnosticFill.AgnosticModel, List<String>, List<String>> {
        // The arguments keep the same order as the plain repair call, with the merge function
        // added as the final argument.
        return activity.repairMissingNumbers(agClient, prosePrompt, agSystem, instruction, m, text,
                agRepairAllowed, MergeWithTables(tablesModel))
    }
}
