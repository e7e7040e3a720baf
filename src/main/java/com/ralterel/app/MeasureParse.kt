package com.ralterel.app

/**
 * Pure parsers for the measure / scaffold-check replies.
 */
object MeasureParse {

    /**
     * Matching ignores case and surrounding whitespace; a non-string value or any other word
     * becomes CANT_TELL.
     */
    private fun statusOf(raw: Any?): ItemStatus = when ((raw as? String)?.trim()?.lowercase()) {
        "ok" -> ItemStatus.OK
        "missing" -> ItemStatus.MISSING
        else -> ItemStatus.CANT_TELL
    }

    // The "items" object, one ItemStatus per checklist id (absent -> cant_tell).
    private fun itemsOf(m: Map<String, Any?>, checklist: List<CheckItem>): Map<String, ItemStatus> {
        @Suppress("UNCHECKED_CAST")
        val items = m["items"] as? Map<String, Any?> ?: return emptyMap()
        // Only checklist ids are kept: extra keys from the reply are dropped, and ids the reply
        // omits become CANT_TELL.
        return checklist.associate { it.id to statusOf(items[it.id]) }
    }

    /**
     * Parse a height / depth reply. Unparseable or cannot-judge -> [MeasureEstimate.CANNOT].
     */
    fun parseMeasure(output: String, checklist: List<CheckItem>): MeasureEstimate {
        val m = AiPrompts.extractJsonObject(output) ?: return MeasureEstimate.CANNOT
        val items = itemsOf(m, checklist)
        val summary = MiniJson.str(m["summary"]) ?: ""
        // Only a JSON boolean true passes; a missing key or the string "true" gives CANNOT.
        if (m["canMeasure"] != true) {
            return MeasureEstimate.CANNOT.copy(items = items, summary = summary)
        }
        var est = MiniJson.num(m["estimateM"])
        var low = MiniJson.num(m["lowM"])
        var high = MiniJson.num(m["highM"])
        if (est <= 0.0 || low <= 0.0 || high <= 0.0) return MeasureEstimate.CANNOT
        // coerceIn throws when its minimum exceeds its maximum, so a reversed range is swapped
        // first.
        if (low > high) { val t = low; low = high; high = t }
        est = est.coerceIn(low, high)   // keep the estimate inside the range
        val ref = MiniJson.str(m["reference"]) ?: ""
        if (ref.isBlank()) return MeasureEstimate.CANNOT
        return MeasureEstimate(true, est, low, high, ref, items, null, summary)
    }

    /**
     * Parse a scaffold health-check reply. [MeasureEstimate.items] carries the statuses
     * and [MeasureEstimate.typeId] the identified "typeId" (or "unknown").
     */
    fun parseScaffoldCheck(output: String): MeasureEstimate {
        val m = AiPrompts.extractJsonObject(output) ?: return MeasureEstimate.CANNOT
        val items = itemsOf(m, ScaffoldChecklist.ITEMS)
        val typeId = (MiniJson.str(m["typeId"]) ?: "").ifBlank { "unknown" }
        val summary = MiniJson.str(m["summary"]) ?: ""
        // ok is false when the reply had no "items" object; the measure fields stay zero because
        // this check measures nothing.
        return MeasureEstimate(items.isNotEmpty(), 0.0, 0.0, 0.0, "", items, typeId, summary)
    }
}
