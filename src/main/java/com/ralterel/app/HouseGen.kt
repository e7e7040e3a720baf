/*
 * Turns the model's reply into a HouseDoc. Fences are stripped and a JSON object is pulled out,
 * then title, fields, slides, rows and rows2 are each read on their own, with blank entries
 * dropped. String values are trimmed, and numbers become text.
 */
package com.ralterel.app

/**
 * Parses the AI's JSON output into a HouseDoc (title, fields, lists, rows, rows2, slides).
 * Returns null when the output has no JSON object or nothing usable in it.
 */
object HouseGen {
    fun parse(output: String): HouseDoc? {
        val obj = AiPrompts.extractJsonObject(DocGen.stripFences(output)) ?: return null
        val title = MiniJson.str(obj["title"])?.trim().orEmpty()
        val fields = LinkedHashMap<String, String>()
        val lists = LinkedHashMap<String, List<String>>()
        MiniJson.obj(obj["fields"]).forEach { (k, v) ->
            when (v) {
                is String -> fields[k] = v.trim()
                is Number -> fields[k] = v.toString()
                is Map<*, *> -> @Suppress("UNCHECKED_CAST") (v as Map<String, Any?>).forEach { (ck, cv) ->
                    val s = MiniJson.str(cv) ?: (cv as? Number)?.toString()
                    // Nested maps flatten to dotted keys, so {"ratings":{"teamPlayer":4}} becomes
                    // fields["ratings.teamPlayer"] holding the number as text.
                    if (s != null) fields["$k.$ck"] = s.trim()
                }
                is List<*> -> lists[k] = v.mapNotNull { MiniJson.str(it)?.trim() }.filter { it.isNotEmpty() }
                else -> Unit
            }
        }
        val slides = MiniJson.arr(obj["slides"]).map { e ->
            val o = MiniJson.obj(e)
            HouseSlide(
                title = MiniJson.str(o["title"])?.trim().orEmpty(),
                intro = MiniJson.str(o["intro"])?.trim().orEmpty(),
                body = (MiniJson.str(o["body"]) ?: MiniJson.str(o["content"]))?.trim().orEmpty(),
            )
        }.filter { it.title.isNotEmpty() || it.body.isNotEmpty() }

        // Each row must be a JSON array; anything else becomes an empty row and is then dropped
        // along with all-blank rows. Cells that are neither string nor number become "". Rows keep
        // the length sent and are not padded.
        fun rowsOf(any: Any?): List<List<String>> = MiniJson.arr(any).map { cell ->
            (cell as? List<*>)?.map { c -> MiniJson.str(c) ?: (c as? Number)?.toString() ?: "" }
                ?.map { it.trim() } ?: emptyList()
        }.filter { row -> row.any { it.isNotEmpty() } }

        val rows = rowsOf(obj["rows"])
        val rows2 = rowsOf(obj["rows2"])

        // Nothing usable in the output.
        val hasContent = title.isNotEmpty() || fields.isNotEmpty() || lists.isNotEmpty() ||
            rows.isNotEmpty() || rows2.isNotEmpty() || slides.isNotEmpty()
        if (!hasContent) return null
        return HouseDoc(title, fields, lists, rows, rows2, slides)
    }
}
