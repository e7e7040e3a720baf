/*
 * Turns the catalog JSON text into a ScaffoldData of types and components, and builds asset paths
 * under the scaffold folder. Any string field that MiniJson.str returns as null becomes an empty
 * string, so callers never see null ids, names or images.
 */
package com.ralterel.app

/** Parses `assets/scaffold/catalog.json`. */
object ScaffoldCatalog {

    const val ASSET_DIR = "scaffold"

    /**
     * Prefixes a catalog image name with the folder, so "tower.png" becomes "scaffold/tower.png".
     */
    fun imageAsset(image: String): String = "$ASSET_DIR/$image"

    const val JSON_ASSET = "$ASSET_DIR/catalog.json"

    fun parse(json: String): ScaffoldData {
        val root = MiniJson.obj(MiniJson.parse(json))
        val types = MiniJson.arr(root["types"]).map { el ->
            val o = MiniJson.obj(el)
            // Key points that are null or blank are dropped rather than kept as empty strings.
            ScaffoldType(
                id = MiniJson.str(o["id"]) ?: "",
                name = MiniJson.str(o["name"]) ?: "",
                image = MiniJson.str(o["image"]) ?: "",
                easy = MiniJson.str(o["easy"]) ?: "",
                keyPoints = MiniJson.arr(o["keyPoints"])
                    .map { MiniJson.str(it) ?: "" }.filter { it.isNotBlank() },
                standard = MiniJson.str(o["standard"]) ?: ""
            )
        }
        val components = MiniJson.arr(root["components"]).map { el ->
            val o = MiniJson.obj(el)
            ScaffoldComponent(
                id = MiniJson.str(o["id"]) ?: "",
                name = MiniJson.str(o["name"]) ?: "",
                image = MiniJson.str(o["image"]) ?: "",
                easy = MiniJson.str(o["easy"]) ?: ""
            )
        }
        // The top-level note is shared by every entry and becomes empty when absent.
        return ScaffoldData(note = MiniJson.str(root["note"]) ?: "", types = types, components = components)
    }
}
