package com.ralterel.app

/**
 * Document & Presentation Generator — model output parsing (offline-safe logic).
 *
 * Besides the strict [parse] path this object has [parseSalvage], which
 * re-derives the document from the individually well-formed `sections` /
 * `slides` object-chunks of an output that does not parse as a whole. It also
 * builds the document reference, file-name slug, and neutral
 * type↔section/slide reconciliation.
 */
object DocGen {

    /** Strips a leading ``` / ```json fence and trailing fence if present. */
    fun stripFences(text: String): String {
        // Trimming first lets a fence preceded by blank lines or spaces still be detected.
        var t = text.trim()
        if (t.startsWith("```")) {
            // Everything up to the first newline is dropped, so a language tag such as "```json"
            // goes with the opening fence; with no newline at all, the opening fence is kept.
            val firstNl = t.indexOf('\n')
            if (firstNl >= 0) t = t.substring(firstNl + 1)
            // The closing fence is removed only when an opening fence was found.
            if (t.endsWith("```")) t = t.substring(0, t.length - 3)
        }
        return t.trim()
    }

    /** A JSON value that should be a list-of-strings → trimmed non-empty strings; a lone string splits on blank lines. */
    private fun strings(v: Any?): List<String> = when (v) {
        is List<*> -> v.mapNotNull { MiniJson.str(it)?.trim() }.filter { it.isNotEmpty() }
        is String  -> v.split(Regex("\n\\s*\n")).map { it.trim() }.filter { it.isNotEmpty() }
        else       -> emptyList()
    }

    private fun parseTable(v: Any?): GenTable? {
        val m = v as? Map<String, Any?> ?: return null
        val headers = strings(m["headers"])
        // A non-list row is dropped, numeric cells become text and other non-strings become "",
        // and rows whose cells are all empty are discarded; a missing or non-list "rows" makes the
        // whole table null, even with headers.
        val rows = (m["rows"] as? List<*>)?.mapNotNull { r ->
            (r as? List<*>)?.map { it.let { c -> MiniJson.str(c) ?: (c as? Number)?.toString() ?: "" }.trim() }
        }?.filter { r -> r.any { it.isNotEmpty() } } ?: return null
        // Here rows is never null, so this only rejects a table with no headers and no non-empty
        // rows.
        if (headers.isEmpty() && rows.isEmpty()) return null
        // A column is a redundant duplicate if its header is non-blank and equals
        // the previous column's header, and for every row its cell either matches
        // the previous column's cell or is blank. Drop those.
        fun isDupCol(i: Int) = headers[i].isNotBlank() &&
            headers[i] == headers[i - 1] &&
            rows.all { r ->
                val c = r.getOrElse(i) { "" }
                // A row shorter than the header counts the missing cells as blank, so it never
                // blocks the drop.
                val p = r.getOrElse(i - 1) { "" }
                c.isBlank() || c == p
            }
        // Column 0 is never dropped, and with no headers nothing is. Each column is compared with
        // the original previous column, so headers [A, A, A] with cells [x, x, ""] drop columns 1
        // and 2, leaving one A column.
        val dupCols = (1 until headers.size).filter { isDupCol(it) }.toHashSet()
        if (dupCols.isEmpty()) return GenTable(headers, rows)
        val newHeaders = headers.filterIndexed { i, _ -> i !in dupCols }
        val newRows    = rows.map { row -> row.filterIndexed { i, _ -> i !in dupCols } }
        return GenTable(newHeaders, newRows)
    }

    // ─── Full document parse ─────────────────────────────────────────────────

    /**
     * Parse the model's JSON into a [GenDocument], or null if structurally unusable.
     * Be tolerant of field naming variation the small model might use.
     */
    fun parse(output: String): GenDocument? {
        val text = stripFences(output)
        val obj = AiPrompts.extractJsonObject(text) ?: return null

        var title = (MiniJson.str(obj["title"]) ?: "").trim()

        // The cap of 40 applies before empty items are filtered out, so unusable entries still
        // count toward it.
        val sections = MiniJson.arr(obj["sections"]).take(40).mapNotNull { s ->
            val m = MiniJson.obj(s)
            if (m.isEmpty()) return@mapNotNull null
            val heading    = (MiniJson.str(m["heading"]) ?: MiniJson.str(m["title"]) ?: "").trim()
            val paragraphs = strings(m["paragraphs"] ?: m["body"] ?: m["content"])
            val bullets    = strings(m["bullets"] ?: m["points"])
            val table      = parseTable(m["table"])
            if (heading.isBlank() && paragraphs.isEmpty() && bullets.isEmpty() && table == null) null
            else GenSection(heading, paragraphs.take(30), bullets.take(40), table)
        }

        val slides = MiniJson.arr(obj["slides"]).take(60).mapNotNull { s ->
            val m = MiniJson.obj(s)
            if (m.isEmpty()) return@mapNotNull null
            val st = (MiniJson.str(m["title"]) ?: MiniJson.str(m["heading"]) ?: "").trim()
            val b  = strings(m["bullets"] ?: m["points"] ?: m["content"])
            if (st.isBlank() && b.isEmpty()) null else GenSlide(st, b.take(20))
        }

        // A title alone is not a document; at least one usable section or slide is required.
        if (sections.isEmpty() && slides.isEmpty()) return null
        if (title.isBlank()) {
            // The first section heading wins if non-blank; otherwise the first slide's title is
            // used as it stands.
            title = sections.firstOrNull()?.heading?.ifBlank { null }
                ?: slides.firstOrNull()?.title
                ?: "Untitled Document"
        }
        return GenDocument(title = title, sections = sections, slides = slides)
    }

    // ─── Salvage path (truncated / invalid output) ───────────────────────────

    /**
     * Re-derives a [GenDocument] from a broken output by parsing the top-level
     * `"sections"` / `"slides"` arrays object-by-object; chunks that don't parse
     * are skipped.
     */
    fun parseSalvage(output: String): GenDocument? {
        val text = stripFences(output)
        val title = AiPrompts.salvageStringField(text, "title")?.trim().orEmpty()

        fun salvageArray(key: String, limit: Int): List<Map<String, Any?>> {
            // The limit is applied to raw chunks before parsing, so chunks that fail to parse
            // still use up the 40/60 budget.
            return scanArrayObjects(text, key).take(limit).mapNotNull { chunk ->
                runCatching { MiniJson.obj(MiniJson.parse(chunk)) }.getOrNull()
            }
        }
        val sections = salvageArray("sections", 40)
            .mapNotNull(::sectionOf)
        val slides = salvageArray("slides", 60)
            .mapNotNull(::slideOf)
        if (sections.isEmpty() && slides.isEmpty()) return null
        val resolvedTitle = title.ifBlank {
            sections.firstOrNull()?.heading?.ifBlank { null }
                ?: slides.firstOrNull()?.title
                ?: "Untitled Document"
        }
        return GenDocument(title = resolvedTitle, sections = sections, slides = slides)
    }

    /**
     * Same field aliases and caps as the inline section logic in parse; keep the two in step.
     */
    private fun sectionOf(item: Any?): GenSection? {
        val m = MiniJson.obj(item)
        if (m.isEmpty()) return null
        val heading    = (MiniJson.str(m["heading"]) ?: MiniJson.str(m["title"]) ?: "").trim()
        val paragraphs = strings(m["paragraphs"] ?: m["body"] ?: m["content"])
        val bullets    = strings(m["bullets"] ?: m["points"])
        val table      = parseTable(m["table"])
        return if (heading.isBlank() && paragraphs.isEmpty() && bullets.isEmpty() && table == null) null
        else GenSection(heading, paragraphs.take(30), bullets.take(40), table)
    }

    /**
     * Same field aliases and 20-bullet cap as the inline slide logic in parse; keep the two in
     * step.
     */
    private fun slideOf(item: Any?): GenSlide? {
        val m = MiniJson.obj(item)
        if (m.isEmpty()) return null
        val t = (MiniJson.str(m["title"]) ?: MiniJson.str(m["heading"]) ?: "").trim()
        val b = strings(m["bullets"] ?: m["points"] ?: m["content"])
        return if (t.isBlank() && b.isEmpty()) null else GenSlide(t, b.take(20))
    }

    /**
     * Scans `<key> : [ {...}, {...}, ... ]` and returns each complete
     * `{...}` object chunk (string-literal and brace-depth aware). Stops at the
     * array's close, at any element that isn't an object, or where nesting never
     * balances (a truncated final object is skipped rather than guessed at).
     */
    private fun scanArrayObjects(text: String, key: String): List<String> {
        val out = mutableListOf<String>()
        // The first quoted occurrence of the key anywhere in the text is used, whatever its
        // nesting.
        val keyIdx = text.indexOf("\"$key\"")
        if (keyIdx < 0) return out
        val open = text.indexOf('[', keyIdx)
        if (open < 0) return out
        var i = open + 1
        val n = text.length
        while (i < n) {
            // Skip element separators / whitespace; stop at the array's close.
            while (i < n && (text[i].isWhitespace() || text[i] == ',')) i++
            if (i >= n || text[i] == ']') break
            // Only objects are collected; a bare string or number ends the scan rather than being
            // skipped.
            if (text[i] != '{') break // unexpected → give up the rest
            // Scan to the matching close brace for this object.
            var depth = 0; var inStr = false; var esc = false; var j = i; var end = -1
            while (j < n) {
                val c = text[j]
                if (inStr) {
                    if (esc) esc = false
                    else if (c == '\\') esc = true
                    else if (c == '"') inStr = false
                } else {
                    when (c) {
                        '"' -> inStr = true
                        '{' -> depth++
                        '}' -> { depth--; if (depth == 0) { end = j; break } }
                    }
                }
                j++
            }
            if (end < 0) break // unbalanced → truncated object, skip it
            out.add(text.substring(i, end + 1))
            i = end + 1
        }
        return out
    }

    // ─── Document-tight reconciliation (neutral, no type-specific defaults) ──

    /**
     * DOCX view: explicit sections as-is; otherwise derive from slides
     * (title→heading, bullets→bullets). Never fabricates a body.
     */
    fun asSections(doc: GenDocument): List<GenSection> =
        if (doc.sections.isNotEmpty()) doc.sections
        else doc.slides.map { s -> GenSection(heading = s.title, bullets = s.bullets) }

    /**
     * PPTX view (mirror of [asSections]): explicit slides as-is; otherwise each
     * section becomes a slide (heading→title, paragraphs+bullets→bullets, a
     * table flattened into rows). Never fabricates content.
     */
    fun asSlides(doc: GenDocument): List<GenSlide> {
        if (doc.slides.isNotEmpty()) return doc.slides
        return doc.sections.map { s ->
            val b = mutableListOf<String>()
            b += s.paragraphs
            b += s.bullets
            s.table?.let { t ->
                if (t.headers.isNotEmpty()) b += t.headers.joinToString(" — ")
                // Blank cells are dropped before joining, so ["Fall", "", "Harness"] becomes "Fall
                // — Harness".
                t.rows.forEach { r -> b += r.filter { it.isNotBlank() }.joinToString(" — ") }
            }
            // A row whose cells are all blank joins to "" and is removed here.
            GenSlide(title = s.heading, bullets = b.filter { it.isNotBlank() })
        }
    }

    // ─── Document reference / file naming ────────────────────────────────────

    /** `<prefix>-001` — zero-padded, uses the document type's prefix. */
    fun docRef(typeKey: String, seq: Int): String =
        "${DocTypes.info(typeKey).prefix}-${seq.coerceAtLeast(1).toString().padStart(3, '0')}"

    /**
     * Returns the next sequence number for [typeKey]-type documents: one more
     * than the highest number found among [existingRefs] carrying the type's
     * prefix, or 1 if there is none.
     */
    fun nextSeq(existingRefs: List<String>, typeKey: String): Int {
        // Only a suffix that is a whole integer counts: "<prefix>-012" gives 12, while
        // "<prefix>-012a" is ignored.
        val prefix = DocTypes.info(typeKey).prefix + "-"
        val max = existingRefs.mapNotNull { ref ->
            if (!ref.startsWith(prefix)) null
            else ref.substring(prefix.length).toIntOrNull()
        }.maxOrNull() ?: 0
        return max + 1
    }

    /**
     * Canonical filename: `<docRef>_<TitleSlug>_<stamp>.<format>`.
     * The slug is the sanitised document title; a blank title degrades to
     * "Document", a blank docRef to "DOC".
     */
    fun fileName(doc: GenDocument, format: String, stamp: String): String {
        // A title that sanitises to nothing still yields a non-empty name segment.
        val slug = ReportFiles.sanitise(doc.title).ifBlank { "Document" }
        val ref = ReportFiles.sanitise(doc.docRef).ifBlank { "DOC" }
        return "${ref}_${slug}_$stamp.${DocFormats.normalize(format)}"
    }

}
