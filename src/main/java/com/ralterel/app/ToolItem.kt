/*
 * Holds one tool or equipment record as plain strings and converts it to and from a single flat
 * JSON object. toJson writes every field as an escaped string, and fromJson reads it back through
 * parseObject, a small scanner that accepts only string values, so the two must change together
 * when a field is added. fromJson fills missing optional fields with empty strings and replaces
 * any label design other than ring, square or rect with ring.
 */
package com.ralterel.app

/**
 * One tool / piece of equipment, stored as a flat JSON object.
 */
data class ToolItem(
    val code: String,
    val name: String,
    val category: String = "",
    val location: String = "",
    val condition: String = "",
    val lastInspection: String = "",
    val assignedTo: String = "",
    val notes: String = "",
    val createdDate: String = "",
    val labelDesign: String = "ring", // how this record's barcode label is rendered
    // Equipment details:
    val model: String = "",
    val defect: String = "" // defect description
) {
    /** Type from the category, else from the code's second-to-last path segment. */
    fun displayType(): String {
        // Trimmed and uppercased, so a category of " tool " counts as TOOL; any other category
        // falls through to the code's path.
        val t = category.trim().uppercase()
        return when {
            t == "TOOL" || t == "EQUIPMENT" -> t
            // Takes the segment before the last slash: "A/tools/7" splits to [A, tools, 7],
            // dropping 7 leaves tools, which becomes TOOLS and yields TOOL. A code with no slash
            // has no such segment, so the raw category is returned.
            code.split("/").dropLast(1).lastOrNull()?.uppercase() == "TOOLS" -> "TOOL"
            code.split("/").dropLast(1).lastOrNull()?.uppercase() == "EQUIPMENT" -> "EQUIPMENT"
            else -> category
        }
    }

    /** Filesystem-safe base name for this tool: the tool name, falling back to the code. */
    fun fileBase(): String =
        name.trim().replace(Regex("""[\\/:*?"<>|]"""), "_").trim()
            .ifBlank { code.replace("/", "_") }

    fun toJson(): String {
        // Backslash is escaped first so the backslashes added for quotes and control characters
        // are not doubled; readString reverses exactly these five escapes.
        fun esc(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")
        return buildString {
            append("{")
            append("\"code\":\"${esc(code)}\",")
            append("\"name\":\"${esc(name)}\",")
            append("\"category\":\"${esc(category)}\",")
            append("\"location\":\"${esc(location)}\",")
            append("\"condition\":\"${esc(condition)}\",")
            append("\"lastInspection\":\"${esc(lastInspection)}\",")
            append("\"assignedTo\":\"${esc(assignedTo)}\",")
            append("\"notes\":\"${esc(notes)}\",")
            append("\"createdDate\":\"${esc(createdDate)}\",")
            append("\"labelDesign\":\"${esc(labelDesign)}\",")
            append("\"model\":\"${esc(model)}\",")
            append("\"defect\":\"${esc(defect)}\"")
            append("}")
        }
    }

    companion object {
        fun fromJson(json: String): ToolItem? {
            val o = parseObject(json) ?: return null
            // code and name are required, so a record lacking either is dropped whole.
            val code = o["code"] ?: return null
            val name = o["name"] ?: return null
            return ToolItem(
                code = code,
                name = name,
                category = o["category"] ?: "",
                location = o["location"] ?: "",
                condition = o["condition"] ?: "",
                lastInspection = o["lastInspection"] ?: "",
                assignedTo = o["assignedTo"] ?: "",
                notes = o["notes"] ?: "",
                createdDate = o["createdDate"] ?: "",
                labelDesign = (o["labelDesign"] ?: "ring")
                    .takeIf { it in setOf("ring", "square", "rect") } ?: "ring",
                model = o["model"] ?: "",
                defect = o["defect"] ?: ""
            )
        }

        // Minimal flat JSON object parser (string values only) for records written by toJson.
        fun parseObject(json: String): Map<String, String>? {
            val s = json.trim()
            if (!s.startsWith("{") || !s.endsWith("}")) return null
            val map = linkedMapOf<String, String>()
            var i = 1
            // end indexes the closing brace, and every loop below stops before it, so the brace is
            // never read as content.
            val end = s.length - 1

            fun skipWs() {
                while (i < end && s[i].isWhitespace()) i++
            }

            fun readString(): String? {
                if (i >= end || s[i] != '"') return null
                i++
                val sb = StringBuilder()
                while (i < end) {
                    val c = s[i]
                    // The i + 1 < end check keeps an escape from consuming the closing brace; an
                    // unknown escape keeps only the next character, so \q becomes q.
                    if (c == '\\' && i + 1 < end) {
                        when (val n = s[i + 1]) {
                            'n' -> { sb.append('\n'); i += 2 }
                            'r' -> { sb.append('\r'); i += 2 }
                            't' -> { sb.append('\t'); i += 2 }
                            '\\' -> { sb.append('\\'); i += 2 }
                            '"' -> { sb.append('"'); i += 2 }
                            else -> { sb.append(n); i += 2 }
                        }
                    } else if (c == '"') {
                        i++
                        return sb.toString()
                    } else {
                        sb.append(c)
                        i++
                    }
                }
                // Reached when no closing quote comes before the brace, which fails the whole
                // parse.
                return null
            }

            while (true) {
                skipWs()
                if (i >= end) break
                // Leading, trailing or repeated commas are skipped, so {,"a":"b",} parses.
                if (s[i] == ',') { i++; continue }
                val key = readString() ?: return null
                skipWs()
                if (i >= end || s[i] != ':') return null
                i++
                skipWs()
                // Values must be quoted strings; a number, boolean, null or nested object fails
                // the whole parse.
                val value = readString() ?: return null
                // A repeated key keeps its last value, placed where the key first appeared.
                map[key] = value
                skipWs()
                if (i < end && s[i] == ',') i++ else if (i >= end) break else return null
            }
            return map
        }
    }
}
