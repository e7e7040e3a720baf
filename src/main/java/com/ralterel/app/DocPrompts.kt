/*
 * Builds the text prompts sent to a language model that writes HSE documents: SYSTEM is the fixed
 * system message, and userPrompt assembles the per-request message. userPrompt picks a title and a
 * section outline, either from a kind detected by UniversalAi, from the plan family read out of
 * the instruction (HSE_PLAN), or from the fixed per-type text in structureFor. It then appends
 * optional blocks, the language directive, project facts, the quoted instruction and the JSON
 * shape the reply must follow. planLabelFor and planStructureFor both go through planKindOf, so a
 * plan's title and outline always come from the same family. The object holds no mutable state, so
 * calls can happen in any order.
 */
package com.ralterel.app

object DocPrompts {
    /**
     * Demands JSON only, with no fences or commentary; userPrompt ends every non-CV prompt with
     * the exact JSON shape that this rule refers to.
     */
    const val SYSTEM = """You are a senior Health, Safety & Environment (HSE) document author assisting a qualified HSE manager. You write formal, professional, controlled-document English (or the document language requested) in the style of ISO 45001 documentation and Gulf-region construction HSE practice. Be specific and practical: name real hazards, real controls, real responsibilities. Never invent company registration numbers, people's names, or legal citations you are unsure of. Respond with ONLY the JSON object requested — no markdown, no commentary, no code fences."""

    /** Per-type structure guidance injected into the user prompt. */
    fun structureFor(typeKey: String): String = when (typeKey) {
        "POLICY" -> "Write a formal policy: a Statement of Intent section written in the organisation's voice (\"We are committed to…\"), a Commitments section (bullets, at least 8), a Responsibilities section (top management, managers, supervisors, employees), and an Arrangements & Review section (communication, review period). Keep it to one strong page of content."
        "HSE_PLAN" -> "Include sections: 1) Introduction & Project Overview, 2) HSE Policy & Objectives (bullets), 3) Organisation & Responsibilities, 4) Legal & Other Requirements, 5) Risk Management (hazard identification, risk assessment, permits to work), 6) Training, Competence & Inductions, 7) Emergency Preparedness & Response, 8) Incident Reporting & Investigation, 9) Monitoring, Inspections & Audits, 10) Welfare & Occupational Health, 11) Environmental Management, 12) Review & Continual Improvement."
        "JSA" -> "Structure it as a Job Safety Analysis. Include a short Introduction section (job, location, PPE required as bullets), then one main section \"Job Safety Analysis\" whose \"table\" has headers [Job Step, Potential Hazards, Risk, Control Measures, Required PPE] with at least 7 rows breaking the job into its real sequence of steps. Write Risk as one word — LOW, MEDIUM or HIGH — and Required PPE as the specific PPE for that step (helmet, harness, gloves, eye protection, safety boots, high-visibility vest, and so on), never a generic list. Finish with an Emergency Arrangements section."
        "TBT" -> "Write a toolbox talk a supervisor can deliver in 10 minutes. Sections: 1) Why This Matters (a short story-style paragraph of what goes wrong), 2) Key Points (bullets the supervisor reads out, plain language), 3) What You Must Do (bullets), 4) Discussion Questions (bullets), 5) Attendance — a closing paragraph noting attendance is recorded on the TBT register."
        "PROCEDURE" -> "Include sections: 1) Purpose, 2) Scope, 3) Application (who this procedure applies to), 4) Definitions, 5) Responsibilities, 6) Hazards (bullets of the real hazards of the work), 7) Procedure — one section per work phase, each headed \"Procedure — <phase name>\" (for example Preparation, Delivery and Pouring, Inspection and Finishing), with the steps of that phase as separate paragraphs in execution order, each step written WITHOUT a leading number (never start a step with \"1.\" or \"2.\" — the document numbers the steps itself); write the steps as the work sequence only, never put general PPE requirements, training points or inspection points inside the steps, 8) PPE Requirements (bullets of the PPE the work needs), 9) References, 10) Records & Forms (bullets of the inspection checklist questions for this work)."
        "PRESENTATION" -> "Produce slides: an opening slide carrying the presentation title and 2-3 framing bullets, then 6-9 content slides — each with a short title and 3-5 punchy bullets (max ~12 words per bullet) — and a closing slide (Key Takeaways / Questions). Use the \"slides\" shape, not sections. Write every slide in the PRESENT tense only — never the past tense: describe what [Your Company] conducts, does and carries out, because present tense means the practice has been done and keeps being done. Refer to the company ONLY as [Your Company] — never name a real company."
        "RISK_ASSESSMENT" -> "Structure it as a formal risk assessment. Include sections: 1) Purpose & Scope, 2) References, 3) Risk Matrix (a small table: Likelihood 1-5, Severity 1-5, Risk = L x S with Low/Medium/High/Extreme bands), and 4) the Risk Assessment Table as a \"table\" with headers [Activity / Task Step, Hazard, Who Might Be Harmed, Initial Risk (L x S = R), Control Measures, Residual Risk (L x S = R)] and at least 6 thorough rows covering the real hazards of the described work. Finish with a short Review & Approval section."
        "METHOD_STATEMENT" -> "Include sections in this order: 1) Scope of Works, 2) Sequence of Work as numbered step-by-step paragraphs in execution order, 3) Responsibilities — one short paragraph per role, each paragraph STARTING with the role name (Project Manager, Site Engineer, HSE Officer, Supervisor, Workforce), 4) Interface Requirements (coordination with other trades and work areas), 5) Sub-Contractors (who they are and how they are controlled; if none are engaged, say so), 6) Permit & Licensing Requirements (permits and licences the work needs), 7) Resources — manpower, plant & equipment, materials, 8) Equipment & Tools (what is used and how it is checked), 9) Training & Competency (training and certificates each role must hold), 10) Environmental & Quality Requirements, 11) Emergency Procedures, 12) Supervision & Monitoring / Inspection Arrangements (who inspects, how often, tagging), 13) Heat Stress Management, 14) Risk Summary (a small table of the main hazards and their key controls), 15) References, 16) PPE Requirements (bullets), 17) Purpose, 18) Mock-Up (when the work needs a mock-up; otherwise say so), 19) Delivery, Storage & Handling, 20) Project Condition (site conditions and constraints affecting the work), 21) Health & Safety Controls — one paragraph per topic: pre-task briefing, permit to work, PPE, equipment checks, man-and-machine interface, signage, welfare facilities, designated routes, stacking and storage, emergency, 22) Technical Submissions (shop drawings and materials to be submitted for approval)."
        "MANUAL" -> "Write manual chapters as sections with clear headings. Open with an Introduction chapter (purpose, scope, how to use the manual), then the substantive chapters the topic needs (at least 5), each with explanatory paragraphs and practical bullets. Close with a Review & Amendment chapter."
        else -> "Organise the document into clear sections with headings, short factual paragraphs and bullets where lists help. Add a table where structured information (steps, hazards, roles, schedules) is clearer as a table."
    }

    /** Which family of plan an instruction is asking for. For the HSE plan type the structure and
     *  label follow THE INSTRUCTION, not the selected document type. */
    enum class PlanKind { SAFETY, LIFTING, SCAFFOLDING, GENERAL }

    fun planKindOf(instruction: String): PlanKind {
        // Lowercasing first lets the later ASCII-only filter keep letters of either case.
        val i = instruction.lowercase()
        // Every character outside a-z, 0-9 and space becomes a space, runs of whitespace collapse,
        // and the string is padded with one space at each end, so " word " checks match whole
        // words even at the start or end. For example, "Lifting-plan for Crane!" becomes " lifting
        // plan for crane ". Text in non-Latin scripts such as Urdu or Arabic is reduced to spaces
        // and falls through to GENERAL.
        val n = " " + i.replace(Regex("[^a-z0-9 ]"), " ").replace(Regex("\\s+"), " ") + " "
        // An empty or all-symbol instruction yields no words, so every starts check is false.
        val words = n.trim().split(" ").filter { it.isNotEmpty() }
        /** Matches a word that STARTS with the prefix, so plurals and verb forms ("lifts",
         *  "scaffolding") count as well. */
        val starts = { p: String -> words.any { it.startsWith(p) } }
        // An explicitly named plan decides first (lifting, then scaffold, then safety); only then
        // do lifting words, scaffold words and finally general safety words decide.
        return when {
            // "Lift plan for the tower crane" matches here and gives LIFTING. " lifting planning "
            // would not match, because " plan " must be a whole word.
            n.contains(" lifting plan ") || n.contains(" lift plan ") -> PlanKind.LIFTING
            starts("scaffold") && n.contains(" plan ") -> PlanKind.SCAFFOLDING
            // A named safety plan beats lifting words. "Safety plan for crane work" gives SAFETY,
            // not LIFTING.
            n.contains(" safety plan ") || n.contains(" hse plan ") ||
                n.contains(" health and safety plan ") -> PlanKind.SAFETY
            // The starts("lift") check also catches "lifts", "lifted" and "lifting" even without
            // the word "plan", so "lifting beams with a telehandler" gives LIFTING.
            n.contains(" crane ") || n.contains(" rigging ") || n.contains(" slinger ") ||
                n.contains(" appointed person ") || n.contains(" lifting operation ") ||
                starts("lift") -> PlanKind.LIFTING
            // This branch is reached only when no lifting word is present. "Scaffolding for the
            // east façade" gives SCAFFOLDING.
            starts("scaffold") -> PlanKind.SCAFFOLDING
            // These are whole-word checks only, so "safetyplan" written as one word matches none
            // of them and gives GENERAL.
            n.contains(" safety ") || n.contains(" hse ") || n.contains(" health ") -> PlanKind.SAFETY
            else -> PlanKind.GENERAL
        }
    }

    /** The outline to use for THIS ask — the same family of plan the instruction names. */
    fun planStructureFor(instruction: String): String = when (planKindOf(instruction)) {
        // Reuses the HSE_PLAN outline from structureFor, so editing that outline changes the
        // Safety Plan outline too.
        PlanKind.SAFETY ->
            structureFor("HSE_PLAN")
        PlanKind.LIFTING ->
            "Include sections: 1) Introduction & Project Overview, 2) Scope of Lifting Operations, " +
                "3) Roles & Responsibilities — Appointed Person, Crane Supervisor, Crane Operator, " +
                "Slinger / Signaller, 4) Lifting Equipment & Inspection (crane, slings, shackles, " +
                "test certificates), 5) Lift Categorisation & Planning (load, radius, ground " +
                "conditions, lift plan), 6) Risk Assessment & Method (hazards, exclusion zone, " +
                "communication & signals), 7) Weather & Environmental Limits, 8) Emergency " +
                "Arrangements, 9) Monitoring & Review."
        // Used both for an explicitly named scaffold plan and for bare scaffold wording.
        PlanKind.SCAFFOLDING ->
            "Include sections: 1) Introduction & Project Overview, 2) Scope of Scaffolding Works, " +
                "3) Scaffold Design & Drawings, 4) Materials & Inspection, 5) Erection Sequence, " +
                "6) Ties, Stability & Loading, 7) Access & Edge Protection, 8) Handover, Inspection " +
                "& Tagging, 9) Dismantling Sequence, 10) Emergency Arrangements, 11) Review."
        PlanKind.GENERAL ->
            // Still a plan, but no family of plan is named — keep the structure generic rather than
            // importing an HSE plan the officer did not ask for.
            "Include sections: 1) Purpose, 2) Scope, 3) Responsibilities, 4) Method & Arrangement, " +
                "5) Resources & Equipment, 6) Controls & Checks, 7) Emergency Arrangements, " +
                "8) Monitoring & Review."
    }

    /** What the document is CALLED, which has to follow the instruction as well. */
    fun planLabelFor(instruction: String): String = when (planKindOf(instruction)) {
        // Each label must stay paired with the matching outline in planStructureFor; both switch
        // on the same planKindOf result for the same instruction.
        PlanKind.SAFETY -> "Safety Plan"
        PlanKind.LIFTING -> "Lifting Plan"
        PlanKind.SCAFFOLDING -> "Scaffolding Erection Plan"
        // When no family is recognised, the label stays the plain word "Plan", which matches the
        // generic outline.
        PlanKind.GENERAL -> "Plan"
    }

    /**
     * The choice is compared after DocLangs.normalize. Only "EN", "UR" and "AR" force a language;
     * any other result asks the model to follow the instruction's own language.
     */
    fun languageDirective(langChoice: String): String = when (DocLangs.normalize(langChoice)) {
        "EN" -> "Write the ENTIRE document in English."
        "UR" -> "Write the ENTIRE document in Urdu (اردو), using standard professional Urdu HSE terminology."
        "AR" -> "Write the ENTIRE document in Arabic (العربية), using standard professional Arabic HSE terminology."
        else -> "Write the document in the SAME language as the officer's instruction below (if it mixes languages, use the dominant one)."
    }

    /**
     * Build the user prompt. [instruction] is what the officer typed or dictated. [cvSourceText] is
     * the source CV's text; when the instruction is detected as a CV and this text is not blank,
     * the prompt switches to rewriting that CV.
     *
     * [premiumFormat] adds the premium format brief and, for the Universal Document type, turns on
     * detection of the document kind from the instruction.
     */
    fun userPrompt(
        instruction: String,
        typeKey: String,
        project: Project?,
        langChoice: String,
        premiumFormat: Boolean = false,
        cvSourceText: String = "",
    ): String {
        // Only info.key and info.label are read from the type info. The key drives every
        // type-specific branch below, and the label is the title fallback.
        val info = DocTypes.info(typeKey)
        // The detected KIND, not the mode, decides which generator builds the prompt; a CV gets
        // the CV prompt.
        val kind = if (premiumFormat && info.key == "UNIVERSAL_DOCUMENT") UniversalAi.detectKind(instruction) else null
        // A kind is only detected when premiumFormat is on and the type is UNIVERSAL_DOCUMENT. A
        // CV kind returns early with just the CV prompt and the language directive. It skips the
        // project context, the quoted instruction block and the JSON shape, which CvRewrite is
        // left to supply.
        if (kind == UniversalAi.Kind.CV) {
            return (if (cvSourceText.isNotBlank()) CvRewrite.rewritePrompt(cvSourceText, instruction)
                    else CvRewrite.fromDataPrompt(instruction)) +
                "\n\n" + languageDirective(langChoice)
        }
        // Shape is only detected alongside a kind. Without one it stays null, so only the
        // PRESENTATION type key can select the slides JSON shape further down.
        val shape = if (kind != null) UniversalAi.detectShape(instruction) else null
        val sb = StringBuilder()
        // The title comes from the first source that applies: detected kind label, then the plan
        // label for HSE_PLAN, then the type label. For example, HSE_PLAN with "lift plan for tower
        // crane" produces "Prepare a Lifting Plan.".
        sb.append("Prepare a ").append(
            if (kind != null) UniversalAi.labelForKind(kind)
            else if (info.key == "HSE_PLAN") planLabelFor(instruction) else info.label).append(".\n\n")
        if (kind != null) {
            // The detected KIND's structure.
            sb.append(UniversalAi.structureForKind(kind, instruction)).append("\n\n")
            // Slides asked for a kind that is not a presentation: adapt the structure to slides.
            if (shape == UniversalAi.Shape.SLIDES && kind != UniversalAi.Kind.PRESENTATION) {
                sb.append(UniversalAi.slideAdapter()).append("\n\n")
            }
        } else {
            // Without a detected kind, HSE_PLAN reads its outline from the instruction, while
            // every other key takes the fixed text from structureFor. An unknown key gets
            // structureFor's generic fallback.
            sb.append(if (info.key == "HSE_PLAN") planStructureFor(instruction)
                else structureFor(info.key)).append("\n\n")
        }
        // Report structure and design brief for the Universal Document type.
        if (info.key == "UNIVERSAL_DOCUMENT") {
            // These universal blocks are added whether or not premiumFormat is on. Only the kind
            // detection above depends on it.
            val reportKind = UniversalFill.reportKindOf(instruction)
            // The string "none" is the signal that no report structure applies.
            if (reportKind != "none") {
                sb.append(UniversalFill.reportStructureBlock(reportKind)).append("\n\n")
            }
            if (UniversalFill.designRequested(instruction)) {
                sb.append(UniversalFill.designBriefBlock()).append("\n\n")
            }
        }
        // The premium brief applies to any document type, not only UNIVERSAL_DOCUMENT.
        if (premiumFormat) sb.append(aiDocumentPremiumBlock()).append("\n\n")
        // The hard rules and the name-the-thing guidance for a detected kind.
        if (kind != null) {
            // The hard rules and naming guidance go only into prompts with a detected kind, and
            // always after the structure and format blocks.
            sb.append(UniversalAi.aiOnlyRules()).append("\n\n")
            val nameThing = CvRewrite.nameTheThingGuidance(instruction)
            // Nothing is appended when the guidance comes back empty, which avoids stray blank
            // blocks.
            if (nameThing.isNotEmpty()) {
                sb.append(nameThing).append("\n\n")
            }
        }
        // The language directive comes before the project facts and the instruction, so it applies
        // to everything that follows.
        sb.append(languageDirective(langChoice)).append("\n\n")
        // Each fact goes through addLine, so blank fields are skipped. The header and trailing
        // blank line are still written when every field is blank.
        if (project != null) {
            sb.append("Project context (use these facts in the document where relevant):\n")
            addLine(sb, "Project", project.name)
            addLine(sb, "Contractor / Service Provider", project.contractor)
            addLine(sb, "Asset", project.assetName)
            addLine(sb, "Subsidiary", project.subsidiary)
            addLine(sb, "Functional Group", project.functionalGroup)
            addLine(sb, "Location", project.destinationLocation)
            addLine(sb, "Program / Project Number", project.programNumber)
            sb.append("\n")
        }
        // The instruction is trimmed and placed inside double quotes as the last content block
        // before the reply format.
        sb.append("Officer's instruction (follow it exactly):\n\"").append(instruction.trim()).append("\"\n\n")
        // The slides shape is chosen either by the PRESENTATION type or by a detected SLIDES
        // shape. This lines up with the PRESENTATION outline in structureFor, which asks for
        // "slides" rather than sections.
        if (info.key == "PRESENTATION" || shape == UniversalAi.Shape.SLIDES) {
            sb.append("Respond with ONLY a JSON object in exactly this shape:\n")
                .append("""{"title": "...", "slides": [{"title": "...", "bullets": ["...", "..."]}]}""").append("\n")
        } else {
            // The sections shape lists every key. The optional "table" is what the JSA and
            // RISK_ASSESSMENT outlines rely on for their tabular steps and hazards.
            sb.append("Respond with ONLY a JSON object in exactly this shape:\n")
                .append("""{"title": "...", "sections": [{"heading": "...", "paragraphs": ["..."], """)
                .append(""""bullets": ["..."], "table": {"headers": ["..."], "rows": [["...", "..."]]}}]}""")
                .append("""
The "table" key is optional per section — include it only where the structure guidance asks for one. Do NOT invent a document reference number; the app assigns it.
""")
        }
        return sb.toString()
    }

    /**
     * Null or blank values write nothing. Kept values are trimmed and written as "- Label: value"
     * lines under the project context header.
     */
    private fun addLine(sb: StringBuilder, label: String, value: String?) {
        if (!value.isNullOrBlank()) sb.append("- ").append(label).append(": ").append(value.trim()).append("\n")
    }

    /** The PREMIUM format brief for AI-designed documents. */
    fun aiDocumentPremiumBlock(): String =
        "FORMAT BRIEF — you are designing this document's own format, so make it premium and " +
        "publication-ready: a strong title and a logical section order a client would recognise at " +
        "first sight; every section complete, with real substance (never a heading-only or " +
        "placeholder section); proper numbered steps where a sequence is described; tables " +
        "wherever structured information (roles, hazards, steps, schedules) is clearer as a table; " +
        "consistent, formal controlled-document language throughout; and a closing review and " +
        "approval note. Aim for a high-class, high-level document, not a bare outline."
}
