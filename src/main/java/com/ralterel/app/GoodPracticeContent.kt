package com.ralterel.app

/** Shared "Good Practice Notes" rules. */
object GoodPracticeContent {

    /** Neutral placeholder that replaces contractor names. */
    const val COMPANY_PLACEHOLDER = "Company"

    /** Company reference placeholder for the Description paragraphs. */
    const val DESCRIPTION_ACTOR = "[Your Company]"

    /**
     * Replace any leftover real contractor name with the neutral "Company" placeholder
     * (or the given [replacement]).
     */
    fun scrubCompanyNames(text: String, replacement: String = COMPANY_PLACEHOLDER): String {
        return text
            .replace(Regex("Northwind Fabrication Group", RegexOption.IGNORE_CASE), replacement)
            .replace(Regex("Sample Contracting Company", RegexOption.IGNORE_CASE), replacement)
            .replace(Regex("""\bNFG\b""", RegexOption.IGNORE_CASE), replacement)
    }

    /**
     * Build clean details bullets: drop a "Project" or "Company" entry that repeats an earlier
     * "Project Name" or "Company Name" entry with the same value.
     */
    fun detailsBullets(pairs: List<Pair<String, String>>): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        for ((k, v) in pairs) {
            when (k) {
                "Project" -> {
                    // A "Project" entry is dropped only when a matching "Project Name" came
                    // earlier in the input; a later one does not remove it. Values must match
                    // exactly, including case.
                    if (out.any { it.first == "Project Name" && it.second == v }) continue
                    out.add(k to v)
                }
                "Company" -> {
                    val hasCompanyName = out.any { it.first == "Company Name" && it.second == v }
                    if (!hasCompanyName) out.add(k to v)
                }
                else -> out.add(k to v)
            }
        }
        return out
    }

    /** Collapses whitespace and lower-cases, for comparing names. */
    fun normName(s: String): String =
        s.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ").lowercase()

    /** Turns an identifier-like activity name (snake, kebab or camel case) into lower-case words. */
    fun activityPhrase(activity: String): String =
        activity.replace('_', ' ').replace('-', ' ')
            .replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), " ")
            .replace(Regex("(?<=[A-Z])(?=[A-Z][a-z])"), " ")
            .trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ").lowercase()

    /**
     * Fallback generation when there is no description text: two paragraphs about the activity,
     * the first naming [company], the second naming [descriptionCompany].
     */
    fun generatedParagraphs(
        activity: String,
        company: String,
        descriptionCompany: String = company
    ): Pair<String, String> {
        val act = activityPhrase(activity)
        // No company → a neutral subject.
        val goodPracticeSubject = if (company.isBlank()) "The contractor" else company
        // A blank description company falls back to the same neutral subject as the first
        // paragraph.
        val descriptionSubject = if (descriptionCompany.isNotBlank()) descriptionCompany else "The contractor"
        val p1 = "As a good practice, $goodPracticeSubject conducts routine oversight of $act by " +
            "coordinating with supervisors and workforce representatives to ensure safe and " +
            "compliant operations. Proper planning, designated areas, and continuous monitoring " +
            "help minimize risks, improve workforce safety, and maintain compliance with site " +
            "safety requirements."
        val p2 = "$descriptionSubject regularly monitors and controls $act to ensure safe, " +
            "efficient, and organized execution. Dedicated supervision is maintained throughout, " +
            "so work proceeds only in designated areas and exposure to site hazards is prevented."
        return p1 to p2
    }

    /**
     * Pick the first usable statement from a "What it does" text: skips questions, sentences
     * shorter than 15 characters, sentences starting with a question word and uncertain ones.
     * The chosen sentence is cut to at most 67 characters, trailing filler words are dropped,
     * and it is returned with a full stop. Returns "" if nothing qualifies.
     */
    fun salvageWhatLine(what: String): String {
        // Both prefix forms are removed case-sensitively, so "what it does:" in lower case stays
        // in the text.
        val text = what.trim().removePrefix("What it does:").trim().removePrefix("What it does").trim()
        if (text.isBlank()) return ""

        val qWords = setOf(
            "what", "how", "why", "when", "where", "who", "whom", "whose", "which",
            "is", "are", "was", "were", "do", "does", "did", "can", "could", "should", "would"
        )
        val uncertain = listOf("whether", "maybe", "possibly", "might", "uncertain")

        // Splits at whitespace after ".", "!" or "?", and the punctuation stays on the preceding
        // sentence.
        for (raw in text.split(Regex("(?<=[.!?])\\s+"))) {
            val sentence = raw.trim()
            if (sentence.endsWith("?")) continue
            val body = sentence.trimEnd('.', '!', '?').trim()
            if (body.length < 15) continue
            // Punctuation stuck to the first word is stripped before the question-word check, so
            // "How," still counts as "how".
            val first = body.split(Regex("\\s+")).firstOrNull()?.lowercase()?.trim(',', ':', ';')
                ?: continue
            if (first in qWords) continue
            // This is a plain substring test, so a longer word that contains one of these, such as
            // "mighty", also rejects the sentence.
            if (uncertain.any { body.lowercase().contains(it) }) continue
            var b = body
            if (b.length > 67) {
                // Cut at the last space inside the first 67 characters when that keeps at least 20
                // of them; otherwise hard-cut at 67. Example: 90 characters with the last space at
                // index 58 gives 58 characters.
                val cut = b.substring(0, 67).lastIndexOf(' ')
                b = if (cut >= 20) b.substring(0, cut) else b.substring(0, 67).trim()
            }
            b = b.trim().trimEnd(',', ';', ':')
            val weak = setOf("and", "or", "the", "a", "an", "to", "of", "for", "with", "in", "on", "at", "by")
            while (true) {
                val last = b.split(Regex("\\s+")).lastOrNull()?.lowercase()?.trim(',', ':', ';') ?: break
                // Trailing filler is dropped only while the text is longer than 20 characters, so
                // one removal can still take it below 20.
                if (last !in weak || b.length <= 20) break
                b = b.substring(0, b.lastIndexOf(' ')).trim().trimEnd(',', ';', ':')
            }
            // A sentence that trimming shortened below 15 characters is skipped, and the next
            // sentence is tried.
            if (b.length >= 15) return "$b."
        }
        return ""
    }

    /**
     * Build the ordered section list: [details] (if given), the best-practice section headed by
     * the best-practice text (or [doc.title]), and the structured
     * "What it does… How it works… Controls" block when any of the three exist.
     *
     * With [dedupeTitle], description and heading that merely repeat the title are cleared, and a
     * blank description is replaced by two generated paragraphs about [activity] (or the
     * best-practice text / house title when [activity] is null).
     */
    fun sections(
        doc: HouseDoc,
        details: GenSection?,
        officerDescription: String,
        company: String = "",
        activity: String? = null,
        dedupeTitle: Boolean = false
    ): List<GenSection> {
        val out = mutableListOf<GenSection>()
        details?.let { out.add(it) }

        val bestPractice = doc.fields["bestPractice"]?.trim().orEmpty()
        var llTitle = bestPractice.ifBlank { doc.title }
        var llDesc = officerDescription.trim().ifBlank {
            doc.fields["description"]?.trim().orEmpty()
        }

        // Review editor: clear a description or heading that only repeats the title.
        if (dedupeTitle) {
            // The description is compared with both the heading, which may be the best-practice
            // text, and the house title.
            if (llDesc.isNotBlank() && (normName(llDesc) == normName(llTitle) || normName(llDesc) == normName(doc.title))) llDesc = ""
            // When best practice is blank, the heading is the house title itself, so it is always
            // cleared here.
            if (doc.title.isNotBlank() && normName(llTitle) == normName(doc.title)) llTitle = ""
        }

        // Activity used for generated paragraphs (the given activity, else best practice or house title)
        val headHeading = activity ?: bestPractice.ifBlank { doc.title }

        // Description paragraph(s): the description, or in review two generated paragraphs
        // when the description is blank.
        val descParas: List<String> = when {
            llDesc.isNotBlank() -> listOf(llDesc)
            dedupeTitle && headHeading.isNotBlank() -> {
                // Both paragraphs name the same company, because the description subject defaults
                // to [company].
                val p = generatedParagraphs(headHeading, company)
                listOf(p.first, p.second)
            }
            else -> emptyList()
        }
        // Without dedupe, a house title alone does not create this section. With dedupe, the
        // section may have an empty heading above generated paragraphs.
        val descAnything = if (dedupeTitle) (llTitle.isNotBlank() || descParas.isNotEmpty())
                           else (bestPractice.isNotBlank() || llDesc.isNotBlank())
        if (descAnything) out.add(GenSection(llTitle, descParas))

        // Structured block — derived from the three fields
        val whatItDoes = doc.fields["whatItDoes"]?.trim().orEmpty()
        val howItWorks = doc.fields["howItWorks"]?.trim().orEmpty()
        val controls = doc.fields["controls"]?.trim().orEmpty()
        val block = mutableListOf<String>()
        if (whatItDoes.isNotBlank()) block.add("What it does: $whatItDoes")
        if (howItWorks.isNotBlank()) block.add("How it works: $howItWorks")
        if (controls.isNotBlank()) block.add("Controls: $controls")
        if (block.isNotEmpty()) {
            out.add(GenSection("What it does, how it works, and its controls", block))
        }
        return out
    }

}
