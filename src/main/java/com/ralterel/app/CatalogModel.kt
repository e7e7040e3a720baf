/*
 * Gathers the catalog's text, parts, entries, guide, kind, business name and counts into one
 * immutable value.
 */
package com.ralterel.app

data class CatalogModel(
    val title: String,
    val subtitle: String,
    val edition: String,
    val welcome: String,
    val notes: String,
    val parts: List<CatalogPart>,
    val entries: List<CatalogEntry>,
    val guide: List<CatalogGuideItem>,
    val kind: String,
    val businessName: String,
    val womenCount: Int,
    val menCount: Int,
    val totalCount: Int
)
