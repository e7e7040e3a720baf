/*
 * Pairs one shape and its description with a list of string codes.
 */
package com.ralterel.app

data class CatalogGuideItem(
    val shape: String,
    val description: String,
    val codes: List<String>
)
