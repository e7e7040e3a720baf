/*
 * Gathers named style groups under one part label, kept in list order.
 */
package com.ralterel.app

data class CatalogPart(
    val part: String,
    val groups: List<CatalogGroup>
)
