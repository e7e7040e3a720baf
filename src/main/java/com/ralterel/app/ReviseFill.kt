package com.ralterel.app

/**
 * Revises an already-generated DOCX or PPTX in place instead of rebuilding it
 * from scratch.
 *
 * The document that was already built is taken as it is, and only what the
 * follow-up asks for is changed: a title, a title size, a "change X to Y", or a
 * picture in an existing slot. A request for a different kind of file (a PDF
 * book) gets a refusal instead of a new generation. Every edit works on the
 * parts of the file that already exist, so the photos, the format and the
 * structure stay as they were, and the result must still pass the overflow (G8)
 * and shared format (G1–G7) gates before a byte is handed back.
 *
 * A plain rename, a size tweak or an explicit "change X to Y" needs no AI call;
 * anything else is handed to the model once, with an optional repair re-ask.
 */
object ReviseFill {

    /** The generated document a follow-up can change in place. Keeping the built
     *  bytes (not just templates) is what makes a revision cheap and safe — the
     *  parts that already carry the photos, fields and design are never touched. */
    data class ReviseSession(
        val originalInstruction: String,
        val builtBytes: ByteArray,
        val format: String,
        val sampleName: String,
        val sampleBytes: ByteArray,
        val docTitle: String,
        /** The photos attached at generation, carried along so a revision can put
         *  one into a picture slot the original document already has. */
        val photoBytes: List<ByteArray> = emptyList(),
        val profile: ReviseProfile.Values = ReviseProfile.fresh(),
    ) {
        /**
         * The next turn keeps the original instruction, sample and photos, and swaps in the new
         * bytes, title and profile.
         */
        fun next(built: ByteArray, title: String, profile: ReviseProfile.Values) =
            copy(builtBytes = built, docTitle = title, profile = profile)
    }

    /** One concrete in-place change derived from the follow-up. */
    data class ReviseEdit(
        val kind: String,            // "replace" | "title" | "titleSize" | "photo" | "hd"
        val find: String = "",
        val replace: String = "",
        val titleSizeDeltaPt: Double = 0.0,   // +2 bigger, -2 smaller
        val photoSlide: Int = 1,             // 1-based
        val photoIndex: Int = 0,             // 0-based into photoBytes
    )

    /**
     * bytes is null whenever any edit failed, the repack failed or the paragraph count moved.
     */
    data class ReviseApplied(
        val bytes: ByteArray?,
        val applied: Int,
        val failures: List<String>,
        val notes: List<String>,
    )

    data class ReviseResult(
        val outcome: UniversalFill.UOutcome,
        val edits: List<ReviseEdit>,
        val newTitle: String,
        val notes: List<String>,
        val aiCalls: Int,
        val learnedProfile: ReviseProfile.Values,
    )

    // ── 1. Validate — is there anything to revise? ─────────────────────────────

    /** A follow-up cannot be revised when there is nothing to revise. */
    fun validateSession(session: ReviseSession): String? {
        /**
         * Checked in this order, so a session with neither instruction nor bytes reports the
         * missing instruction.
         */
        if (session.originalInstruction.isBlank())
            return "there is no original instruction to revise from — generate the document first"
        if (session.builtBytes.isEmpty())
            return "there is no generated document to revise — generate the document first"
        if (session.format != "docx" && session.format != "pptx")
            return "this document cannot be revised in place (${session.format} has no in-place editor)"
        // A session whose "built" file is byte-identical to a sample never really
        // generated — there is nothing of the document to change.
        if (session.sampleBytes.isNotEmpty() && session.builtBytes.contentEquals(session.sampleBytes))
            return "the generated document is identical to the attached file — there is nothing to revise"
        return null
    }

    fun validateFollowUp(followUp: String): String? =
        if (followUp.isBlank()) "write what to change first" else null

    // ── 2. Does the follow-up actually ask for a different container? ─────────

    /**
     * A request to MAKE a different kind of file than the one in front of us —
     * a PDF or a book — is not a revision: it needs a new generation. Detected
     * from "pdf"/"book" together with a make/turn/convert/instead verb, so a
     * stray "book" alone does not trip it.
     */
    fun wantsNewContainer(followUp: String): Boolean {
        // The spaces on both ends let a word at the very start or end of the follow-up match " pdf
        // " or " book ". Only whitespace-bounded words count, so "pdf," or "book." is not seen as
        // the word.
        val n = " " + followUp.lowercase() + " "
        val target = n.contains(" pdf ") || n.contains(" book ")
        val verb = n.contains(" make ") || n.contains(" turn ") ||
            n.contains(" convert ") || n.contains(" instead ")
        return target && verb
    }

    // ── 3. The document's own text, read from the built bytes themselves ──────

    internal fun xmlEsc(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * "&amp;" is decoded last so that an escaped entity stays literal. For example, "&amp;lt;"
     * becomes "&lt;", not "<".
     */
    internal fun xmlUnesc(s: String): String = s
        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
        .replace("&amp;", "&")

    /**
     * The optional group needs whitespace or ">" right after the tag name, so "<w:tab/>" and
     * "<w:tbl>" are not read as text runs and "<w:pPr>" is not read as a paragraph. A self-closing
     * "<w:t/>" is never matched.
     */
    private val DOCX_RUN_RE = Regex("""<w:t(?:\s[^>]*)?>([^<]*)</w:t>""")
    /**
     * DOT_MATCHES_ALL lets a paragraph span line breaks. The lazy ".*?" stops at the first closing
     * tag, so each match is one paragraph.
     */
    private val DOCX_PARA_RE = Regex("""<w:p(?:\s[^>]*)?>.*?</w:p>""", RegexOption.DOT_MATCHES_ALL)
    private val PPTX_RUN_RE = Regex("""<a:t(?:\s[^>]*)?>([^<]*)</a:t>""")
    private val PPTX_PARA_RE = Regex("""<a:p(?:\s[^>]*)?>.*?</a:p>""", RegexOption.DOT_MATCHES_ALL)

    /** All visible text in a DOCX body paragraph, in run order. */
    private fun docxParaText(paraXml: String): String =
        DOCX_RUN_RE.findAll(paraXml).joinToString("") { xmlUnesc(it.groupValues[1]) }

    /** Concatenated visible text in a PPTX paragraph, in run order. */
    private fun pptxParaText(paraXml: String): String =
        PPTX_RUN_RE.findAll(paraXml).joinToString("") { xmlUnesc(it.groupValues[1]) }

    /**
     * The document's readable text, in document order, read out of the BUILT
     * bytes: DOCX body paragraphs then header/footer runs, or PPTX paragraphs
     * slide by slide. Empty when the bytes cannot be unzipped.
     */
    fun builtTexts(bytes: ByteArray, format: String): List<String> {
        // Unreadable bytes give an empty list rather than an error, so the prompt and the gates
        // just see no text.
        val parts = runCatching { OverflowMeasure.unzipParts(bytes) }.getOrNull() ?: return emptyList()
        val out = ArrayList<String>()
        when (format) {
            "docx" -> {
                parts["word/document.xml"]?.decodeToString()?.let { xml ->
                    for (m in DOCX_PARA_RE.findAll(xml)) out += docxParaText(m.value)
                }
                // Header and footer text is added run by run, not paragraph by paragraph, after
                // all body paragraphs.
                parts.filterKeys { (it.startsWith("word/header") || it.startsWith("word/footer")) && it.endsWith(".xml") }
                    .forEach { (_, b) ->
                        for (m in DOCX_RUN_RE.findAll(b.decodeToString())) out += xmlUnesc(m.groupValues[1])
                    }
            }
            "pptx" -> {
                // Slides are ordered by their number, so slide10 follows slide9, where string
                // order would put it after slide1.
                parts.keys.filter { it.matches(Regex("ppt/slides/slide\\d+\\.xml")) }
                    .sortedBy { Regex("slide(\\d+)\\.xml").find(it)?.groupValues?.get(1)?.toIntOrNull() ?: 0 }
                    .forEach { name ->
                        val xml = parts[name]?.decodeToString() ?: return@forEach
                        for (m in PPTX_PARA_RE.findAll(xml)) out += pptxParaText(m.value)
                    }
            }
        }
        return out
    }

    /** The media parts (photo slots) present in the built document, sorted. */
    private fun mediaParts(bytes: ByteArray, format: String): List<String> {
        val parts = runCatching { OverflowMeasure.unzipParts(bytes) }.getOrNull() ?: return emptyList()
        val prefix = if (format == "docx") "word/media/" else "ppt/media/"
        return parts.keys.filter { it.startsWith(prefix) }.sorted()
    }

    // ── 4. Deterministic follow-up edit splitting (no AI call) ────────────────

    /**
     * Splits a follow-up into concrete edits it can apply without any AI call.
     * Handles a plain title rename, a title-size nudge and an explicit
     * "change X to Y". Conservative — anything it cannot read cleanly returns an
     * empty list and the AI path does the splitting.
     */
    fun parseFollowUpEdits(followUp: String, builtTexts: List<String>): List<ReviseEdit> {
        val fu = followUp.trim()
        if (fu.isEmpty()) return emptyList()
        val fl = fu.lowercase()

        // Title rename: "change the title to X", "rename title X", "title should be X"
        Regex(
            """(?i)(?:change|set|make|rename)(?:\s+the)?\s+title\s+(?:to|as)\s+["“”']?(.+?)["“”']?$""" +
                """|(?i)title\s+(?:should be|is)\s+["“”']?(.+?)["“”']?$""" +
                """|(?i)title:\s*["“”']?(.+?)["“”']?$""",
        ).find(fu)?.let { m ->
            val newTitle = (m.groupValues[1].ifBlank { m.groupValues[2].ifBlank { m.groupValues[3] } }).trim()
            // Returning here also skips the size and "change X to Y" checks below. "title should
            // be bigger" therefore goes to the AI path.
            if (newTitle.isNotEmpty()) {
                // A size word read as a title is no rename — left to the AI path.
                if (listOf("bigger", "smaller", "larger").contains(newTitle.lowercase())) return emptyList()
                return listOf(ReviseEdit(kind = "title", replace = newTitle))
            }
        }

        // Title size: "make the title bigger/smaller" — a direct size edit on the
        // title paragraph, no AI call.
        if (fl.contains("title")) {
            when {
                // Any follow-up that mentions "title" and a size word is resized. Growth words are
                // checked first, so one naming both grows.
                fl.contains("bigger") || fl.contains("larger") || fl.contains("increase") || fl.contains("grow") ->
                    return listOf(ReviseEdit(kind = "titleSize", titleSizeDeltaPt = +2.0))
                fl.contains("smaller") || fl.contains("decrease") || fl.contains("shrink") ->
                    return listOf(ReviseEdit(kind = "titleSize", titleSizeDeltaPt = -2.0))
            }
        }

        // Explicit "change X to Y" where X is document text and Y is not.
        Regex("(?i)(?:change|replace)\\s+(.+?)\\s+(?:to|with)\\s+(.+)$").find(fu)?.let { m ->
            val x = m.groupValues[1].trim().trimStart().removePrefix("the ").trim()
            // The title is excluded here because the rename regex above already owns "change the
            // title to …".
            val y = m.groupValues[2].trim()
            if (x.isNotEmpty() && y.isNotEmpty() && !x.equals(y, ignoreCase = true) &&
                !listOf("title", "the title").contains(x.lowercase()) &&
                builtTexts.joinToString("\n").contains(x)
            ) return listOf(ReviseEdit(kind = "replace", find = x, replace = y))
        }

        return emptyList()
    }

    // ── 5. The AI revision prompt (one call, only when no edit split it) ──────

    /** The revision prompt: the instructions, the document's text in order
     *  (trimmed in the middle to fit), and the reply rules. */
    fun buildRevisePrompt(session: ReviseSession, followUp: String): String {
        // Blank paragraphs are dropped so spacer lines do not use up the prompt budget.
        val texts = builtTexts(session.builtBytes, session.format).filter { it.isNotBlank() }
        val bounded = texts.joinToString("\n")
        val head = "Revise the document below. It was generated from this instruction:\n" +
            "\"${session.originalInstruction}\"\n\n" +
            "Follow-up instruction — apply ONLY this change:\n" +
            "\"$followUp\"\n\n" +
            "The document now (its full text, in order):\n"
        // The placeholder stands in when no company name has been learned yet.
        val actor = session.profile.companyName.ifBlank { "[Your Company]" }
        val project = if (session.profile.projectName.isBlank()) "" else
            " The project is ${session.profile.projectName}."
        val isMethodStatement = session.originalInstruction.lowercase().contains("method statement") ||
            session.docTitle.lowercase().contains("method statement")
        val tail = "\n\nReply with ONLY this JSON object, no markdown:\n" +
            "{\"edits\": [{\"find\": \"exact text in the document\", \"replace\": \"new text\"}, " +
            "{\"title\": \"new title text\"}, " +
            "{\"titleSizeDeltaPt\": 2}, " +
            "{\"photoSlide\": 1, \"photoIndex\": 0}, " +
            "{\"hd\": true, \"photoSlide\": 1, \"photoIndex\": 0}]}\n" +
            "Rules: use \"find\"/\"replace\" for text changes — \"find\" must be text that appears in the " +
            "document above, copied exactly. Use \"title\" only to change the document title. Use " +
            "\"titleSizeDeltaPt\" (in points, +2 bigger, -2 smaller) only to change the title size. Use " +
            "\"photoSlide\" (1-based slide) and \"photoIndex\" (0-based photo attached at generation) " +
            "only to put an attached photo in an existing picture slot — never invent a photo. Use " +
            "\"hd\": true with \"photoSlide\"/\"photoIndex\" only to remake the picture in high " +
            "resolution — the new high-resolution picture must already be attached at generation " +
            "(photoIndex points at it); never invent a picture. Keep every number from the original " +
            "instruction exactly, unless the follow-up itself changes that number. Keep " +
            "every photo, every slide, every section and the whole design — change only what the " +
            "follow-up asks for. Keep the actor $actor everywhere.$project" +
            (if (isMethodStatement) " Never add a Risk Assessment section to a method statement." else "") +
            " Write present tense. If the follow-up asks for a different " +
            "file type (for example a PDF book), reply {\"edits\": []} — a new container is not a revision."
        // The whole prompt stays within 20000 characters.
        val slack = 20000 - tail.length
        val body = if (head.length + bounded.length <= slack) bounded else {
            // 60 characters are reserved for the trim marker, and the rest is split between the
            // two ends. With a 1,500-character tail and a 300-character head, slack is 18,500 and
            // keep is (18,500 − 300 − 60) / 2 = 9,070 characters from each end.
            val keep = maxOf(0, (slack - head.length - 60) / 2)
            bounded.take(keep) + "\n\n[... document text trimmed to fit ...]\n\n" + bounded.takeLast(keep)
        }
        return head + body + tail
    }

    /** Read the AI revision reply — the `edits` array. An unparsable reply is a
     *  failure (the caller must not invent edits). */
    private fun parseOnce(s: String): List<ReviseEdit>? {
        val m = runCatching { MiniJson.parse(s) }.getOrNull() ?: return null
        val arr: List<Any?> = when (m) {
            is Map<*, *> -> MiniJson.arr(m["edits"])
            is List<*> -> m
            else -> return null
        }
        return arr.mapNotNull { ed ->
            val e = MiniJson.obj(ed)
            if (e.isEmpty()) return@mapNotNull null
            val find = MiniJson.str(e["find"]) ?: ""
            val replace = MiniJson.str(e["replace"]) ?: ""
            val title = MiniJson.str(e["title"]) ?: ""
            val sizeDelta = MiniJson.num(e["titleSizeDeltaPt"])
            val slide = MiniJson.num(e["photoSlide"]).toInt()
            val idx = MiniJson.num(e["photoIndex"]).toInt()
            // One reply object gives at most one edit. The precedence is title, then size, then
            // hd, then photo, then find/replace, so an object holding both "title" and "find"
            // becomes a title edit.
            when {
                title.isNotBlank() -> ReviseEdit(kind = "title", replace = title)
                sizeDelta != 0.0 -> ReviseEdit(kind = "titleSize", titleSizeDeltaPt = sizeDelta)
                // A photoSlide read as 0 becomes slide 1, the same default as ReviseEdit.
                MiniJson.bool(e["hd"]) -> ReviseEdit(kind = "hd", photoSlide = if (slide == 0) 1 else slide, photoIndex = idx)
                e.containsKey("photoSlide") || e.containsKey("photoIndex") ->
                    ReviseEdit(kind = "photo", photoSlide = if (slide == 0) 1 else slide, photoIndex = idx)
                // A replacement with an empty "replace" is dropped. So is one that differs from
                // "find" only in letter case.
                find.isNotBlank() && replace.isNotBlank() && !find.equals(replace, ignoreCase = true) ->
                    ReviseEdit(kind = "replace", find = find, replace = replace)
                else -> null
            }
        }
    }

    /** Read the AI revision reply. A cut-off reply is repaired once (the missing
     *  ']'/'}' appended) instead of dead-ending. */
    fun parseReviseModel(replyText: String): Triple<List<ReviseEdit>, List<String>, Boolean> {
        // Every bracket in the reply is counted. A positive difference is taken as how many
        // closers a truncated reply lost.
        val openCurly = replyText.count { it == '{' }; val closeCurly = replyText.count { it == '}' }
        val openSquare = replyText.count { it == '[' }; val closeSquare = replyText.count { it == ']' }
        val needCurly = openCurly - closeCurly
        val needSquare = openSquare - closeSquare
        // The third value of the Triple is true only when the reply needed appending or salvaging.
        if (needCurly <= 0 && needSquare <= 0) {
            parseOnce(replyText)?.let { return Triple(it, emptyList(), false) }
            return parseReviseModelSalvage(replyText)
        }
        // All missing "]" are appended before all missing "}". For example, "{"edits":
        // [{"find":"a","replace":"b"}" has 2 "{", 1 "}", 1 "[" and no "]", so "]}" is appended and
        // it parses.
        val repaired = replyText + "]".repeat(maxOf(0, needSquare)) + "}".repeat(maxOf(0, needCurly))
        parseOnce(repaired)?.let {
            return Triple(it, listOf("The AI reply was cut short and repaired."), true)
        }
        return parseReviseModelSalvage(replyText)
    }

    private fun parseOnceSalvage(s: String): List<ReviseEdit>? {
        val m = runCatching { MiniJson.parse(s) }.getOrNull() ?: return null
        val arr: List<Any?> = when (m) {
            is Map<*, *> -> MiniJson.arr(m["edits"])
            is List<*> -> m
            else -> return null
        }
        return arr.mapNotNull { ed ->
            val e = MiniJson.obj(ed)
            if (e.isEmpty()) return@mapNotNull null
            val find = MiniJson.str(e["find"]) ?: ""
            val replace = MiniJson.str(e["replace"]) ?: ""
            val title = MiniJson.str(e["title"]) ?: ""
            val sizeDelta = MiniJson.num(e["titleSizeDeltaPt"])
            val slide = MiniJson.num(e["photoSlide"]).toInt()
            val idx = MiniJson.num(e["photoIndex"]).toInt()
            // The same edit shapes and precedence as parseOnce, applied to the salvaged slice.
            when {
                title.isNotBlank() -> ReviseEdit(kind = "title", replace = title)
                sizeDelta != 0.0 -> ReviseEdit(kind = "titleSize", titleSizeDeltaPt = sizeDelta)
                MiniJson.bool(e["hd"]) -> ReviseEdit(kind = "hd", photoSlide = if (slide == 0) 1 else slide, photoIndex = idx)
                e.containsKey("photoSlide") || e.containsKey("photoIndex") ->
                    ReviseEdit(kind = "photo", photoSlide = if (slide == 0) 1 else slide, photoIndex = idx)
                find.isNotBlank() && replace.isNotBlank() && !find.equals(replace, ignoreCase = true) ->
                    ReviseEdit(kind = "replace", find = find, replace = replace)
                else -> null
            }
        }
    }

    /** Last try: parse the span from the first '{' to the last '}'. */
    private fun parseReviseModelSalvage(replyText: String): Triple<List<ReviseEdit>, List<String>, Boolean> {
        // This drops any text around the JSON, such as a markdown fence or a sentence of prose,
        // and parses only the outermost braces.
        val first = replyText.indexOf('{'); val last = replyText.lastIndexOf('}')
        if (first >= 0 && last > first) {
            val slice = replyText.substring(first, last + 1)
            parseOnceSalvage(slice)?.let { return Triple(it, listOf("The AI reply was cut short and repaired."), true) }
        }
        return Triple(emptyList(), listOf("The AI reply could not be read as a revision."), false)
    }

    // ── 6. Apply edits to the copied document parts (never a render) ──────────

    private fun textPartNames(session: ReviseSession, parts: Map<String, ByteArray>): List<String> =
        if (session.format == "docx") parts.keys.filter {
            it == "word/document.xml" || ((it.startsWith("word/header") || it.startsWith("word/footer")) && it.endsWith(".xml"))
        } else parts.keys.filter { it.matches(Regex("ppt/slides/slide\\d+\\.xml")) }
            .sortedBy { Regex("slide(\\d+)\\.xml").find(it)?.groupValues?.get(1)?.toIntOrNull() ?: 0 }

    private fun runRe(session: ReviseSession): Regex =
        if (session.format == "docx") DOCX_RUN_RE else PPTX_RUN_RE

    private fun paraRe(session: ReviseSession): Regex =
        if (session.format == "docx") DOCX_PARA_RE else PPTX_PARA_RE

    private fun paraText(session: ReviseSession, paraXml: String): String =
        if (session.format == "docx") docxParaText(paraXml) else pptxParaText(paraXml)

    /** Put [newText] into a paragraph: first run carries all the text, every
     *  further run empties itself. XML-escaped; a paragraph with no run gets one. */
    private fun paraWithText(session: ReviseSession, paraXml: String, newText: String): String {
        val re = runRe(session)
        val runs = re.findAll(paraXml).toList()
        if (runs.isEmpty()) {
            // The new run goes just before the paragraph's last closing tag. A fragment without
            // one is returned unchanged.
            val a = if (session.format == "docx") paraXml.lastIndexOf("</w:p>") else paraXml.lastIndexOf("</a:p>")
            if (a < 0) return paraXml
            val run = if (session.format == "docx")
                "<w:r><w:t xml:space=\"preserve\">${xmlEsc(newText)}</w:t></w:r>"
            else "<a:r><a:rPr/><a:t>${xmlEsc(newText)}</a:t></a:r>"
            return paraXml.substring(0, a) + run + paraXml.substring(a)
        }
        var first = true
        // Kotlin calls the replace lambda in match order, so "first" marks the first run only.
        return re.replace(paraXml) { m ->
            if (first) {
                first = false
                if (session.format == "docx") {
                    // Keep the original <w:t …> attributes (xml:space preserves
                    // leading/trailing spaces).
                    val open = m.value.substringBefore(">")
                    // xml:space="preserve" is added when missing, so Word keeps any leading or
                    // trailing spaces in the new text.
                    val o = if (open.contains("xml:space")) "$open>" else "$open xml:space=\"preserve\">"
                    o + xmlEsc(newText) + "</w:t>"
                } else {
                    m.value.substringBefore(">") + ">" + xmlEsc(newText) + "</a:t>"
                }
            } else if (session.format == "docx") "<w:t></w:t>" else "<a:t></a:t>"
        }
    }

    /** Replace [find] with [replace] across one part's runs. Run-local first
     *  (keeps formatting); a match split across runs falls back to rewriting the
     *  paragraph text as one run. Returns the new part and how many places
     *  changed. */
    private fun replaceInPart(session: ReviseSession, part: String, find: String, replace: String): Pair<String, Int> {
        var count = 0
        var s = runRe(session).replace(part) { m ->
            val v = xmlUnesc(m.groupValues[1])
            // Run text is unescaped before the search and escaped again after it, so a find of "A
            // & B" matches a stored "A &amp; B".
            if (!v.contains(find)) m.value else {
                // split counts non-overlapping hits, the same way replace applies them. For
                // example, "a-a-a".split("a") has 4 pieces, which is 3 places.
                count += v.split(find).size - 1
                val open = m.value.substringBefore(">")
                open + ">" + xmlEsc(v.replace(find, replace)) + (if (session.format == "docx") "</w:t>" else "</a:t>")
            }
        }
        // Any run-local hit in this part skips the cross-run pass for the whole part.
        if (count > 0) return s to count
        // Cross-run fallback: rewrite a whole paragraph when its joined text holds
        // the find across a run boundary.
        for (m in paraRe(session).findAll(s).toList().asReversed()) {   // back-to-front keeps offsets valid
            val full = paraText(session, m.value)
            if (full.contains(find)) {
                count += full.split(find).size - 1
                val rebuilt = paraWithText(session, m.value, full.replace(find, replace))
                // range.last is inclusive, hence the +1. Ranges come from the unedited string,
                // which the back-to-front order keeps valid.
                s = s.substring(0, m.range.first) + rebuilt + s.substring(m.range.last + 1)
            }
        }
        return s to count
    }

    /** The title paragraph: the first paragraph whose text is the document title,
     *  else the first non-empty paragraph. */
    private fun titlePara(map: Map<String, ByteArray>, session: ReviseSession): Pair<String, String>? {
        for (name in textPartNames(session, map)) {
            val xml = map[name]?.decodeToString() ?: continue
            for (m in paraRe(session).findAll(xml)) {
                // Both sides are trimmed. A blank docTitle never matches, so such a session goes
                // straight to the fallback loop.
                if (paraText(session, m.value).trim() == session.docTitle.trim() &&
                    session.docTitle.isNotBlank()
                ) return name to m.value
            }
        }
        // Fallback: the first paragraph with any visible text, in the order textPartNames lists
        // the parts.
        for (name in textPartNames(session, map)) {
            val xml = map[name]?.decodeToString() ?: continue
            for (m in paraRe(session).findAll(xml)) {
                if (paraText(session, m.value).isNotBlank()) return name to m.value
            }
        }
        return null
    }

    /** How many paragraphs the document has — the structural fingerprint a
     *  revision must not move. -1 when the bytes cannot be unzipped. */
    private fun countParas(bytes: ByteArray, format: String): Int {
        // -1 marks unreadable bytes. For PPTX, every a:p on every slide is counted, including
        // paragraphs inside tables and shapes.
        val parts = runCatching { OverflowMeasure.unzipParts(bytes) }.getOrNull() ?: return -1
        return if (format == "docx") {
            val xml = parts["word/document.xml"]?.decodeToString() ?: ""
            DOCX_PARA_RE.findAll(xml).count()
        } else {
            parts.keys.filter { it.matches(Regex("ppt/slides/slide\\d+\\.xml")) }
                .sumOf { parts[it]?.decodeToString()?.let { x -> PPTX_PARA_RE.findAll(x).count() } ?: 0 }
        }
    }

    /**
     * Resize the title's text by [deltaPt] points. DOCX carries size in half-
     * points (`w:sz`/`w:szCs`); PPTX in hundredths (`sz=".."`). Clamped to a
     * readable 8–72 pt. Returns the paragraph XML with the new size and the size
     * applied, or null when the paragraph has no run to size.
     */
    fun resizeTitlePara(paraXml: String, deltaPt: Double): Pair<String, Double>? {
        // The format is read from the XML itself ("<w:r" only occurs in DOCX), not from the
        // session.
        if (paraXml.contains("<w:r")) {       // DOCX — size lives in w:sz / w:szCs (half-points)
            val runStart = paraXml.indexOf("<w:r")
            if (runStart < 0) return null
            val firstGt = paraXml.indexOf('>', runStart)
            if (firstGt < 0) return null
            val rPrOpen = paraXml.indexOf("<w:rPr", runStart)
            val rPrEnd = if (rPrOpen >= 0) {
                val gt = paraXml.indexOf('>', rPrOpen)
                if (gt < 0) -1 else if (paraXml[gt - 1] == '/') gt + 1 else {
                    val close = paraXml.indexOf("</w:rPr>", rPrOpen); if (close < 0) -1 else close + "</w:rPr>".length
                }
            } else -1
            // Current size in half-points; default 11 pt (w:sz 22).
            val szRe = Regex("<w:sz\\s+w:val=\"(\\d+)\"")
            // The default of 22 half-points, which is 11 pt, is used when the run states no size.
            var currentHalf = 22
            if (rPrOpen >= 0 && rPrEnd > rPrOpen) {
                val rPr = paraXml.substring(rPrOpen, rPrEnd)
                szRe.find(rPr)?.let { currentHalf = it.groupValues[1].toIntOrNull() ?: 22 }
            }
            val currentPt = currentHalf / 2.0
            // Example: 11 pt + 2 = 13 pt, written as w:sz 26. A 71 pt title with +2 is clamped to
            // 72 pt (144), and anything below 8 pt becomes 8.
            val newPt = (currentPt + deltaPt).coerceIn(8.0, 72.0)
            // toInt truncates. A +1.3 delta on 11 pt gives 24.6 half-points, written as 24, which
            // is 12.0 pt. finalPt reports what was written, not what was asked for.
            val newHalf = (newPt * 2).toInt()
            val finalPt = newHalf / 2.0
            val szXml = "<w:sz w:val=\"$newHalf\"/><w:szCs w:val=\"$newHalf\"/>"
            val out = when {
                rPrOpen >= 0 && rPrEnd > rPrOpen -> {
                    val rPr = paraXml.substring(rPrOpen, rPrEnd)
                    val replaced = when {
                        szRe.containsMatchIn(rPr) -> {
                            // "<w:sz" must be followed by whitespace, so szRe leaves w:szCs alone.
                            // w:szCs is updated separately and only when already present.
                            szRe.replace(rPr) { "<w:sz w:val=\"$newHalf\"" }
                                .replace(Regex("<w:szCs\\s+w:val=\"\\d+\""), "<w:szCs w:val=\"$newHalf\"")
                        }
                        else -> {
                            // Add the size to the existing rPr, just after its <w:rPr ...> open tag.
                            val gt = rPr.indexOf('>')
                            if (gt < 0) return null
                            rPr.substring(0, gt + 1) + szXml + rPr.substring(gt + 1)
                        }
                    }
                    paraXml.substring(0, rPrOpen) + replaced + paraXml.substring(rPrEnd)
                }
                else -> {      // no run properties yet — add one after the run's opening tag
                    val rPr = "<w:rPr>$szXml</w:rPr>"
                    // A new rPr goes directly after the run's opening tag, because OOXML requires
                    // run properties to be the run's first child.
                    paraXml.substring(0, firstGt + 1) + rPr + paraXml.substring(firstGt + 1)
                }
            }
            return out to finalPt
        } else {              // PPTX — size lives in <a:rPr ... sz=".." /> (hundredths of a point)
            val runStart = paraXml.indexOf("<a:r")
            if (runStart < 0) return null
            val firstGt = paraXml.indexOf('>', runStart)
            if (firstGt < 0) return null
            val rPrOpen = paraXml.indexOf("<a:rPr", runStart)
            // The run properties end where the run's text begins, else where the
            // run ends, else at the end of the paragraph.
            val rPrEnd = paraXml.indexOf("<a:t", runStart).takeIf { it >= 0 }
                ?: paraXml.indexOf("</a:r>", runStart).takeIf { it >= 0 }
                ?: paraXml.length
            // The leading whitespace keeps attribute names that merely end in "sz" from matching.
            val szRe = Regex("\\ssz=\"(\\d+)\"")
            // The default is 1800 hundredths, which is 18 pt. Example: 18 pt + 2 gives sz="2000".
            var currentCentPt = 1800   // 18 pt = 1800 hundredths
            if (rPrOpen >= 0 && rPrOpen < rPrEnd) {
                val rPrTag = paraXml.substring(rPrOpen, rPrEnd)
                szRe.find(rPrTag)?.let { currentCentPt = it.groupValues[1].toIntOrNull() ?: 1800 }
            }
            val currentPt = currentCentPt / 100.0
            val newPt = (currentPt + deltaPt).coerceIn(8.0, 72.0)
            val newCentPt = (newPt * 100).toInt()
            val finalPt = newCentPt / 100.0
            val out = when {
                rPrOpen >= 0 && rPrOpen < rPrEnd -> {
                    val rPrTag = paraXml.substring(rPrOpen, rPrEnd)
                    val replaced = if (szRe.containsMatchIn(rPrTag)) {
                        // Every sz attribute between the rPr start and the run's text is rewritten
                        // to the same value.
                        rPrTag.replace(szRe) { " sz=\"$newCentPt\"" }
                    } else {
                        // No sz attr — insert one right after the "<a:rPr" open token.
                        rPrTag.replaceFirst("<a:rPr", "<a:rPr sz=\"$newCentPt\"")
                    }
                    paraXml.substring(0, rPrOpen) + replaced + paraXml.substring(rPrEnd)
                }
                else -> {      // no run properties yet — add one after the run's opening tag
                    val rPr = "<a:rPr sz=\"$newCentPt\"/>"
                    paraXml.substring(0, firstGt + 1) + rPr + paraXml.substring(firstGt + 1)
                }
            }
            return out to finalPt
        }
    }

    /**
     * Put [photo] into the picture slot on [slide] (1-based) — replace that
     * slot's image part in place. Only the media bytes change, so the slide,
     * its position and the rest of the design are untouched. Returns the media
     * part name written, or null when that slide has no picture slot.
     */
    fun placePhoto(parts: MutableMap<String, ByteArray>, slide: Int, photo: ByteArray): String? {
        // Any "word/" part marks the file as DOCX. There, "slide" means the Nth media part in
        // sorted order.
        if (parts.keys.any { it.startsWith("word/") }) {
            // DOCX: replace the slot'th existing media part, keeping its name
            // (and its extension) so every r:embed reference still resolves.
            val media = parts.keys.filter { it.startsWith("word/media/") }.sorted()
            if (slide < 1 || slide > media.size) return null
            val name = media[slide - 1]
            parts[name] = photo
            return name
        }
        // PPTX: the slide names which media part it embeds, via its relationship.
        val slideXml = parts["ppt/slides/slide$slide.xml"]?.decodeToString() ?: return null
        // Only the first a:blip on the slide is used, so a slide with several pictures always gets
        // its first one replaced.
        val rId = Regex("""<a:blip[^>]*r:embed="([^"]+)"""").find(slideXml)?.groupValues?.get(1) ?: return null
        val rels = parts["ppt/slides/_rels/slide$slide.xml.rels"]?.decodeToString() ?: return null
        // Target may come before or after Id in the Relationship element.
        val target = Regex("""<Relationship[^>]*Id="$rId"[^>]*Target="([^"]+)"""").find(rels)?.groupValues?.get(1)
            ?: Regex("""<Relationship[^>]*Target="([^"]+)"[^>]*Id="$rId"""").find(rels)?.groupValues?.get(1)
            ?: return null
        val name = when {
            // Relationship targets are relative to ppt/slides/, so "../media/x.png" resolves to
            // "ppt/media/x.png".
            target.startsWith("../media/") -> "ppt/media/" + target.removePrefix("../media/")
            target.startsWith("media/") -> "ppt/media/" + target.removePrefix("media/")
            target.startsWith("ppt/media/") -> target
            else -> return null
        }
        // Only an existing media part is overwritten. No new part or relationship is ever created.
        if (!parts.containsKey(name)) return null
        parts[name] = photo
        return name
    }

    /**
     * The instruction's concrete numeric values that MUST survive into a revised
     * document. Dates, counts of sections/rows/slides/pages/items/columns/slots,
     * codes such as "A-12" or "B12", single digits and four-digit years
     * (1900–2100) are left out.
     */
    fun instructionNumbers(instruction: String): List<String> {
        // Urdu digits are normalised first so the ASCII patterns below can see them.
        val norm = RomanUrduLexicon.normaliseUrduDigits(instruction)
        // Full dates are scrubbed before day/month pairs, so "12/05/2024" is removed whole rather
        // than leaving "2024" behind.
        val scrubbed = norm
            .replace(Regex("""\b\d{1,2}[-/]\d{1,2}[-/]\d{2,4}\b"""), " ")
            .replace(Regex("""\b\d{1,2}[-/]\d{1,2}\b"""), " ")
            .replace(Regex("""\b\d+\s+(sections?|rows?|slides?|pages?|items?|columns?|slots?)\b""", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("""\b[A-Za-z]+-\d+\b"""), " ")
            .replace(Regex("""\b[A-Za-z]+\d+\b"""), " ")
        val out = LinkedHashSet<String>()
        // Comma-grouped numbers are tried first. "1,250 kg, 450 mm, 5 bays, 2024" keeps "1250" and
        // "450", drops "5" as a single digit and drops "2024" as a year. The lookahead stops
        // "1,2345" from yielding "1,234". It reads as "1" and "2345" instead.
        Regex("""\d+(?:,\d{3})+(?![\d,])|\d+""").findAll(scrubbed).forEach { m ->
            val value = m.value.replace(",", "")
            if (value.length >= 2 && !(value.length == 4 && (value.toIntOrNull() ?: 0) in 1900..2100))
                out += value
        }
        return out.toList()
    }

    /**
     * The instruction values a revision must keep. Values the follow-up
     * explicitly replaces ("change 450 to 465" — the old value is supposed to
     * vanish) may be dropped; any other value still has to survive.
     */
    fun numbersToKeep(session: ReviseSession, followUp: String, edits: List<ReviseEdit>): List<String> {
        // Numbers in the follow-up are required too. Original "450 mm" plus "change 450 to 465"
        // gives [450, 465]. 450 is an allowed drop, so only 465 must appear.
        val required = (instructionNumbers(session.originalInstruction) + instructionNumbers(followUp)).distinct()
        // A find value is droppable only when its replace carries a number of its own. "change 450
        // to four hundred" still requires 450.
        val allowedDrops = edits.filter { it.kind == "replace" && instructionNumbers(it.replace).isNotEmpty() }
            .flatMap { instructionNumbers(it.find) }.toSet()
        return required.filterNot { it in allowedDrops }
    }

    // ── 7. The revision gate — the revised bytes are checked like a generation ─

    private fun failedOutcome(session: ReviseSession, notes: List<String>,
        structure: String = "revision failed") =
        UniversalFill.UOutcome(
            bytes = ByteArray(0), format = session.format,
            gate = UniversalFill.GateReport(passed = false, structure = structure,
                recordsLine = "records 0/0", sampleLine = "not checked", excelLine = "not checked",
                notes = notes),
            recordsComplete = 0, recordsTotal = 0, topic = session.docTitle)

    /**
     * Validate the revised bytes the way a generation is validated — these are
     * NOT "trusted because we edited them". Container, the changed-something
     * check (a byte-identical file changed nothing and is not delivered as a
     * revision), then either the poster gate or overflow (G8), the numbers gate
     * and the shared format invariants (G1–G7) against the attached sample.
     */
    fun gateRevisedOutcome(session: ReviseSession, revisedBytes: ByteArray, followUp: String,
        edits: List<ReviseEdit>, applyNotes: List<String>): UniversalFill.UOutcome {
        val notes = ArrayList(applyNotes)
        fun fail(note: String, structure: String = "revision failed") =
            failedOutcome(session, notes + note, structure)

        // Container — must be a zip ("PK") of the right format.
        val isZip = revisedBytes.isNotEmpty() && revisedBytes.size >= 4 &&
            revisedBytes[0].toInt() == 0x50 && revisedBytes[1].toInt() == 0x4B
        if (!isZip) return fail("the revised file is not a readable " +
            "${session.format} file — no file was saved")
        val readable = runCatching {
            val parts = OverflowMeasure.unzipParts(revisedBytes)
            if (session.format == "docx") parts.containsKey("word/document.xml")
            else parts.containsKey("ppt/presentation.xml")
        }.getOrDefault(false)
        if (!readable) return fail("the revised file is not a ${session.format} " +
            "file — no file was saved")

        // The sample is compared before the built file, so an echo of the attachment is reported
        // as such even when the built file equals the sample.
        if (session.sampleBytes.isNotEmpty() &&
            revisedBytes.contentEquals(session.sampleBytes))
            return fail("the revision came back identical to the " +
                "attached file — no file was saved")
        if (revisedBytes.contentEquals(session.builtBytes))
            return fail("the revision changed nothing in the " +
                "document — no file was saved")

        // A poster revision that used no sample must still pass the numbers gate
        // and the POSTER gate.
        if (session.format == "pptx" && session.sampleBytes.isEmpty() &&
            PosterFill.isPosterInstruction(session.originalInstruction)) {
            val required = numbersToKeep(session, followUp, edits)
            val missing = numbersMissing(required,
                builtTexts(revisedBytes, session.format).joinToString(" "))
            if (missing.isNotEmpty())
                return fail("numbers from the instruction are missing " +
                    "from the revised poster: ${missing.joinToString(", ")} — no file was saved",
                    structure = "revision failed the numbers gate")
            val texts = builtTexts(revisedBytes, session.format).filter { it.isNotBlank() }
            // The first non-blank text is taken as the poster headline and the rest as its body.
            val poster = PosterFill.PosterText(texts.firstOrNull() ?: "", texts.drop(1))
            val issues = PosterFill.posterGateIssues(revisedBytes, poster)
            if (issues.isNotEmpty())
                return failedOutcome(session, notes + issues, "revision failed the poster gate")
            val title = edits.firstOrNull { it.kind == "title" }?.replace
                ?: session.docTitle
            return UniversalFill.UOutcome(bytes = revisedBytes, format = session.format,
                gate = UniversalFill.GateReport(passed = true,
                    structure = "revision applied to the generated poster",
                    recordsLine = "records 0/0", sampleLine = "editable ${session.format}",
                    excelLine = "revised, not regenerated",
                    notes = notes + "The format, picture and structure are unchanged — only the requested change was made."),
                recordsComplete = 0, recordsTotal = 0, topic = title)
        }

        // [G8] No overflowing text block in the revised bytes.
        val gated = UniversalFill.overflowGatedBytes(revisedBytes, session.format)
        if (gated.failures.isNotEmpty())
            return failedOutcome(session, notes + gated.failures.map { "[G8] text overflows its box: $it" },
                "revision failed the overflow gate")
        // When the G8 pass returns no bytes of its own, the revised bytes go on unchanged.
        val finalBytes = gated.bytes ?: revisedBytes
        notes += gated.notes

        // Numbers gate — every instruction number still present (minus deliberate
        // replaces).
        val required = numbersToKeep(session, followUp, edits)
        // Numbers are checked in the bytes after G8, which are the bytes that would be delivered.
        val missing = numbersMissing(required,
            builtTexts(finalBytes, session.format).joinToString(" "))
        if (missing.isNotEmpty())
            return fail("numbers from the instruction are missing " +
                "from the revised document: ${missing.joinToString(", ")} — no file was saved",
                structure = "revision failed the numbers gate")

        // The attached DOCX sample's title, for the shared gate.
        val template = if (session.format == "docx" && session.sampleBytes.isNotEmpty())
            // An unreadable sample title becomes "" rather than failing the revision.
            runCatching { UniversalFill.docxTitleText(session.sampleBytes) }.getOrDefault("") else ""

        val title = edits.firstOrNull { it.kind == "title" }?.replace ?: session.docTitle

        // Photo slots in the revised file; -1 when no photos were attached.
        val photosNA = if (session.photoBytes.isEmpty()) -1 else mediaParts(finalBytes, session.format).size

        val wantsPhotos = RomanUrduLexicon.padNorm(session.originalInstruction + " " + followUp)
            .contains(" photo ") || RomanUrduLexicon.padNorm(session.originalInstruction + " " + followUp)
            .contains(" photos ") || RomanUrduLexicon.padNorm(session.originalInstruction + " " + followUp)
            .contains(" picture ") || RomanUrduLexicon.padNorm(session.originalInstruction + " " + followUp)
            .contains(" pictures ") || RomanUrduLexicon.padNorm(session.originalInstruction + " " + followUp)
            .contains(" image ") || RomanUrduLexicon.padNorm(session.originalInstruction + " " + followUp)
            .contains(" images ") || RomanUrduLexicon.containsAny(
            RomanUrduLexicon.padNorm(session.originalInstruction + " " + followUp),
            RomanUrduLexicon.PHOTO_WORDS)
        // The gate must accept what legitimately changed: a replaced value is
        // absent from the revised text by design, so it is no omission.
        val keyQuote = gateInstruction(session, followUp, edits)
        val sharedIssues = UniversalFill.sharedFormatGateIssues(UniversalFill.SharedGateInput(
            format = session.format, bytes = finalBytes, sampleBytes = session.sampleBytes,
            originalInstruction = keyQuote, recordsLine = 0, recordsTotal = 0,
            recordsFillAttempted = true,
            wantsPhotos = wantsPhotos, photosNA = photosNA, docTitle = title,
            sampleTitle = template,
            checkMediaValues = session.format == "docx"))
        val shared = UniversalFill.applyGatePrecedence(sharedIssues)
        if (shared.isNotEmpty())
            return failedOutcome(session, notes + shared.map { "[${it.gate}] ${it.text}" },
                "revision failed the shared gate")

        return UniversalFill.UOutcome(bytes = finalBytes, format = session.format,
            gate = UniversalFill.GateReport(passed = true,
                structure = "revision applied to the generated document",
                recordsLine = "records 0/0", sampleLine = "editable ${session.format}",
                excelLine = "revised, not regenerated",
                notes = notes + "The format, photos and structure are unchanged — only the requested change was made."),
            recordsComplete = 0, recordsTotal = 0, topic = title)
    }

    private fun numbersMissing(numbers: List<String>, revisedText: String): List<String> {
        val blob = RomanUrduLexicon.normaliseUrduDigits(revisedText)
            .replace(Regex("""(?<=\d)[, ](?=\d)"""), "")
        // Digit boundaries stop "450" from counting as present inside "1450" or "4500".
        fun present(n: String) = Regex("""(?<![0-9])${Regex.escape(n)}(?![0-9])""").containsMatchIn(blob)
        return numbers.filterNot(::present)
    }

    /** The instruction the shared gate quotes from: the original plus the
     *  follow-up, with every replaced numeric value removed, so a revised
     *  value's legitimate absence is not an omission. */
    fun gateInstruction(session: ReviseSession, followUp: String, edits: List<ReviseEdit>): String {
        // The same drop rule as numbersToKeep: a find value is removed only when its replace holds
        // a number.
        var q = session.originalInstruction + " " + followUp
        edits.filter { it.kind == "replace" }.forEach { e ->
            if (instructionNumbers(e.replace).isNotEmpty()) instructionNumbers(e.find).forEach { n ->
                q = q.replace(Regex("""(?<![0-9])${Regex.escape(n)}(?![0-9])"""), " ")
            }
        }
        return q
    }

    // ── 8. The whole revision turn ─────────────────────────────────────────────

    /** The model seam — one call, one plain-text reply. */
    fun interface ReviseAi {
        /** Returns the reply, or null when the call failed. */
        fun call(prompt: String, system: String): String?
    }

    /**
     * Run one revision turn end to end. [repairAllowed] gates the one repair
     * re-ask when the reply held no usable edits. Every failure path delivers
     * no file.
     */
    fun runRevise(session: ReviseSession, followUp: String, ai: ReviseAi?,
        repairAllowed: Boolean = false, forcedEdits: List<ReviseEdit>? = null): ReviseResult {
        // Every early exit returns the session's title and profile unchanged, and an empty edit
        // list.
        fun out(session: ReviseSession, notes: List<String>, calls: Int) =
            ReviseResult(outcome = failedOutcome(session, notes), edits = emptyList(),
                newTitle = session.docTitle, notes = notes, aiCalls = calls,
                learnedProfile = session.profile)

        // Validation runs before the container check and any AI call, so these failures always
        // report 0 calls.
        validateSession(session)?.let { return out(session, listOf(it), 0) }
        validateFollowUp(followUp)?.let { return out(session, listOf(it), 0) }

        // A request for a different container is not a revision — refuse it
        // rather than quietly editing the file the user already has.
        if (wantsNewContainer(followUp)) {
            val note = "a different file type is not a revision — this change needs a " +
                "new generation, not an edit of the document you have"
            return out(session, listOf(note), 0)
        }

        val builtTexts = builtTexts(session.builtBytes, session.format)
        val notes = ArrayList<String>()
        var aiCalls = 0
        var edits: List<ReviseEdit>

        // Edits given by the caller (a picture change) are applied directly,
        // without an AI call.
        val preEdits = forcedEdits
        // An empty forcedEdits list is treated like no list, so the follow-up is parsed as usual.
        if (preEdits != null && preEdits.isNotEmpty()) {
            notes += "Picture change applied directly — no AI text call spent."
            edits = preEdits
        } else {
            edits = parseFollowUpEdits(followUp, builtTexts)
            if (edits.isEmpty()) {
                if (ai == null) {
                    val note = "this change needs the AI to read the document, and the AI is not " +
                        "available right now — try a plain change such as \"make the title bigger\" " +
                        "or \"change X to Y\""
                    return out(session, listOf(note), 0)
                }
                val prompt = buildRevisePrompt(session, followUp)
                val system = reviseSystemPrompt()
                val reply0 = ai.call(prompt, system)
                // The call is counted even when it returns null.
                aiCalls = 1
                if (reply0 == null)
                    return ReviseResult(failedOutcome(session, listOf(
                        "the AI revision failed — the document is unchanged, nothing was saved")),
                        emptyList(), session.docTitle, listOf("the AI revision failed — the document is unchanged, nothing was saved"), aiCalls, session.profile)
                val (parsedEdits, parseNotes, _) = parseReviseModel(reply0)
                edits = parsedEdits
                notes += parseNotes
                // The single repair re-ask, spent at most once per turn.
                if (edits.isEmpty() && repairAllowed) {
                    val reply1 = ai.call(UniversalFill.repairDerivationPrompt(prompt,
                        "it contained no usable revision edits — return the full edits JSON"), system)
                    aiCalls = 2
                    if (reply1 != null) {
                        val (retryEdits, retryNotes, repaired) = parseReviseModel(reply1)
                        // The second reply replaces the first only when it yields edits. Otherwise
                        // the first reply's empty result stands.
                        if (retryEdits.isNotEmpty()) { edits = retryEdits; notes += retryNotes; if (repaired) notes += "The AI reply was repaired on a second attempt." }
                    }
                }
                if (edits.isEmpty()) {
                    val note = "the AI reply could not be read as a revision — " +
                        "the document is unchanged, nothing was saved"
                    return ReviseResult(outcome = failedOutcome(session, notes + note),
                        edits = emptyList(), newTitle = session.docTitle, notes = notes + note, aiCalls = aiCalls, learnedProfile = session.profile)
                }
            } else notes += "Handled without the AI — no call spent."
        }

        val applied = applyReviseEdits(session, edits)
        val bytes = applied.bytes ?: return ReviseResult(
            outcome = failedOutcome(session, applied.notes + applied.failures),
            edits = edits, newTitle = session.docTitle,
            notes = applied.notes + applied.failures, aiCalls = aiCalls, learnedProfile = session.profile)

        val newTitle = edits.firstOrNull { it.kind == "title" }?.replace ?: session.docTitle
        val outcome = gateRevisedOutcome(session, bytes, followUp, edits, applied.notes)
        val allNotes = notes + applied.notes + outcome.gate.notes
        // The profile learns only from a revision that passed every gate.
        val learned = if (outcome.gate.passed)
            ReviseProfile.learnFromEdits(session.profile, edits) else session.profile
        return ReviseResult(outcome = outcome, edits = edits, newTitle = newTitle,
            notes = allNotes, aiCalls = aiCalls, learnedProfile = learned)
    }

    /** Apply [edits] to a COPY of the built parts and repackage. Every edit must
     *  land somewhere, else honest failures. The returned bytes still go through
     *  [gateRevisedOutcome] before anything is delivered. */
    fun applyReviseEdits(session: ReviseSession, edits: List<ReviseEdit>): ReviseApplied {
        val failures = ArrayList<String>()
        val applyNotes = ArrayList<String>()
        // An empty edit list is a failure, never a no-op success.
        if (edits.isEmpty()) return ReviseApplied(null, 0, listOf("no edits to apply"), applyNotes)
        val unzipped = runCatching { OverflowMeasure.unzipParts(session.builtBytes) }.getOrNull()
            ?: return ReviseApplied(null, 0, listOf("the generated document could not be opened"), applyNotes)
        // Edits go into a new map that keeps the unzip order for repacking, so the session's parts
        // are never written.
        val map = LinkedHashMap(unzipped)
        val builtParas = countParas(session.builtBytes, session.format)
        var totalApplied = 0

        // Edits apply in list order, and each one sees the text left by the ones before it.
        for (edit in edits) {
            when (edit.kind) {
                "replace" -> {
                    var perEdit = 0
                    for (name in textPartNames(session, map)) {
                        val xml = map[name]?.decodeToString() ?: continue
                        val (newXml, n) = replaceInPart(session, xml, edit.find, edit.replace)
                        // Parts are decoded and re-encoded as UTF-8.
                        if (n > 0) { map[name] = newXml.toByteArray(); perEdit += n }
                    }
                    if (perEdit > 0) {
                        totalApplied++
                        applyNotes += "\"${edit.find}\" changed to \"${edit.replace}\" " +
                            "($perEdit place${if (perEdit == 1) "" else "s"})"
                    } else failures += "could not find \"${edit.find}\" in the document — " +
                        "nothing was changed for it"
                }
                "title" -> {
                    val found = titlePara(map, session)
                    if (found == null) {
                        failures += "the document has no title paragraph to rename"; continue
                    }
                    val (name, para) = found
                    // titlePara just read this name from map, so the entry is present.
                    val xml = map[name]!!.decodeToString()
                    val at = xml.indexOf(para)
                    if (at < 0) { failures += "the title paragraph could not be found"; continue }
                    val newPara = paraWithText(session, para, edit.replace)
                    map[name] = (xml.substring(0, at) + newPara + xml.substring(at + para.length)).toByteArray()
                    // The OOXML title property follows the new title when it held
                    // the old one.
                    val core = map["docProps/core.xml"]?.decodeToString()
                    if (core != null && session.docTitle.isNotBlank()) {
                        val titleRe = Regex("(<dc:title[^>]*>)([^<]*)(</dc:title>)")
                        val m = titleRe.find(core)
                        // docProps/core.xml follows only when its dc:title equals the old title
                        // exactly.
                        if (m != null && m.groupValues[2] == session.docTitle) {
                            map["docProps/core.xml"] = titleRe.replace(core) { t ->
                                t.groupValues[1] + xmlEsc(edit.replace) + t.groupValues[3]
                            }.toByteArray()
                        }
                    }
                    totalApplied++
                    applyNotes += "title changed to \"${edit.replace}\""
                }
                "titleSize" -> {
                    val found = titlePara(map, session)
                    if (found == null) {
                        failures += "the document has no title paragraph to resize"; continue
                    }
                    val (name, para) = found
                    val xml = map[name]!!.decodeToString()
                    val at = xml.indexOf(para)
                    if (at < 0) { failures += "the title paragraph could not be found"; continue }
                    val resized = resizeTitlePara(para, edit.titleSizeDeltaPt)
                    if (resized == null) {
                        failures += "the title has no type size to change"; continue
                    }
                    val (newPara, newPt) = resized
                    map[name] = (xml.substring(0, at) + newPara + xml.substring(at + para.length)).toByteArray()
                    totalApplied++
                    applyNotes += "title type ${if (edit.titleSizeDeltaPt > 0) "grew" else "shrank"} to " +
                        "${newPt}pt"
                }
                "photo", "hd" -> {
                    // A high-resolution remake reports the picture's size and
                    // effective DPI; a plain photo placement just names the slide.
                    if (session.photoBytes.isEmpty() || edit.photoIndex < 0 ||
                        edit.photoIndex >= session.photoBytes.size) {
                        // photoIndex is 0-based, so it is shown plus one to match how the photos
                        // are numbered to the user.
                        failures += "no attached photo ${edit.photoIndex + 1} to place" +
                            " — attach photos when you generate the document"
                    } else {
                        val written = placePhoto(map, edit.photoSlide, session.photoBytes[edit.photoIndex])
                        if (written == null) failures += "slide ${edit.photoSlide} has no picture " +
                            "slot to put the photo in"
                        else {
                            totalApplied++
                            applyNotes += if (edit.kind == "hd") {
                                val dims = PosterFill.imageDimensions(session.photoBytes[edit.photoIndex])
                                if (dims == null) "picture remade in high resolution on slide ${edit.photoSlide}"
                                else "picture remade in high resolution on slide ${edit.photoSlide}" +
                                    " — ${dims.first.toInt()} × ${dims.second.toInt()} px, about " +
                                    "${PosterFill.effectiveDpiAt(dims.first.toInt())} DPI at 1 m wide " +
                                    "(upscaled, not native 300 DPI)"
                            } else "photo ${edit.photoIndex + 1} placed on slide ${edit.photoSlide}"
                        }
                    }
                }
                else -> failures += "unknown revision \"${edit.kind}\""
            }
        }

        // All or nothing: one failed edit discards every edit that did land.
        if (failures.isNotEmpty()) return ReviseApplied(null, totalApplied, failures, applyNotes)
        val bytes = runCatching { OverflowMeasure.zipParts(map) }.getOrNull()
            ?: return ReviseApplied(null, totalApplied, listOf("the revised document could not be packed"), applyNotes)
        // The structural fingerprint must not move: paragraphs in, paragraphs out.
        val afterParas = countParas(bytes, session.format)
        // A revision must leave exactly as many paragraphs as the built file had, or nothing is
        // delivered.
        if (afterParas != builtParas)
            return ReviseApplied(null, totalApplied,
                listOf("the revision changed the document structure " +
                    "(paragraph/slide count moved) — refused"), applyNotes)
        return ReviseApplied(bytes, totalApplied, emptyList(), applyNotes)
    }

    /** The system prompt a revision's AI call carries — explicit that it edits a
     *  document rather than writing a new one. */
    fun reviseSystemPrompt(): String =
        "You are a document-revision expert. Reply with ONLY the requested JSON " +
            "object, no markdown. You edit the document you are given — you never " +
            "write a new document, never return the attached original, and never " +
            "invent numbers, names or photos."
}
