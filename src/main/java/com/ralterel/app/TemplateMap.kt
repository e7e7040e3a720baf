package com.ralterel.app

/**
 * JSON-friendly model of a detected paperwork template: named cover cells, the register row block,
 * category section ranges, and the detected category ids.
 */
class TemplateMap(
    val sheets: List<SheetInfo>,
    val coverFields: List<CoverField>,
    val register: RegisterMap?,
    /** Categories found by detection. */
    val listCategories: List<String>,
    val sections: List<SectionMap> = emptyList(),
) {
    /** Sheet names in order. */
    val sheetNames: List<String> get() = sheets.map { it.name }

    /**
     * Null when no cover field has this name. The first match wins if several share it.
     */
    fun cover(field: String): CoverField? = coverFields.firstOrNull { it.field == field }
}
