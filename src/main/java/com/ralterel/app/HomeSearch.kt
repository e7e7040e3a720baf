/*
 * Searches a fixed catalogue of app sections plus caller-supplied reports, documents and
 * observations for a typed query, and returns ranked, grouped hits for the Home search bar. Every
 * text comparison goes through rankOf, which scores a field 0 for an exact match, 1 for a prefix
 * or word-prefix match and 2 for a substring. bestRank keeps the lowest score over a record's
 * fields. search builds each group in turn, sorts it by rank and appends it to one list in
 * GROUP_ORDER, so sections come first, then reports, documents and observations. The SECTIONS
 * catalogue holds no display text: the caller supplies translated names by key, plus project names
 * and report type labels through lambdas.
 */
package com.ralterel.app

import java.util.Locale

/** Pure, string-only search for the Home screen search bar.
 *  - "SECTIONS" matches the app's menus/tiles by translated label + keywords.
 *  - report/doc/observation rows match by name + date, ranked and capped at 30 total. */
object HomeSearch {

    /**
     * Applied once to the joined groups, not per group, so a query matching 30 sections leaves no
     * room for any report, document or observation hit.
     */
    const val MAX_RESULTS = 30

    // Group keys + order.
    const val GROUP_SECTIONS = "SECTIONS"
    const val GROUP_REPORTS = "REPORTS"
    const val GROUP_DOCUMENTS = "DOCUMENTS"
    const val GROUP_OBSERVATIONS = "OBSERVATIONS"
    /**
     * Same sequence in which search appends its groups to the result list.
     */
    val GROUP_ORDER = listOf(GROUP_SECTIONS, GROUP_REPORTS, GROUP_DOCUMENTS, GROUP_OBSERVATIONS)

    // Section keys. Each key's display name comes from `sectionNames` and is searched alongside `keywords`.
    const val SEC_HOUSE_FORMATS = "house_formats"
    /**
     * Section keys are the lookup keys into the sectionNames map passed to search; a key missing
     * from that map yields an empty title, which rankOf never matches, so that section can then
     * only be found through its keywords.
     */
    const val SEC_OBSERVATIONS = "observations"
    const val SEC_INSPECTIONS = "inspections"
    const val SEC_INCIDENTS = "incidents"
    const val SEC_DRILLS = "drills"
    const val SEC_CAMPAIGNS = "campaigns"
    const val SEC_PRESENTATIONS = "presentations"
    const val SEC_DOCUMENTS = "documents"
    const val SEC_REPORTS = "reports"
    const val SEC_DOCUMENT_STUDIO = "document_studio"
    const val SEC_REPORT_STUDIO = "report_studio"
    const val SEC_REPORT_LIBRARY = "report_library"
    const val SEC_DOCUMENT_VAULT = "document_vault"
    const val SEC_DOCUMENTS_BOX = "documents_box"
    const val SEC_PDF_EDITOR = "pdf_editor"
    const val SEC_SCANNER = "scanner"
    const val SEC_KNOWLEDGE_CORNER = "knowledge_corner"
    const val SEC_CV = "cv_builder"
    const val SEC_PROFILE = "profile"
    const val SEC_MANHOURS = "manhours"
    const val SEC_CALCULATORS = "calculators"
    const val SEC_DOCGEN = "docgen"
    const val SEC_SETTINGS = "settings"
    const val SEC_GUIDED = "guided"
    const val SEC_INVESTIGATION = "investigation"
    const val SEC_PLANNER = "planner"
    const val SEC_COMPANION = "companion"
    const val SEC_CRANE = "crane_rigging"
    const val SEC_FIRE = "fire_watch"
    const val SEC_CONFINED = "confined_space"
    const val SEC_SCAFFOLD_BOOKS = "scaffold_books"
    // Tool sections (each opens a panel).
    const val SEC_WIND = "wind"
    const val SEC_LUX = "lux"
    const val SEC_SCAFFOLD_HEIGHT = "scaffold_height"
    const val SEC_EXCAVATION_DEPTH = "excavation_depth"
    const val SEC_SCAFFOLD_CHECK = "scaffold_check"
    const val SEC_NOISE = "noise"
    const val SEC_LIFTING = "lifting_calculator"
    const val SEC_SUPPORT = "supporting_attachments"
    const val SEC_SCAFFOLDING = "scaffolding"
    const val SEC_STANDARDS = "standards"
    const val SEC_LEADERSHIP = "leadership_reports"
    const val SEC_SCORECARD = "scorecard_reports"
    const val SEC_PHOTO_GALLERY = "photo_gallery"
    const val SEC_WEEKLY_HSE = "weekly_hse_report"      // reports folder: WEEKLY_HSE
    const val SEC_MONTHLY_STATS = "monthly_stats_report" // reports folder: MONTHLY_STATS
    const val SEC_GENERATE_REPORTS = "generate_reports"
    const val SEC_MONTHLY_PLANNER = "monthly_planner"    // formats panel: MONTHLY
    const val SEC_SITE_TOOLS = "site_tools"
    const val SEC_ABOUT = "about"

    /**
     * Hand-written entries come first, then one generated entry per house format and one per
     * document type. House formats open panel 300 plus the format's index in
     * HouseRoutes.MENU_FORMAT_IDS, the same panel the monthly planner entry computes for
     * "MONTHLY". Document types open 100 plus their position, so RAMS is 100, JSA 101 and
     * Trainings 106. Keywords repeat across entries ("library" appears in several), and each
     * matching entry gives its own hit; entries of equal rank keep this list order because
     * sortedBy is stable.
     */
    val SECTIONS: List<SectionDef> = listOf(
        SectionDef(SEC_OBSERVATIONS, Target.Register, listOf("register", "findings", "safety observations")),
        SectionDef(SEC_INSPECTIONS, Target.House("INSPECTIONS"), listOf("inspection", "checklist", "frm-0005")),
        SectionDef(SEC_INCIDENTS, Target.House("INCIDENTS"), listOf("incident", "accident", "near miss")),
        SectionDef(SEC_DRILLS, Target.House("DRILLS"), listOf("drill", "emergency drill", "evacuation", "frm-0008")),
        SectionDef(SEC_CAMPAIGNS, Target.House("CAMPAIGNS"), listOf("campaign", "good practice", "housekeeping")),
        SectionDef(SEC_PRESENTATIONS, Target.House("PRESENTATIONS"), listOf("presentation", "slides", "pptx", "training material")),
        SectionDef(SEC_DOCUMENTS, Target.House("DOCUMENTS"), listOf("documents", "library", "generated documents")),
        SectionDef(SEC_REPORTS, Target.Activity("reports"), listOf("reports", "report", "folders", "scorecard", "leadership", "tour", "weekly scorecard")),
        SectionDef(SEC_GENERATE_REPORTS, Target.Activity("generate_reports"), listOf("generate reports", "generate", "create report", "new report", "make report")),
        SectionDef(SEC_REPORT_LIBRARY, Target.Activity("report_library"), listOf("report library", "library", "saved reports", "search report", "my reports")),
        SectionDef(SEC_REPORT_STUDIO, Target.Activity("report_studio"), listOf("report studio", "studio", "generate reports", "create reports")),
        SectionDef(SEC_DOCUMENT_STUDIO, Target.Activity("document_studio"), listOf("document studio", "studio", "generate documents", "create documents", "risk assessment", "jsa")),
        SectionDef(SEC_DOCUMENT_VAULT, Target.Activity("document_vault"), listOf("document vault", "vault", "saved documents", "my documents", "scans", "edited pdf")),
        SectionDef(SEC_DOCUMENTS_BOX, Target.Activity("documents_box"), listOf("documents", "files", "pdf", "document box")),
        SectionDef(SEC_PDF_EDITOR, Target.Activity("pdf_editor"), listOf("pdf", "edit pdf", "pdf editor", "compress", "sign", "signature", "annotate", "merge pdf")),
        SectionDef(SEC_SCANNER, Target.Activity("scanner"), listOf("scan", "scanner", "document scan", "scan document")),
        SectionDef(SEC_KNOWLEDGE_CORNER, Target.Activity("knowledge_corner"), listOf("knowledge", "knowledge corner", "corner", "books", "learning", "library")),
        SectionDef(SEC_CRANE, Target.Activity("crane_rigging"), listOf("crane", "rigging", "rigger", "lifting", "rigging signals", "crane safety")),
        SectionDef(SEC_FIRE, Target.Activity("fire_watch"), listOf("fire", "fire watcher", "fire warden", "banksman", "hot work", "fireman")),
        SectionDef(SEC_CONFINED, Target.Activity("confined_space"), listOf("confined", "confined space", "entry", "vessel", "tank entry")),
        SectionDef(SEC_SCAFFOLD_BOOKS, Target.Activity("scaffold_books"), listOf("scaffolding book", "scaffold book", "books", "my books", "standards book")),
        SectionDef(SEC_WEEKLY_HSE, Target.Folder("WEEKLY_HSE"), listOf("weekly hse", "weekly report", "weekly summary", "hse report", "report")),
        SectionDef(SEC_MONTHLY_STATS, Target.Folder("MONTHLY_STATS"), listOf("monthly statistics", "statistical report", "statistics", "monthly report", "stats", "report")),
        SectionDef(SEC_MONTHLY_PLANNER, Target.Panel(300 + HouseRoutes.MENU_FORMAT_IDS.indexOf("MONTHLY")), listOf("monthly planner", "planner", "monthly plan", "plan")),
        SectionDef(SEC_SUPPORT, Target.Panel(46), listOf("supporting attachments", "attachments", "attach", "format library", "my formats", "stored formats", "supporting", "library")),
        SectionDef(SEC_SCAFFOLDING, Target.Activity("scaffolding"), listOf("scaffold", "scaffolding", "catalogue")),
        SectionDef(SEC_STANDARDS, Target.House("STANDARDS"), listOf("standards", "iso 45001", "osha", "nebosh", "questions", "qa")),
        SectionDef(SEC_SITE_TOOLS, Target.Activity("site_tools"), listOf("site tools", "tools", "field tools")),
        SectionDef(SEC_CALCULATORS, Target.Activity("calculators"), listOf("calculator", "calculators", "incident rate", "ltifr", "trir", "severity rate")),
        SectionDef(SEC_CV, Target.Activity("cv_builder"), listOf("cv", "resume", "curriculum vitae")),
        SectionDef(SEC_PROFILE, Target.Activity("profile"), listOf("profile", "my profile", "officer")),
        SectionDef(SEC_MANHOURS, Target.Manhours, listOf("manhours", "manpower", "safe manhours", "hours", "lti")),
        SectionDef(SEC_DOCGEN, Target.Activity("docgen"), listOf("generator", "generate document", "ai document", "write")),
        SectionDef(SEC_SETTINGS, Target.Activity("settings"), listOf("settings", "theme", "language", "preferences")),
        SectionDef(SEC_GUIDED, Target.Panel(15), listOf("open observation", "closeout", "guided", "new observation")),
        SectionDef(SEC_INVESTIGATION, Target.Panel(4), listOf("investigation", "incident investigation", "frm-0011")),
        SectionDef(SEC_HOUSE_FORMATS, Target.Panel(17), listOf("house formats", "formats", "templates", "house")),
        SectionDef(SEC_PLANNER, Target.Panel(29), listOf("assistant", "ai assistant", "planner", "monthly plan", "reminder", "plan")),
        SectionDef(SEC_COMPANION, Target.Panel(30), listOf("companion", "meeting", "minutes", "recording", "ai companion")),
        // Tool tiles.
        SectionDef(SEC_WIND, Target.Panel(33), listOf("wind", "weather", "anemometer", "gusts", "lifting limit", "live wind")),
        SectionDef(SEC_LUX, Target.Panel(34), listOf("lux", "light", "lighting", "illumination", "meter")),
        SectionDef(SEC_SCAFFOLD_HEIGHT, Target.Panel(35), listOf("scaffold", "height", "platform", "measure", "work at height")),
        SectionDef(SEC_EXCAVATION_DEPTH, Target.Panel(36), listOf("excavation", "depth", "trench", "digging", "measure")),
        SectionDef(SEC_SCAFFOLD_CHECK, Target.Panel(37), listOf("scaffold", "check", "inspection", "components", "checklist")),
        SectionDef(SEC_NOISE, Target.Panel(38), listOf("noise", "sound", "decibel", "db", "hearing", "ear protection", "meter")),
        SectionDef(SEC_LIFTING, Target.Panel(39), listOf("lift", "lifting", "crane", "sling", "rigging", "boom", "load", "swl", "tension", "hoist")),
        SectionDef(SEC_ABOUT, Target.Panel(14), listOf("about", "version", "developer", "app info"))
    ) +
        // House formats: one section per format id, opening panel 300 + its index.
        HouseRoutes.MENU_FORMAT_IDS.mapIndexed { i, id ->
            SectionDef(hfKey(id), Target.Panel(300 + i), listOf(id.lowercase(Locale.US), "format"))
        } +
        // Document types: one section per type, opening panel 100 + its index.
        listOf(
            "RAMS" to listOf("rams", "risk assessment", "method statement"),
            "JSA" to listOf("jsa", "job safety analysis"),
            "TBT" to listOf("tbt", "toolbox talk", "toolbox"),
            "Plans" to listOf("hse plan", "plans", "plan"),
            "Procedures" to listOf("procedure", "procedures"),
            "Inductions" to listOf("induction", "inductions", "orientation"),
            "Trainings" to listOf("training", "trainings")
        ).mapIndexed { i, (type, keywords) ->
            SectionDef(docKey(type), Target.Panel(100 + i), keywords)
        }

    // --- Key helpers ---
    fun hfKey(formatId: String) = "hf:$formatId"
    /**
     * Builds the section key for a document type, e.g. docKey("JSA") gives "doc:JSA"; with hfKey's
     * "hf:" prefix this keeps generated keys apart from the plain section keys, so sectionNames
     * needs entries under these prefixed keys to give them titles.
     */
    fun docKey(docKey: String) = "doc:$docKey"

    // --- Result model ---
    data class Hit(val group: String, val key: String, val title: String, val sub: String, val rank: Int)
    /** Where a searchable section opens. */
    sealed class Target {
        /**
         * Only Panel carries a numeric id; the other variants carry a string, or nothing for
         * Register and Manhours. search itself never reads a target; it returns only the section
         * key.
         */
        data class Panel(val panelId: Int) : Target()
        data class Activity(val key: String) : Target()
        object Register : Target()
        data class Folder(val reportType: String) : Target()
        data class House(val tileKey: String) : Target()
        object Manhours : Target()
    }
    /**
     * keywords default to empty, in which case only the translated name can match.
     */
    data class SectionDef(val key: String, val target: Target, val keywords: List<String> = emptyList())

    /** Match rank of `field` for `query` (both trimmed+lowercased): 0 equal, 1 startsWith, 2 contains, null no match. */
    fun rankOf(query: String, field: String): Int? {
        /**
         * Both sides are lowercased with Locale.US so the result does not vary with the device
         * locale.
         */
        val q = query.trim().lowercase(Locale.US)
        val f = field.trim().lowercase(Locale.US)
        /**
         * A blank query or field never matches, which is why a section with no translated name
         * cannot match on its name.
         */
        if (q.isEmpty() || f.isEmpty()) return null
        if (f == q) return 0
        /**
         * Example: query "Fire" against "Fire watcher" becomes "fire" and "fire watcher", so this
         * returns 1.
         */
        if (f.startsWith(q)) return 1
        // Word-level start: a query matching any field WORD is a precise match (not a loose
        // substring), so e.g. "جدد" matches the word "جددی" in "تحقیق حادثۀ جددی".
        val words = f.split(Regex("[^\\p{L}\\p{N}]+"))
        if (words.any { it.startsWith(q) }) return 1
        /**
         * Only reached when no word starts with the query, e.g. "atch" inside "fire watcher" ranks
         * 2.
         */
        if (f.contains(q)) return 2
        return null
    }

    /**
     * Lowest score across all fields, so one exact field beats any number of partial ones; null
     * when no field matches, which makes the record drop out of its group.
     */
    private fun bestRank(query: String, fields: List<String>): Int? =
        fields.mapNotNull { rankOf(query, it) }.minOrNull()

    /** Run the search. `sectionNames` maps section key -> its display string (used as the hit title).
     *  `typeLabel` gives each report's type label. Capped at [MAX_RESULTS]. */
    fun search(
        query: String,
        sectionNames: Map<String, String>, // sectionKey -> display name
        reports: List<GeneratedReport>,
        documents: List<GeneratedReport>,
        observations: List<Observation>,
        projectName: (String?) -> String,
        typeLabel: (GeneratedReport) -> String
    ): List<Hit> {
        // Checked on the raw query; rankOf trims again, so spaces around a real query do not
        // change any score.
        if (query.isBlank()) return emptyList()
        // Groups are appended in sequence and only truncated at the end.
        val out = ArrayList<Hit>()

        // SECTIONS (rank: name vs query, or keywords [+1] for aliases)
        SECTIONS.mapNotNull { def ->
            val t = sectionNames[def.key].orEmpty()
            // An empty name from a missing map entry gives null here.
            val nameRank = rankOf(query, t)
            val keyRank = def.keywords.mapNotNull { rankOf(query, it) }.minOrNull()
            when {
                // When both match, the keyword rank is taken without the +1, so an exact keyword
                // (0) beats a name prefix match (1).
                nameRank != null && keyRank != null -> Hit(GROUP_SECTIONS, def.key, t, "", minOf(nameRank, keyRank))
                nameRank != null -> Hit(GROUP_SECTIONS, def.key, t, "", nameRank)
                // Keyword-only hits are demoted by one: an exact keyword ranks 1 and a keyword
                // substring ranks 3, placing them after name matches of the same kind. The title
                // is still the translated name, which may be empty.
                keyRank != null -> Hit(GROUP_SECTIONS, def.key, t, "", keyRank + 1)
                else -> null
            }
        }.sortedBy { it.rank }.let { out += it }

        // REPORTS: title-like fields + date fields; rank min; sub = joined dedup metadata; best rank first, then newest
        reports.mapNotNull { r ->
            val proj = projectName(r.projectId)
            // A blank title falls back to the file name for both display and matching.
            val title = r.title.ifBlank { r.fileName }
            // The generation time is searched in three renderings, so a date typed in any of those
            // forms can match.
            val fields = listOf(title, r.fileName, r.formatName, typeLabel(r), proj,
                Dates.dayOf(r.generatedAt), Dates.stampOf(r.generatedAt), HomeInfo.dateText(r.generatedAt))
            // Records with no matching field are dropped.
            val rank = bestRank(query, fields) ?: return@mapNotNull null
            // Blank parts are removed and repeats collapsed before joining, so a type label and
            // format name that are both "Weekly" appear once in the subtitle.
            val sub = listOf(typeLabel(r), r.formatName, proj, Dates.dayOf(r.generatedAt))
                .filter { it.isNotBlank() }.distinct().joinToString(" · ")
            // Pairs each hit with its timestamp for the newest-first pre-sort; the following
            // stable sortedBy on rank keeps that order within each rank.
            Hit(GROUP_REPORTS, r.id, title, sub, rank) to r.generatedAt
        }.sortedByDescending { it.second }.sortedBy { it.first.rank }.map { it.first }.let { out += it }

        // DOCUMENTS: like reports, with doc type and reference fields
        documents.mapNotNull { r ->
            val proj = projectName(r.projectId)
            // Same fallback and ranking as reports; documents add docType and docRef to the
            // searched fields and show docRef instead of formatName in the subtitle.
            val title = r.title.ifBlank { r.fileName }
            val fields = listOf(title, r.fileName, r.docType, typeLabel(r), r.docRef, proj,
                Dates.dayOf(r.generatedAt), Dates.stampOf(r.generatedAt), HomeInfo.dateText(r.generatedAt))
            val rank = bestRank(query, fields) ?: return@mapNotNull null
            val sub = listOf(typeLabel(r), r.docRef, proj, Dates.dayOf(r.generatedAt))
                .filter { it.isNotBlank() }.distinct().joinToString(" · ")
            // The hit key is the record id, like reports, so the caller can find the matching
            // record.
            Hit(GROUP_DOCUMENTS, r.id, title, sub, rank) to r.generatedAt
        }.sortedByDescending { it.second }.sortedBy { it.first.rank }.map { it.first }.let { out += it }

        // OBSERVATIONS: #itemNo / number / text / element / project
        observations.mapNotNull { o ->
            val numFmt = "#${o.itemNo}"
            val fields = listOf(numFmt, o.itemNo.toString(), o.observationText, o.element, projectName(o.projectId))
            val rank = bestRank(query, fields) ?: return@mapNotNull null
            // Newlines are flattened so a multi-line observation reads as one title line; a blank
            // text falls back to the element.
            val title = o.observationText.replace('\n', ' ').trim().ifBlank { o.element }
            val sub = listOf(numFmt, o.element, projectName(o.projectId), Dates.dayOf(o.createdAt))
                .filter { it.isNotBlank() }.distinct().joinToString(" · ")
            // Observations are ordered newest first by createdAt within each rank, the same way as
            // reports.
            Hit(GROUP_OBSERVATIONS, o.id, title, sub, rank) to o.createdAt
        }.sortedByDescending { it.second }.sortedBy { it.first.rank }.map { it.first }.let { out += it }

        // Truncation keeps the group order, so the cut falls on the later groups first,
        // observations before documents and reports.
        return out.take(MAX_RESULTS)
    }
}
