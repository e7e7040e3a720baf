/*
 * Holds a catalog's opening text together with its parts and face shapes, without entries or
 * counts.
 */
package com.ralterel.app

data class CatalogFrontMatter(
    val title: String,
    val subtitle: String,
    val edition: String,
    val welcome: String,
    val parts: List<CatalogPart>,
    val faceShapes: List<CatalogFaceShape>,
    val notes: String
)
