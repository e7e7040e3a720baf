package com.ralterel.app

/**
 * Turns a [CvProfile] into the ordered [DocView.Block]s of a CV: personal information, summary,
 * work experience, education, certifications, skills.
 */
object CvView {

    /**
     * Top-down [DocView.Block] list for the CV:
     *  • the target [CvProfile.jobTitle] as a one-line [DocView.Block.Para],
     *  • the contact line as one block when it is non-blank,
     *  • a "Personal information" label/value [DocView.Block.Table] (only when any field set),
     *  • "Summary" as a heading + paragraph (only when [CvProfile.summary] is non-blank),
     *  • "Work experience": per non-blank [CvJob] a headline, a period/location line and its
     *    [DocView.Block.Bullets],
     *  • "Education and training" as one [DocView.Block.Bullets] block with a line per non-blank
     *    [CvEdu],
     *  • "Certifications" then "Skills" as single [DocView.Block.Bullets] blocks.
     */
    fun blocks(p: CvProfile): List<DocView.Block> {
        val out = mutableListOf<DocView.Block>()

        // The target job title is emitted without a heading, above the contact line.
        if (p.jobTitle.isNotBlank()) {
            out.add(DocView.Block.Para(p.jobTitle))
        }

        val contact = p.contactLine()
        if (contact.isNotBlank()) {
            out.add(DocView.Block.Para(contact))
        }

        // Personal information — only the set fields; skip the whole block when nothing is set.
        val personalRows = mutableListOf<List<String>>()
        fun addKv(label: String, value: String) {
            if (value.isNotBlank()) personalRows.add(listOf(label, value))
        }
        addKv("Nationality", p.nationality)
        addKv("Date of birth", p.dateOfBirth)
        addKv("Visa status", p.visaStatus)
        // An empty language list joins to "", so that row is skipped like any other blank field.
        addKv("Languages", p.languages.joinToString(", "))
        addKv("Driving licence", p.drivingLicence)
        if (personalRows.isNotEmpty()) {
            out.add(DocView.Block.Heading("Personal information"))
            // There is no header row. Each row is a label/value pair.
            out.add(DocView.Block.Table(emptyList(), personalRows))
        }

        if (p.summary.isNotBlank()) {
            out.add(DocView.Block.Heading("Summary"))
            out.add(DocView.Block.Para(p.summary))
        }

        // Blank jobs are filtered out before the check, so the heading appears only when at least
        // one job remains.
        val experience = p.experience.filter { !it.isBlank() }
        if (experience.isNotEmpty()) {
            out.add(DocView.Block.Heading("Work experience"))
            for (job in experience) {
                // Blank parts are dropped before joining so no stray separator is left. Role
                // "Engineer" with a blank company gives "Engineer".
                val headline = listOf(job.role, job.company)
                    .filter { it.isNotBlank() }
                    .joinToString(" — ")
                if (headline.isNotBlank()) out.add(DocView.Block.Para(headline))
                val meta = listOf(job.period(), job.location)
                    .filter { it.isNotBlank() }
                    .joinToString("  ·  ")
                if (meta.isNotBlank()) out.add(DocView.Block.Para(meta))
                // Bullets are passed as given. Only an empty list is omitted.
                if (job.bullets.isNotEmpty()) out.add(DocView.Block.Bullets(job.bullets))
            }
        }

        val education = p.education.filter { !it.isBlank() }
        if (education.isNotEmpty()) {
            out.add(DocView.Block.Heading("Education and training"))
            // Each entry gives one line with its blank fields skipped. "BSc", "", "2010" gives
            // "BSc — 2010".
            val lines = education.map { e ->
                listOf(e.qualification, e.institution, e.year)
                    .filter { it.isNotBlank() }
                    .joinToString(" — ")
            }
            out.add(DocView.Block.Bullets(lines))
        }

        // Certifications and skills are emitted unfiltered. Only an empty list leaves the section
        // out.
        if (p.certifications.isNotEmpty()) {
            out.add(DocView.Block.Heading("Certifications"))
            out.add(DocView.Block.Bullets(p.certifications))
        }

        if (p.skills.isNotEmpty()) {
            out.add(DocView.Block.Heading("Skills"))
            out.add(DocView.Block.Bullets(p.skills))
        }

        return out
    }
}
