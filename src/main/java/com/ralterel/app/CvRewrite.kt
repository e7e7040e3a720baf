package com.ralterel.app

/**
 * Prompts and grounding checks for CV rewrite, CV-from-data and name-the-thing requests.
 * Nothing here touches a network or the model.
 */
object CvRewrite {

    // ------------------------------------------------------------------
    // Shared rules
    // ------------------------------------------------------------------

    /** The hard rule every CV-building prompt repeats. */
    const val NEVER_INVENT =
        "HARD RULE — NEVER INVENT: reframe the person's REAL history for the target role " +
        "only. Keep every employer, every tenure (start and end dates) and every " +
        "qualification EXACTLY as given. NEVER add an employer, a job, a date or a " +
        "qualification that is not in the source. NEVER change a company name or a date. " +
        "You MAY reword duties and the summary to highlight the experience that fits the " +
        "target role, using only the facts given. If a fact is not given, leave it out — " +
        "do not fill it in. Put no document date in the CV other than the tenures " +
        "themselves."

    /** The section order a written CV follows. */
    const val CV_STRUCTURE =
        "Structure the CV in this order: 1) Personal Details — the person's name and " +
        "contact details exactly as given, nothing added. 2) Professional Summary — " +
        "reframed for the target role, written only from the facts given. 3) Work " +
        "Experience — every job given, most recent first, each with its employer and its " +
        "exact dates and its duties reworded for the target role. 4) Education. " +
        "5) Certifications. 6) Skills. Write the duties and the summary in the present " +
        "tense for current work."

    // ------------------------------------------------------------------
    // CV REWRITE — produce a CV from a supplied source, grounded in it alone.
    // ------------------------------------------------------------------

    /**
     * The prompt for a CV REWRITE: "rewrite my CV for a Senior HSE Specialist" with a CV
     * attached. Everything the model may use is in [sourceText].
     */
    fun rewritePrompt(sourceText: String, instruction: String, targetRole: String = targetRole(instruction)): String = buildString {
        append("You are rewriting a curriculum vitae (CV) for a new target role. The CV below is the ONLY source of the person's true history.\n\n")
        append(NEVER_INVENT)
        append("\n\nTARGET ROLE: ")
        append(targetRole.ifBlank { "the role named in the instruction" })
        append(".\n\nOfficer's instruction (follow it exactly):\n\"")
        append(instruction.trim())
        append("\"\n\n")
        append(CV_STRUCTURE)
        append("\n\nSOURCE CV:\n")
        append(sourceText.take(12000))
        append("\n\n")
        append(CV_JSON_SHAPE)
    }

    /**
     * The prompt for a CV FROM SCRATCH: the officer describes themselves ("write me a CV
     * for this job") and there is no supplied document. The model must build from THOSE
     * facts and must not invent an employer, date or qualification around them.
     */
    fun fromDataPrompt(instruction: String, targetRole: String = targetRole(instruction)): String = buildString {
        append("You are building a curriculum vitae (CV) from the person's own details below — there is no CV file. Build the best-quality CV for the target role from these facts.\n\n")
        append(NEVER_INVENT)
        append("\n\nTARGET ROLE: ")
        append(targetRole.ifBlank { "the role named in the instruction" })
        append(".\n\nPERSON'S DETAILS (the only facts to use):\n\"")
        append(instruction.trim().take(12000))
        append("\"\n\n")
        append(CV_STRUCTURE)
        append("\n\n")
        append(CV_JSON_SHAPE)
    }

    private const val CV_JSON_SHAPE =
        "Respond with ONLY a JSON object in exactly this shape:\n" +
        "{\"title\": \"...\", \"sections\": [{\"heading\": \"...\", " +
        "\"paragraphs\": [\"...\"], \"bullets\": [\"...\"]}]}\n"

    /** The target role named in the instruction ("a Senior HSE Specialist role" / "as a nurse"), or "". */
    fun targetRole(instruction: String): String {
        val s = instruction.trim()
        val patterns = listOf(
            // "a Senior HSE Specialist CV"
            Regex("""(?i)\b(?:an?|the)\s+([A-Za-z][A-Za-z &/'\-.]{1,60}?)\s+(?:CV|curriculum vitae|resume|résumé)\b"""),
            // "for a Senior HSE Specialist role"
            Regex("""(?i)\bfor\s+(?:an?|the)\s+([A-Za-z][A-Za-z &/'\-.]{1,60}?)\s+(?:role|position|job)\b"""),
            // "CV for a Senior HSE Specialist"
            Regex("""(?i)\b(?:CV|curriculum vitae|resume|résumé)\s+for\s+(?:an?|the)?\s*([A-Za-z][A-Za-z &/'\-.]{1,60}?)(?:\s+role|\s+position|\s+job|,|\.|$)"""),
        )
        for (p in patterns) {
            val m = p.find(s) ?: continue
            val cand = m.groupValues[1].trim().trimEnd(*charArrayOf())
                .replace(Regex(""), " ")
                .replace(Regex("""(?i)^(as|into|to|for|make|become)\s+"""), "")
                .trim()
            val words = cand.split(" ")
            // A real role has at most a few words and is not itself a request word.
            if (cand.isNotEmpty() && words.size <= 6 &&
                words.none { it.lowercase() in ROLE_STOPWORDS } &&
                words.none { it.lowercase() in setOf("", "resume", "curriculum", "vitae") }
            ) return cand
        }
        return ""
    }

    private val ROLE_STOPWORDS = setOf("new", "best", "better", "professional", "good", "updated", "", "this", "that", "same", "free", "perfect", "nice")

    /** Is this instruction a CV request at all? */
    fun isCvRequest(instruction: String): Boolean =
        UniversalAi.detectKind(instruction) == UniversalAi.Kind.CV

    /**
     * Is it a REWRITE — build from a supplied CV — rather than a from-scratch build?
     * A CV request where the officer points at a document or one is plainly attached.
     * Without an attachment and without pointing language it is a from-scratch build.
     */
    fun isCvRewriteRequest(instruction: String, hasAttachedCv: Boolean): Boolean {
        if (!isCvRequest(instruction)) return false
        if (hasAttachedCv) return true
        val s = instruction.lowercase()
        return s.contains("this cv") || s.contains("") || s.contains("attached cv") ||
            s.contains("the cv")
    }

    // ------------------------------------------------------------------
    // GROUNDING CHECK — catch a rewrite that invents or drops the facts a CV must keep.
    // ------------------------------------------------------------------

    /** The dated facts that make a CV itself: employers, tenure dates, qualifications. */
    data class SourceFacts(
        val companies: Set<String> = emptySet(),
        /** Date tokens: month-years, year ranges and bare years. */
        val dates: Set<String> = emptySet(),
        val qualifications: Set<String> = emptySet(),
    ) {
        val isEmpty: Boolean get() = companies.isEmpty() && dates.isEmpty() && qualifications.isEmpty()
    }

    /** Result of grounding a rewrite against its source. */
    data class CvRewriteCheck(
        val checked: Boolean,
        val passed: Boolean,
        val inventedCompanies: List<String> = emptyList(),
        val inventedDates: List<String> = emptyList(),
        val inventedQualifications: List<String> = emptyList(),
        val droppedCompanies: List<String> = emptyList(),
        val droppedDates: List<String> = emptyList(),
        val droppedQualifications: List<String> = emptyList(),
    ) {
        /** The plain-English reasons. */
        fun issues(): List<String> = buildList {
            inventedCompanies.forEach { add("CV rewrite invents an employer not in the source CV: \"$it\"") }
            inventedDates.forEach { add("CV rewrite invents a date not in the source CV: \"$it\"") }
            inventedQualifications.forEach { add("CV rewrite invents a qualification not in the source CV: \"$it\"") }
            droppedCompanies.forEach { add("CV rewrite drops an employer from the source CV: \"$it\"") }
            droppedDates.forEach { add("CV rewrite drops a tenure from the source CV: \"$it\"") }
        }
    }

    /** Lowercase, unify dashes and clean up — for tolerant matching. */
    fun norm(s: String): String = s.lowercase()
        .replace('–', '-').replace('—', '-') // normalise dashes
        .replace(Regex(""), " ")
        .replace(Regex(""), " ")
        .trim()

    /** True when two renderings name the same fact (one contains the other after normalising). */
    fun sameFact(a: String, b: String): Boolean {
        val x = norm(a); val y = norm(b)
        if (x.isEmpty() || y.isEmpty()) return false
        if (x == y) return true
        // A short string can match anywhere; only trust containment for substantial facts.
        if (minOf(x.length, y.length) < 4) return false
        return x.contains(y) || y.contains(x)
    }

    /**
     * Extract the dated facts from a CV: the employers (by their employer line, "… Senior
     * Supervisor, Example Rail Supplies [tab] December 2017 – Present"), the dates
     * (month-years and year ranges, else bare years), and qualifications.
     */
    fun extractSourceFacts(text: String): SourceFacts {
        val companies = mutableSetOf<String>()
        val dates = mutableSetOf<String>()
        val quals = mutableSetOf<String>()
        // A line like "… Senior Supervisor, Company Name   December 2017 – Present" or
        // "Company Name (Jan 2015 – Dec 2016) Role". We capture dates from the same line
        // as the employer, and the employer from a line that contains a date range.
        val lines = text.lines().flatMap { line -> line.split(Regex("""(?i)(?<!\b(?:Jan|Feb|Mar|Apr|Jun|Jul|Aug|Sep|Sept|Oct|Nov|Dec))\. +""")).map { it.trim() } }
        for (line0 in lines) {
            val line = line0.trim()
            if (line.isEmpty()) continue

            val lineDates = mutableSetOf<String>()
            for (m in MONTH_YEAR_RE.findAll(line)) {
                val token = monthYearToken(m)
                if (token.isNotEmpty()) lineDates.add(token)
            }
            for (m in YEAR_RANGE_RE.findAll(line)) lineDates.add(rangeToken(m))
            // With no month-year or range token, fall back to bare years on a line that
            // reads as dated or names a qualification.
            if (lineDates.isEmpty()) {
                val lower = line.lowercase()
                val documentish = MONTH_YEAR_RE.containsMatchIn(line) ||
                    lower.contains("present") || line.contains("") || line.contains("")
                val qualHit = QUAL_KEYWORDS.any { lower.contains(it.trim()) }
                if (documentish || qualHit) {
                    for (m in YEAR_RE.findAll(line)) lineDates.add(m.groupValues[1])
                }
            }
            dates.addAll(lineDates)

            // An employer line carries a month-year or a year range; the company comes from
            // the text before the first such date, on the same line.
            if (lineDates.isNotEmpty() && (MONTH_YEAR_RE.containsMatchIn(line) || YEAR_RANGE_RE.containsMatchIn(line))) {
                val monthMatch = MONTH_YEAR_RE.find(line)
                val rangeMatch = YEAR_RANGE_RE.find(line)
                val cut = listOfNotNull(monthMatch?.range?.first, rangeMatch?.range?.first).minOrNull()
                val head = if (cut != null) line.substring(0, cut) else line
                companyFromJobLine(head.trim().trimEnd(*charArrayOf()))?.let { companies.add(it) }
            }

            // Qualifications: a line naming a known qualification keyword.
            val lowerLine = line.lowercase()
            for (kw in QUAL_KEYWORDS) {
                if (" $lowerLine ".contains(kw.trim())) {
                    // Capture the segment that names the qualification, trimmed.
                    val segment = line.split(',').firstOrNull { it.lowercase().contains(kw.trim()) }?.trim() ?: line
                    if (segment.length >= 3) quals.add(segment)
                    break
                }
            }
        }
        return SourceFacts(companies, dates, quals)
    }

    // Month names mapped to the short form used in date tokens.
    private val MONTHS = mapOf(
        "jan" to "jan", "january" to "jan", "feb" to "feb", "february" to "feb",
        "mar" to "mar", "march" to "mar", "apr" to "apr", "april" to "apr",
        "may" to "may",
        "jun" to "jun", "june" to "jun", "jul" to "jul", "july" to "jul",
        "aug" to "aug", "august" to "aug", "sep" to "sep", "sept" to "sep", "september" to "sep",
        "oct" to "oct", "october" to "oct", "nov" to "nov", "november" to "nov",
        "dec" to "dec", "december" to "dec",
    )

    private val MONTH_YEAR_RE = Regex(
        """(?i)\b(January|February|March|April|May|June|July|August|September|Sept|October|November|December|Jan|Feb|Mar|Apr|Jun|Jul|Aug|Sep|Oct|Nov|Dec)\.? (19|20)\d{2}\b"""
    )
    private val YEAR_RANGE_RE = Regex("""(?i)\b((?:19|20)\d{2})\s*(?:–|—|-|to)\s*((?:19|20)\d{2}|present|current|now|date)\b""")
    private val YEAR_RE = Regex("""\b((?:19|20)\d{2})\b""")

    /** Reduce a month-year match to "month year", e.g. "December 2017" → "dec 2017". */
    private fun monthYearToken(m: MatchResult): String {
        val whole = m.value
        val year = YEAR_RE.find(whole)?.groupValues?.get(1) ?: return ""
        val monthFirst = whole.split(Regex("""\s+""")).firstOrNull()?.lowercase()?.trimEnd('.') ?: return ""
        val month = MONTHS[monthFirst] ?: return ""
        return "$month $year"
    }

    private fun rangeToken(m: MatchResult): String {
        val a = m.groupValues[1]
        val b = m.groupValues[2].lowercase().let { when (it) { "present", "now", "date", "current" -> "present" ; else -> it } }
        return "$a-$b"
    }

    // Qualifications worth screening for: known certs, degrees, standards.
    private val QUAL_KEYWORDS = listOf(
        "nebosh", "iosh", "iema", "", "", "", "",
        "beng", "meng", "", "diploma", "certificate", "degree",
        "", "", "iso 14001", "iso 45001", "iso 9001",
        "cipd", "cips", "acca", "cima",
    )

    /** Pull the employer from a job line's prefix, e.g. "…Senior Supervisor, Example Rail
     *  Supplies" → "Example Rail Supplies". */
    private fun companyFromJobLine(beforeDate: String): String? {
        val s = beforeDate.trim()
        if (s.isEmpty()) return null
        // Prefer text after the last cue; else after the last dash separator; else after
        // the last comma; else no employer.
        val lower = s.lowercase()
        val at = lower.lastIndexOf(" at ")
        val candidate = when {
            at >= 0 -> s.substring(at + 4).trim()
            else -> {
                val dash = listOf(s.lastIndexOf(" – "), s.lastIndexOf(" — "), s.lastIndexOf(" - "))
                    .filter { it >= 0 }.maxOrNull() ?: -1
                if (dash >= 0) s.substring(dash + 3).trim()
                else if (s.contains(",")) s.substringAfterLast(",").trim()
                else return null
            }
        }
        val cleaned = candidate.trimEnd(*charArrayOf()).trim()
        // Too short — skip.
        if (cleaned.length < 2) return null
        if (Regex("").matches(cleaned)) return null
        // Common titles only — skip.
        if (cleaned.lowercase() in setOf("manager", "officer", "engineer", "supervisor")) return null
        return cleaned
    }

    /**
     * Verify a rewritten CV against its source. PASSES only when the output invents no
     * employer, date or qualification and drops no employer or tenure. Dropped
     * qualifications are reported but do not fail the check.
     */
    fun verifyRewrite(sourceText: String, outputText: String): CvRewriteCheck {
        val src = extractSourceFacts(sourceText)
        if (src.isEmpty) {
            return CvRewriteCheck(checked = false, passed = true)
        }
        val out = extractSourceFacts(outputText)
        val inventedCompanies = out.companies.filter { o -> src.companies.none { sameFact(o, it) } }
        val inventedDates = out.dates.filter { it !in src.dates }
        val inventedQuals = out.qualifications.filter { o -> src.qualifications.none { sameFact(o, it) } }
        val droppedCompanies = src.companies.filter { s -> out.companies.none { sameFact(it, s) } }
        val droppedDates = src.dates.filter { it !in out.dates }
        val droppedQuals = src.qualifications.filter { s -> out.qualifications.none { sameFact(it, s) } }

        val inventsOrDrops = inventedCompanies.isNotEmpty() || inventedDates.isNotEmpty() ||
            inventedQuals.isNotEmpty() || droppedCompanies.isNotEmpty() || droppedDates.isNotEmpty()
        return CvRewriteCheck(
            checked = true,
            passed = !inventsOrDrops,
            inventedCompanies = inventedCompanies,
            inventedDates = inventedDates,
            inventedQualifications = inventedQuals,
            droppedCompanies = droppedCompanies,
            droppedDates = droppedDates,
            droppedQualifications = droppedQuals,
        )
    }

    /**
     * Ground a parsed [CvProfile] against the original source CV. Builds a text view of
     * the profile and runs it through [verifyRewrite], so a profile that invents (or
     * drops) an employer or a tenure is caught in the same way as a free-text rewrite.
     */
    fun verifyProfile(sourceText: String, profile: com.ralterel.app.CvProfile): CvRewriteCheck {
        val view = buildString {
            profile.experience.forEach { e ->
                append(listOf(e.role, e.company).filter { it.isNotBlank() }.joinToString(""))
                val period = e.period()
                if (period.isNotBlank()) append(", ").append(period)
                append('\n')
                e.bullets.forEach { append(it).append('\n') }
            }
            profile.education.forEach { e -> appendLine(listOf(e.qualification, e.institution, e.year).filter { it.isNotBlank() }.joinToString(", ")) }
            profile.certifications.forEach { appendLine(it) }
        }
        return verifyRewrite(sourceText, view)
    }

    // ------------------------------------------------------------------
    // NAME THE THING — choose the best professional kind for a bare noun.
    // ------------------------------------------------------------------

    /** The document kind a "make me X" request resolves to, or null when a model must choose. */
    data class NameTheThingResolution(
        val kind: UniversalAi.Kind?,
        val subject: String,
        val needsModelChoice: Boolean,
    )

    /**
     * Resolve a "make me X" request. When the instruction names no document kind the
     * model chooses the best professional-level kind for the described subject and builds
     * it to that standard. When a kind IS named, [kind] carries it and [needsModelChoice]
     * is false.
     */
    fun resolveNameTheThing(instruction: String): NameTheThingResolution {
        val kind = UniversalAi.detectKind(instruction)
        val subject = extractSubject(instruction)
        return if (kind != UniversalAi.Kind.GENERAL)
            NameTheThingResolution(kind, subject, needsModelChoice = false)
        else
            NameTheThingResolution(null, subject, needsModelChoice = true)
    }

    /**
     * The prompt fragment that instructs a name-the-thing build — `""` when a document
     * kind is already named.
     */
    fun nameTheThingGuidance(instruction: String): String {
        val r = resolveNameTheThing(instruction)
        if (!r.needsModelChoice) return ""
        val subject = r.subject
        return "NAME-THE-THING — the user has not named a document kind; they said 'make me " +
            "this' and described the subject. Choose the ONE best professional-level document " +
            "kind for the subject below — the kind a professional would produce for it (for " +
            "example a risk assessment for a hazardous task, a method statement for a work " +
            "method, a quotation for priced work, a report for findings, a letter for a formal " +
            "request, a checklist for checks to carry out) — and build that document complete, " +
            "to the standard a recipient could adapt into their own format. SUBJECT: " +
            (subject.ifBlank { "the subject described in the instruction" }) + ". Do not ask " +
            "what kind is wanted and do not produce a generic outline: produce the finished " +
            "document of the chosen kind."
    }

    /** The subject of a "make me [kind] for [subject]" request — "" when there is none. */
    fun extractSubject(instruction: String): String {
        val s = instruction.trim()
        val m = Regex("""(?i)\b(?:for|about|on)\s+(?:an?|the)\s+(.+)$""").find(s)
            ?: Regex("""(?i)\b(?:for|about|on)\s+(.+)$""").find(s)
        if (m != null) {
            var subject = m.groupValues[1].trim()
            listOf(",", "", "", " so that", " please").forEach { cut ->
                val i = subject.lowercase().indexOf(cut)
                if (i > 0) subject = subject.substring(0, i).trim()
            }
            subject = subject.trimEnd(*charArrayOf()).trim()
                .replace(Regex("""(?i)^(my friend'?s|his|her|their|a friend'?s)\s+"""), "").trim()
            val words = subject.split(Regex(""))
            return if (words.size > 12) words.take(12).joinToString(" ") else subject
        }
        return ""
    }
}
