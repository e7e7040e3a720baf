package com.ralterel.app

import java.net.URLEncoder

/**
 * Finds a downloadable file for a book by title in the Internet Archive's
 * texts collection. Results are returned as a [Candidate].
 */
object FindBook {

    /** Preferred file formats, best first. */
    private val FORMAT_PREF = listOf(
        "Text PDF", "PDF", "Image Container PDF", "EPUB", "DjVuTXT", "Text", "FULL TEXT"
    )

    const val SOURCE_NAME = "Internet Archive"
    const val SOURCE_HOST = "archive.org"

    /** A downloadable file found for a requested title. */
    data class Candidate(
        val title: String,
        val identifier: String,
        val fileName: String,
        val format: String,
        val sizeBytes: Long,
        val downloadUrl: String
    ) {
        val sourceLabel: String get() = "$SOURCE_NAME (archive.org)"
    }

    /** archive.org advanced-search query for a title within the texts media type. */
    fun searchUrl(query: String, rows: Int = 20): String {
        val q = URLEncoder.encode("${query.trim()} AND mediatype:texts", "UTF-8")
        return ApiHosts.url("https://archive.org/advancedsearch.php?q=$q" +
            "&fl%5B%5D=identifier&fl%5B%5D=title&rows=$rows&page=1&output=json")
    }

    /** (identifier, title) pairs from an advanced-search JSON response. */
    fun parseSearch(json: String): List<Pair<String, String>> {
        // Unparseable JSON yields an empty list instead of throwing.
        val root = runCatching { MiniJson.obj(MiniJson.parse(json)) }.getOrNull() ?: return emptyList()
        val response = root["response"] ?: return emptyList()
        val docs = MiniJson.obj(response).let { MiniJson.arr(it["docs"]) }
        return docs.mapNotNull { d ->
            val m = MiniJson.obj(d)
            val id = MiniJson.str(m["identifier"]) ?: return@mapNotNull null
            // A missing or blank title falls back to the identifier, so every entry has a label.
            id to (MiniJson.str(m["title"])?.trim()?.takeIf { it.isNotBlank() } ?: id)
        }
    }

    fun metadataUrl(identifier: String) =
        ApiHosts.url("https://archive.org/metadata/$identifier")

    /**
     * Picks the file with the most preferred format in an item from its metadata JSON,
     * skipping files whose names start with an underscore.
     */
    fun candidateFor(title: String, identifier: String, metadataJson: String): Candidate? {
        val root = runCatching { MiniJson.obj(MiniJson.parse(metadataJson)) }.getOrNull() ?: return null
        val files = MiniJson.arr(root["files"]).map { MiniJson.obj(it) }
        if (files.isEmpty()) return null

        var best: Map<String, Any?>? = null
        var bestRank = Int.MAX_VALUE
        for (f in files) {
            val fmt = MiniJson.str(f["format"]) ?: continue
            val rank = FORMAT_PREF.indexOf(fmt)
            if (rank < 0) continue
            val name = MiniJson.str(f["name"]) ?: continue
            if (name.startsWith("_")) continue
            // Strict less-than keeps the earliest file when several share the best rank.
            if (rank < bestRank) { bestRank = rank; best = f }
        }
        val f = best ?: return null
        val name = MiniJson.str(f["name"]) ?: return null
        val fmt = MiniJson.str(f["format"]).orEmpty()
        // The size field may arrive as a JSON string or a number, so a string that does not parse
        // falls through to the number reading.
        val size = MiniJson.str(f["size"])?.toLongOrNull()
            ?: MiniJson.num(f["size"]).toLong()

        // The PDF variants all map to "PDF", while DjVuTXT, Text and FULL TEXT map to "Text".
        val fileType = when {
            fmt.contains("PDF", true) -> "PDF"
            fmt.contains("EPUB", true) -> "EPUB"
            else -> "Text"
        }
        // URLEncoder turns spaces into "+", which a URL path keeps as a literal plus, so they
        // become %20: "my book.pdf" gives "my%20book.pdf".
        val dlUrl = ApiHosts.url("https://archive.org/download/$identifier/" +
            URLEncoder.encode(name, "UTF-8").replace("+", "%20"))

        return Candidate(title, identifier, name, fileType, size, dlUrl)
    }
}
