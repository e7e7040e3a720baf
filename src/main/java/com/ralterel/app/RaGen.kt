package com.ralterel.app

/**
 * Turns model output into an ordered list of [RaRow]s for the Risk
 * Assessment register.
 *
 * The model returns JSON of shape:
 * ```
 * { "title": "...",
 *   "rows": [ { "activity", "hazard", "riskIssue", "existingControls",
 *               "exposed": { "E": bool, "C": bool, "O": bool },
 *               "consequence": 1-5, "likelihood": 1-5,
 *               "improvedControls", "resConsequence": 1-5,
 *               "resLikelihood": 1-5, "followUp", "implemented" } ] }
 * ```
 * ([.parse] also accepts several alternative key names.) The Risk Ranking
 * ([RaRow.riskRanking]) is never model-supplied — it is always computed
 * consequence × likelihood.
 */
object RaGen {

    /** Risk Ranking = consequence × likelihood, or null if either is unrated. */
    fun ranking(consequence: Int, likelihood: Int): Int? =
        if (consequence in 1..5 && likelihood in 1..5) consequence * likelihood else null

    /**
     * Split a free-text "Name — Title" person field.
     * (person, title) — splits on an em / en dash or spaced hyphen.
     */
    fun splitPerson(field: String): Pair<String, String> {
        val s = field.trim()
        if (s.isEmpty()) return "" to ""
        // Spaced forms are tried before bare dashes, so a hyphenated name stays whole and only " -
        // " splits it. For example, "Name — Site Lead" gives ("Name", "Site Lead"), and text with
        // no separator gives (text, "").
        for (sep in listOf(" — ", " – ", " - ", "—", "–")) {
            val i = s.indexOf(sep)
            // i > 0 skips a separator at the very start, so the person part is never empty when a
            // title is found.
            if (i > 0) return s.substring(0, i).trim() to s.substring(i + sep.length).trim()
        }
        return s to ""
    }

    // ---- JSON into typed rows ----

    /** A consequence / likelihood value in 1–5; anything else gives 0 (unrated). */
    private fun scale(v: Any?): Int {
        val n = when (v) {
            is Number -> v.toInt()
            is String -> v.trim().toIntOrNull() ?: return 0
            else -> return 0
        }
        // 0 means unrated, which makes ranking() return null for this pair.
        return if (n in 1..5) n else 0
    }

    /** A person-group exposure flag, tolerant of bool / number / string forms. */
    private fun exposedFlag(v: Any?): Boolean = when (v) {
        is Boolean -> v
        is Number -> v.toDouble() != 0.0
        is String -> {
            val s = v.trim()
            when {
                s.equals("true", true) || s.equals("yes", true) -> true
                // Numeric strings follow the Number rule, so "0" is false and "2" is true. Other
                // words such as "no" are false.
                s.toDoubleOrNull() != null -> s.toDouble() != 0.0
                else -> false
            }
        }
        else -> false
    }

    /**
     * Reads the who-exposed set from whatever shape the model used:
     *   • { "E": true, "C": true, "O": false }  • [ "E", "O" ]  • "E and O"
     */
    private fun exposedOf(v: Any?): Triple<Boolean, Boolean, Boolean> = when (v) {
        is Map<*, *> -> {
            @Suppress("UNCHECKED_CAST")
            val m = v as Map<String, Any?>
            Triple(pick(m, "E", "e", "employees", "Employees"),
                pick(m, "C", "c", "contractors", "Contractors"),
                pick(m, "O", "o", "others", "Others", "public", "Public"))
        }
        is List<*> -> {
            // Items must be exactly E, C or O after trimming and uppercasing, so "Employees"
            // inside a list is not matched.
            val tokens = v.mapNotNull { MiniJson.str(it)?.trim()?.uppercase() }
            Triple(tokens.contains("E"), tokens.contains("C"), tokens.contains("O"))
        }
        is String -> {
            val u = v.uppercase()
            // Any occurrence of the letter counts. "E and O" gives (true, false, true).
            Triple(u.contains("E"), u.contains("C"), u.contains("O"))
        }
        else -> Triple(false, false, false)
    }

    /**
     * The aliases are OR'd, so any one truthy key marks the group exposed.
     */
    private fun pick(m: Map<String, Any?>, vararg keys: String): Boolean =
        keys.any { exposedFlag(m[it]) }

    /**
     * The first alias with a non-empty value wins, and an empty value falls through to the next
     * key.
     */
    private fun text(m: Map<String, Any?>, vararg keys: String): String {
        for (k in keys) {
            val v = MiniJson.str(m[k])?.trim()
            if (!v.isNullOrEmpty()) return v
        }
        return ""
    }

    /**
     * Normalise model output to rows, or null if not valid JSON / no usable
     * rows. [fallbackTitle] is used when the model omits the task title.
     */
    fun parse(output: String, fallbackTitle: String = ""): RaDocument? {
        val obj = AiPrompts.extractJsonObject(DocGen.stripFences(output)) ?: return null
        // "rows" takes precedence over "hazards", and a missing key gives an empty list.
        val rawRows = MiniJson.arr(obj["rows"] ?: obj["hazards"])
        // The cap of 40 applies before the blank-row filter below, so fewer rows may survive.
        val rows = rawRows.take(40).mapNotNull { r ->
            val o = MiniJson.obj(r)
            // Entries that are not objects are dropped.
            if (o.isEmpty()) return@mapNotNull null
            // "exposed" takes precedence over "personExposed".
            val (eE, eC, eO) = exposedOf(o["exposed"] ?: o["personExposed"])
            // Implemented is normalised to "Yes" only for "yes" or "y" in any case. Every other
            // value becomes "".
            RaRow(
                activity = text(o, "activity", "step", "task"),
                hazard = text(o, "hazard"),
                riskIssue = text(o, "riskIssue", "risk", "risk Issue"),
                existingControls = text(o, "existingControls", "existing Controls", "controls"),
                exposedE = eE, exposedC = eC, exposedO = eO,
                consequence = scale(o["consequence"] ?: o["severity"]),
                likelihood = scale(o["likelihood"]),
                improvedControls = text(o, "improvedControls", "improved Controls", "additionalControls"),
                resConsequence = scale(o["resConsequence"] ?: o["residualConsequence"]),
                resLikelihood = scale(o["resLikelihood"] ?: o["residualLikelihood"]),
                followUp = text(o, "followUp", "followUpBy"),
                implemented = text(o, "implemented", "controlsImplemented").let { v ->
                    when { v.equals("yes", true) || v.equals("y", true) -> "Yes"; else -> "" }
                }
            )
        }.filter { it.activity.isNotBlank() || it.hazard.isNotBlank() || it.riskIssue.isNotBlank() }
        // With no usable rows the result is null, never an empty document.
        if (rows.isEmpty()) return null
        // Only the first line of the title is kept, trimmed.
        val title = text(obj, "title", "task").ifBlank { fallbackTitle }
            .lineSequence().firstOrNull()?.trim() ?: ""
        return RaDocument(title, rows)
    }

    /**
     * The register groups hazards under their activity step. Returns every row
     * with its 1-based group number, flagging whether it is the FIRST row of
     * its group.
     */
    fun grouped(rows: List<RaRow>): List<Triple<Int, RaRow, Boolean>> {
        val out = ArrayList<Triple<Int, RaRow, Boolean>>()
        var group = 0
        var prev: String? = null
        for (r in rows) {
            // Case and inner whitespace are ignored, so "Lift  Load" and "lift load" share a
            // group.
            val key = r.activity.trim().replace(Regex("\\s+"), " ").lowercase()
            // A blank activity never starts a group and leaves prev unchanged, so it joins the
            // current group. For example, activities "Lift", "", "lift", "Rig" give groups 1, 1,
            // 1, 2 with first-flags true, false, false, true.
            val newGroup = key.isNotEmpty() && key != prev
            if (newGroup) { group++; prev = key }
            if (group == 0) group = 1 // rows with no activity still number from 1
            // The very first row is always flagged first, even when its activity is blank.
            out.add(Triple(group, r, newGroup || out.isEmpty()))
        }
        return out
    }
}
