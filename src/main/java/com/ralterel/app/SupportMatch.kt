package com.ralterel.app

/**
 * Picks the stored format file that best fits the report the user is
 * working on.
 *
 * How it matches, in order:
 *   1. The AI gets the list of file names and picks the best fit.
 *   2. If there is no AI reply, or it cannot be used, a LOCAL token-overlap
 *      scorer picks one, so the answer is deterministic.
 *   If the AI says NONE, nothing is suggested. If nothing overlaps at all,
 *   the fallback picks nothing either — no guessing.
 *
 * Only files whose kind is in the requested kinds (by default
 * [FORMAT_KINDS]) are ever suggested.
 *
 * Pure functions + injected seams → unit-testable with no Android and
 * no network.
 */
object SupportMatch {

    /**
     * The system prompt sent to the AI. Kept short and strict: the one
     * thing that matters is a clean, parseable answer.
     */
    const val SYSTEM =
        "You match a report to the one stored format file that fits it best. " +
            "Answer with the EXACT file name from the list, and nothing else. " +
            "If no file fits, answer NONE."

    /**
     * The file kinds considered "report formats", suggested by default.
     */
    val FORMAT_KINDS = listOf("xlsx", "docx", "pptx")

    /**
     * Words that mean nothing for matching. Without this list, every
     * report containing "the" or "a" would "overlap" with every file
     * that does too, which makes the fallback useless.
     */
    private val STOP = setOf("the", "a", "an", "of", "for", "to", "and", "my", "report", "reports", "format", "template", "file")

    /** Lowercased words that mean something, duplicates removed. */
    fun tokens(text: String): List<String> =
        text.lowercase()
            .split(Regex("[^\\p{L}\\p{N}]+"))
            .filter { it.length >= 2 && it !in STOP }
            .distinct()

    /**
     * Score one file against the report the user is working on.
     * Higher is a better fit; zero means nothing in common, which means
     * "do not suggest this".
     *
     *   +50   the file name contains the report title, or vice versa
     *   +10   for each meaningful word they share
     *   +5    for an extension that matches the word ("excel" → .xlsx)
     */
    fun score(fileName: String, target: String): Int {
        val n = fileName.lowercase()
        val t = target.lowercase()
        var s = 0
        // Either direction counts, ignoring case: title "q3 sales" inside "Q3 Sales.xlsx" scores
        // +50, as does file "budget.xlsx" whose base name "budget" sits inside "excel budget".
        if (n.contains(t) || t.contains(n.substringBeforeLast('.'))) s += 50

        val fileTokens = tokens(n).toSet()
        // tokens() drops repeats, so each shared word adds 10 once; "sales sales" against
        // "sales.xlsx" still gives only +10 here.
        for (w in tokens(t)) {
            if (w in fileTokens) s += 10
        }

        // A "format" word in the title is a strong hint about the kind.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        val extWord = when (ext) {
            "xlsx" -> "excel"
            "pptx" -> "powerpoint"
            "docx" -> "word"
            else -> ""
        }
        // The kind word must be its own token in the title. "Excel budget" against "budget.xlsx"
        // scores 50 + 10 + 5 = 65.
        if (extWord.isNotEmpty() && tokens(t).contains(extWord)) s += 5
        return s
    }

    /**
     * The local fallback: the highest scorer, ties broken by newest, then
     * by name, and nothing at all if nothing overlaps. Deterministic on
     * purpose — same inputs, same pick, every time.
     *
     * [kinds] restricts the candidates (default: report formats only).
     * An empty list lets every kind through.
     */
    fun fallbackPick(
        files: List<SupportFileRec>,
        target: String,
        kinds: List<String> = FORMAT_KINDS,
    ): SupportFileRec? =
        files.filter { kinds.isEmpty() || it.kind in kinds }
            .map { it to score(it.name, target) }
            .filter { it.second > 0 }
            .sortedWith(
                compareByDescending<Pair<SupportFileRec, Int>> { it.second }
                    .thenByDescending { it.first.createdAt }
                    .thenBy { it.first.name },
            )
            .firstOrNull()?.first

    /**
     * The question we send the AI: the user's own words, plus the candidate
     * list. The folder each file lives in is part of the input because it
     * is itself a clue.
     */
    fun prompt(target: String, files: List<SupportFileRec>, folderNameOf: (SupportFileRec) -> String): String {
        val sb = StringBuilder()
        sb.append("Report being created: ").append(target.trim()).append("\n\n")
        sb.append("Stored format files:\n")
        for (f in files) {
            // Names are written exactly as stored, so an echoed answer can be found by parsePick's
            // contains check.
            sb.append("- ").append(f.name).append(" (folder: ").append(folderNameOf(f)).append(")\n")
        }
        sb.append("\nAnswer with the EXACT file name of the best match, or NONE.")
        return sb.toString()
    }

    /**
     * Accept the AI's answer only if it names a file that is in our
     * list. We do not accept a guess.
     *
     * Returns the matched file, [NONE_SAID] for "NONE", and `null` for
     * an empty or unusable reply, in which case the caller falls back to
     * the local pick.
     */
    fun parsePick(reply: String, files: List<SupportFileRec>): SupportFileRec? {
        val r = reply.trim()
        if (r.isEmpty()) return null
        // && binds tighter than ||, so a short form like "NONE." or "None!" (six characters at
        // most) also means NONE. A longer "None of these" goes on to the name search.
        if (r.equals("NONE", ignoreCase = true) || r.startsWith("NONE", ignoreCase = true) && r.length <= 6) return NONE_SAID

        // Tolerate a model that wraps the name in quotes, backticks or
        // "File:" — accept the first known name the reply contains.
        val lower = r.lowercase()
        // Files are checked in list order and the first name found in the reply wins. When one
        // name contains another, list order decides.
        for (f in files) {
            val name = f.name.lowercase()
            if (lower.contains(name)) return f
        }
        return null
    }

    /** The AI explicitly said there is no matching file. */
    val NONE_SAID = SupportFileRec("")

    /** What the UI asks for: the file to suggest and whether the AI picked it. */
    data class Suggestion(val file: SupportFileRec, val viaAi: Boolean)

    /**
     * One call, one answer: AI first, local fallback second, and an AI that
     * NAMES a file we do not hold is treated as having said nothing useful so
     * we do not show a bogus suggestion.
     */
    fun decide(aiReply: String?, files: List<SupportFileRec>, target: String, kinds: List<String> = FORMAT_KINDS): Suggestion? {
        // Parsing only against the allowed kinds makes a reply naming a file of another kind
        // unusable, so it falls back.
        val ft = files.filter { kinds.isEmpty() || it.kind in kinds }
        if (aiReply != null) {
            val picked = parsePick(aiReply, ft)
            when {
                // This is an identity check against the sentinel object, not an equality check.
                picked === NONE_SAID -> return null
                picked != null -> return Suggestion(picked, viaAi = true)
                // unusable reply → fall back locally
            }
        }
        // fallbackPick applies the same kind filter itself, so the unfiltered list gives the same
        // result.
        return fallbackPick(files, target, kinds)?.let { Suggestion(it, viaAi = false) }
    }
}
