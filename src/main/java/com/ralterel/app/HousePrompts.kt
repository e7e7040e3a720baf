/*
 * Builds one prompt string for a house-format generation by appending sections to a single
 * StringBuilder in a fixed order. The order is: format title and reference, the format's guidance,
 * the officer's non-blank facts, optional project context, the Monthly-only rules, the trimmed
 * instruction, and the required JSON shape. The private helper skips blank project values, so no
 * empty "- Label:" lines appear. Nothing is kept between calls.
 */
package com.ralterel.app

/**
 * Builds the user prompt for a house-format generation: the officer's instruction together
 * with the facts they entered and the project context.
 */
object HousePrompts {

    fun userPrompt(
        format: HouseFormat,
        instruction: String,
        officerFields: Map<String, String>,
        fieldLabels: Map<String, String>,
        project: Project?
    ): String {
        val sb = StringBuilder()
        sb.append("Prepare the content for the house format \"").append(format.title)
            .append("\" (").append(format.formRef).append(").\n\n")
        sb.append(format.aiGuidance).append("\n\n")

        // Blank facts are dropped, so the facts header is written only when at least one value
        // remains. A key with no entry in fieldLabels falls back to the raw key; for example, key
        // "site" with no label gives "- site: ...".
        val filled = officerFields.entries.filter { it.value.isNotBlank() }
        if (filled.isNotEmpty()) {
            sb.append("Facts entered by the officer (use verbatim where the format needs them):\n")
            for ((key, value) in filled) {
                val label = fieldLabels[key] ?: key
                sb.append("- ").append(label).append(": ").append(value.trim()).append("\n")
            }
            sb.append("\n")
        }

        // A null project omits the whole context section. A project whose values are all blank
        // still writes the header followed by an empty line.
        if (project != null) {
            sb.append("Project context:\n")
            line(sb, "Project", project.name)
            line(sb, "Contractor / Service Provider", project.contractor)
            line(sb, "Asset", project.assetName)
            line(sb, "Location", project.destinationLocation)
            line(sb, "Program / Project Number", project.programNumber)
            sb.append("\n")
        }

        // Monthly only: pin the plan to the officer's target month and keep activities off Fridays.
        if (format.id == "MONTHLY") {
            // A missing or blank monthLabel skips the target-month rule, but the Friday rule below
            // is still written for every Monthly prompt.
            val target = officerFields["monthLabel"].orEmpty().trim()
            if (target.isNotBlank()) {
                sb.append("TARGET MONTH RULE: the plan you are ")
                    .append("producing is for ").append(target)
                    .append(" — the Month fact above is the ")
                    .append("authority. The officer's instruction ")
                    .append("or any attached source text may ")
                    .append("describe a DIFFERENT month (for ")
                    .append("example last month's plan being ")
                    .append("carried forward). Ignore the month ")
                    .append("named in the source: keep every ")
                    .append("activity on the SAME DAY NUMBER, ")
                    .append("but in ").append(target).append(".\n\n")
            }
            sb.append("FRIDAY RULE: never place an activity on ")
                .append("a Friday — Friday is the officer's rest ")
                .append("day. The app will enforce this itself: ")
                .append("any Friday activity is moved to the ")
                .append("next day (Saturday), or back to Thursday ")
                .append("when that Friday is the last day of the ")
                .append("month.\n\n")
        }

        // The instruction is trimmed and wrapped in double quotes; quotes inside it are not
        // escaped.
        sb.append("Officer's instruction (follow it exactly):\n\"")
            .append(instruction.trim()).append("\"\n\n")
        sb.append("Respond with ONLY a JSON object in exactly this shape:\n")
            .append(format.jsonSchema).append("\n")
        sb.append("Do NOT invent a document reference number; the app assigns it.\n")
        return sb.toString()
    }

    /**
     * Values are trimmed on output, and a whitespace-only value is skipped entirely.
     */
    private fun line(sb: StringBuilder, label: String, value: String) {
        if (value.isNotBlank()) sb.append("- ").append(label).append(": ").append(value.trim()).append("\n")
    }
}
