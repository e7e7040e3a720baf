package com.ralterel.app

import java.util.Locale

/**
 * Ask-the-standards Q&A: the prompts for questions answered from ISO 45001,
 * OSHA 29 CFR 1910 / 1926 and the NEBOSH IGC syllabus, parsing of a reply into
 * its sections, a check of every cited clause id against the ids compiled in
 * [StandardsLib], and (de)serialization of the Q&A history.
 */
object StandardsQa {

    // ───────────────────────── system prompt ─────────────────────────

    /** System prompt: answer ONLY from established health-and-safety standards,
     *  in a fixed three-section shape with a reference line for every claim. */
    val SYSTEM =
        "You are a health and safety standards assistant for a working HSE " +
        "manager. You answer questions ONLY from established health and safety " +
        "standards: ISO 45001 (clauses 4-10), OSHA 29 CFR 1910 and 29 CFR " +
        "1926, and the NEBOSH IGC syllabus. Accuracy matters more than " +
        "completeness.\n\n" +
        "Answer in EXACTLY this shape:\n" +
        "Direct answer:\n" +
        "<the plain answer, 2-4 sentences>\n\n" +
        "What the standard requires:\n" +
        "<the specific requirements, as short lines or a short paragraph>\n\n" +
        "References:\n" +
        "<one line per claim, in the form 'ISO 45001 clause 8.1.2' or " +
        "'29 CFR 1926.502' or 'NEBOSH IGC Element 8'>\n\n" +
        "Rules: (1) EVERY claim in your answer must be covered by a reference " +
        "line. (2) NEVER invent a clause number; if you are not sure a clause " +
        "covers the point, do not cite it. (3) If no clause in these standards " +
        "directly covers the question, say so plainly in the Direct answer and " +
        "write in References: 'No specific clause covers this directly.' " +
        "(4) Plain professional English, no markdown tables."

    /** Question + the shape instruction (the shape is also in [SYSTEM]). */
    fun userPrompt(question: String): String =
        "Standards question: ${question.trim()}\n\n" +
        "Answer with the three sections (Direct answer / What the standard " +
        "requires / References) and cite standard + clause for every claim."

    // ───────────────────── citation gate ─────────────────────

    /**
     * Checks every reference string against the ids compiled in [StandardsLib]
     * for its standard: ISO 45001 clause, OSHA part.section, NEBOSH element.
     * A reference that names one of those standards but with an id that is not
     * in the compiled list is "unverified" -- possibly an invented clause.
     *
     * A reference naming no standard the library knows is not flagged.
     *
     * @return the subset of [references] that named a known standard but was not
     *   found in the compiled clause list (empty when all verified).
     */
    fun unverifiedReferences(references: List<String>): List<String> {
        val isoIds = StandardsLib.ALL.filter { it.group == "ISO 45001" }
            .map { it.ref.removePrefix("ISO 45001 Cl. ") }.toSet()
        val oshaIds = StandardsLib.ALL
            .filter { it.group == "OSHA 1910 (General Industry)" || it.group == "OSHA 1926 (Construction)" }
            .map { it.ref.removePrefix("29 CFR ") }.toSet()
        val neboshIds = StandardsLib.ALL.filter { it.group == "NEBOSH IGC" }
            .map { it.ref.removePrefix("NEBOSH IGC Element ") }.toSet()

        val isoRegex = Regex("""(?i)ISO\s*45001.*?(?:clause|cl\.)\s*(\d+(?:\.\d+)*)""")
        val oshaRegex = Regex("""(?i)\b(1910|1926)\.(\d+)""")
        val neboshRegex = Regex("""(?i)NEBOSH.*?Element\s*(\d+)""")

        return references.filter { ref ->
            val iso = isoRegex.find(ref)
            val osha = oshaRegex.find(ref)
            val nebosh = neboshRegex.find(ref)
            when {
                iso != null -> iso.groupValues[1] !in isoIds
                osha != null -> "${osha.groupValues[1]}.${osha.groupValues[2]}" !in oshaIds
                nebosh != null -> nebosh.groupValues[1] !in neboshIds
                else -> false // names no standard we compiled -- not a fabricated id
            }
        }
    }

    // ───────────────────────── reply parsing ─────────────────────────

    /**
     * The structured pieces of one model reply. [answer] is the direct answer,
     * [requires] the "what the standard requires" body, [references] the cited
     * lines. A reply without a "References:" header is treated as an answer
     * with no references.
     */
    class Parsed(
        val answer: String,
        val requires: String,
        val references: List<String>,
    ) {
        val hasReferences: Boolean get() = references.isNotEmpty()
    }

    /** Split one model reply into the three sections. Header match is
     *  case-insensitive; the reference lines keep the model's own wording. */
    fun parseReply(raw: String): Parsed {
        val text = raw.trim().trim(*charArrayOf()).trim()
        val lower = text.lowercase(Locale.ROOT)
        // Header offsets (index of the label in the reply).
        val refHead = headerIndex(lower, "references:")
        val reqHead = headerIndex(lower, "what the standard requires:")
        val ansHead = headerIndex(lower, "direct answer:")
        if (refHead < 0) {
            // No references section -> the reply is the answer, nothing to gate.
            return Parsed(if (ansHead >= 0) stripHeader(text, ansHead, text.length, "direct answer:") else text, "", emptyList())
        }
        val answer = when {
            ansHead >= 0 -> stripHeader(text, ansHead, if (reqHead > ansHead) reqHead else refHead, "direct answer:")
            // No answer header: whatever precedes the requirements section.
            reqHead > 0 -> text.substring(0, reqHead).trim()
            // Neither header: whatever precedes the references section.
            else -> text.substring(0, refHead).trim()
        }
        val requires = if (reqHead >= 0) {
            stripHeader(text, reqHead, refHead, "what the standard requires:")
        } else {
            ""
        }
        val references = text.substring(refHead + "references:".length).lines()
            .map { it.trim().trim(*charArrayOf()) }
            .filter { it.isNotEmpty() }
        return Parsed(
            answer.trim().trim(*charArrayOf()).trim(),
            requires.trim().trim(*charArrayOf()).trim(),
            references,
        )
    }

    private fun headerIndex(lower: String, header: String): Int = lower.indexOf(header)

    /** The trimmed text between the end of [header] (found at [start]) and [end];
     *  empty when the header is missing or nothing follows it before [end]. */
    private fun stripHeader(text: String, start: Int, end: Int, header: String): String {
        if (start < 0) return ""
        val bodyStart = start + header.length
        if (bodyStart < end && bodyStart < text.length) {
            return text.substring(bodyStart, minOf(end, text.length)).trim()
        }
        return ""
    }

    // ───────────────────────── Q&A history ─────────────────────────

    /** JSON for the Q&A history: question, answer, requires, refs and askedAt
     *  of each entry. */
    fun historyToJson(items: List<QaEntry>): String = MiniJson.write(linkedMapOf(
        "kind" to "qa_history",
        "items" to items.map { q ->
            linkedMapOf(
                "q" to q.question,
                "a" to q.answer,
                "req" to q.requires,
                "refs" to q.references,
                "at" to q.askedAt.toDouble(),
            )
        },
    ))

    /** Reads a blob written by [historyToJson]. Lenient: a malformed blob yields
     *  an empty list rather than throwing, and entries with a blank question are
     *  skipped. */
    fun historyFromJson(json: String): List<QaEntry> {
        val top = runCatching { MiniJson.obj(MiniJson.parse(json)) }.getOrNull() ?: return emptyList()
        if (MiniJson.str(top["kind"]) != "qa_history") return emptyList()
        val list = top["items"] as? List<*> ?: return emptyList()
        return list.mapNotNull { any ->
            val o = any as? Map<*, *> ?: return@mapNotNull null
            QaEntry(
                question = strOf(o, "q").ifBlank { return@mapNotNull null },
                answer = strOf(o, "a"),
                requires = strOf(o, "req"),
                references = (o["refs"] as? List<*>)?.map { it.toString() } ?: emptyList(),
                askedAt = (o["at"] as? Number)?.toLong() ?: 0L,
            )
        }
    }

    private fun strOf(m: Map<*, *>, key: String): String = m[key]?.toString() ?: ""
}
