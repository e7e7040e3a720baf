/*
 * Builds the user prompt for generating Risk Assessment hazard rows as one string. userPrompt
 * appends the task framing, the language directive, any project facts, the officer's quoted
 * instruction, and the exact JSON shape with its field rules. The line helper adds each project
 * fact only when it has text. The JSON keys asked for here are the first names RaGen.parse looks
 * up, so renaming one here alone leaves that column empty or, for ratings, unrated (0).
 */
package com.ralterel.app

/**
 * Prompt for the Risk Assessment register. A Risk Assessment is a structured
 * JSON generation task, so the prompt demands ONLY a JSON object matching the
 * register's columns.
 */
object RaPrompts {

    /**
     * A null project omits the whole context block, and langChoice passes unchanged to
     * DocPrompts.languageDirective.
     */
    fun userPrompt(instruction: String, project: Project?, langChoice: String): String {
        val sb = StringBuilder()
        sb.append("Prepare the hazard rows for a Risk Assessment.\n\n")
        sb.append("The rows will be placed into the company's standard risk assessment format, ")
        sb.append("which uses a 5 x 5 matrix: Consequence (severity of harm) 1-5 and Likelihood 1-5. ")
        sb.append("Break the task into its real activity steps and identify the genuine hazards of each step. ");
        sb.append("Produce between 8 and 16 rows. Repeat the same \"activity\" text for every hazard that belongs to that step. ")
        // RaRow always derives the ranking itself; for example, consequence 4 and likelihood 3
        // give 12.
        sb.append("Do NOT calculate or include any risk ranking numbers — the app computes rankings from your consequence and likelihood values.\n\n")
        sb.append(DocPrompts.languageDirective(langChoice)).append("\n\n")
        // Blank facts are skipped, so a project whose fields are all blank still emits the heading
        // and a trailing blank line.
        if (project != null) {
            sb.append("Project context (use these facts where relevant):\n")
            line(sb, "Project", project.name)
            line(sb, "Contractor / Service Provider", project.contractor)
            line(sb, "Asset", project.assetName)
            line(sb, "Subsidiary", project.subsidiary)
            line(sb, "Functional Group", project.functionalGroup)
            line(sb, "Location", project.destinationLocation)
            line(sb, "Program / Project Number", project.programNumber)
            sb.append("\n")
        }
        // The instruction is trimmed and wrapped in double quotes, but quotes inside it are not
        // escaped.
        sb.append("Officer's instruction (follow it exactly):\n\"")
            .append(instruction.trim()).append("\"\n\n")
        sb.append("Respond with ONLY a JSON object in exactly this shape:\n")
        sb.append("{\"title\": \"<one-line task title>\", \"rows\": [")
        sb.append("{\"activity\": \"...\", \"hazard\": \"...\", \"riskIssue\": \"<what can go wrong and who is harmed>\", ")
        sb.append("\"existingControls\": \"<controls already in place>\", ")
        sb.append("\"exposed\": {\"E\": true, \"C\": false, \"O\": true}, ")
        sb.append("\"consequence\": 4, \"likelihood\": 3, \"improvedControls\": \"<additional / improved controls>\", ")
        // When parsed, only "yes" or "y" in any case becomes "Yes", and any other implemented
        // value becomes an empty string.
        sb.append("\"resConsequence\": 4, \"resLikelihood\": 1, \"followUp\": \"<responsible role> — <by when>\", \"implemented\": \"Yes\"}")
        sb.append("]}\nField rules:\n")
        sb.append("- \"exposed\": E = the company's own Employees, C = Contractors, O = Others (visitors / public). Set true for each group exposed to the hazard.\n")
        // When parsed, ratings outside 1-5 become 0 (unrated), which makes the ranking null.
        sb.append("- \"consequence\" and \"resConsequence\": severity 1 (insignificant) to 5 (catastrophic), rated for the worst credible harm to people.\n")
        sb.append("- \"likelihood\" and \"resLikelihood\": 1 (rare) to 5 (almost certain).\n")
        sb.append("- \"implemented\": \"Yes\" ONLY when the improved control is already standard practice in place on this project; otherwise an empty string.\n")
        sb.append("- Write control measures as concise professional HSE text; several controls may be separated with \"; \".\n")
        return sb.toString()
    }

    /**
     * Writes one "- label: value" line with the value trimmed, and adds nothing for a null or
     * blank value.
     */
    private fun line(sb: StringBuilder, label: String, value: String?) {
        if (!value.isNullOrBlank()) sb.append("- ").append(label).append(": ").append(value.trim()).append("\n")
    }
}
