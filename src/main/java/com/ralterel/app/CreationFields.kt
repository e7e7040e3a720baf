package com.ralterel.app

/**
 * Builds placeholder fill data from (and only from) what the user actually typed.
 *
 * This exists to enforce ONE rule: if a field was left blank, the placeholder is not
 * given that value, so it stays visibly empty in the report instead of being filled
 * with something invented.
 */
object CreationFields {

    /**
     * These are intent extra keys, so sender and receiver must share these constants.
     */
    const val EXTRA_DATE = "pres_handoff_date"
    const val EXTRA_LOCATION = "pres_handoff_location"
    const val EXTRA_PROJECT = "pres_handoff_project"
    const val EXTRA_COMPANY = "pres_handoff_company"
    const val EXTRA_PHOTO_PATHS = "pres_handoff_photo_paths"
    const val EXTRA_FORMAT_PATH = "pres_handoff_format_path"
    const val EXTRA_FORMAT_NAME = "pres_handoff_format_name"
    const val EXTRA_FORMAT_KIND = "pres_handoff_format_kind"

    /**
     * Lines for the filled details. Only filled fields appear, so a report you left
     * mostly blank says mostly nothing rather than padding itself out with guesses.
     */
    fun detailsBlock(date: String, location: String, project: String, company: String): String {
        val lines = mutableListOf<String>()
        // Whitespace-only input counts as blank. Lines always appear in the order Date, Location,
        // Project, Company.
        if (date.isNotBlank()) lines.add("Date: ${date.trim()}")
        if (location.isNotBlank()) lines.add("Location: ${location.trim()}")
        if (project.isNotBlank()) lines.add("Project: ${project.trim()}")
        if (company.isNotBlank()) lines.add("Company: ${company.trim()}")
        // When every field is blank, the result is an empty string.
        return lines.joinToString("\n")
    }

    /**
     * The instruction, with the filled details appended to it.
     */
    fun instructionWith(instruction: String, date: String, location: String, project: String, company: String): String {
        val block = detailsBlock(date, location, project, company)
        // The instruction is returned untrimmed when nothing is filled. For example, "Check rails
        // " with location "Site B" gives "Check rails\n\nLocation: Site B".
        if (block.isEmpty()) return instruction
        // A blank instruction yields only the block, with no leading blank lines.
        if (instruction.isBlank()) return block
        return instruction.trimEnd() + "\n\n" + block
    }

    /**
     * Field label and value pairs for placeholder filling. Empty fields are omitted on
     * purpose - see the object kdoc. Each project/company field goes under two names.
     */
    fun fillPairs(date: String, location: String, project: String, company: String): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        if (date.isNotBlank()) out.add("Date" to date.trim())
        if (location.isNotBlank()) out.add("Location" to location.trim())
        // Two labels let a placeholder named either way match the same value.
        if (project.isNotBlank()) {
            out.add("Project Name" to project.trim())
            out.add("Project" to project.trim())
        }
        if (company.isNotBlank()) {
            out.add("Company Name" to company.trim())
            out.add("Company" to company.trim())
        }
        return out
    }
}
