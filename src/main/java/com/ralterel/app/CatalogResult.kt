/*
 * Pairs a catalog model with a GenDocument value so both can be returned together.
 */
package com.ralterel.app

data class CatalogResult(
    val model: CatalogModel,
    val doc: GenDocument
)
