/*
 * Stores which template file a project uses, its kind, the ordered category ids it exposes and how
 * those map to other categories. toMap writes an insertion-ordered map for serialization, and
 * fromMap reads one back through MiniJson, filling in "" or "xlsx" when a field can't be read as a
 * string.
 */
package com.ralterel.app

/**
 * A project's chosen paperwork template plus how its categories map to template blocks.
 */
data class TemplateBinding(
    val projectId: String,
    var fileName: String = "",
    var kind: String = "xlsx",
    /** Ordered category ids the template exposes. */
    var categories: List<String> = emptyList(),
    /** Template category -> mapped category. */
    var mappings: Map<String, String> = mutableMapOf(),
    var attachedAt: Long = System.currentTimeMillis(),
) {
    /**
     * mappings is copied with toMap so the output does not share the live map, and attachedAt is
     * written as a Double, which fromMap turns back into a Long with toLong.
     */
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "projectId" to projectId,
        "fileName" to fileName,
        "kind" to kind,
        "categories" to categories,
        "mappings" to mappings.toMap(),
        "attachedAt" to attachedAt.toDouble(),
    )

    companion object {
        fun fromMap(m: Map<String, Any?>): TemplateBinding {
            val cats = MiniJson.arr(m["categories"]).mapNotNull { MiniJson.str(it) }
            // Unlike categories, where unreadable entries are dropped by mapNotNull, a mapping
            // whose value is not a string is kept with "" as its value.
            val maps = MiniJson.obj(m["mappings"]).mapValues { MiniJson.str(it.value) ?: "" }.toMutableMap()
            return TemplateBinding(
                projectId = MiniJson.str(m["projectId"]) ?: "",
                fileName = MiniJson.str(m["fileName"]) ?: "",
                kind = MiniJson.str(m["kind"]) ?: "xlsx",
                categories = cats,
                mappings = maps,
                attachedAt = MiniJson.num(m["attachedAt"]).toLong(),
            )
        }
    }
}
