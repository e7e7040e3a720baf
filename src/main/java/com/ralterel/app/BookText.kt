package com.ralterel.app

import java.util.Locale

/**
 * Pure, dependency-free logic for the Book Brain: document extraction planning and a simple,
 * transparent keyword retriever.
 *
 * How a book is read:
 *  - .txt, .md, .docx and .pptx books are read from their text;
 *  - .pdf books are read as text when they carry their own text layer;
 *  - PDFs whose text layer is too thin (scanned pages) are read by OCR over rendered pages.
 * Retrieval here is plain substring scoring, so a retrieved answer traces back to the exact words
 * and passage it was found in.
 */
object BookText {

    /** A text layer shorter than this (in trimmed characters) means the PDF is scanned, not digital. */
    const val MIN_TEXT_CHARS = 200

    /** Most pages sent through OCR per book. */
    const val OCR_MAX_PAGES = 30

    /** How a document is read: from its own text, by OCR over rendered pages, or not at all. */
    enum class Mode { TEXT, OCR, NONE }

    /**
     * The system instruction for the advisor. Deliberately narrow: the model may only use the
     * passages we retrieved, may say when the answer is not in them, and must never fall back on
     * outside knowledge.
     */
    const val SYSTEM =
        "You are a safety reference assistant. Answer ONLY from the book passages provided. " +
        "If the passages do not contain the answer, say clearly that it is not in the book. " +
        "Never use outside knowledge, never invent rules, numbers or standard names. " +
        "Keep the answer short and practical, and name the book the answer comes from."

    /**
     * Decide how to read a document. Text-based formats are read directly. For a PDF the caller
     * passes the character count of its extracted text; pass a negative number to mean
     * "unknown", in which case a PDF is read as text.
     */
    fun planFor(fileName: String, pdfTextChars: Int = -1): Mode = when (
        fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
    ) {
        "txt", "md", "docx", "pptx" -> Mode.TEXT
        "pdf" -> if (pdfTextChars < 0) Mode.TEXT
                 else if (pdfTextChars >= MIN_TEXT_CHARS) Mode.TEXT else Mode.OCR
        else -> Mode.NONE
    }

    /** One searchable block of a book, with where it came from so an answer can cite it. */
    data class Chunk(val bookName: String, val index: Int, val text: String)

    /**
     * Cut a book into overlapping chunks. Paragraph boundaries are preferred so a chunk is a coherent
     * reading unit, and the overlap keeps a fact that straddles a boundary recoverable from either side.
     */
    fun chunks(bookName: String, text: String, size: Int = 900, overlap: Int = 120): List<Chunk> {
        /**
         * Only spaces and tabs are collapsed, so newlines survive for the paragraph-boundary
         * search below.
         */
        val normalised = text.replace(Regex("[ \t]+"), " ").trim()
        if (normalised.isEmpty()) return emptyList()
        val out = mutableListOf<Chunk>()
        var start = 0
        var index = 0
        while (start < normalised.length) {
            // Example with size 900 and overlap 120: the first chunk covers 0 to 900 and the next
            // starts at 780.
            var end = minOf(normalised.length, start + size)
            if (end < normalised.length) {
                val paragraph = normalised.lastIndexOf('\n', end)
                // A paragraph break is used only past the chunk's midpoint, so chunks never shrink
                // below half of size. With size 900, a newline at 300 is ignored and one at 700
                // ends the chunk.
                if (paragraph > start + size / 2) end = paragraph
            }
            // The trim drops the newline left at a paragraph cut.
            val piece = normalised.substring(start, end).trim()
            if (piece.isNotEmpty()) out += Chunk(bookName, index++, piece)
            // Stops once the end of the text is reached, so the tail is never re-emitted by the
            // overlap step.
            if (end >= normalised.length) break
            // The start + 1 floor guarantees progress even when overlap is at least as long as the
            // chunk just cut.
            start = maxOf(start + 1, end - overlap)
        }
        return out
    }

    private val STOP = setOf(
        "the", "a", "an", "is", "are", "what", "how", "when", "where", "which", "who", "of", "in",
        "on", "for", "to", "and", "or", "should", "must", "do", "does", "can", "i", "we", "it",
        "this", "that", "with", "be", "is", "at", "by"
    )

    /** Keywords worth matching on: lower-cased words of at least three characters, stop words removed. */
    fun terms(question: String): List<String> =
        question.lowercase(Locale.ROOT).split(Regex("[^\\p{L}\\p{N}]+"))
            .filter { it.length >= 3 && it !in STOP }
            .distinct()

    /** How many times the question's keywords occur in the chunk. Substring counting, so "label" hits "labelled". */
    fun score(chunkText: String, terms: List<String>): Int {
        if (terms.isEmpty()) return 0
        val hay = chunkText.lowercase(Locale.ROOT)
        return terms.sumOf { term ->
            var count = 0
            // Matches are counted without overlap, so "aa" occurs twice in "aaaa", not three
            // times.
            var from = hay.indexOf(term)
            while (from >= 0) { count++; from = hay.indexOf(term, from + term.length) }
            count
        }
    }

    /**
     * The best passages for a question, across every book given. Returns an empty list when
     * nothing matches, so the caller can say so plainly instead of guessing.
     */
    fun retrieve(question: String, chunks: List<Chunk>, limit: Int = 5): List<Chunk> {
        val terms = terms(question)
        // A question made only of stop words or short words returns nothing, rather than every
        // chunk at score zero.
        if (terms.isEmpty()) return emptyList()
        // Ties keep their input order, because sortedByDescending is stable.
        return chunks.map { it to score(it.text, terms) }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
            .take(limit)
            .map { it.first }
    }

    /** The user message sent to the model: the question plus the passages it is allowed to use. */
    fun prompt(question: String, hits: List<Chunk>): String = buildString {
        append("Question: ").append(question.trim()).append("\n\n")
        append("Passages from the officer's books:\n")
        for (hit in hits) {
            // The part number is 1-based for readers, while Chunk.index is 0-based.
            append("\n--- From \"").append(hit.bookName).append("\" (part ").append(hit.index + 1).append(") ---\n")
            append(hit.text).append('\n')
        }
        append("\nAnswer the question using ONLY these passages. If they do not contain the answer, say it is not in the book.")
    }
}
