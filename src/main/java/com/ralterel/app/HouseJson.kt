package com.ralterel.app

import kotlin.Pair

/**
 * Serialises a generated [HouseDoc], plus the officer's pair block and narrative block, into
 * `.house` JSON, and reads one back.
 */
object HouseJson {

    /**
     * Serialise a [HouseDoc]. Its named fields ([HouseDoc.fields]) and lists ([HouseDoc.lists])
     * are written out verbatim next to the pair/narrative columns, rows and slides.
     */
    fun toJson(
        format: HouseFormat,
        title: String,
        pairs: List<Pair<String, String>>,
        narratives: List<Pair<String, String>>,
        doc: HouseDoc
    ): String {
        // Pairs go out as two-element lists, and parse reads them back as lists, not Pair. A
        // linkedMapOf keeps insertion order, so iterating it yields the keys in the order written
        // here.
        val root = linkedMapOf<String, Any?>(
            "kind" to "house",
            "formatId" to format.id,
            "title" to title,
            "pairs" to pairs.map { listOf(it.first, it.second) },
            "narratives" to narratives.map { listOf(it.first, it.second) },
            "rowsHeader" to format.rowsHeader,
            "rows" to doc.rows,
            "rows2Header" to format.rows2Header,
            "rows2" to doc.rows2,
            "slides" to doc.slides.map {
                linkedMapOf<String, Any?>("title" to it.title, "intro" to it.intro, "body" to it.body)
            },
            // Named fields and lists of the document, stored as they are.
            "fields" to doc.fields,
            "lists" to doc.lists
        )
        return MiniJson.write(root)
    }

    /** A parsed `.house` file, ready to rebuild the builder state and the document. */
    class Parsed(
        val formatId: String,
        val title: String,
        val pairs: List<List<String>>,
        val narratives: List<List<String>>,
        val rowsHeader: List<String>,
        val rows: List<List<String>>,
        val rows2Header: List<String>,
        val rows2: List<List<String>>,
        val slides: List<HouseSlide>,
        val fields: Map<String, String> = emptyMap(),
        val lists: Map<String, List<String>> = emptyMap()
    )

    /** Parses a `.house` file; null if it is not a house document. */
    fun parse(json: String): Parsed? {
        /**
         * Unparseable text, or a top level that MiniJson.obj rejects by throwing, returns null
         * rather than propagating the exception.
         */
        val o = runCatching { MiniJson.obj(MiniJson.parse(json)) }.getOrElse { return null }
        /**
         * A missing or non-string "kind" gives null, which also fails this check.
         */
        if (MiniJson.str(o["kind"]) != "house") return null
        val slides = MiniJson.arr(o["slides"]).map { v ->
            val so = MiniJson.obj(v)
            // Uses the same keys toJson writes for slides. A missing or non-string value becomes
            // an empty string.
            HouseSlide(title = MiniJson.str(so["title"]) ?: "", intro = MiniJson.str(so["intro"]) ?: "",
                body = MiniJson.str(so["body"]) ?: "")
        }
        return Parsed(
            formatId = MiniJson.str(o["formatId"]) ?: "",
            title = MiniJson.str(o["title"]) ?: "",
            pairs = strRows(o["pairs"]),
            narratives = strRows(o["narratives"]),
            rowsHeader = strList(o["rowsHeader"]),
            rows = strRows(o["rows"]),
            rows2Header = strList(o["rows2Header"]),
            rows2 = strRows(o["rows2"]),
            slides = slides,
            fields = MiniJson.obj(o["fields"]).mapNotNull { (k, v) -> MiniJson.str(v)?.let { k to it } }.toMap(),
            lists = MiniJson.obj(o["lists"]).mapValues { (_, v) -> strList(v) }
        )
    }

    /**
     * Non-string cells become "" rather than being dropped, so each cell keeps its column
     * position. A row that is not a list becomes an empty row.
     */
    private fun strRows(v: Any?): List<List<String>> =
        MiniJson.arr(v).map { (it as? List<*>)?.map { c -> MiniJson.str(c) ?: "" } ?: emptyList() }

    /**
     * Unlike strRows, non-string entries are dropped, so the result may be shorter than the stored
     * array.
     */
    private fun strList(v: Any?): List<String> = MiniJson.arr(v).mapNotNull { MiniJson.str(it) }
}
