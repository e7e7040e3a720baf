package com.ralterel.app

/**
 * UniversalAi — any kind of document, written from the instruction.
 *
 * This file is pure: it detects what kind of document the instruction
 * names ([detectKind]) and which shape was asked for
 * ([detectShape] — sections or slides), carries the per-kind structure
 * brief ([structureForKind]), and runs the quality gates on the reply:
 * the G1 thinness gate, placeholder text, the shape rule ("presentation"
 * must mean slides), per-kind section coverage, every number from the
 * instruction, and the contractor-house rules ("[Your Company]" only,
 * present tense for practice).
 */
object UniversalAi {

    // =====================================================================
    //  Kinds and shapes
    // =====================================================================

    /** What kind of document the instruction names. GENERAL is the
     *  fallback when no kind is named. */
    enum class Kind {
        PRESENTATION, RISK_ASSESSMENT, METHOD_STATEMENT, JSA, HSE_PLAN,
        PROCEDURE, INCIDENT, SCHEDULE, CV, LETTER, CHECKLIST, PROPOSAL,
        FEASIBILITY, PERMIT, POLICY, TRAINING, GENERAL
    }

    /** The asked-for shape of the answer. When the instruction asks for
     *  slides, a reply without slides fails the gate; when it asks for a
     *  document, a reply with only slides fails. */
    enum class Shape { SECTIONS, SLIDES }

    /** The label shown for a kind. */
    fun labelForKind(kind: Kind): String = when (kind) {
        Kind.PRESENTATION -> "Presentation"
        Kind.RISK_ASSESSMENT -> "Risk Assessment"
        Kind.METHOD_STATEMENT -> "Method Statement"
        Kind.JSA -> "Job Safety Analysis (JSA)"
        Kind.HSE_PLAN -> "Plan"
        // Coverage faults for plans use planLabelFor, not this label.
        Kind.PROCEDURE -> "Procedure"
        Kind.INCIDENT -> "Incident Report"
        Kind.SCHEDULE -> "Schedule"
        Kind.CV -> "Curriculum Vitae (CV)"
        Kind.LETTER -> "Letter"
        Kind.CHECKLIST -> "Checklist"
        Kind.PROPOSAL -> "Proposal"
        Kind.FEASIBILITY -> "Feasibility Report"
        Kind.PERMIT -> "Permit to Work"
        Kind.POLICY -> "Policy"
        Kind.TRAINING -> "Training Material"
        // placeholderIssues rejects "universal document" as a title, so this label cannot stand as
        // a finished title.
        Kind.GENERAL -> "Universal Document"
    }

    /** Whole-word check: the word only counts when no letter sits
     *  directly before or after it, so a short kind word ("cv", "sop",
     *  "ppt") never matches inside a longer word. */
    private fun hasWord(p: String, word: String): Boolean {
        var from = 0
        while (true) {
            val i = p.indexOf(word, from)
            if (i < 0) return false
            // Only letters break a match. A digit or punctuation beside the word still counts as a
            // boundary, so "cv2" matches "cv".
            val beforeOk = i == 0 || !p[i - 1].isLetter()
            val afterIdx = i + word.length
            val afterOk = afterIdx >= p.length || !p[afterIdx].isLetter()
            if (beforeOk && afterOk) return true
            // A failed hit resumes after the whole word. "cv" in "cvs cv" is tried at 0, rejected
            // because "s" follows, then found at 4. The word must be non-empty for the search to
            // advance.
            from = i + word.length
        }
    }

    /** The kind the instruction names, by word-boundary markers (English
     *  or Roman-Urdu, via the shared [RomanUrduLexicon]). Priority: the
     *  more specific named forms of document first, then presentation,
     *  letter and training, so "risk assessment presentation" is a risk
     *  assessment. */
    fun detectKind(instruction: String): Kind {
        // The " phrase " checks below need a space on each side of the phrase in p, so they only
        // match whole words or phrases. hasWord covers words that may touch punctuation instead.
        val p = RomanUrduLexicon.padNorm(instruction)
        // The first matching branch wins, so the order below is the priority. "risk assessment
        // presentation" stops at the risk-assessment branch. "incident investigation procedure"
        // stops at the procedure branch, because procedure sits above incident.
        return when {
            // CV — most specific first ("biodata" is this document type)
            hasWord(p, "cv") || p.contains(" curriculum vitae ") ||
                p.contains(" resume ") || p.contains(" résumé ") ||
                hasWord(p, "resume") || hasWord(p, "biodata") -> Kind.CV
            // JSA — specific
            hasWord(p, "jsa") || p.contains(" job safety analysis ") ||
                p.contains(" job hazard analysis ") || hasWord(p, "jha") ||
                RomanUrduLexicon.containsAny(p, RomanUrduLexicon.KIND_JSA) -> Kind.JSA
            // Risk assessment — incl. the run-together "riskasses" spelling
            p.contains(" risk assessment ") || p.contains(" risk asses") ||
                p.contains(" riskasses ") ||
                RomanUrduLexicon.containsAny(p, RomanUrduLexicon.KIND_RISK_ASSESSMENT) -> Kind.RISK_ASSESSMENT
            // Method statement
            p.contains(" method statement ") || p.contains(" method of statement ") ||
                p.contains(" method statment ") || p.contains(" work method ") ||
                RomanUrduLexicon.containsAny(p, RomanUrduLexicon.KIND_METHOD_STATEMENT) -> Kind.METHOD_STATEMENT
            // HSE plan — "plan" sits after the more specific named kinds
            p.contains(" hse plan ") || p.contains(" health and safety plan ") ||
                p.contains(" health & safety plan ") || p.contains(" safety plan ") ||
                p.contains(" h&s plan ") || p.contains(" hse plan for ") ||
                p.contains(" hseplan ") ||
                RomanUrduLexicon.containsAny(p, RomanUrduLexicon.KIND_HSE_PLAN) -> Kind.HSE_PLAN
            // Procedure / SOP
            p.contains(" procedure ") || hasWord(p, "sop") ||
                p.contains(" standard operating procedure ") ||
                p.contains(" safe work procedure ") ||
                p.contains(" work procedure ") ||
                RomanUrduLexicon.containsAny(p, RomanUrduLexicon.KIND_PROCEDURE) -> Kind.PROCEDURE
            // Incident / investigation
            p.contains(" incident ") || p.contains(" accident ") ||
                p.contains(" near miss ") || p.contains(" investigation ") ||
                p.contains(" incident report ") ||
                p.contains(" investigation report ") ||
                RomanUrduLexicon.containsAny(p, RomanUrduLexicon.KIND_INCIDENT) -> Kind.INCIDENT
            // Schedule / roster / planner ("shift" alone stays out —
            // "an 8 hour shift schedule" is already named by schedule)
            p.contains(" schedule ") || p.contains(" roster ") ||
                p.contains(" timetable ") || p.contains(" planner ") ||
                p.contains(" monthly plan ") || p.contains(" calendar ") ||
                p.contains(" shift plan ") || p.contains(" duty roster ") ||
                p.contains(" boarding ") ||
                RomanUrduLexicon.containsAny(p, RomanUrduLexicon.KIND_SCHEDULE) -> Kind.SCHEDULE
            // Checklist
            p.contains(" checklist ") || hasWord(p, "checklist") -> Kind.CHECKLIST
            // Proposal / quotation
            p.contains(" proposal ") || p.contains(" quotation ") ||
                p.contains(" quote for ") || p.contains(" tender ") ||
                hasWord(p, "proposal") || hasWord(p, "quotation") -> Kind.PROPOSAL
            // Feasibility
            p.contains(" feasibility ") || hasWord(p, "feasibility") -> Kind.FEASIBILITY
            // Permit to work
            p.contains(" permit to work ") || p.contains(" work permit ") ||
                hasWord(p, "permit") -> Kind.PERMIT
            // Policy
            p.contains(" policy ") || hasWord(p, "policy") -> Kind.POLICY
            // Presentation — slides/posters/campaigns come after the
            // more specific document types above so those win on a
            // "document" request that also mentions slides.
            // "poster"/"campaign" imply a slide set (the campaign shape).
            p.contains(" presentation ") || p.contains(" slides ") ||
                p.contains(" slide ") || p.contains(" poster ") ||
                p.contains(" deck ") || p.contains(" powerpoint ") ||
                hasWord(p, "ppt") || p.contains(" pptx ") ||
                p.contains(" campaign ") ||
                RomanUrduLexicon.containsAny(p, RomanUrduLexicon.KIND_CAMPAIGN) ||
                RomanUrduLexicon.containsAny(p, RomanUrduLexicon.KIND_PRESENTATION) -> Kind.PRESENTATION
            // Letter
            p.contains(" letter ") || p.contains(" cover letter ") ||
                hasWord(p, "letter") -> Kind.LETTER
            // Training
            p.contains(" training ") || p.contains(" toolbox talk ") ||
                p.contains(" induction ") || hasWord(p, "training") -> Kind.TRAINING
            else -> Kind.GENERAL
        }
    }

    /** The asked-for shape. A request that says slides, a poster, a
     *  campaign or "presentation" wants slides; everything else wants
     *  sections. */
    fun detectShape(instruction: String): Shape {
        val p = RomanUrduLexicon.padNorm(instruction)
        // Kind and shape are detected independently, so "risk assessment slides" is a
        // RISK_ASSESSMENT kind with a SLIDES shape. This word list repeats the presentation branch
        // of detectKind, and a word added to one and not the other makes the two disagree.
        val wantsSlides = p.contains(" presentation ") || p.contains(" slides ") ||
            p.contains(" slide ") || p.contains(" poster ") || p.contains(" deck ") ||
            p.contains(" powerpoint ") || hasWord(p, "ppt") ||
            p.contains(" pptx ") || p.contains(" campaign ") ||
            RomanUrduLexicon.containsAny(p, RomanUrduLexicon.KIND_CAMPAIGN) ||
            RomanUrduLexicon.containsAny(p, RomanUrduLexicon.KIND_PRESENTATION)
        return if (wantsSlides) Shape.SLIDES else Shape.SECTIONS
    }

    /** A campaign request — slides that present campaign content items,
     *  each with photos and a description. The deck map:
     *  Title → Contents → About the Site → Necessity + Benefits →
     *  Steps → one page per content item (photos + full description)
     *  → Key Takeaways. */
    fun isCampaign(instruction: String): Boolean {
        // Every campaign word is also a slide word in detectShape, so a campaign request always
        // wants slides.
        val p = RomanUrduLexicon.padNorm(instruction)
        return p.contains(" campaign ") ||
            RomanUrduLexicon.containsAny(p, RomanUrduLexicon.KIND_CAMPAIGN)
    }

    /** The per-kind structure brief, written into the prompt. Some
     *  kinds take their brief from [DocPrompts]; the others (incident,
     *  schedule, CV, letter, checklist, proposal, feasibility, permit,
     *  policy, training) keep the authored structures below. A campaign
     *  presentation gets the campaign deck map instead. */
    fun structureForKind(kind: Kind, instruction: String = ""): String {
        // The campaign map applies only when the kind is PRESENTATION. A campaign request that
        // also names a more specific kind, such as a checklist, gets that kind's brief. With the
        // default empty instruction, isCampaign is false.
        if (kind == Kind.PRESENTATION && isCampaign(instruction))
            return campaignStructure()
        return when (kind) {
            Kind.PRESENTATION -> DocPrompts.structureFor("PRESENTATION")
            Kind.RISK_ASSESSMENT -> DocPrompts.structureFor("RISK_ASSESSMENT")
            Kind.METHOD_STATEMENT -> DocPrompts.structureFor("METHOD_STATEMENT")
            Kind.JSA -> DocPrompts.structureFor("JSA")
            // The plan brief depends on which kind of plan the
            // instruction names (safety, lifting, scaffolding, general)
            Kind.HSE_PLAN -> DocPrompts.planStructureFor(instruction)
            Kind.PROCEDURE -> DocPrompts.structureFor("PROCEDURE")
            // These section names match INCIDENT's expected groups in coverageIssues. A renamed
            // section can drop out of that count.
            Kind.INCIDENT -> """
                Structure it as an incident report. Include sections: 1) Incident Details (what happened, when, where, who was involved), 2) Sequence of Events as numbered paragraphs in the order things happened, 3) Immediate Actions Taken, 4) Causes — direct causes and root causes, 5) Corrective and Preventive Actions as numbered items, each with the action and who owns it, 6) Lessons Learned, 7) Review & Approval. Write the sequence and the actions factually and completely; never invent names, dates or numbers the instruction does not give.
            """.trimIndent()
            // The single table and its final TOTAL row are what coverageIssues looks for in a
            // table schedule. The rows other than TOTAL must equal a named slot count.
            Kind.SCHEDULE -> """
                Build the schedule as a table: one row per slot, period or shift, with its time, route or destination and count exactly as given in the instruction, and a final TOTAL row. Copy every number exactly as given — never round, change, drop or invent one — and make the parts add up to the stated total. If the instruction names a total, the table's rows MUST sum to it. Add a short Notes section only for what the instruction actually says.
            """.trimIndent()
            // These sections line up with the CV groups: Summary, Experience, Education, and
            // Skills or Certifications. The present tense asked for here is also checked by
            // houseIssues, which does not exempt a CV.
            Kind.CV -> """
                Structure the CV in this order: 1) Personal Details — the person's name and contact details exactly as given, nothing added. 2) Professional Summary — reframed for the target role, written only from the facts given. 3) Work Experience — every job given, most recent first, each with its employer and its exact dates and its duties reworded for the target role. 4) Education. 5) Certifications. 6) Skills. Write the duties and the summary in the present tense for current work.

                HARD RULE — NEVER INVENT: reframe the person's REAL history for the target role only. Keep every employer, every tenure (start and end dates) and every qualification EXACTLY as given. NEVER add an employer, a job, a date or a qualification that is not in the source. NEVER change a company name or a date. You MAY reword duties and the summary to highlight the experience that fits the target role, using only the facts given. If a fact is not given, leave it out — do not fill it in. Put no document date in the CV other than the tenures themselves.
            """.trimIndent()
            Kind.LETTER -> """
                Structure it as a formal business letter. Include sections: 1) Sender details and date, 2) Recipient details, 3) Subject line stating the purpose, 4) Opening — who is writing and why, 5) Body — the facts and the request, in order, 6) Closing — what is asked for and by when, 7) Sign-off with the sender's name. Write it in formal, courteous language; use only the facts the instruction gives — never invent names, dates or numbers.
            """.trimIndent()
            Kind.CHECKLIST -> """
                Structure it as a checklist. Include sections: 1) Purpose — what the checklist is for and when it is used, 2) The checks as a table with columns Check, What to look for, Pass / Fail, Action if failed — one row per check, every check from the instruction, 3) Sign-off — checked by, date. Write each check as one clear, verifiable item; never invent checks the instruction does not ask for.
            """.trimIndent()
            Kind.PROPOSAL -> """
                Structure it as a professional proposal or quotation. Include sections: 1) Introduction — what is being proposed and for whom, 2) Scope of Work — exactly what is included, 3) Price as a table with every priced item and a total, using only the prices the instruction gives, 4) Terms — validity, payment and what is excluded, 5) Acceptance — space for the client's agreement. Copy every number exactly as given — never round, change, drop or invent one.
            """.trimIndent()
            Kind.FEASIBILITY -> """
                Structure it as a feasibility report. Include sections: 1) Executive Summary, 2) Background and Objectives, 3) Options Considered, 4) Analysis — costs, benefits and risks for each option, using only the figures the instruction gives, 5) Recommendation, 6) Next Steps. Write it factually and completely; never invent figures the instruction does not give.
            """.trimIndent()
            Kind.PERMIT -> """
                Structure it as a permit-to-work document. Include sections: 1) Permit Details — work, location, dates and times, 2) People — who does the work and who authorises it, 3) Hazards and Precautions as a table, 4) Checks Before Starting, 5) Signatures — issuer, receiver and authoriser, 6) Close-out. Use only the facts the instruction gives — never invent names, dates or numbers.
            """.trimIndent()
            Kind.POLICY -> """
                Structure it as a company policy document. Include sections: 1) Purpose, 2) Scope — who and what it applies to, 3) Policy Statement, 4) Responsibilities, 5) Procedure — what happens in practice, 6) Review — when the policy is reviewed. Write it in clear, formal language; use only the facts the instruction gives.
            """.trimIndent()
            Kind.TRAINING -> """
                Structure it as training material. Include sections: 1) Aim and Learning Outcomes — what the learner will be able to do afterwards, 2) Key Points — the material itself, in order, 3) Worked Examples, 4) Check Your Understanding — questions with answers, 5) Summary. Write it clearly for the learner; use only the facts the instruction gives — never invent facts.
            """.trimIndent()
            Kind.GENERAL -> DocPrompts.structureFor("GENERAL")
        }
    }

    // =====================================================================
    //  Thinness — counted across the whole document
    // =====================================================================

    /** Every word in the document, counted across sections, slides and
     *  tables — the whole-document thinness measure. */
    fun wordCount(doc: GenDocument): Int {
        var n = 0
        fun count(s: String) {
            // Splitting text that starts with whitespace yields an empty first token, and an empty
            // string yields one empty token. The blank filter drops both, so "  two words " counts
            // 2 and "" counts 0.
            n += s.split(Regex("\\s+")).count { it.isNotBlank() }
        }
        count(doc.title)
        for (section in doc.sections) {
            count(section.heading)
            for (paragraph in section.paragraphs) count(paragraph)
            for (bullet in section.bullets) count(bullet)
            section.table?.let { table ->
                for (header in table.headers) count(header)
                for (row in table.rows) for (cell in row) count(cell)
            }
        }
        for (slide in doc.slides) {
            count(slide.title)
            for (bullet in slide.bullets) count(bullet)
        }
        return n
    }

    /** Substantial enough to stand as a finished document: every
     *  section carries body text (a paragraph, a bullet, or table
     *  rows — never heading-only), every slide carries bullets, the
     *  whole document carries at least sixty words, and there are
     *  enough slides or sections. */
    fun isSubstantial(doc: GenDocument, kind: Kind): Boolean {
        // A table with headers but no rows is not body text. A section needs a paragraph, a bullet
        // or at least one row.
        if (doc.sections.any {
                it.paragraphs.isEmpty() && it.bullets.isEmpty() &&
                    it.table?.rows?.isNotEmpty() != true
            }) return false
        if (doc.slides.any { it.bullets.isEmpty() }) return false
        // This is the same sixty-word floor as g1Issues, counted by wordCount over the title,
        // sections, tables and slides.
        if (wordCount(doc) < 60) return false
        // Slides of a PRESENTATION need a real deck, not a title slide
        return when {
            // When slides exist the slide rule decides, even if sections are also present. Only a
            // PRESENTATION needs three slides, and any other kind passes with one. coverageIssues
            // separately asks a presentation for five unless the instruction names a count.
            doc.slides.isNotEmpty() && kind == Kind.PRESENTATION -> doc.slides.size >= 3
            doc.slides.isNotEmpty() -> doc.slides.size >= 1
            else -> doc.sections.size >= 2 || doc.sections.any { it.table?.rows?.isNotEmpty() == true }
        }
    }

    // =====================================================================
    //  G1 thinness gate, extended to slides and whole-document sections
    // =====================================================================

    /** Canonical text of a document: every section heading, paragraph,
     *  bullet and table cell plus every slide title and bullet, joined
     *  in order — the one surface the content gates scan. */
    fun fullText(doc: GenDocument): String {
        val parts = mutableListOf<String>()
        parts += doc.title
        for (section in doc.sections) {
            parts += section.heading
            parts += section.paragraphs
            parts += section.bullets
            section.table?.let { t ->
                parts += t.headers
                for (row in t.rows) parts += row
            }
        }
        for (slide in doc.slides) {
            parts += slide.title
            parts += slide.bullets
        }
        // Parts are joined with newlines, so text from two neighbouring parts never runs together
        // into one token.
        return parts.joinToString("\n")
    }

    /** True when the text is nothing but dates and separators —
     *  "08/03", "12/03/2026", "5 April 2026", "April 2026". */
    fun isDateOnlyText(text: String): Boolean {
        var t = text.trim()
        if (t.isEmpty()) return true
        // Full three-part dates are removed before day/month pairs. The other order would strip
        // "12/03" out of "12/03/2026" and leave "/2026", and its "2026" survives the final strip,
        // so the text would not count as date-only. In the same way, "5 April 2026" goes before
        // "April 2026" so the leading day is not left behind.
        t = t.replace(Regex("\\b\\d{1,2}\\s*[-/]\\s*\\d{1,2}\\s*[-/]\\s*\\d{2,4}\\b"), " ")
        t = t.replace(Regex("\\b\\d{1,2}\\s*[-/]\\s*\\d{1,2}\\b"), " ")
        t = t.replace(Regex("\\b\\d{1,2}\\s+(January|February|March|April|May|June|July|August|September|October|November|December)\\s+\\d{2,4}\\b", RegexOption.IGNORE_CASE), " ")
        t = t.replace(Regex("\\b(January|February|March|April|May|June|July|August|September|October|November|December)\\s+\\d{2,4}\\b", RegexOption.IGNORE_CASE), " ")
        // Only whitespace and these separators are removed, so any leftover letter or digit counts
        // as real content. "Date: 08/03" keeps "Date" and is not date-only, and a bare year "2026"
        // is not date-only either. Blank text counts as date-only.
        t = t.replace(Regex("[\\s.,;:()\\-/]+"), "")
        return t.isEmpty()
    }

    /** Canonical list of G1 faults on the extended surface: a whole
     *  document needs at least sixty words; a section needs body text
     *  (paragraph, bullet or table rows) and a section carrying only a
     *  date fails; a slide needs bullets, a slide carrying only a date
     *  fails, and more than 20% empty or date-only slides fails. */
    fun g1Issues(doc: GenDocument): List<String> {
        val issues = mutableListOf<String>()
        val total = wordCount(doc)
        if (total < 60) issues += "only $total words — a complete document needs at least 60"
        for (section in doc.sections) {
            val hasBody = section.paragraphs.isNotEmpty() || section.bullets.isNotEmpty() ||
                section.table?.rows?.isNotEmpty() == true
            if (!hasBody) issues += "section \"${section.heading}\" is empty"
            else if (isDateOnlyText(fullTextOfSection(section)))
                issues += "section \"${section.heading}\" carries only a date"
        }
        var dateOnlySlides = 0
        for (slide in doc.slides) {
            val text = (listOf(slide.title) + slide.bullets).joinToString(" ")
            // Empty slides and date-only slides both count toward the 20% share.
            if (slide.bullets.isEmpty() || isDateOnlyText(text)) dateOnlySlides++
            when {
                slide.bullets.isEmpty() ->
                    issues += "slide \"${slide.title}\" has no content"
                isDateOnlyText(text) ->
                    issues += "slide \"${slide.title}\" carries only a date"
            }
        }
        // This is the integer form of "more than 20%". With 10 slides, 2 bad slides give 10 > 10
        // and add no fault, while 3 give 15 > 10 and do. Each bad slide has already added its own
        // fault above, so this line only adds a summary.
        if (doc.slides.isNotEmpty() && dateOnlySlides * 5 > doc.slides.size)
            issues += "more than 20% of the slides are empty or date-only"
        return issues
    }

    fun passesG1(doc: GenDocument): Boolean = g1Issues(doc).isEmpty()

    private fun fullTextOfSection(s: GenSection): String {
        val parts = mutableListOf<String>()
        parts += s.heading
        parts += s.paragraphs
        parts += s.bullets
        s.table?.let { t ->
            parts += t.headers
            for (row in t.rows) parts += row
        }
        return parts.joinToString(" ")
    }

    // =====================================================================
    //  No placeholder text anywhere, in any kind
    // =====================================================================

    /** Scan every text surface of a finished document for unfilled
     *  markers: empty or generic titles, "__" markers, bracketed
     *  placeholders a human was supposed to fill, "lorem ipsum", "TBD",
     *  and unfilled values. Up to eight faults. */
    fun placeholderIssues(doc: GenDocument): List<String> {
        val issues = mutableListOf<String>()
        fun scan(where: String, text: String) {
            val t = text.trim()
            if (t.isEmpty()) return
            val low = t.lowercase()
            when {
                // when stops at the first rule that matches, so each text adds at most one fault.
                t.contains("__") ->
                    issues += "$where: unfilled marker in \"$t\""
                low.contains("lorem ipsum") ->
                    issues += "$where: \"Lorem ipsum\" in \"$t\""
                Regex("\\btbd\\b", RegexOption.IGNORE_CASE).containsMatchIn(t) ->
                    issues += "$where: \"TBD\" in \"$t\""
                // Bracketed markers count only at the start of the trimmed text, so "[insert" in
                // mid-sentence is not caught here.
                low.startsWith("[insert") || low.startsWith("[todo") ||
                    low.startsWith("[add") || low.startsWith("[photo") ||
                    low.startsWith("[image") || low.startsWith("[fill") ->
                    issues += "$where: unfilled bracketed marker in \"$t\""
                // These values fail only as the whole text, so "N/A" inside a sentence is not
                // caught. The "to be ..." phrases, apart from "to be updated", are also caught
                // inside a sentence by the next rule.
                low == "n/a" || low == "xxx" || low == "to be filled" ||
                    low == "to be added" || low == "to be confirmed" ||
                    low == "to be decided" || low == "to be determined" ||
                    low == "to be updated" ->
                    issues += "$where: unfilled value \"$t\""
                // unfilled phrases inside a sentence
                low.contains("to be filled") || low.contains("to be added") ||
                    low.contains("to be confirmed") || low.contains("to be decided") ||
                    low.contains("to be determined") ->
                    issues += "$where: unfilled phrase in \"$t\""
            }
        }
        val title = doc.title.trim()
        val tTrim = title.lowercase()
        // The title goes through these fixed checks and not through scan, so "TBD" or "lorem
        // ipsum" in a title is not reported. "universal document" is the GENERAL label from
        // labelForKind, so a title left as that label fails.
        val titleFilled = title.isNotEmpty() && tTrim != "untitled document"
            && tTrim != "title" && !title.contains("__")
            && tTrim != "universal magic tool"
            && tTrim != "magic tool" && tTrim != "universal document"
        if (!titleFilled) issues += "title is unfilled (\"${title}\")"
        for (section in doc.sections) {
            scan("section \"${section.heading}\"", section.heading)
            for (p in section.paragraphs) scan("section \"${section.heading}\"", p)
            for (b in section.bullets) scan("section \"${section.heading}\"", b)
            section.table?.let { t ->
                for (h in t.headers) scan("section \"${section.heading}\"", h)
                for (row in t.rows) for (cell in row)
                    scan("section \"${section.heading}\"", cell)
            }
        }
        for (slide in doc.slides) {
            scan("slide \"${slide.title}\"", slide.title)
            for (b in slide.bullets) scan("slide \"${slide.title}\"", b)
        }
        // The title fault comes first, then sections, then slides, and only the first eight faults
        // are kept.
        return issues.take(8)
    }

    // =====================================================================
    //  Coverage — expected section headings per kind
    // =====================================================================

    private fun normWords(s: String): List<String> =
        s.lowercase().replace(Regex("[^a-z0-9 ]"), " ")
            .split(Regex("\\s+")).filter { it.isNotEmpty() }

    /** True when the heading's word sequence contains the phrase's
     *  word sequence — whole words only, punctuation and ampersands
     *  ignored ("Risk Control & Monitoring"). */
    private fun headingHas(heading: String, phrase: String): Boolean {
        // Both sides are lowercased and every character outside a–z, 0–9 and space becomes a
        // space. "Sub-Contractors" becomes "sub contractors", which is why "Subcontractors" is
        // listed as its own alternative, and "Risk Control & Monitoring" becomes [risk, control,
        // monitoring].
        val h = normWords(heading)
        val n = normWords(phrase)
        // An empty phrase never matches.
        if (n.isEmpty() || h.size < n.size) return false
        // Only a contiguous run of words matches. "Review & Approval" contains "Review", and
        // "Scope of Lifting Operations" satisfies the plain "Scope" alternative, but "Risk Table"
        // does not match inside "Risk Assessment Table".
        for (start in 0..(h.size - n.size))
            if (h.subList(start, start + n.size) == n) return true
        return false
    }

    private fun headingHasAny(heading: String, alternatives: List<String>): Boolean =
        alternatives.any { headingHas(heading, it) }

    /** The heading groups expected for each kind; a group counts as
     *  present when any one of its alternatives appears in a heading
     *  as a word sequence. */
    private fun expectedGroups(kind: Kind): List<List<String>> = when (kind) {
        Kind.RISK_ASSESSMENT -> listOf(
            listOf("Purpose"), listOf("References"), listOf("Risk Matrix"),
            listOf("Risk Assessment Table", "Risk Table"), listOf("Review")
        )
        Kind.METHOD_STATEMENT -> listOf(
            listOf("Scope of Works"), listOf("Sequence of Work"),
            listOf("Responsibilities"), listOf("Interface Requirements"),
            listOf("Sub-Contractors", "Subcontractors"), listOf("Permit"),
            listOf("Resources"), listOf("Equipment"), listOf("Training"),
            listOf("Environmental"), listOf("Emergency Procedures"),
            listOf("Supervision"), listOf("Heat Stress"), listOf("Risk Summary"),
            listOf("References"), listOf("PPE"), listOf("Purpose"),
            listOf("Mock-Up", "Mock Up"), listOf("Delivery"),
            listOf("Project Condition"), listOf("Health & Safety Controls"),
            listOf("Technical Submissions")
        )
        Kind.JSA -> listOf(
            listOf("Introduction"), listOf("Job Safety Analysis"),
            listOf("Emergency Arrangements")
        )
        Kind.HSE_PLAN -> listOf(
            listOf("Introduction"), listOf("HSE Policy"),
            listOf("Organisation", "Organization"), listOf("Legal"),
            listOf("Risk Management"), listOf("Training"),
            listOf("Emergency Preparedness"), listOf("Incident Reporting"),
            listOf("Monitoring"), listOf("Welfare"),
            listOf("Environmental Management"), listOf("Review")
        )
        Kind.PROCEDURE -> listOf(
            listOf("Purpose"), listOf("Scope"), listOf("Application"),
            listOf("Definitions"), listOf("Responsibilities"), listOf("Hazards"),
            listOf("PPE"), listOf("References"), listOf("Records")
        )
        Kind.INCIDENT -> listOf(
            listOf("Incident Details", "Incident Facts"), listOf("Sequence of Events"),
            listOf("Immediate Actions", "Immediate Causes"), listOf("Causes", "Root Cause"),
            listOf("Corrective", "Preventive"), listOf("Lessons Learned"),
            listOf("Review", "Follow-up", "Follow Up", "Approval")
        )
        // The CV's own sections
        Kind.CV -> listOf(
            listOf("Professional Summary", "Summary", "Profile"),
            listOf("Work Experience", "Experience"),
            listOf("Education"),
            listOf("Skills", "Certifications")
        )
        else -> emptyList()
    }

    /** "12 slots" / "12 rows" / "12 items" → 12; null when unnamed. */
    fun namedSlotCount(instruction: String): Int? =
        Regex("""\b(\d{1,2})\s+(slots?|rows?|items?)\b""", RegexOption.IGNORE_CASE)
            .find(instruction)?.groupValues?.get(1)?.toIntOrNull()

    fun namedSlideCount(instruction: String): Int? {
        // The "N slides" form is tried before "N-slide". Only one- or two-digit counts are read,
        // so "120 slides" yields null, not 12 or 20.
        Regex("""\b(\d{1,2})\s+slides?\b""", RegexOption.IGNORE_CASE)
            .find(instruction)?.groupValues?.get(1)?.toIntOrNull()?.let { return it }
        Regex("""\b(\d{1,2})-slide\b""", RegexOption.IGNORE_CASE)
            .find(instruction)?.groupValues?.get(1)?.toIntOrNull()?.let { return it }
        return null
    }

    /** Campaign deck checks: a Contents slide by its title, and the
     *  About the Site, necessity-and-benefits and Steps pages by a key
     *  word anywhere in the slide text. */
    fun campaignIssues(doc: GenDocument): List<String> {
        val issues = mutableListOf<String>()
        // Each slide's title and bullets are joined, then all slides together, so a key word can
        // come from any slide.
        val body = doc.slides.map { (listOf(it.title) + it.bullets).joinToString(" ") }
        val whole = body.joinToString(" ").lowercase()
        // Contents page hard requirement
        if (doc.slides.none { it.title.lowercase().let { t ->
                t.contains("content") || t.contains("agenda") } })
            issues += "campaign deck has no Contents slide"
        // These are substring tests over the whole deck text, so "site" is also found in "website"
        // and "step" in "steps". Only the Contents check is limited to slide titles.
        if (!whole.contains("site"))
            issues += "campaign deck has no About the Site page"
        if (!whole.contains("benefit") && !whole.contains("necessar") &&
            !whole.contains("why")) issues += "campaign deck has no necessity-and-benefits page"
        if (!whole.contains("step"))
            issues += "campaign deck has no Steps page"
        return issues
    }

    /** Plan coverage — sections by the kind of plan: safety plan,
     *  lifting plan, scaffolding plan or a general plan. */
    private fun planGroupsFor(instruction: String): List<List<String>> =
        when (DocPrompts.planKindOf(instruction)) {
            // The safety plan reuses the HSE_PLAN groups from expectedGroups.
            DocPrompts.PlanKind.SAFETY -> expectedGroups(Kind.HSE_PLAN)
            DocPrompts.PlanKind.LIFTING -> listOf(
                listOf("Introduction"), listOf("Scope of Lifting Operations", "Scope"),
                listOf("Appointed Person", "Responsibilities"), listOf("Lifting Equipment"),
                listOf("Lift Categorisation", "Lift Planning"),
                listOf("Risk Assessment", "Risk Management"), listOf("Communication", "Signals"),
                listOf("Weather"), listOf("Emergency"), listOf("Review", "Monitoring"))
            DocPrompts.PlanKind.SCAFFOLDING -> listOf(
                listOf("Introduction"), listOf("Scope of Scaffolding Works", "Scope"),
                listOf("Scaffold Design", "Design"), listOf("Materials"),
                listOf("Erection Sequence", "Erection"), listOf("Ties", "Stability"),
                listOf("Access", "Edge Protection"), listOf("Handover", "Inspection"),
                listOf("Dismantling"), listOf("Emergency"), listOf("Review"))
            DocPrompts.PlanKind.GENERAL -> listOf(
                listOf("Purpose"), listOf("Scope"), listOf("Responsibilities"),
                listOf("Method"), listOf("Resources", "Equipment"), listOf("Controls"),
                listOf("Emergency"), listOf("Review", "Monitoring"))
        }

    private fun planNeededFor(instruction: String): Int =
        when (DocPrompts.planKindOf(instruction)) {
            // Needed out of each plan's group count: safety 8 of 12, lifting 6 of 10, scaffolding
            // 7 of 11, general 5 of 8.
            DocPrompts.PlanKind.SAFETY -> 8
            DocPrompts.PlanKind.LIFTING -> 6
            DocPrompts.PlanKind.SCAFFOLDING -> 7
            DocPrompts.PlanKind.GENERAL -> 5
        }

    /** Per-kind structural coverage: enough of the expected section
     *  groups appear in the headings, the JSA table has its required
     *  rows, a presentation carries as many slides as the instruction
     *  names, and a schedule has its table, slots and total. */
    fun coverageIssues(doc: GenDocument, kind: Kind, instruction: String): List<String> {
        val issues = mutableListOf<String>()
        val headings = doc.sections.map { it.heading }
        when (kind) {
            Kind.PRESENTATION -> {
                // Without a named count a presentation needs five slides, while "a 10-slide deck"
                // needs ten.
                val needed = namedSlideCount(instruction) ?: 5
                if (doc.slides.size < needed)
                    issues += "only ${doc.slides.size} slides — needs $needed or more"
                if (isCampaign(instruction)) issues += campaignIssues(doc)
            }
            Kind.RISK_ASSESSMENT, Kind.METHOD_STATEMENT, Kind.JSA, Kind.HSE_PLAN,
            Kind.PROCEDURE, Kind.INCIDENT, Kind.CV -> {
                val groups = if (kind == Kind.HSE_PLAN) planGroupsFor(instruction)
                    else expectedGroups(kind)
                // A group is present when any heading holds any of its alternatives, and one
                // heading can satisfy several groups.
                val present = groups.count { g -> headings.any { headingHasAny(it, g) } }
                // Needed versus expected: risk assessment 3 of 5, method statement 14 of 22, JSA 2
                // of 3, procedure 6 of 9, incident 5 of 7, CV 3 of 4. Plans take their number from
                // planNeededFor.
                val needed = if (kind == Kind.HSE_PLAN) planNeededFor(instruction) else when (kind) {
                    Kind.RISK_ASSESSMENT, Kind.CV -> 3; Kind.METHOD_STATEMENT -> 14;
                    Kind.JSA -> 2; Kind.PROCEDURE -> 6; Kind.INCIDENT -> 5; else -> 0
                }
                // A risk assessment whose table carries six or more rows
                // has its substance in the table; the heading count is
                // not applied to it
                val tableRows = doc.sections.mapNotNull { it.table?.rows?.size }.maxOrNull() ?: 0
                val tableIsSubstance = kind == Kind.RISK_ASSESSMENT && tableRows >= 6
                if (!tableIsSubstance && present < needed) {
                    // Each missing group is named by its first alternative, and at most six are
                    // listed.
                    val missing = groups.filter { g -> headings.none { headingHasAny(it, g) } }.map { it.first() }
                    val name = if (kind == Kind.HSE_PLAN) DocPrompts.planLabelFor(instruction)
                        .lowercase() else kind.name.lowercase().replace('_', ' ')
                    issues += "only $present of ${groups.size} expected $name " +
                        "sections present (${missing.take(6).joinToString(", ")})"
                }
                if (kind == Kind.JSA) {
                    val rows = tableRows
                    // The JSA row check runs even when the heading count passes.
                    if (rows < 7) issues += "JSA table has $rows rows — needs 7 or more"
                }
                // A heading must begin with "Procedure", such as "Procedure — Preparation". This
                // is separate from the expected groups, none of which is "Procedure".
                if (kind == Kind.PROCEDURE && headings.none { it.trim().lowercase().startsWith("procedure") })
                    issues += "no \"Procedure — <phase>\" section present"
            }
            Kind.SCHEDULE -> {
                // Null when the instruction names no count; then only the two-data-row minimum
                // applies.
                val slots = namedSlotCount(instruction)
                if (doc.slides.isNotEmpty()) {
                    // slide-shaped schedule: a slide per slot
                    if (slots != null && doc.slides.size < slots)
                        issues += "only ${doc.slides.size} slides for $slots slots"
                    // Any "total" in the instruction, even inside a longer word, turns on this
                    // check. The final total bullet asked for by slideAdapter is what satisfies
                    // it.
                    if (instruction.lowercase().contains("total")) {
                        val text = fullText(doc).lowercase()
                        if (!text.contains("total")) issues += "no total in the schedule"
                    }
                } else {
                    // Only the first table in the document is checked.
                    val table = doc.sections.mapNotNull { it.table }.firstOrNull()
                    if (table == null) issues += "no schedule table present"
                    else {
                        // Any row with "total" anywhere in its cells is treated as a total row. It
                        // is left out of the data rows and satisfies the TOTAL-row check. For
                        // example, 12 slot rows plus "TOTAL | 240" give 12 data rows, which passes
                        // "12 slots".
                        val dataRows = table.rows.filter { !it.joinToString(" ")
                            .lowercase().contains("total") }
                        if (dataRows.size < 2) issues += "schedule table has only ${dataRows.size} data rows"
                        if (slots != null && dataRows.size != slots)
                            issues += "schedule table has ${dataRows.size} rows for $slots slots"
                        if (table.rows.none { it.joinToString(" ").lowercase().contains("total") })
                            issues += "schedule table has no TOTAL row"
                    }
                }
            }
            else -> Unit // no coverage rules for the other kinds
        }
        return issues
    }

    // =====================================================================
    //  Shape rule — "presentation" must mean slides
    // =====================================================================

    fun shapeIssues(doc: GenDocument, shape: Shape): List<String> = when (shape) {
        Shape.SLIDES -> if (doc.slides.isEmpty())
            listOf("the instruction asks for slides but the reply has none") else emptyList()
        // For SECTIONS, a reply with neither sections nor slides raises no shape fault here; the
        // G1 word count catches it. A reply with both sections and slides passes either shape.
        Shape.SECTIONS -> if (doc.sections.isEmpty() && doc.slides.isNotEmpty())
            listOf("the instruction asks for a document but the reply has only slides") else emptyList()
    }

    // =====================================================================
    //  "[Your Company]" only, present tense, house rules
    // =====================================================================

    /** Contractor-house rules: the real company name must never appear
     *  in the document, and company practice must read in the present
     *  tense (except in incident reports). */
    fun houseIssues(doc: GenDocument, kind: Kind, contractorName: String): List<String> {
        val issues = mutableListOf<String>()
        // fullText joins parts with newlines, so a snippet can span neighbouring bullets. Its
        // whitespace is collapsed to single spaces below.
        val text = fullText(doc)
        val name = contractorName.trim()
        if (name.isNotEmpty()) {
            // Short names can hide inside ordinary words; match them
            // at letter boundaries instead of as substrings.
            val found = if (name.length <= 4)
                text.contains(Regex("(?<![A-Za-z])" + Regex.escape(name) + "(?![A-Za-z])", RegexOption.IGNORE_CASE))
            else text.lowercase().contains(name.lowercase())
            if (found) issues += "real company name \"$name\" appears in the document — must be [Your Company]"
        }
        // No past tense in company practice, except incident reports
        // (where the past recounts a real event)
        if (kind != Kind.INCIDENT) {
            // Only the first of these four words is reported, and other past forms such as "did"
            // are not looked for. CV is not exempt, so "was" in a CV fails.
            val past = Regex("\\b(was|were|conducted|had been)\\b", RegexOption.IGNORE_CASE).find(text)
            if (past != null) {
                val i = past.range
                val from = maxOf(0, i.first - 40)
                // range.last is inclusive, so +41 takes 40 characters after the match. maxOf and
                // minOf clip the window at the ends of the text.
                val to = minOf(text.length, i.last + 41)
                issues += "past tense in company practice: \"…${
                    text.substring(from, to).replace(Regex("\\s+"), " ").trim()}…\" — write present tense"
            }
        }
        return issues
    }

    // =====================================================================
    //  Photos named by the instruction
    // =====================================================================

    /** True when the instruction asks for photos, pictures or images
     *  (English or Roman-Urdu). */
    fun photosRequested(instruction: String): Boolean {
        val p = RomanUrduLexicon.padNorm(instruction)
        return p.contains(" photo ") || p.contains(" photos ") ||
            p.contains(" picture ") || p.contains(" pictures ") ||
            p.contains(" image ") || p.contains(" images ") ||
            RomanUrduLexicon.containsAny(p, RomanUrduLexicon.PHOTO_WORDS)
    }

    // =====================================================================
    //  The whole gate — one list of faults (empty = PASS)
    // =====================================================================

    /** G1 + placeholders + shape + coverage + numbers + house rules,
     *  plus — for a CV with pasted source text — rewrite verification
     *  against that source, and for a campaign the density checks. */
    fun gateIssues(
        doc: GenDocument, kind: Kind, instruction: String, shape: Shape,
        contractorName: String,
        projectName: String? = null,
        dateStr: String? = null,
        /** The CV's pasted source text; when blank, the rewrite
         *  verifier does not run. */
        cvSourceText: String = ""
    ): List<String> {
        val issues = mutableListOf<String>()
        // Every gate runs and all faults are gathered in this order, so one repair prompt can list
        // them together.
        issues += g1Issues(doc)
        issues += placeholderIssues(doc)
        issues += shapeIssues(doc, shape)
        issues += coverageIssues(doc, kind, instruction)
        // A CV rewrite must not invent or drop facts of the source
        if (kind == Kind.CV && cvSourceText.isNotBlank())
            // This runs only for a CV with pasted source text; without it, only the generic checks
            // apply.
            issues += CvRewrite.verifyRewrite(cvSourceText, fullText(doc)).issues()
        // Campaign decks are also judged by the density checks
        if (kind == Kind.PRESENTATION && isCampaign(instruction))
            // projectName and dateStr are used only by this density check.
            issues += DensityMeasure.densityModelIssues(doc, projectName, dateStr)
                .map { it.detail }
        // Every number from the instruction must appear in the document
        issues += UniversalFill.missingInstructionNumbers(instruction, fullText(doc)).map {
            "number $it from the instruction is missing from the document"
        }
        issues += houseIssues(doc, kind, contractorName)
        return issues
    }

    /** The repair prompt: the original prompt, the faults the gates
     *  found, and the previous document to fix. */
    fun repairPrompt(originalPrompt: String, issues: List<String>, thinJson: String): String =
        "$originalPrompt\n" +
        "Your previous reply could not be used because it had these faults: " +
        "${issues.joinToString("; ")}. " +
        "Here is the incomplete document you produced: $thinJson. " +
        "Reply again with ONLY the requested JSON object, complete and valid, " +
        "no markdown, fixing every fault above. Every number from the " +
        "instruction must appear exactly. No placeholders, no empty " +
        "sections, no empty slides."

    // =====================================================================
    //  The AI-only house and universal rules, written into each prompt
    // =====================================================================

    fun aiOnlyRules(): String =
        "UNIVERSAL RULES — these govern this document, whatever kind it is: " +
        "(1) NUMBERS: copy every number, date, name and figure from the instruction EXACTLY — never round, change, drop or invent one. If the instruction gives a total, the parts in your document MUST add up to that total — check the arithmetic before you answer. If the instruction lists counts per item, keep every item and its count. " +
        "(2) TENSE: write everything the company does in the PRESENT tense only, never the past tense — '[Your Company] conducts / does / carries out / monitors / provides ...'. Present tense means the practice has been done and keeps being done. Never write 'conducted', 'did', 'was' or any past form for company practice. " +
        "(3) COMPANY: refer to the company ONLY as [Your Company], exactly in square brackets. Never name a real company, even if the project context below names one — that name is for your reference only and must not appear in the document. " +
        "(4) COMPLETENESS: every section must be complete with real substance — never a heading-only or placeholder section, never 'to be filled', 'TBD' or 'N/A' as content. If the instruction is short, expand it into a full, detailed, client-ready document from your own professional knowledge of the topic — that expansion is the job. " +
        "(5) DO EXACTLY WHAT WAS ASKED: if the instruction asks for a presentation, produce slides; if it asks for a risk assessment, produce the risk table; if it asks for a schedule, produce the full schedule with every slot and the total. Do not substitute a different kind of document. " +
        "(6) NO PLACEHOLDERS: never write __TITLE, TBD, [insert ...], \"to be filled\", \"Lorem ipsum\" or any other unfilled marker. If a value is not known, write the best professional content for it — never a blank marker."

    /** The campaign deck's slide map, used in place of the presentation
     *  brief for campaign requests. */
    fun campaignStructure(): String =
        "Structure it as an awareness campaign deck, in this order. " +
        "1) Title slide — the campaign title, project, date. " +
        "2) Contents — what this campaign covers, first. " +
        "3) About the Site — the project and site this campaign is for. " +
        "4) Why This Campaign Is Necessary + Its Benefits — why the topic matters here and what good it does. " +
        "5) Steps Taken — what was actually done (posters, toolbox talks, demonstrations, inspections — only the steps the instruction names). " +
        "6) Then one slide per content item, in order — each slide: the item's photos on one side and a FULL written description on the other — at least four substantive lines that describe the item properly instead of leaving the box half blank — never photos across the whole slide, never a photos-only slide. " +
        "End with a short closing slide (Key Takeaways) with full takeaway lines. " +
        "Every slide: a short title and 3–5 punchy bullets."

    /** The slides-from-brief adapter for section kinds: each section
     *  becomes one slide. */
    fun slideAdapter(): String =
        "Write it as slides: one slide per section, each slide with a " +
        "short title and 3-5 punchy bullets carrying that section's " +
        "content; a table becomes one bullet per row in " +
        "'Header — value' form, plus a final bullet carrying the total."
}
