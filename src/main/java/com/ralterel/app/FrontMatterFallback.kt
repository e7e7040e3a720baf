/*
 * Builds the fallback catalog front matter from the style list, using list indices as the item
 * references in each group.
 */
package com.ralterel.app

/** Default front matter: generic catalogs get one group with every item;
 * hairstyle catalogs get Women/Men parts split into long, textured and short bands. */
internal class FrontMatterFallback(
    private val kind: String,
    private val styles: List<CatalogStyle>,
) : () -> CatalogFrontMatter {
    /**
     * Any kind other than "generic" takes the hairstyle layout.
     */
    override fun invoke(): CatalogFrontMatter = if (kind == "generic") CatalogFrontMatter("The Photo Collection",
        "${styles.size} items, photographed and described", "2026 EDITION",
        "Each item has a code. Note the code and use it when you ask about the item.",
        listOf(CatalogPart("Collection", listOf(
            CatalogGroup("All Items", styles.indices.toList())))),
        emptyList(), "Favourite item codes and questions.") else {
        // Women come before men, and styles with any other gender value go into no part. A gender
        // with no styles produces no part.
        val parts = listOf("women", "men").mapNotNull { g ->
            val idxs = styles.mapIndexedNotNull { i, st -> if (st.gender == g) i else null }
            if (idxs.isEmpty()) null else {
                // Case-insensitive substring match on the length text, so "Medium-long" counts as
                // long.
                fun band(word: String) = idxs.filter { styles[it].length.lowercase().contains(word) }
                // Long wins over short, so a length that mentions both words goes only into the
                // long band.
                val long = band("long"); val byLen = band("short").filterNot { it in long }
                // The middle band takes everything left, including lengths that name neither word.
                val mid = idxs.filterNot { it in long || it in byLen }
                val groups = buildList {
                    if (long.isNotEmpty()) add(CatalogGroup("Long & Flowing", long))
                    if (mid.isNotEmpty()) add(CatalogGroup("Textured & Tousled", mid))
                    if (byLen.isNotEmpty()) add(CatalogGroup("Short & Sharp", byLen))
                }
                CatalogPart(if (g == "women") "Women" else "Men", groups)
            }
        }
        // Each face-shape default is copied, so the result does not hand out the shared default
        // objects.
        CatalogFrontMatter("The Hairstyle Collection",
            "${styles.size} signature cuts for women and men", "2026 EDITION",
            "Each style has a code — W for women, M for men. Note the code, show the page to your stylist, and use the “Ask for” line as your starting point.",
            parts, PhotoCatalog.FACE_SHAPE_DEFAULTS.map { it.copy() },
            "Favourite codes, colour ideas and questions for your stylist.")
    }
}
