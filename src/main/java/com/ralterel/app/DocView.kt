package com.ralterel.app

/**
 * Format-agnostic render model of a stored document: every saved format keeps
 * its content as JSON and is converted to these blocks on read.
 *
 * This object does no I/O.
 */
object DocView {

    /** Key of the note block that stands for the full rankable RA table. */
    const val NOTE_RA_FULL_TABLE = "ra_full_table"

    /**
     * Block is sealed, so a `when` over it can be exhaustive without an else. Any new subtype has
     * to be handled in every such `when`.
     */
    sealed class Block {
        data class Heading(val text: String) : Block()
        data class Para(val text: String) : Block()
        data class Bullets(val items: List<String>) : Block()
        /** One table. [headers] may be empty (label | value rows). Optional
         *  [groups] is a spanning group header row above the column headers;
         *  empty → a flat header row. */
        data class Table(
            val headers: List<String>,
            val rows: List<List<String>>,
            val groups: List<String> = emptyList(),
        ) : Block()
        /** Refers to a known complete rendering by [key]
         *  (e.g. NOTE_RA_FULL_TABLE). */
        data class Note(val key: String) : Block()
    }

    /** Identity / provenance header shared by every format. [title] is the
     *  display title of this generated document — see the title derivation in
     *  [headerFor]/[modelFor]. */
    data class Header(
        val title: String,
        val docRef: String,
        val docType: String,
        val generatedAt: Long,
        val projectName: String,
        val formatName: String,
        /** RA work location. */
        val workLocation: String = "",
        /** RA "Prepared by" names. */
        val preparedBy: String = "",
        /** RA "Reviewed by" name. */
        val reviewedBy: String = "",
        /** RA cover date. */
        val coverDate: String = "",
        /** Elapsed time display (blank when unknown). */
        val elapsedDisplay: String = "",
    )

    /** The ready-to-render model for one stored document. */
    data class Model(
        val header: Header,
        val blocks: List<Block>,
    )

    /** Column headers of the compact RA summary. */
    val RA_HEADERS = listOf(
        "No.", "Activity", "Hazard", "What can go wrong", "Existing controls",
        "C × L = Risk", "Improved controls", "Residual", "Follow-up",
    )

    /** Map a [GeneratedReport] + its [Project] into the header. */
    fun headerFor(rec: GeneratedReport, project: Project?): Header {
        /**
         * The RA-only fields (work location, prepared/reviewed by, cover date) keep their blank
         * defaults here. [modelFor] fills them for a Risk Assessment with copy().
         */
        return Header(
            title = rec.title,
            docRef = rec.docRef,
            docType = rec.docType,
            generatedAt = rec.generatedAt,
            projectName = project?.name ?: "",
            formatName = rec.formatName,
            elapsedDisplay = rec.elapsedDisplay,
        )
    }

    /** A header-only model (no content blocks). */
    fun headerOnly(rec: GeneratedReport, project: Project?): Model =
        Model(header = headerFor(rec, project), blocks = emptyList())

    /**
     * Build a document model for any supported format (CV / House Format /
     * RA / a generated doc). Returns null when the stored content is blank or
     * unreadable.
     *
     * [templateBytes] (the original template) lets the Risk Assessment replay
     * its parsed reference tables; it is optional — without it those reference
     * blocks are left out.
     */
    fun modelFor(rec: GeneratedReport, project: Project?, templateBytes: ByteArray? = null): Model? {
        // A blank payload is rejected before any parser runs, so every format shares the same null
        // result for "nothing stored".
        if (rec.contentJson.isBlank()) return null
        // Dispatch order matters. "CV" must match exactly, House Format types are matched by the
        // "HF_" prefix, and "RISK_ASSESSMENT" must match exactly. Every other docType, including
        // an unrecognised one, is parsed as a generated document at the end.
        if (rec.docType == "CV") {
            // Only the profile is used; the second part of the parsed pair is ignored here.
            val (profile, _) = CvJson.parseStored(rec.contentJson) ?: return null
            val hdr = headerFor(rec, project).copy(title = profile.fullName.ifBlank { rec.title })
            return Model(hdr, CvView.blocks(profile))
        }
        if (rec.docType.startsWith("HF_")) {
            val h = HouseJson.parse(rec.contentJson) ?: return null
            val hdr = headerFor(rec, project).copy(title = h.title.ifBlank { rec.title })
            return Model(hdr, houseBlocks(h))
        }
        if (rec.docType == "RISK_ASSESSMENT") {
            val ra = DocJson.raFromJson(rec.contentJson) ?: return null
            // A template that fails to parse just yields no reference tables.
            val defs = if (templateBytes != null) runCatching { RaDefs.extract(templateBytes) }.getOrNull() else null
            val hdr = headerFor(rec, project).copy(
                title = ra.document.title.ifBlank { rec.title },
                projectName = ra.projectName.ifBlank { project?.name ?: "" },
                workLocation = ra.workLocation,
                preparedBy = ra.preparedBy,
                reviewedBy = ra.reviewedBy,
                coverDate = ra.coverDate,
            )
            // When defs is null, only the team-less main table is produced; the reference tables
            // and the team table need defs.
            return Model(hdr, raBlocks(ra, defs))
        }
        // Any docType not matched above ends here, and content that does not parse as a generated
        // document returns null rather than an empty model.
        val doc = DocJson.genDocumentFromJson(rec.contentJson) ?: return null
        val hdr = headerFor(rec, project).copy(title = doc.title.ifBlank { rec.title })
        return Model(hdr, sectionBlocks(DocGen.asSections(doc)))
    }

    // ── House Format blocks ──────────────────────────────────────────────────────

    /** A saved House-Format document → render blocks, dispatched on formatId;
     *  unknown formats fall back to a generic layout. */
    fun houseBlocks(house: HouseJson.Parsed): List<Block> = when (house.formatId) {
        "EVAL" -> evalView(house)
        "DRILL" -> drillView(house)
        "FRM0010" -> incidentView(house, investigation = false)
        "FRM0011" -> incidentView(house, investigation = true)
        "WARNING" -> warningView(house)
        "MONTHLY" -> monthlyView(house)
        else -> genericHouseBlocks(house)
    }

    private fun genericHouseBlocks(house: HouseJson.Parsed): List<Block> {
        val out = ArrayList<Block>()
        addPairsTable(out, house)
        for (n in house.narratives) {
            // A narrative needs both a label and a non-blank body. With a blank body, its heading
            // is skipped as well.
            if (n.size >= 2 && n[1].isNotBlank()) {
                out.add(Block.Heading(n[0]))
                out.add(Block.Para(n[1]))
            }
        }
        if (house.rows.isNotEmpty())
            out.add(Block.Table(house.rowsHeader, house.rows))
        if (house.rows2.isNotEmpty())
            out.add(Block.Table(house.rows2Header, house.rows2))
        for (s in house.slides) {
            if (s.title.isNotBlank()) out.add(Block.Heading(s.title))
            if (s.intro.isNotBlank()) out.add(Block.Para(s.intro))
            if (s.body.isNotBlank()) out.add(Block.Para(s.body))
        }
        return out
    }

    private fun addPairsTable(out: ArrayList<Block>, house: HouseJson.Parsed) {
        // Only the first two elements of each pair are used. Entries with fewer than two elements
        // or a blank value are dropped. No table is added when none remain.
        val pairs = house.pairs.filter { it.size >= 2 && it[1].isNotBlank() }
        if (pairs.isNotEmpty()) out.add(Block.Table(emptyList(), pairs.map { listOf(it[0], it[1]) }))
    }

    /**
     * A missing field reads as "", and values are trimmed, so callers need only test for blank.
     */
    private fun hf(house: HouseJson.Parsed, key: String): String = house.fields[key]?.trim() ?: ""

    /** A non-blank labelled facts table (label-value rows). */
    private fun fieldTable(out: ArrayList<Block>, rows: List<Pair<String, String>>) {
        // Rows with a blank value are dropped. If every value is blank, no table is added at all.
        val rs = rows.filter { it.second.isNotBlank() }
        if (rs.isNotEmpty()) out.add(Block.Table(emptyList(), rs.map { listOf(it.first, it.second) }))
    }

    private fun narrative(out: ArrayList<Block>, label: String, text: String) {
        // A blank text adds neither the heading nor the paragraph.
        if (text.isNotBlank()) {
            out.add(Block.Heading(label))
            out.add(Block.Para(text))
        }
    }

    /** code → human label; an unknown code is shown as-is (trimmed). */
    private fun lab(map: Map<String, String>, code: String): String {
        // Lookup is trimmed and upper-cased, so " mva " finds "MVA". An unknown code is returned
        // trimmed but in its original case. The keys of the code maps below must therefore be
        // upper case to ever match.
        val key = code.trim().uppercase()
        return map[key] ?: code.trim()
    }

    /**
     * Keys here are the stored codes and must be upper case, because [lab] upper-cases the lookup
     * key.
     */
    private val BELONGS = mapOf("RSG" to "Client", "CONTRACTOR" to "Contractor/Consultant", "VISITOR" to "Visitor")
    private val ORG_UNIT = mapOf(
        "CORPORATE" to "Client Corporate", "SUBSIDIARY" to "Client Subsidiary", "DEST_NA" to "Not Applicable",
        "DEST_REDSEA" to "Red Sea Destination", "DEST_AMAALA" to "Amaala Destination", "DEST_OTHER" to "Others",
    )
    private val FUNC_GROUP = mapOf("PROJECT_DELIVERY" to "Project Delivery", "OPERATIONS" to "Operations", "OTHER" to "Others")
    private val WORK_REL = mapOf("WORK" to "Work Related", "NONWORK" to "Non-Work Related")
    private val RECORDING = mapOf("RECORDABLE" to "Recordable", "REPORTABLE" to "Reportable")
    private val INCIDENT_TYPE = mapOf(
        "NEAR_MISS" to "Near Miss", "INJURY" to "Injury", "ILLNESS" to "Illness",
        "MVA" to "Motor Vehicle Accident", "FIRE" to "Fire", "PROPERTY_DAMAGE" to "Property Damage",
    )
    private val CONSEQUENCE = mapOf(
        "FAC" to "First Aid Case", "MTC" to "Medical Treatment Case", "RWC" to "Restricted Workday Case",
        "LTI" to "Lost Time Injury", "FAT" to "Fatality", "PROP_DAMAGE" to "Property Damage", "NA" to "Not Applicable",
    )
    private val AGENCY = mapOf(
        "AMBULANCE" to "Ambulance", "POLICE" to "Police", "CIVIL_DEFENSE" to "Civil Defense", "SFSP" to "SFSP",
        "NATIONAL_SECURITY" to "National Security", "COAST_GUARD" to "Coast Guard", "TRAFFIC" to "Traffic Department",
        "MOHRSD" to "Ministry of Human Resources", "OTHER" to "Others", "NA" to "Not Applicable",
    )
    private val SEVERITY = mapOf(
        "S0" to "S0 — Insignificant / Near Miss", "S1" to "S1 — Minor", "S2" to "S2 — Moderate",
        "S3" to "S3 — Major", "S4" to "S4 — Critical",
    )

    private fun classificationRows(house: HouseJson.Parsed): List<Pair<String, String>> {
        fun add(rows: ArrayList<Pair<String, String>>, label: String, value: String) {
            // Blank values are skipped, so a code that maps to "" or an empty list never yields a
            // row.
            if (value.isNotBlank()) rows.add(label to value)
        }
        val rows = ArrayList<Pair<String, String>>()
        add(rows, "Incident belongs to", lab(BELONGS, hf(house, "belongsTo")))
        add(rows, "GOSI reportable", hf(house, "gosi"))
        add(rows, "Organisation unit", lab(ORG_UNIT, hf(house, "orgUnit")))
        add(rows, "Organisation detail", hf(house, "orgDetail"))
        add(rows, "Functional group", lab(FUNC_GROUP, hf(house, "functionalGroup")))
        add(rows, "Work related", lab(WORK_REL, hf(house, "workRelated")))
        add(rows, "Recording", lab(RECORDING, hf(house, "recording")))
        add(rows, "Incident type", lab(INCIDENT_TYPE, hf(house, "incidentType")))
        // Each code is mapped on its own and joined with ", ". A missing list gives "", so the row
        // is skipped.
        val cons = (house.lists["consequences"] ?: emptyList()).map { lab(CONSEQUENCE, it) }.joinToString(", ")
        add(rows, "Consequences", cons)
        val agencies = (house.lists["agencies"] ?: emptyList()).map { lab(AGENCY, it) }.joinToString(", ")
        add(rows, "Agencies notified", agencies)
        add(rows, "Actual severity", lab(SEVERITY, hf(house, "severityActual")))
        add(rows, "Potential severity", lab(SEVERITY, hf(house, "severityPotential")))
        return rows
    }

    private fun incidentView(house: HouseJson.Parsed, investigation: Boolean): List<Block> {
        val out = ArrayList<Block>()
        addPairsTable(out, house)
        val classification = classificationRows(house)
        if (classification.isNotEmpty()) {
            out.add(Block.Heading("Classification"))
            fieldTable(out, classification)
        }
        narrative(out, "Description", hf(house, "description"))
        // FRM0010 stops after Remarks. FRM0011 (investigation) adds the sections below and shows
        // the same "remarks" field last as "HSE Remarks".
        if (!investigation) {
            narrative(out, "Remarks", hf(house, "remarks"))
            return out
        }
        out.add(Block.Heading("Person & Injury"))
        fieldTable(
            out,
            listOf(
                "Consequence" to lab(CONSEQUENCE, hf(house, "personConsequence")),
                "Body parts affected" to hf(house, "bodyParts"),
                "Source of injury" to hf(house, "sourceOfInjury"),
                "Nature of injury" to hf(house, "natureOfInjury"),
                "PPE compliance" to hf(house, "ppeCompliance"),
                "Medical facility" to hf(house, "medicalFacility"),
                "Activity at the time" to hf(house, "activity"),
            ),
        )
        narrative(out, "Root Causes", hf(house, "rootCauses"))
        if (house.rows.isNotEmpty()) {
            out.add(Block.Heading("Preventive Measures"))
            out.add(Block.Table(house.rowsHeader, house.rows))
        }
        if (house.rows2.isNotEmpty()) {
            out.add(Block.Heading("Preventive Action Plan"))
            out.add(Block.Table(house.rows2Header, house.rows2))
        }
        // Attachments are split on newline, ';' and ','. "a.pdf; b.jpg,\nc.png" gives three
        // bullets, and a name that itself contains a comma is split in two.
        val attachments = hf(house, "attachments")
            .split('\n', ';', ',').map { it.trim() }.filter { it.isNotEmpty() }
        if (attachments.isNotEmpty()) {
            out.add(Block.Heading("Attachments"))
            out.add(Block.Bullets(attachments))
        }
        narrative(out, "HSE Remarks", hf(house, "remarks"))
        return out
    }

    /** EVAL: 14 rated attributes grouped Behavioural / Job Competency / Work
     *  Commitment, with group totals, the overall total, the group comments and
     *  the recommendation. A partly rated form shows a count instead of a %. */
    private fun evalView(house: HouseJson.Parsed): List<Block> {
        val out = ArrayList<Block>()
        addPairsTable(out, house)
        val groups = listOf(
            "Behavioural" to listOf(
                "teamPlayer" to "Team Player/Cooperative", "attendance" to "Attendance",
                "flexibility" to "Flexibility", "responsibility" to "Responsibility",
            ),
            "Job Competency" to listOf(
                "jobKnowledge" to "Job Knowledge", "abilityToLearn" to "Ability To Learn",
                "dependability" to "Dependability", "creativity" to "Creativity",
                "communication" to "Communication Skills",
            ),
            "Work Commitment" to listOf(
                "initiative" to "Initiative", "confidence" to "Confidence",
                "dedication" to "Work dedication", "quality" to "Quality of work",
                "quantity" to "Quantity of Work",
            ),
        )
        var total = 0
        var filled = 0
        for ((group, attrs) in groups) {
            out.add(Block.Heading(group))
            val rows = ArrayList<List<String>>()
            var groupTotal = 0
            for ((code, label) in attrs) {
                // Ratings are parsed leniently. "4.5" becomes 4 (toInt truncates), while a missing
                // or non-numeric value becomes null and is shown as "—" without counting toward
                // the totals.
                val rating = hf(house, "ratings.$code").toDoubleOrNull()?.toInt()
                rows.add(listOf(label, rating?.toString() ?: "—"))
                if (rating != null) {
                    groupTotal += rating
                    total += rating
                    filled++
                }
            }
            // The group total sums only the rated attributes, so an unrated one adds 0 rather than
            // lowering an average.
            rows.add(listOf("Group total", groupTotal.toString()))
            out.add(Block.Table(emptyList(), rows))
        }
        // 70 is 14 attributes × 5. The percentage uses integer division: 53 gives 5300 / 70 = 75,
        // since 75.7 is truncated. It appears only when all 14 are rated; otherwise the count of
        // rated attributes is shown.
        out.add(
            Block.Para(
                if (filled == 14) "Total: $total / 70 (${total * 100 / 70}%)"
                else "Total: $total / 70 ($filled of 14 attributes rated)",
            ),
        )
        narrative(out, "Behavioural comments", hf(house, "commentBehavioral"))
        narrative(out, "Competency comments", hf(house, "commentCompetency"))
        narrative(out, "Commitment comments", hf(house, "commentCommitment"))
        narrative(out, "Recommendation", hf(house, "recommendation"))
        return out
    }

    private fun warningView(house: HouseJson.Parsed): List<Block> {
        val out = ArrayList<Block>()
        addPairsTable(out, house)
        // Blank categories are removed before the empty check, so a list of only blanks adds no
        // heading.
        val cats = (house.lists["categories"] ?: emptyList()).filter { it.isNotBlank() }
        if (cats.isNotEmpty()) {
            out.add(Block.Heading("Violations"))
            out.add(Block.Bullets(cats))
        }
        val others = hf(house, "othersText")
        // "Others" free text is shown as a single prefixed paragraph rather than as a bullet.
        if (others.isNotBlank()) out.add(Block.Para("Others: $others"))
        narrative(out, "Violation Details", hf(house, "details"))
        narrative(out, "HSE Recommendation", hf(house, "recommendation"))
        val action = hf(house, "actionTaken")
        if (action.isNotBlank()) {
            out.add(Block.Heading("Action Taken"))
            out.add(Block.Para(action))
        }
        return out
    }

    private fun monthlyView(house: HouseJson.Parsed): List<Block> {
        val out = ArrayList<Block>()
        addPairsTable(out, house)
        // Weekday labels are stored "|"-separated. Blank entries are dropped before the count of 7
        // is checked.
        val weekdays = hf(house, "weekdays").split("|").map { it.trim() }.filter { it.isNotEmpty() }
        // The calendar grid is built only when there are exactly 7 weekday labels and exactly 35
        // day cells. Any other shape falls back to the plain rows table, so a short month still
        // renders.
        if (weekdays.size == 7 && house.rows.size == 35) {
            // 5 weeks × 7 days = 35 cells: per week a date row over an
            // activity row.
            val grid = ArrayList<List<String>>()
            for (w in 0 until 5) {
                // Cell index is week × 7 + day. For example, week 2 (0-based), day 3 reads
                // house.rows[17].
                val cells = (0..6).map { house.rows[w * 7 + it] }
                // A cell's first element is its date and the second its activity. A cell with
                // fewer elements yields "" instead of throwing.
                grid.add(cells.map { it.getOrElse(0) { "" } })
                grid.add(cells.map { it.getOrElse(1) { "" } })
            }
            out.add(Block.Table(weekdays, grid))
        } else if (house.rows.isNotEmpty()) {
            out.add(Block.Table(house.rowsHeader, house.rows))
        }
        return out
    }

    private fun drillView(house: HouseJson.Parsed): List<Block> {
        val out = ArrayList<Block>()
        addPairsTable(out, house)
        fieldTable(
            out,
            listOf(
                "Weather" to hf(house, "weather"),
                "Wind" to hf(house, "wind"),
                "Temperature" to hf(house, "temperature"),
                "Target time" to hf(house, "targetTime"),
                "Achieved time" to hf(house, "achievedTime"),
                "Participants" to hf(house, "participants"),
                "Drill successful" to hf(house, "successful"),
            ),
        )
        narrative(out, "Scenario", hf(house, "scenario"))
        narrative(out, "Preparation", hf(house, "preparation"))
        if (house.rows.isNotEmpty()) {
            out.add(Block.Heading("Sequence of Events"))
            out.add(Block.Table(house.rowsHeader, house.rows))
        }
        narrative(out, "Conclusion", hf(house, "conclusion"))
        narrative(out, "Actions to Improve", hf(house, "actions"))
        narrative(out, "Lessons Learnt", hf(house, "lessons"))
        return out
    }

    // ── Generated document sections ─────────────────────────────────────────────

    /** Generated sections → heading, non-blank paragraphs, bullets and table. */
    fun sectionBlocks(sections: List<GenSection>): List<Block> {
        val out = ArrayList<Block>()
        for (section in sections) {
            // Section order is kept. A blank heading is omitted, but that section's paragraphs,
            // bullets and table are still emitted.
            if (section.heading.isNotBlank()) out.add(Block.Heading(section.heading))
            for (p in section.paragraphs) {
                if (p.isNotBlank()) out.add(Block.Para(p))
            }
            if (section.bullets.isNotEmpty()) out.add(Block.Bullets(section.bullets))
            val table = section.table
            // Table headers and rows are passed through unchanged, with no group band.
            if (table != null) out.add(Block.Table(table.headers, table.rows))
        }
        return out
    }

    // ── Risk Assessment: replayed template reference tables + ranked grid ──────

    /** Headers of the full rankable RA table (parallel order with
     *  [raMainTable]'s rows; [RA_TABLE_GROUPS] is the spanning group band). */
    val RA_TABLE_HEADERS = listOf(
        "No.", "Activity", "Hazard", "Risk Issue", "Existing Controls",
        "E", "C", "O", "Consequence", "Likelihood", "Risk Ranking",
        "Improved Controls", "Res. C", "Res. L", "Res. Ranking", "Follow up Whom/When", "Implemented",
    )

    /** Group band over [RA_TABLE_HEADERS], in parallel column order. */
    val RA_TABLE_GROUPS = listOf(
        "HAZARD IDENTIFICATION", "HAZARD IDENTIFICATION", "HAZARD IDENTIFICATION", "HAZARD IDENTIFICATION",
        "CONTROL",
        "RISK ASSESSMENT", "RISK ASSESSMENT", "RISK ASSESSMENT", "RISK ASSESSMENT", "RISK ASSESSMENT", "RISK ASSESSMENT",
        "RISK REDUCTION ACTION PLAN", "RISK REDUCTION ACTION PLAN", "RISK REDUCTION ACTION PLAN",
        "RISK REDUCTION ACTION PLAN", "RISK REDUCTION ACTION PLAN", "RISK REDUCTION ACTION PLAN",
    )

    /** One C × L → ranking cell ("C × L = R"); blank when unranked. */
    fun riskCell(consequence: Int, likelihood: Int, ranking: Int?): String =
        if (ranking != null) "$consequence × $likelihood = $ranking" else ""

    /** One ranked cell — "[ranking] ([C]×[L])"; blank when unranked. */
    fun rankCell(consequence: Int, likelihood: Int, ranking: Int?): String =
        if (ranking != null) "$ranking ($consequence×$likelihood)" else ""

    /** Blank-safe scale number: 1..5 only; blank otherwise. */
    private fun scaleCell(value: Int): String = if (value in 1..5) value.toString() else ""

    /** RA blocks: severity reference table, likelihood reference table, the
     *  team table, then the full ranked risk table. Reference tables are only
     *  present when [defs] supplies them. */
    fun raBlocks(stored: DocJson.RaStored, defs: RaDefs.Model?): List<Block> {
        val out = ArrayList<Block>()

        // Severity reference table from the parsed template.
        val sev = defs?.severity
        // The banner heading is optional. The severity table is added whenever the parsed template
        // has a severity section.
        if (sev != null) {
            if (sev.banner.isNotBlank()) out.add(Block.Heading(sev.banner))
            // The header row is the loss-type header followed by one column per level label. Each
            // row is its label followed by its level texts, so the levels line up with levelLabels
            // by position.
            out.add(
                Block.Table(
                    headers = listOf(sev.lossTypeHeader) + sev.levelLabels,
                    rows = sev.rows.map { listOf(it.label) + it.levels },
                ),
            )
        }

        // Risk Likelihood reference table.
        val like = defs?.likelihood
        if (like != null) {
            out.add(
                Block.Table(
                    headers = listOf(like.title, like.subtitle),
                    rows = like.entries.map { listOf(it.label, it.example) },
                ),
            )
        }

        // Team table — only when the template has at least three team headers.
        if (defs != null && defs.teamHeaders.size >= 3) {
            // preparedBy and reviewedBy are each split by RaGen.splitPerson. A person is kept only
            // when the first part is non-blank, and the third team column is left empty.
            val people = listOf(stored.preparedBy, stored.reviewedBy)
                .map { RaGen.splitPerson(it) }
                .filter { it.first.isNotBlank() }
            // Only the first three template team headers are used. The table is added even when no
            // person remains, leaving just the header row.
            out.add(
                Block.Table(
                    headers = defs.teamHeaders.subList(0, 3),
                    rows = people.map { listOf(it.first, it.second, "") },
                ),
            )
        }

        // The main ranked table is always added, with or without parsed defs.
        out.add(raMainTable(stored.document))

        return out
    }

    /**
     * The full ranked risk table, one row per entry. A blank activity repeats
     * the current group's label.
     */
    fun raMainTable(doc: RaDocument): Block.Table {
        val rows = ArrayList<List<String>>()
        var lastActivity = ""
        // lastActivity changes only on group-header rows. A blank activity on a later row shows
        // the last header's trimmed activity. Before the first header it stays "", so a blank
        // activity stays blank.
        for ((idx, row, isGroupHeader) in RaGen.grouped(doc.rows)) {
            if (isGroupHeader) lastActivity = row.activity.trim()
            val activity = row.activity.trim().ifBlank { lastActivity }
            // The cell order must stay parallel to RA_TABLE_HEADERS and RA_TABLE_GROUPS, which are
            // 17 columns each. Inserting a cell here without updating both lists shifts every
            // later column under the wrong header and group.
            rows.add(
                listOf(
                    idx.toString(), activity, row.hazard.trim(), row.riskIssue.trim(), row.existingControls.trim(),
                    // Which of E/C/O are exposed to the hazard.
                    if (row.exposedE) "E" else "",
                    if (row.exposedC) "C" else "",
                    if (row.exposedO) "O" else "",
                    scaleCell(row.consequence), scaleCell(row.likelihood),
                    rankCell(row.consequence, row.likelihood, row.riskRanking),
                    row.improvedControls.trim(),
                    scaleCell(row.resConsequence), scaleCell(row.resLikelihood),
                    rankCell(row.resConsequence, row.resLikelihood, row.resRanking),
                    row.followUp.trim(), row.implemented,
                ),
            )
        }
        return Block.Table(
            headers = RA_TABLE_HEADERS,
            rows = rows,
            groups = RA_TABLE_GROUPS,
        )
    }
}
