package com.ralterel.app

/**
 * The scaffolding component library, loaded from
 * `assets/scaffold/catalog.json`, with each type/component image in `assets/scaffold/`.
 */
data class ScaffoldData(
    val note: String,
    val types: List<ScaffoldType>,
    val components: List<ScaffoldComponent>
) {
    /**
     * The first entry with a matching id wins, and an unknown id gives null.
     */
    fun typeById(id: String): ScaffoldType? = types.find { it.id == id }
    fun componentById(id: String): ScaffoldComponent? = components.find { it.id == id }
}
