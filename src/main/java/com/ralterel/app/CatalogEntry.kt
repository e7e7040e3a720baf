/*
 * Holds one catalog item's descriptive text fields, a list of what it suits, and the index and
 * optional reference of its photo.
 */
package com.ralterel.app

/**
 * As a data class, its equality and copy cover every field, including the nullable photo.
 */
data class CatalogEntry(
    val code: String,
    val name: String,
    val photoIndex: Int,           // which catalog photo shows it
    val photo: CatalogPhoto?,      // the photo reference
    val kind: String,
    val length: String,
    val texture: String,
    val upkeep: String,
    val suits: List<String>,
    val details: String,
    val description: String,
    val askFor: String,
    val careTip: String,
    val unseen: Boolean
)
