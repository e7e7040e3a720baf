/*
 * Builds the CV's section list by appending blocks to a fresh list in a fixed order per format,
 * chosen by the key after CvFormats.normalize. Each field is tested for blankness before it is
 * added, and each section heading appears only when its filtered content is non-empty, so an empty
 * profile yields very few blocks. The three format builders share two helpers: one expands a job
 * into a header, a tenure line and bullets, and one gathers the personal label/value rows.
 * Renderers see only text-bearing blocks plus a Photo marker, in the order the add calls run.
 */
package com.ralterel.app

/**
 * Layout model for the CV generator. [blocksFor] turns a [CvProfile] + a [CvFormats] key into an
 * ordered list of [Block]s describing the sections of the chosen format.
 */
object CvLayout {

    /**
     * The sealed hierarchy fixes the set of block kinds, so a Kotlin when over Block can be
     * exhaustive without an else branch.
     */
    sealed class Block {
        data class Title(val text: String) : Block()
        data class Sub(val text: String) : Block()        // headline / job line
        data class Para(val text: String) : Block()       // body text
        data class Bullet(val text: String) : Block()
        data class Heading(val text: String) : Block()    // section heading
        data class Kv(val label: String, val value: String) : Block()  // label : value row
        /**
         * Photo carries no data, so only its position in the list marks where the photo goes; the
         * image path stays on the profile's photoRel.
         */
        object Photo : Block()                            // photo slot
    }

    // Unknown formats fall back to the GCC layout.
    fun blocksFor(p: CvProfile, formatKey: String): List<Block> = when (CvFormats.normalize(formatKey)) {
        "EUROPASS" -> europass(p)
        "PROFESSIONAL" -> professional(p)
        else -> gcc(p)
    }

    // ---- shared builders ----

    private fun CvJob.block(out: ArrayList<Block>) {
        // Filtering before joining avoids a dangling dash: role "Engineer" with a blank company
        // gives "Engineer", and both blank gives "" so no Sub is added.
        val header = listOf(role, company).filter { it.isNotBlank() }.joinToString(" \u2014 ")
        if (header.isNotBlank()) out.add(Block.Sub(header))
        // Same filtering for the tenure line: a blank location leaves just period(), joined with a
        // spaced middle dot only when both parts are present.
        val tenure = listOf(period(), location).filter { it.isNotBlank() }.joinToString("  \u00b7  ")
        if (tenure.isNotBlank()) out.add(Block.Para(tenure))
        // Blank bullets are dropped one by one, so a job can still contribute its header and
        // tenure with no bullets.
        bullets.filter { it.isNotBlank() }.forEach { out.add(Block.Bullet(it)) }
    }

    /**
     * The rows always follow this label order, and blank values are skipped. The result can
     * therefore be empty, and callers check that before adding a heading.
     */
    private fun CvProfile.personalKv(): List<Block.Kv> {
        val kv = ArrayList<Block.Kv>()
        fun add(l: String, v: String) { if (v.isNotBlank()) kv.add(Block.Kv(l, v)) }
        add("Nationality", nationality)
        add("Date of birth", dateOfBirth)
        add("Location", location)
        add("Phone", phone)
        add("Email", email)
        add("Visa status", visaStatus)
        add("Driving licence", drivingLicence)
        return kv
    }

    // ---- EUROPASS: "Curriculum Vitae" title, photo, "Personal information" section with
    //      label/value rows, then work experience, education and personal skills.

    private fun europass(p: CvProfile): List<Block> {
        val out = ArrayList<Block>()
        // The Europass title is added unconditionally, so even an empty profile produces this
        // block and the "Personal information" heading.
        out.add(Block.Title("Curriculum Vitae"))
        if (p.photoRel.isNotBlank()) out.add(Block.Photo)

        out.add(Block.Heading("Personal information"))
        if (p.fullName.isNotBlank()) out.add(Block.Title(p.fullName))
        if (p.jobTitle.isNotBlank()) out.add(Block.Sub(p.jobTitle))
        out.addAll(p.personalKv())
        // Here the summary becomes a label/value row under the personal section, whereas the other
        // formats give it its own heading and paragraph.
        if (p.summary.isNotBlank()) out.add(Block.Kv("Profile", p.summary))

        // Jobs whose isBlank() is true are removed first, so the heading appears only if at least
        // one job remains.
        val experience = p.experience.filter { !it.isBlank() }
        if (experience.isNotEmpty()) {
            out.add(Block.Heading("Work experience"))
            for (j in experience) j.block(out)
        }
        val education = p.education.filter { !it.isBlank() }
        if (education.isNotEmpty()) {
            out.add(Block.Heading("Education and training"))
            for (e in education) {
                val line = listOf(e.qualification, e.institution).filter { it.isNotBlank() }.joinToString(" \u2014 ")
                if (line.isNotBlank()) out.add(Block.Sub(line))
                if (e.year.isNotBlank()) out.add(Block.Para(e.year))
            }
        }
        // The rows are collected before anything is added to the output so the "Personal skills"
        // heading can be omitted when no list has entries.
        val skills = buildList {
            if (p.languages.isNotEmpty()) add(Block.Kv("Languages", p.languages.joinToString(", ")))
            if (p.skills.isNotEmpty()) add(Block.Kv("Skills", p.skills.joinToString(", ")))
            if (p.certifications.isNotEmpty()) add(Block.Kv("Certifications", p.certifications.joinToString(", ")))
        }
        if (skills.isNotEmpty()) {
            out.add(Block.Heading("Personal skills"))
            out.addAll(skills)
        }
        return out
    }

    // ---- PROFESSIONAL: photo, name, contact line, "Professional Summary", experience, education,
    //      skills, certifications, languages, personal details, optional declaration.

    private fun professional(p: CvProfile): List<Block> {
        val out = ArrayList<Block>()
        if (p.photoRel.isNotBlank()) out.add(Block.Photo)
        if (p.fullName.isNotBlank()) out.add(Block.Title(p.fullName))
        if (p.jobTitle.isNotBlank()) out.add(Block.Sub(p.jobTitle))
        // The contact paragraph is added only when contactLine() returns something non-blank.
        if (p.contactLine().isNotBlank()) out.add(Block.Para(p.contactLine()))

        if (p.summary.isNotBlank()) { out.add(Block.Heading("Professional Summary")); out.add(Block.Para(p.summary)) }

        val experience = p.experience.filter { !it.isBlank() }
        if (experience.isNotEmpty()) {
            out.add(Block.Heading("Experience"))
            for (j in experience) j.block(out)
        }
        val education = p.education.filter { !it.isBlank() }
        if (education.isNotEmpty()) {
            out.add(Block.Heading("Education"))
            for (e in education) {
                // Unlike Europass and GCC, the year joins the same line, e.g. "BSc — University —
                // 2015", or "University — 2015" if the qualification is blank.
                val line = listOf(e.qualification, e.institution, e.year).filter { it.isNotBlank() }.joinToString(" \u2014 ")
                if (line.isNotBlank()) out.add(Block.Sub(line))
            }
        }
        if (p.skills.isNotEmpty()) {
            out.add(Block.Heading("Skills"))
            // Skills form a single paragraph separated by spaced middle dots, whereas GCC gives
            // each skill its own bullet.
            out.add(Block.Para(p.skills.joinToString("  \u00b7  ")))
        }
        if (p.certifications.isNotEmpty()) {
            out.add(Block.Heading("Certifications"))
            for (c in p.certifications.filter { it.isNotBlank() }) out.add(Block.Bullet(c))
        }
        // Personal details are computed here but emitted after Languages, placing them near the
        // end of this format.
        val personal = p.personalKv()
        if (p.languages.isNotEmpty()) { out.add(Block.Heading("Languages")); out.add(Block.Para(p.languages.joinToString(", "))) }
        if (personal.isNotEmpty()) { out.add(Block.Heading("Personal Details")); out.addAll(personal) }
        // The declaration text is fixed and is included only when the profile's declaration flag
        // is true.
        if (p.declaration) {
            out.add(Block.Heading("Declaration"))
            out.add(Block.Para("I hereby declare that the information provided above is true and correct to the best of my knowledge and belief."))
        }
        return out
    }

    // ---- GCC (default): photo, name, contact line, personal details, objective, work experience,
    //      education, certifications, skills, languages, optional declaration signed with the name.

    private fun gcc(p: CvProfile): List<Block> {
        val out = ArrayList<Block>()
        if (p.photoRel.isNotBlank()) out.add(Block.Photo)
        if (p.fullName.isNotBlank()) out.add(Block.Title(p.fullName))
        if (p.jobTitle.isNotBlank()) out.add(Block.Sub(p.jobTitle))
        if (p.contactLine().isNotBlank()) out.add(Block.Para(p.contactLine()))

        val personal = p.personalKv()
        // GCC puts personal details right after the contact line, before the summary, which it
        // titles "Objective".
        if (personal.isNotEmpty()) { out.add(Block.Heading("Personal Details")); out.addAll(personal) }
        if (p.summary.isNotBlank()) { out.add(Block.Heading("Objective")); out.add(Block.Para(p.summary)) }

        val experience = p.experience.filter { !it.isBlank() }
        if (experience.isNotEmpty()) {
            out.add(Block.Heading("Work Experience"))
            for (j in experience) j.block(out)
        }
        val education = p.education.filter { !it.isBlank() }
        if (education.isNotEmpty()) {
            out.add(Block.Heading("Education"))
            for (e in education) {
                val line = listOf(e.qualification, e.institution).filter { it.isNotBlank() }.joinToString(" \u2014 ")
                if (line.isNotBlank()) out.add(Block.Sub(line))
                if (e.year.isNotBlank()) out.add(Block.Para(e.year))
            }
        }
        if (p.certifications.isNotEmpty()) {
            out.add(Block.Heading("Certifications"))
            for (c in p.certifications.filter { it.isNotBlank() }) out.add(Block.Bullet(c))
        }
        if (p.skills.isNotEmpty()) {
            out.add(Block.Heading("Skills"))
            // Each non-blank skill becomes its own bullet, so blank entries are skipped rather
            // than leaving empty bullets.
            for (s in p.skills.filter { it.isNotBlank() }) out.add(Block.Bullet(s))
        }
        if (p.languages.isNotEmpty()) { out.add(Block.Heading("Languages")); out.add(Block.Para(p.languages.joinToString(", "))) }
        if (p.declaration) {
            out.add(Block.Heading("Declaration"))
            out.add(Block.Para("I hereby declare that the information provided above is true and correct to the best of my knowledge and belief."))
            // The full name follows the declaration as a sign-off paragraph, and is skipped when
            // the name is blank.
            if (p.fullName.isNotBlank()) out.add(Block.Para(p.fullName))
        }
        return out
    }
}
