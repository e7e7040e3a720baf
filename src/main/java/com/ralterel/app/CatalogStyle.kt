/*
 * Immutable record of one catalog style: descriptive text fields, lists of suits and attributes,
 * an unseen flag and an integer index.
 */
package com.ralterel.app

data class CatalogStyle(
    val gender: String,
    val name: String,
    val kind: String,
    val length: String,
    val texture: String,
    val upkeep: String,
    val suits: List<String>,
    val attributes: List<String>,
    val description: String,
    val askFor: String,
    val careTip: String,
    val unseen: Boolean,
    val index: Int
)
