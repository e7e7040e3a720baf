/*
 * Holds the client, prompts, instruction and repair permission so a repair step can be called with
 * just a model and text, and passes everything on to the activity's repairMissingNumbers.
 */
package com.ralterel.app

internal class RepairProse(
    private val activity: StudioFormActivity,
    private val agClient: AiClient,
    private val agPrompt: String,
    private val agSystem: String,
    private val instruction: String,
    private val agRepairAllowed: Boolean
) : (AgnosticFill.AgnosticModel, String) -> Triple<AgnosticFill.AgnosticModel, List<String>, List<String>> {
    override fun invoke(m: AgnosticFill.AgnosticModel, text: String): Triple<AgnosticFill.AgnosticModel, List<String>, List<String>> {
        return activity.repairMissingNumbers(agClient, agPrompt, agSystem, instruction, m, text, agRepairAllowed)
    }
}
