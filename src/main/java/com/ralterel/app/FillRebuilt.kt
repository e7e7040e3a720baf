package com.ralterel.app

import kotlin.jvm.internal.Ref

/**
 * Rebuilds a "label: value" line. Labels with a known header field get that field's value;
 * any non-empty previous value is recorded in [oldValues] and flagged in [anyValue].
 */
class FillRebuilt(
    private val headerFields: Map<String, String>,
    private val oldValues: ArrayList<String>,
    private val anyValue: Ref.BooleanRef
) : (Pair<String, String>) -> CharSequence {
    override fun invoke(pair: Pair<String, String>): CharSequence {
        val (label, oldVal) = pair
        // Lookup uses the normalized label, but the output keeps the label as written.
        val key = AgnosticFill.normalizeLabel(label)
        val value = headerFields[key]
        // A label with no header field keeps its old value, and nothing is recorded.
        return if (value == null) "$label: $oldVal" else {
            // An empty old value is not recorded and leaves anyValue unchanged.
            if (oldVal.isNotEmpty()) { oldValues.add(oldVal); anyValue.element = true }
            // Example: label "Site" with an empty field gives "Site:" with no trailing space.
            if (value.isEmpty()) "$label:" else "$label: $value"
        }
    }
}
