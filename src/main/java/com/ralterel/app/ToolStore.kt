package com.ralterel.app

import java.io.File
import java.util.Locale

/**
 * Offline storage of Tools & Equipment as a JSON file, with one photo per item
 * and a list of retired codes that are never handed out again.
 */
class ToolStore(
    private val dir: File,
    private val fileName: String = "tools_equipment.json"
) {
    private val file get() = File(dir, fileName)

    fun load(): List<ToolItem> {
        if (!file.exists()) return emptyList()
        val text = runCatching { file.readText() }.getOrNull()?.trim().orEmpty()
        if (text.isEmpty() || text == "[]") return emptyList()
        // Anything not wrapped in square brackets, including a truncated file, loads as an empty
        // list.
        if (!text.startsWith("[") || !text.endsWith("]")) return emptyList()
        val inner = text.substring(1, text.length - 1)
        // Split top-level objects respecting braces/strings.
        val objs = ArrayList<String>()
        // The scan tracks quoted strings and backslash escapes, so braces inside string values
        // neither open nor close an object.
        var depth = 0; var start = -1; var inStr = false; var esc = false
        for (i in inner.indices) {
            val c = inner[i]
            if (inStr) {
                if (esc) esc = false else if (c == '\\') esc = true else if (c == '"') inStr = false
            } else when (c) {
                '"' -> inStr = true
                '{' -> { if (depth == 0) start = i; depth++ }
                '}' -> { depth--; if (depth == 0 && start >= 0) { objs.add(inner.substring(start, i + 1)); start = -1 } }
            }
        }
        // Objects that ToolItem.fromJson rejects are dropped silently instead of failing the whole
        // load.
        return objs.mapNotNull { ToolItem.fromJson(it) }
    }

    fun save(items: List<ToolItem>) {
        dir.mkdirs()
        val tmp = File(dir, "$fileName.tmp")
        // The whole array goes to a temp file first, so a failed write leaves the existing store
        // file untouched.
        tmp.writeText("[" + items.joinToString(",") { it.toJson() } + "]")
        if (file.exists()) file.delete()
        tmp.renameTo(file)
    }

    fun findByCode(code: String): ToolItem? = load().firstOrNull { it.code == code }

    // ---- Retired (permanently deleted) codes ----
    // Deleting an equipment must QUARANTINE its serial so the same serial is
    // never accidentally reused/assigned to a different equipment later.
    private val retiredFile get() = File(dir, "retired_codes.json")

    fun retiredCodes(): Set<String> {
        if (!retiredFile.exists()) return emptySet()
        val t = runCatching { retiredFile.readText() }.getOrNull().orEmpty()
        val out = mutableSetOf<String>()
        var i = 0
        // Every quoted string in the file counts as a code, a backslash keeps the next character
        // literally, and empty strings are skipped.
        while (i < t.length) {
            if (t[i] == '"') {
                val sb = StringBuilder(); i++
                while (i < t.length && t[i] != '"') {
                    if (t[i] == '\\' && i + 1 < t.length) { sb.append(t[i + 1]); i += 2; continue }
                    sb.append(t[i]); i++
                }
                if (sb.isNotEmpty()) out.add(sb.toString())
            }
            i++
        }
        return out
    }

    fun retire(code: String) {
        val set = retiredCodes().toMutableSet()
        // The file is rewritten, sorted, only when the code was not already retired.
        if (set.add(code)) {
            dir.mkdirs()
            retiredFile.writeText("[" + set.sorted().joinToString(",") { "\"$it\"" } + "]")
        }
    }

    fun upsert(item: ToolItem) {
        val list = load().toMutableList()
        val idx = list.indexOfFirst { it.code == item.code }
        if (idx >= 0) list[idx] = item else list.add(item)
        save(list)
    }

    // ---- Photos (one JPEG per equipment, keyed by its code) ----

    fun photoFile(code: String): File =
        File(File(dir, "photos"), code.replace("/", "_") + ".jpg")

    /** Save (or overwrite) the photo for this code from raw bytes. */
    fun savePhoto(code: String, bytes: ByteArray): Boolean = try {
        // Any exception, such as an unwritable directory, is reported as false.
        val f = photoFile(code); f.parentFile?.mkdirs(); f.writeBytes(bytes); true
    } catch (_: Exception) { false }

    /** Raw bytes of the stored photo, or null if none exists. */
    fun photoBytes(code: String): ByteArray? {
        val f = photoFile(code)
        return if (f.exists()) runCatching { f.readBytes() }.getOrNull() else null
    }

    fun deletePhoto(code: String) { try { photoFile(code).delete() } catch (_: Exception) {} }

    /** Remove an item AND its photo, and quarantine its code so it can never be reused. */
    fun delete(code: String) {
        // Removal happens before retiring, so a code is retired even when the item was not in the
        // store.
        save(load().filter { it.code != code })
        deletePhoto(code)
        retire(code)
    }

    // ---- Regenerate barcode ----

    /**
     * Regenerate a NEW barcode for the equipment identified by [code],
     * carrying its details over to a freshly generated code under
     * [companyCode]. The old barcode is QUARANTINED via [retire] so its serial
     * is never handed out again — the same guarantee [delete] gives. The photo
     * is carried over by key and the item's date is set to today.
     *
     * Returns the newly generated code, or null if [code] isn't in the store.
     */
    fun regenerate(code: String, companyCode: String, itemType: String? = null): String? {
        val old = findByCode(code) ?: return null
        val type = deriveType(old, itemType)
        // Retiring before the serial is picked keeps nextSerial from handing back this same code.
        // If PCT/TOOLS/003 was the highest, removing it drops the maximum to 2, and only the
        // retired set pushes the result to 004.
        retire(code)                                      // ← permanent, like delete(): old code can never be reused
        save(load().filter { it.code != code })
        val newCode = nextSerial(companyCode, type)
        // Carry the photo over to the new code (file identity changes with code).
        photoFile(code).takeIf { it.exists() }?.let { src ->
            val dst = photoFile(newCode); dst.parentFile?.mkdirs()
            // If the rename fails, the bytes are copied and the source deleted, and any failure
            // there is swallowed.
            if (!src.renameTo(dst)) runCatching { dst.writeBytes(src.readBytes()); src.delete() }
        }
        // Same details under the new code; legacy codes get their type as category.
        upsert(old.copy(
            code = newCode,
            category = if (isLegacyCombined(old.code)) type else old.category,
            createdDate = todayIso()
        ))
        return newCode
    }

    /**
     * Only the old combined "PREFIX/TOOLS/EQUIPMENT/00x" serials need the embedded
     * type segment migrated into the category.
     */
    fun isLegacyCombined(code: String) =
        code.split("/").let {
            // For example "PCT/TOOLS/EQUIPMENT/001" matches in any letter case, while the
            // three-segment "PCT/TOOLS/001" does not.
            it.size == 4 &&
                it[1].uppercase(Locale.ROOT) == "TOOLS" &&
                it[2].uppercase(Locale.ROOT) == "EQUIPMENT"
        }

    /** Explicit type if valid, else the item's category if valid, else "TOOL". */
    fun deriveType(item: ToolItem, explicit: String? = null): String {
        val explicitType = explicit?.trim()?.uppercase(Locale.ROOT)
        if (explicitType == "TOOL" || explicitType == "EQUIPMENT") return explicitType
        val category = item.category.trim().uppercase(Locale.ROOT)
        if (category == "TOOL" || category == "EQUIPMENT") return category
        return "TOOL"
    }

    /**
     * Any value other than EQUIPMENT, including "TOOL" and blank, maps to the TOOLS segment.
     */
    fun typeSegment(itemType: String): String =
        when (itemType.trim().uppercase(Locale.ROOT)) {
            "EQUIPMENT" -> "EQUIPMENT"
            else -> "TOOLS"
        }

    /** Normalizes arbitrary company/prefix text to the safe barcode identity token. */
    fun normalizeCompanyCode(raw: String): String =
        raw.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }.ifBlank { "PCT" }

    /**
     * Returns the next serial PREFIX/SEGMENT/NNN after the highest one in use,
     * skipping retired codes.
     */
    fun nextSerial(companyCode: String, itemType: String = "TOOL"): String {
        val token = normalizeCompanyCode(companyCode)
        val segment = typeSegment(itemType)
        val prefix = "$token/$segment/"
        val retired = retiredCodes()
        var max = 0
        for (item in load()) {
            if (item.code.startsWith(prefix)) {
                // Codes whose tail after the prefix isn't a plain integer, such as four-segment
                // legacy codes, never raise the maximum.
                val n = item.code.removePrefix(prefix).toIntOrNull() ?: continue
                if (n > max) max = n
            }
        }
        var n = max
        while (true) {
            n++
            val cand = "$prefix${n.toString().padStart(3, '0')}"
            if (cand !in retired) return cand
        }
    }
}
