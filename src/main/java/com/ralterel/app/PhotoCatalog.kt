/*
 * Turns a set of photos into a catalog model and document. Photos arrive loose or in zip bytes,
 * are filtered, de-duplicated and encoded as size-capped data URIs, then sent in batches to a
 * caller-supplied vision function whose JSON replies become CatalogStyle rows in photo order. A
 * second caller-supplied text call writes front matter that groups the rows by index.
 * buildCatalogModel then gives each row a short code, and buildPhotoCatalog runs these steps in
 * that order. All state is in constants and lookup tables, so every call is independent.
 */
package com.ralterel.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.Calendar
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/** Photo handling and the vision-driven photo catalog build. */
object PhotoCatalog {

    /**
     * Photos sent per vision call; for example, 10 photos go out as batches of 4, 4 and 2.
     */
    const val VISION_BATCH = 4
    /**
     * Minimum share of photos that must be identified; for example, 4 of 10 (0.4) aborts the
     * build, while 5 of 10 (0.5) proceeds.
     */
    const val VISION_IDENTIFIED_FLOOR = 0.5
    /**
     * Limit on the whole data URI, prefix included; base64 needs 4 characters per 3 bytes, so this
     * allows roughly 1.5 MB of image bytes.
     */
    const val VISION_IMAGE_MAX_CHARS = 2_000_000
    /**
     * Total tries per batch, the first try included, not extra retries.
     */
    const val VISION_MAX_ATTEMPTS = 2

    /**
     * Anchored at the end, so only the final extension counts; "a.jpg.txt" is not a photo.
     */
    private val PHOTO_EXTS = Regex("\\.(png|jpe?g|webp)$", RegexOption.IGNORE_CASE)
    /**
     * A null name is treated as empty and never matches.
     */
    fun isPhotoName(name: String?): Boolean = PHOTO_EXTS.containsMatchIn((name ?: "").trim())
    /**
     * Either a photo extension or one of three MIME types is enough; the type check ignores case
     * and surrounding spaces.
     */
    fun isPhotoFile(name: String?, type: String?): Boolean =
        isPhotoName(name) || (type ?: "").trim().lowercase() in listOf("image/png", "image/jpeg", "image/webp")

    /**
     * Longer-edge caps tried largest first; each step re-encodes the original photo, not the
     * previous smaller result.
     */
    val VISION_DOWNSCALE_STEPS = listOf(1600, 1200, 800, 600)

    /** Photo entries of a zip's bytes, sorted by entry name; an unreadable zip yields no photos. */
    fun extractPhotosFromZip(zipBytes: ByteArray): List<CatalogPhoto> {
        // The whole read sits inside the try, so a failure partway through discards the entries
        // already read, not just the bad one.
        val entries = try {
            val out = ArrayList<Pair<String, ByteArray>>()
            ZipInputStream(ByteArrayInputStream(zipBytes)).use { zis ->
                var ze: ZipEntry? = zis.nextEntry
                while (ze != null) {
                    if (!ze.isDirectory) {
                        // Reads the current entry up to its end; the stream then moves on at
                        // closeEntry.
                        val b = zis.readBytes()
                        // Zero-byte entries are dropped here, before any name filtering.
                        if (b.isNotEmpty()) out.add(ze.name to b)
                    }
                    zis.closeEntry()
                    ze = zis.nextEntry
                }
            }
            out
        } catch (_: Exception) { emptyList<Pair<String, ByteArray>>() }
        // Sorting uses the full path inside the zip, but the returned name keeps only the part
        // after the last '/'. The MIME type comes from the extension, so ".jpg" and ".jpeg" both
        // become image/jpeg.
        return entries
            .sortedBy { it.first }
            .filter { isPhotoName(it.first) }
            .map { (nm, b) ->
                CatalogPhoto(nm.substringAfterLast('/'),
                    when { nm.endsWith(".png", true) -> "image/png"
                           nm.endsWith(".webp", true) -> "image/webp"
                           else -> "image/jpeg" }, b)
            }
    }

    /**
     * Reports whether any non-directory entry ends in .docx, .xlsx, .pptx or .pdf, stopping at the
     * first match; bytes that cannot be read as a zip give false.
     */
    fun zipHasDocument(zipBytes: ByteArray): Boolean {
        return try {
            ZipInputStream(ByteArrayInputStream(zipBytes)).use { zis ->
                var ze: ZipEntry? = zis.nextEntry
                while (ze != null) {
                    if (!ze.isDirectory && Regex("\\.(docx|xlsx|pptx|pdf)$", RegexOption.IGNORE_CASE).containsMatchIn(ze.name)) return true
                    zis.closeEntry()
                    ze = zis.nextEntry
                }
                false
            }
        } catch (_: Exception) { false }
    }

    /** The non-empty photos among [entries], sorted by name and de-duplicated by name and size. */
    fun collectPhotosFromEntries(entries: List<CatalogPhoto>): List<CatalogPhoto> {
        // The de-duplication key is name plus byte length, so two different images with the same
        // name and size collapse into the first one after sorting.
        val seen = HashSet<String>(); val out = ArrayList<CatalogPhoto>()
        entries.sortedBy { it.name }.forEach { f ->
            if (isPhotoFile(f.name, f.type) && f.bytes.isNotEmpty() && seen.add("${f.name}|${f.bytes.size}")) out.add(f)
        }
        return out
    }

    /**
     * Keeps the first of each name and size pair and preserves input order; unlike
     * collectPhotosFromEntries, it neither sorts nor drops empty or non-photo entries.
     */
    fun dedupePhotos(photos: List<CatalogPhoto>): List<CatalogPhoto> {
        val seen = HashSet<String>(); val out = ArrayList<CatalogPhoto>()
        photos.forEach { p -> if (seen.add("${p.name}|${p.bytes.size}")) out.add(p) }
        return out
    }

    /**
     * A non-blank declared type always wins over the extension; with no type, anything not .png or
     * .webp is treated as JPEG.
     */
    fun mimeOf(photo: CatalogPhoto): String {
        val t = photo.type.trim(); if (t.isNotEmpty()) return t
        return when {
            photo.name.endsWith(".png", true) -> "image/png"
            photo.name.endsWith(".webp", true) -> "image/webp"
            else -> "image/jpeg"
        }
    }

    /**
     * Encodes the full-size bytes with no downscaling; visionDataUri measures this string's length
     * against the cap.
     */
    fun photoDataUri(photo: CatalogPhoto): String =
        "data:${mimeOf(photo).ifBlank { "image/jpeg" }};base64," + Base64.getEncoder().encodeToString(photo.bytes)

    /**
     * The base64 vision data-URI for [photo], downscaled step by step until it fits [VISION_IMAGE_MAX_CHARS].
     * [downscale] re-encodes a photo at a given longer-edge pixel cap; when null, [androidDownscale] is used.
     * Throws when the photo is still too large after the smallest step.
     */
    fun visionDataUri(photo: CatalogPhoto, downscale: ((CatalogPhoto, Int) -> CatalogPhoto)?): String {
        // The first try uses the untouched photo, so small photos never get decoded or re-encoded.
        var uri = photoDataUri(photo)
        if (uri.length <= VISION_IMAGE_MAX_CHARS) return uri
        for (longEdge in VISION_DOWNSCALE_STEPS) {
            // A throwing or null-returning downscaler ends the loop, and the method goes on to the
            // error below.
            val small = try { (downscale ?: androidDownscale)(photo, longEdge) } catch (_: Exception) { null } ?: break
            if (small.bytes.isEmpty()) break
            // Keeps the original name but takes the MIME type from the re-encoded result, which is
            // JPEG for androidDownscale.
            uri = photoDataUri(CatalogPhoto(photo.name, small.type, small.bytes))
            if (uri.length <= VISION_IMAGE_MAX_CHARS) return uri
        }
        throw IllegalStateException("Photo \"${photo.name.ifBlank { "photo" }}\" is too large for the AI to read, even after shrinking it. Use a smaller photo and try again.")
    }

    /** Re-encodes a photo as a JPEG whose longer edge is at most the given pixel count, using Android's Bitmap. */
    val androidDownscale: (CatalogPhoto, Int) -> CatalogPhoto? = { p, longEdge ->
        val bmp = BitmapFactory.decodeByteArray(p.bytes, 0, p.bytes.size)
        if (bmp == null) null else {
            // Example: a 4000×3000 image with a cap of 1600 gives scale 0.4 and a 1600×1200
            // result.
            val longSide = maxOf(bmp.width, bmp.height)
            // Images already within the cap keep scale 1, so they are only re-encoded and never
            // enlarged.
            val scale = if (longSide > longEdge) longEdge.toFloat() / longSide else 1f
            val scaled = if (scale < 1f)
                // Each side is at least 1 pixel, so a very thin image still gives a valid bitmap.
                Bitmap.createScaledBitmap(bmp, maxOf(1, (bmp.width * scale).toInt()), maxOf(1, (bmp.height * scale).toInt()), true)
            else bmp
            val out = ByteArrayOutputStream()
            // A failed compress or an empty output gives null, which visionDataUri treats as the
            // end of its shrinking steps.
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, 85, out) || out.size() == 0) null
            else CatalogPhoto(p.name, "image/jpeg", out.toByteArray())
        }
    }

    /** Whether the instruction plainly asks about hairstyles (salon-style catalog). */
    private val HAIRSTYLE_HINT = Regex("\\b(hair|hairstyle|hairstyles|salon|barber|haircut|haircuts|style\\s*book|stylebook)\\b", RegexOption.IGNORE_CASE)
    /**
     * Gives only "hairstyle" or null; word boundaries keep words like "chair" from matching.
     */
    fun catalogKindHint(instruction: String): String? = if (HAIRSTYLE_HINT.containsMatchIn(instruction)) "hairstyle" else null
    /**
     * Broader than HAIRSTYLE_HINT: it also accepts the catalogue spellings listed, including
     * "catlog" as written.
     */
    private val CATALOG_REQUEST = Regex("\\b(catalog|catalogue|catlog|style\\s*book|stylebook|hairstyles?|hair\\s*styles?|salon|barber)\\b", RegexOption.IGNORE_CASE)
    fun isCatalogRequest(instruction: String): Boolean = CATALOG_REQUEST.containsMatchIn(instruction)

    /**
     * Both prompts ask for one object per photo in photo order, and parseVisionEntries relies on
     * that order. An empty name is the agreed signal for an unidentified photo, which entryOf
     * turns into an unseen row.
     */
    fun visionPromptForBatch(count: Int, kindHint: String?): String =
        if (kindHint == "hairstyle")
            "You are cataloguing hairstyle photos for a salon style book. Look at each of the $count photos in order. " +
            "For each photo, return one JSON object with these fields:\n" +
            "gender: \"women\" or \"men\" (whose hairstyle is shown)\n" +
            "name: the style's name, e.g. \"Long Romantic Curls\" or \"Textured Quiff\"\n" +
            "length: \"Short\", \"Short–Medium\", \"Medium\" or \"Long\"\n" +
            "texture: e.g. \"Curly\", \"Wavy\", \"Straight\", \"Textured\", \"Layered, wavy\"\n" +
            "upkeep: \"Low\", \"Low–Medium\", \"Medium\", \"Medium–High\", \"High\", \"Daily styling\", or \"Trim every N weeks\"\n" +
            "suits: the face shapes this style flatters, from Oval, Round, Square, Heart, Long, Diamond\n" +
            "description: one or two sentences describing the cut\n" +
            "askFor: what the client should ask the stylist for, e.g. \"long layers, curtain bangs and a large-barrel curl finish\"\n" +
            "careTip: one practical care tip\n\n" +
            "Return ONLY a JSON array with one object per photo, in the same order as the photos. If a photo is not a hairstyle, use an empty name and gender for that entry. Never invent a salon or business name."
        else
            "You are cataloguing photos for a photo book. Look at each of the $count photos in order. " +
            "For each photo, return one JSON object with these fields:\n" +
            "kind: what kind of thing the photo shows, in one or two words, e.g. \"hairstyle\", \"tool\", \"dish\", \"car\"\n" +
            "name: the item's name — what the photo shows, never its filename\n" +
            "description: one or two sentences describing what the photo shows\n" +
            "attributes: three short visible attributes, e.g. colour, material, shape\n\n" +
            "If the photo shows a hairstyle, add these fields too:\n" +
            "gender: \"women\" or \"men\" (whose hairstyle is shown)\n" +
            "length: \"Short\", \"Short–Medium\", \"Medium\" or \"Long\"\n" +
            "texture: e.g. \"Curly\", \"Wavy\", \"Straight\", \"Textured\", \"Layered, wavy\"\n" +
            "upkeep: \"Low\", \"Low–Medium\", \"Medium\", \"Medium–High\", \"High\", \"Daily styling\", or \"Trim every N weeks\"\n" +
            "suits: the face shapes this style flatters, from Oval, Round, Square, Heart, Long, Diamond\n" +
            "askFor: what the client should ask the stylist for\n" +
            "careTip: one practical care tip\n\n" +
            "Return ONLY a JSON array with one object per photo, in the same order as the photos. If a photo shows nothing identifiable, use an empty name for that entry. Never invent a business name."

    /**
     * Only identified rows vote. The catalog is "hairstyle" when strictly more than half are hair,
     * or when the hint says hairstyle and at least one is; for example, 2 hair of 4 gives
     * "generic" without the hint.
     */
    fun deriveCatalogKind(styles: List<CatalogStyle>, kindHint: String?): String {
        val seen = styles.filter { !it.unseen }
        // With nothing identified, the hint alone decides.
        if (seen.isEmpty()) return if (kindHint == "hairstyle") "hairstyle" else "generic"
        val hair = seen.count { it.kind == "hairstyle" }
        if (hair > seen.size / 2.0) return "hairstyle"
        if (kindHint == "hairstyle" && hair > 0) return "hairstyle"
        return "generic"
    }

    /**
     * Placeholder row: blank fields with unseen set, so the kind vote, the identified count and
     * the fraction check all ignore it.
     */
    private fun unseenEntry(index: Int) = CatalogStyle("", "", "", "", "", "", emptyList(), emptyList(), "", "", "", true, index)

    /**
     * Returns null when no name can be found under "name", "style" or "title"; the caller then
     * keeps the unseen placeholder.
     */
    private fun entryOf(e: Map<String, Any?>, index: Int): CatalogStyle? {
        val name = (MiniJson.str(e["name"]) ?: MiniJson.str(e["style"]) ?: MiniJson.str(e["title"]) ?: "").trim()
        if (name.isEmpty()) return null
        val gRaw = MiniJson.str(e["gender"]) ?: ""
        // "women" contains "men", so men needs the absence of "women"; for example, "Men" gives
        // men, "women and men" gives women, and "unisex" gives empty.
        val gender = if (gRaw.contains("men", true) && !gRaw.contains("women", true)) "men" else if (gRaw.contains("women", true)) "women" else ""
        val suits = MiniJson.arr(e["suits"]).mapNotNull { MiniJson.str(it)?.trim() }.filter { it.isNotEmpty() }
        // A reply that describes hair (gender or face-shape suits) is a hairstyle even if the
        // model also emitted another `kind` (e.g. "bob"). Otherwise the free-text kind is itself the
        // classifier: a named class is kept, an empty one means a generic per-photo item.
        val kindText = (MiniJson.str(e["kind"]) ?: "").trim().lowercase()
        val kind = when {
            gender.isNotEmpty() || suits.isNotEmpty() || kindText.contains("hair") -> "hairstyle"
            kindText.isNotEmpty() -> kindText
            else -> "generic"
        }
        // Attributes and suits drop non-string and blank items, so a missing field becomes an
        // empty list.
        val attrs = MiniJson.arr(e["attributes"]).mapNotNull { MiniJson.str(it)?.trim() }.filter { it.isNotEmpty() }
        return CatalogStyle(gender, name, kind,
            (MiniJson.str(e["length"]) ?: "").trim(), (MiniJson.str(e["texture"]) ?: "").trim(),
            (MiniJson.str(e["upkeep"]) ?: "").trim(), suits, attrs,
            (MiniJson.str(e["description"]) ?: "").trim(),
            (MiniJson.str(e["askFor"]) ?: "").trim(), (MiniJson.str(e["careTip"]) ?: "").trim(), false, index)
    }

    /**
     * Always returns exactly count rows, one per photo position; rows the reply does not fill stay
     * unseen.
     */
    fun parseVisionEntries(text: String?, count: Int): List<CatalogStyle> {
        // Prefilled placeholders let both strategies overwrite only the positions they actually
        // recover.
        val out = MutableList(count) { unseenEntry(it) }
        if (text.isNullOrEmpty()) return out
        // Strips Markdown code fences so the bracket and brace searches below see only the JSON.
        val cleaned = text.replace(Regex("```(?:json)?\\s*", RegexOption.IGNORE_CASE), "").replace(Regex("```\\s*"), "")
        // Strategy 1: well-formed array
        val parsed = try { val i = cleaned.indexOf('['); val j = cleaned.lastIndexOf(']'); if (i >= 0 && j > i) MiniJson.parse(cleaned.substring(i, j + 1)) as? List<Any?> else null } catch (_: Exception) { null }
        // A list without objects is a field of a lone object (its attributes or suits), not the reply.
        if (parsed != null && parsed.any { it is Map<*, *> }) {
            // Extra array items beyond count are ignored; a nameless item leaves its unseen
            // placeholder in place.
            for (n in 0 until minOf(parsed.size, count)) entryOf(MiniJson.obj(parsed[n]), n)?.let { out[n] = it }
            return out
        }
        // Strategy 2: scan JSON objects by brace depth — recovers the complete objects of a cut-off reply
        val objs = ArrayList<Map<String, Any?>>(); var pos = 0
        // Stops once count objects are found, so trailing chatter with braces is not read.
        while (pos < cleaned.length && objs.size < count) {
            val open = cleaned.indexOf('{', pos); if (open < 0) break
            // Braces inside quoted strings do not change depth; esc makes sure an escaped quote
            // does not end the string.
            var depth = 0; var inStr = false; var esc = false; var end = -1
            for (ci in open until cleaned.length) {
                val ch = cleaned[ci]
                if (inStr) { if (esc) esc = false else if (ch == '\\') esc = true else if (ch == '"') inStr = false }
                else if (ch == '"') inStr = true
                else if (ch == '{') depth++
                else if (ch == '}') { depth--; if (depth == 0) { end = ci + 1; break } }
            }
            // An object that never closes, as in a cut-off reply, ends the scan; objects already
            // found are kept.
            if (end < 0) break
            // An object that fails to parse is skipped. Recovered objects are matched to photos by
            // their order among the survivors, so a skipped one shifts the later ones up a place.
            try { MiniJson.parse(cleaned.substring(open, end)).let { if (it is Map<*, *>) @Suppress("UNCHECKED_CAST") objs.add(it as Map<String, Any?>) } } catch (_: Exception) {}
            // Moves past the object just read, which guarantees the loop always makes progress.
            pos = maxOf(end, open + 1)
        }
        // Rows are filled from position 0 in the order objects were recovered.
        for (n in objs.indices) entryOf(objs[n], n)?.let { out[n] = it }
        return out
    }


    /**
     * Lists every row by its index, which parseFrontMatter reads back as group members. The
     * generic branch shows attributes, and the hair branch shows gender, length and texture and
     * also asks for face shapes.
     */
    fun frontMatterPrompt(styles: List<CatalogStyle>, instruction: String, kind: String): String {
        if (kind == "generic") {
            val styleList = styles.mapIndexed { i, s ->
                val nm = s.name.ifBlank { "(unidentified)" }
                "$i. $nm — ${ s.attributes.joinToString(", ") }".trim()
            }
            return "You are writing the front and back matter for a photo book. The instruction was: \"$instruction\".\n\n" +
                "The items (by index) are:\n${ styleList.joinToString("\n") }\n\n" +
                "Return ONLY JSON with these fields:\n" +
                "title: the collection title, e.g. \"The Photo Collection\"\n" +
                "subtitle: one line, e.g. \"Nineteen items, photographed and described\"\n" +
                "edition: e.g. \"2026 EDITION\"\n" +
                "welcome: two or three sentences explaining how to use the book (item codes, what each page shows)\n" +
                "parts: an array of { part: \"Collection\", groups: [ { name: \"Items\", styles: [0, 1, 2] } ] } — group the items by visible similarity into 2–4 groups; every item index appears exactly once, in exactly one group\n" +
                "notes: one line for the notes page, e.g. \"Favourite item codes and questions.\"\n\n" +
                "Use \"[BUSINESS NAME]\" as the business name — never invent a business name."
        }
        // Unidentified rows are still listed, so the model can place every index.
        val styleList = styles.mapIndexed { i, s ->
            val nm = s.name.ifBlank { "(unidentified)" }
            val g = s.gender.ifBlank { "unknown" }
            "$i. $nm — $g — ${ s.length } ${ s.texture }".trim()
        }
        return "You are writing the front and back matter for a salon hairstyle style book. The instruction was: \"$instruction\".\n\n" +
            "The styles (by index) are:\n${ styleList.joinToString("\n") }\n\n" +
            "Return ONLY JSON with these fields:\n" +
            "title: the collection title, e.g. \"The Hairstyle Collection\"\n" +
            "subtitle: one line, e.g. \"Nineteen signature cuts for women and men\"\n" +
            "edition: e.g. \"2026 EDITION\"\n" +
            "welcome: two or three sentences explaining how to use the book (style codes, show the page to your stylist, use the \"Ask for\" line)\n" +
            "parts: an array of { part: \"Women\" or \"Men\", groups: [ { name: \"Long & Flowing\", styles: [0, 1, 2] } ] } — group the styles by length and texture into 2–4 groups per part; every style index appears exactly once, in exactly one group\n" +
            "faceShapes: an array of { shape: \"Oval\"|\"Round\"|\"Square\"|\"Heart\"|\"Long\"|\"Diamond\", description: \"one sentence describing the shape and what flatters it\" } — one entry per shape\n" +
            "notes: one line for the notes page, e.g. \"Favourite codes, colour ideas and questions for your stylist.\"\n\n" +
            "Use \"[SALON NAME]\" as the salon name — never invent a business name."
    }

    /**
     * Accepts JSON numbers (2.7 becomes 2) or integer strings with spaces trimmed; "2.0" and other
     * types give null and are dropped.
     */
    private fun asInt(v: Any?): Int? = when (v) {
        is Number -> v.toInt()
        is String -> v.trim().toIntOrNull()
        else -> null
    }

    /**
     * Every missing or blank field falls back to values built from the styles alone, and every
     * style index ends up in exactly one group.
     */
    fun parseFrontMatter(text: String?, styles: List<CatalogStyle>, kind: String): CatalogFrontMatter {
        // Front matter built from the styles alone, used when the model's reply gives nothing usable.
        fun fallback(): CatalogFrontMatter {
            // The edition year comes from the device calendar at call time.
            val edition = "${Calendar.getInstance().get(Calendar.YEAR)} EDITION"
            if (kind == "generic") {
                return CatalogFrontMatter("The Photo Collection", "${styles.size} items, photographed and described", edition,
                    "Each page shows one item with its code, photo and description.",
                    listOf(CatalogPart("Collection", listOf(CatalogGroup("Items", styles.indices.toList())))),
                    emptyList(), "Favourite item codes and questions.")
            }
            // Hair fallback splits styles into Women, Men and other; a part with no members is
            // left out.
            val women = styles.indices.filter { styles[it].gender == "women" }
            val men = styles.indices.filter { styles[it].gender == "men" }
            val rest = styles.indices.filter { styles[it].gender != "women" && styles[it].gender != "men" }
            val parts = listOf("Women" to women, "Men" to men, "Styles" to rest).filter { it.second.isNotEmpty() }
                .map { (part, idx) -> CatalogPart(part, listOf(CatalogGroup("Styles", idx))) }
            return CatalogFrontMatter("The Hairstyle Collection", "${styles.size} signature cuts", edition,
                "Each style has a code. Show the page to your stylist and use the \"Ask for\" line.",
                parts, FACE_SHAPE_DEFAULTS, "Favourite codes, colour ideas and questions for your stylist.")
        }
        // Takes the outermost braces; a reply with no object, or one that fails to parse as a map,
        // returns the full fallback.
        val obj = try { val i = (text ?: "").indexOf('{'); val j = (text ?: "").lastIndexOf('}'); if (i >= 0 && j > i) MiniJson.parse(text!!.substring(i, j + 1)) as? Map<String, Any?> else null } catch (_: Exception) { null } ?: return fallback()
        // base supplies the default text fields and face shapes even when the reply parsed.
        val base = fallback()
        val used = HashSet<Int>(); val parts = ArrayList<CatalogPart>()
        for (pe in MiniJson.arr(obj["parts"])) {
            val p = MiniJson.obj(pe)
            val groups = ArrayList<CatalogGroup>()
            for (ge in MiniJson.arr(p["groups"])) {
                val g = MiniJson.obj(ge)
                // Out-of-range indices and indices already placed are dropped, so when the model
                // repeats an index the first group to name it keeps it.
                val idx = MiniJson.arr(g["styles"]).mapNotNull { asInt(it) }.filter { it in styles.indices && it !in used }
                // A group left empty after filtering is dropped, and a part with no surviving
                // groups is dropped too.
                if (idx.isEmpty()) continue
                used.addAll(idx)
                groups.add(CatalogGroup((MiniJson.str(g["name"]) ?: "").trim().ifBlank { "Styles" }, idx))
            }
            if (groups.isNotEmpty()) parts.add(CatalogPart((MiniJson.str(p["part"]) ?: "").trim().ifBlank { "Styles" }, groups))
        }
        // When nothing usable came back, the fallback grouping is copied and all its indices are
        // marked used, so the leftover pass below has nothing to add.
        if (parts.isEmpty()) {
            for (bp in base.parts) {
                val grps = bp.groups.map { g -> used.addAll(g.styles); CatalogGroup(g.name, g.styles.toList()) }
                parts.add(CatalogPart(bp.part, grps))
            }
        }
        // Ungrouped styles go to the first part whose name starts with the first three letters of
        // their gender, "wom" or "men". A blank gender matches the first part; for example, an
        // ungrouped women's style joins the last group of "Women".
        for (i in styles.indices) if (i !in used) {
            val pref = styles[i].gender.lowercase(); val host = parts.firstOrNull { it.part.lowercase().startsWith(pref.take(3)) } ?: parts.firstOrNull()
            // With no parts at all, a fresh "Styles" part is made; otherwise the style is appended
            // to the host's last group and the part is replaced, since CatalogPart is rebuilt
            // rather than changed.
            if (host == null) parts.add(CatalogPart("Styles", listOf(CatalogGroup("Styles", listOf(i)))))
            else { val k = parts.indexOf(host); val grs = host.groups.toMutableList(); if (grs.isEmpty()) grs.add(CatalogGroup("Styles", ArrayList())); val last = grs.last(); grs[grs.size - 1] = CatalogGroup(last.name, last.styles + i); parts[k] = CatalogPart(host.part, grs) }
        }
        // Generic catalogs carry no face shapes. A missing array falls back to the defaults, while
        // an array whose entries all lack a shape gives an empty list.
        val shapes: List<CatalogFaceShape> = if (kind == "generic") emptyList() else MiniJson.arr(obj["faceShapes"]).let { arr ->
            if (arr.isEmpty()) base.faceShapes else arr.mapNotNull { se ->
                val s = MiniJson.obj(se); val shape = (MiniJson.str(s["shape"]) ?: "").trim()
                if (shape.isEmpty()) null else CatalogFaceShape(shape, (MiniJson.str(s["description"]) ?: "").trim())
            }
        }
        // Each text field is trimmed and replaced by the fallback value when blank.
        return CatalogFrontMatter(
            (MiniJson.str(obj["title"]) ?: "").trim().ifBlank { base.title },
            (MiniJson.str(obj["subtitle"]) ?: "").trim().ifBlank { base.subtitle },
            (MiniJson.str(obj["edition"]) ?: "").trim().ifBlank { base.edition },
            (MiniJson.str(obj["welcome"]) ?: "").trim().ifBlank { base.welcome },
            parts, shapes, (MiniJson.str(obj["notes"]) ?: "").trim().ifBlank { base.notes })
    }

    /** Split a short code into (prefix, number) — "M07" → ("M", 7), "12" → ("", 12). */
    private fun codeOrderParts(s: String): Pair<String, Int> {
        // Codes that are not letters followed by digits count as ("", 0).
        val m = Regex("^([A-Za-z]*)(\\d+)$").find(s) ?: return Pair("", 0)
        return Pair(m.groupValues[1], m.groupValues[2].toIntOrNull() ?: 0)
    }

    /**
     * Orders W codes before M codes before all others, then by number, then by plain string; for
     * example, "W10" comes before "M02", and "W2" against "W02" is settled by the string
     * comparison.
     */
    internal fun codeOrder(a: String, b: String): Int {
        val (pa, na) = codeOrderParts(a)
        val (pb, nb) = codeOrderParts(b)
        val rd = codeOrderRank(pa) - codeOrderRank(pb)
        if (rd != 0) return rd
        val nd = na - nb
        if (nd != 0) return nd
        return a.compareTo(b)
    }

    /**
     * Generic codes have an empty prefix, so they all share the last rank and sort by number.
     */
    private fun codeOrderRank(p: String): Int = if (p == "W") 0 else if (p == "M") 1 else 2

    /**
     * Default descriptions, used both by the fallback front matter and by the face-shape guide
     * when the model gives none.
     */
    val FACE_SHAPE_DEFAULTS = listOf(
        CatalogFaceShape("Oval", "Balanced proportions; forehead slightly wider than the chin. Most styles work — have fun experimenting."),
        CatalogFaceShape("Round", "Similar width and length, with soft, full cheeks. Height on top and length below the chin add definition."),
        CatalogFaceShape("Square", "Strong, angular jaw; forehead and jaw similar width. Soft layers, waves and side parts soften the angles."),
        CatalogFaceShape("Heart", "Wider forehead tapering to a narrow chin. Volume at chin level and curtain or side fringes balance the shape."),
        CatalogFaceShape("Long", "Face noticeably longer than it is wide. Fringes and width at the sides shorten the look of the face."),
        CatalogFaceShape("Diamond", "Narrow forehead and jaw with wide cheekbones. Fringes and fullness at the jaw show off the cheekbones.")
    )
    /**
     * Fixed order for known shapes in the face-shape guide.
     */
    val FACE_SHAPE_ORDER = listOf("Oval", "Round", "Square", "Heart", "Long", "Diamond")

    /**
     * Extension to MIME table, shared by catalogPhotoExt and catalogMimeFor; keys are lowercase.
     */
    private val IMAGE_MIME = mapOf(
        "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "gif" to "image/gif",
        "bmp" to "image/bmp", "webp" to "image/webp", "tif" to "image/tiff", "tiff" to "image/tiff",
        "svg" to "image/svg+xml"
    )

    /**
     * Builds one guide item per face shape named in the entries' suits, listing the codes of the
     * entries that suit it.
     */
    fun deriveFaceShapeGuide(entries: List<CatalogEntry>, faceShapes: List<CatalogFaceShape>): List<CatalogGuideItem> {
        // Model descriptions are keyed case-insensitively so that "oval" and "Oval" match.
        val dMap = faceShapes.associate { it.shape.trim().lowercase() to it.description }
        val defs = FACE_SHAPE_DEFAULTS.associate { it.shape.lowercase() to it.description }
        val shapes = ArrayList<String>()
        // Shape names are de-duplicated ignoring case, keeping the first spelling seen.
        for (e in entries) for (s in e.suits) { val t = s.trim(); if (t.isNotEmpty() && shapes.none { it.equals(t, true) }) shapes.add(t) }
        // Known shapes in FACE_SHAPE_ORDER first, then the rest in first-seen order.
        val sorted = shapes.sortedWith { a, b -> run { val ai = FACE_SHAPE_ORDER.indexOfFirst { it.equals(a, true) }; val bi = FACE_SHAPE_ORDER.indexOfFirst { it.equals(b, true) }; if (ai >= 0 && bi >= 0) ai - bi else if (ai >= 0) -1 else if (bi >= 0) 1 else shapes.indexOf(a) - shapes.indexOf(b) } }
        // The description comes from the model first, then the defaults, then empty; codes are
        // sorted with codeOrder.
        return sorted.map { s ->
            CatalogGuideItem(s, dMap[s.lowercase()] ?: defs[s.lowercase()] ?: "",
                entries.filter { e -> e.suits.any { it.equals(s, true) } }.map { it.code }.sortedWith { a, b -> codeOrder(a, b) })
        }.filter { it.codes.isNotEmpty() }
    }

    /**
     * Codes follow the front matter's grouping order, and styles the front matter does not cover
     * get the next free number for their prefix.
     */
    fun buildCatalogModel(photos: List<CatalogPhoto>, styles: List<CatalogStyle>, fm: CatalogFrontMatter, kind: String?): CatalogModel {
        // A null kind is derived from the styles with no hint.
        val catKind = kind ?: deriveCatalogKind(styles, null)
        val codeByIndex = HashMap<Int, String>()
        var generic = 0
        val partNums = HashMap<String, Int>()
        for (part in fm.parts) {
            // "women" is tested first because it contains "men". Any other part name gets "S", and
            // generic catalogs use bare numbers.
            val prefix = if (catKind == "generic") "" else when { part.part.contains("women", true) -> "W"; part.part.contains("men", true) -> "M"; else -> "S" }
            // Counters are kept per prefix across parts, so two "Women" parts continue W01, W02…
            // rather than restarting.
            var partNum = partNums[prefix] ?: 0
            for (g in part.groups) for (idx in g.styles) {
                // Generic numbering is one running counter across all parts; for example, groups
                // [0, 2] and [1] give 0→01, 2→02, 1→03.
                if (catKind == "generic") codeByIndex[idx] = (++generic).toString().padStart(2, '0')
                else { partNum++; codeByIndex[idx] = prefix + partNum.toString().padStart(2, '0') }
            }
            partNums[prefix] = partNum
        }
        // Derive the counter from ALREADY-ASSIGNED groups so the leftovers pass never reissues a code:
        // key by prefix, seeded at 0 for W/M/S and the generic "" prefix.
        val highest = HashMap<String, Int>(); highest["W"] = 0; highest["M"] = 0; highest["S"] = 0; highest[""] = 0
        // Codes are parsed back to find each prefix's highest number so far.
        for (code in codeByIndex.values) {
            val m = Regex("^([A-Za-z]*)(\\d+)$").find(code) ?: continue
            val pfx = m.groupValues[1]; val n = m.groupValues[2].toIntOrNull() ?: 0
            val cur = highest[pfx] ?: 0
            highest[pfx] = maxOf(cur, n)
        }
        // leftovers: styles the model didn't group
        for (i in styles.indices) if (i !in codeByIndex) {
            // Example: with W01–W03 already assigned, an ungrouped women's style gets W04.
            val prefix = if (catKind == "generic") "" else if (styles[i].gender == "men") "M" else if (styles[i].gender == "women") "W" else "S"
            val num = (highest[prefix] ?: 0) + 1  // next number for this prefix
            highest[prefix] = num
            codeByIndex[i] = prefix + num.toString().padStart(2, '0')
        }
        val entries = styles.mapIndexed { i, s ->
            val code = codeByIndex[i] ?: ("S" + (i + 1).toString().padStart(2, '0'))
            val name = s.name.ifBlank { "Style ${i + 1}" }
            // A style with no photo at its index gets a null photo.
            val photo = photos.getOrNull(i)
            CatalogEntry(code, name, i, photo, s.kind, s.length, s.texture, s.upkeep, s.suits,
                s.attributes.joinToString(", "), s.description, s.askFor, s.careTip, s.unseen)
        }
        val guide = deriveFaceShapeGuide(entries, fm.faceShapes)
        // Generic codes are digits only, so both counts are 0 for generic catalogs.
        val w = entries.count { it.code.startsWith("W") }
        val m = entries.count { it.code.startsWith("M") }
        // The business-name placeholder matches the one the front-matter prompt asks the model to
        // use.
        return CatalogModel(fm.title, fm.subtitle, fm.edition, fm.welcome, fm.notes, fm.parts, entries, guide, catKind,
            if (catKind == "generic") "[BUSINESS NAME]" else "[SALON NAME]", w, m, entries.size)
    }

    /** Run the vision pass and assemble a photo catalog in one shot. */
    fun buildPhotoCatalog(photos: List<CatalogPhoto>, instruction: String,
                          vision: (List<String>, String) -> String,
                          text: (String) -> String,
                          downscale: ((CatalogPhoto, Int) -> CatalogPhoto)? = null): CatalogResult {
        // An empty input fails before any vision or text call is made.
        if (photos.isEmpty()) throw IllegalStateException("No photos were attached. Attach photos — a single photo, a zip of photos, or a whole folder — and try again.")
        val kindHint = catalogKindHint(instruction)
        // Every photo is encoded up front, so one photo that cannot be shrunk aborts the build
        // before any vision call.
        val images = photos.map { visionDataUri(it, downscale) }
        // Vision pass in batches of VISION_BATCH. A batch in which no photo is identified is retried up to
        // VISION_MAX_ATTEMPTS times in all, then recorded as unidentified.
        val entries = ArrayList<CatalogStyle>()
        // Only the first exception and the first non-empty unusable reply are kept, for the error
        // message.
        var firstError: Exception? = null; var sampleReply: String? = null
        var batchStart = 0
        while (batchStart < photos.size) {
            // The last batch may be smaller; subList views share the original lists.
            val batchEnd = minOf(batchStart + VISION_BATCH, photos.size)
            val batchPhotos = photos.subList(batchStart, batchEnd)
            val batchImages = images.subList(batchStart, batchEnd)
            var parsed: List<CatalogStyle>? = null
            // repeat cannot break, so return@repeat skips the remaining tries once a batch has
            // parsed.
            repeat(VISION_MAX_ATTEMPTS) {
                if (parsed != null) return@repeat
                try {
                    val reply = vision(batchImages, visionPromptForBatch(batchPhotos.size, kindHint))
                    val rows = parseVisionEntries(reply, batchPhotos.size)
                    // A batch counts as parsed when at least one photo is identified; its
                    // unidentified rows are kept as they are rather than retried.
                    if (rows.any { !it.unseen }) { parsed = rows; return@repeat }
                    if (sampleReply == null && reply.isNotEmpty()) sampleReply = reply
                } catch (e: Exception) { if (firstError == null) firstError = e }
            }
            // A batch that fails every try becomes placeholders carrying their global indices.
            val rows = parsed ?: batchPhotos.indices.map { unseenEntry(batchStart + it) }
            // reindex each row to global position so a batch gets assembled with the right photo
            entries.addAll(rows.mapIndexed { i, r -> r.copy(index = batchStart + i) })
            batchStart = batchEnd
        }
        val identified = entries.count { !it.unseen }
        // With nothing identified, the message shows the first error or, failing that, a
        // whitespace-collapsed reply cut to 500 characters.
        if (identified == 0) {
            val msg = firstError?.message?.let { " — $it" } ?: " — it returned no style names."
            val sample = if (firstError == null && sampleReply != null)
                " Model reply: \"" + sampleReply!!.replace(Regex("\\s+"), " ").trim().take(500) + "\"" else ""
            throw IllegalStateException("The AI could not identify any of the ${photos.size} photo(s)$msg$sample Check the connection and sign-in, then try again.")
        }
        // photos.size is non-zero here, because of the check at the start.
        val identifiedFraction = identified.toDouble() / photos.size
        if (identifiedFraction < VISION_IDENTIFIED_FLOOR) {
            throw IllegalStateException("The AI could only identify $identified of the ${photos.size} photo(s) — too few to build a finished catalog. Check the photos are clear and show the items to catalogue, then try again.")
        }
        // The kind is decided from all the rows together, after every batch has been parsed.
        val kind = deriveCatalogKind(entries, kindHint)
        // A failing text call still gives front matter, because the empty reply leads
        // parseFrontMatter to its fallback.
        val fm = try { parseFrontMatter(text(frontMatterPrompt(entries, instruction, kind)), entries, kind) }
            catch (_: Exception) { parseFrontMatter("", entries, kind) }
        val model = buildCatalogModel(photos, entries, fm, kind)
        // Each entry becomes one section headed "code — name". Length, texture, upkeep and suits
        // always appear, with a dash when blank, and the other lines only when non-blank.
        val sections = model.entries.map { e ->
            GenSection("${e.code} — ${e.name}", listOfNotNull(e.description,
                "Length: ${e.length.ifBlank { "—" }}   Texture: ${e.texture.ifBlank { "—" }}   Upkeep: ${e.upkeep.ifBlank { "—" }}",
                "Suits: ${e.suits.joinToString(", ").ifBlank { "—" }}",
                if (e.details.isNotBlank()) "Details: ${e.details}" else null,
                if (e.askFor.isNotBlank()) "Ask for: ${e.askFor}" else null,
                if (e.careTip.isNotBlank()) "Care tip: ${e.careTip}" else null), emptyList(), null)
        }
        // The result pairs the structured model with a document titled from the front matter.
        return CatalogResult(model, GenDocument(model.title, sections = sections))
    }

    /** The image file extension of [photo]: from its name when known, otherwise sniffed from its leading bytes. */
    fun catalogPhotoExt(photo: CatalogPhoto?): String? {
        // A null or empty photo gives null.
        if (photo != null && photo.bytes.isNotEmpty()) {
            // A recognised extension in the name wins, and the bytes are checked only when the
            // name gives none.
            val ext = Regex("\\.([A-Za-z0-9]+)$").find(photo.name.trim())?.groupValues?.get(1)?.lowercase()
            if (ext != null && IMAGE_MIME.containsKey(ext)) return ext
            val b = photo.bytes
            // PNG: 89 'P' 'N' 'G'
            if (b.size >= 4 && b[0] == 0x89.toByte() && b[1] == 0x50.toByte() && b[2] == 0x4E.toByte() && b[3] == 0x47.toByte()) return "png"
            // JPEG: FF D8
            if (b.size >= 2 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte()) return "jpg"
            // GIF: 'G' 'I' 'F'
            if (b.size >= 6 && b[0] == 0x47.toByte() && b[1] == 0x49.toByte() && b[2] == 0x46.toByte()) return "gif"
            // BMP: 'B' 'M'
            if (b.size >= 2 && b[0] == 0x42.toByte() && b[1] == 0x4D.toByte()) return "bmp"
            // WebP: 'RIFF' .... 'WEBP'
            if (b.size >= 12 && b[0] == 0x52.toByte() && b[1] == 0x49.toByte() && b[2] == 0x46.toByte() && b[3] == 0x46.toByte()
                && b[8] == 0x57.toByte() && b[9] == 0x45.toByte() && b[10] == 0x42.toByte() && b[11] == 0x50.toByte()) return "webp"
        }
        // Unrecognised bytes give null rather than a guessed extension.
        return null
    }

    /**
     * Unknown extensions default to image/jpeg, and case is ignored.
     */
    fun catalogMimeFor(ext: String): String = IMAGE_MIME[ext.lowercase()] ?: "image/jpeg"
}
