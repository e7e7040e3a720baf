package com.ralterel.app

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Pair a notebook's loose site photos into the before/after rows of the observation register.
 * One defect photographed before the work and again once corrected is one [Observation] with a
 * close-out, not two observations.
 *
 * Phase one classifies each photo on its own ([classifyPrompt], [parseClassification]). Phase two
 * pairs those classifications ([pairingPrompt], [parsePairing]). [buildRows] then turns the pairs
 * and the leftover photos into rows. The prompt vocabulary is [Vocab.ELEMENTS].
 */
object PhotoPairing {

    /** Whether a photo documents a problem or its correction. */
    enum class PhotoKind { OPEN, CLOSE, UNKNOWN }

    /**
     * Phase one's output for one photo. [subject] is a short label of what the photo is of
     * (e.g. "missing toe boards on scaffold platform"); [summary] is the suggested observation text.
     */
    data class PhotoClass(
        val index: Int,
        val kind: PhotoKind,
        /** One of [Vocab.ELEMENTS], or null when the model offered none. */
        val element: String?,
        val subject: String,
        val summary: String,
        val correctiveAction: String,
    )

    /**
     * Phase two's model output for one pair. Indices are into the classification list.
     */
    data class RawPair(
        val open: Int,
        val close: Int?,
        val element: String,
        val summary: String,
        val correctiveAction: String,
    )

    /** One register row built from an open photo and at most one close photo. */
    data class PairedRow(
        val openIndex: Int,
        val closeIndex: Int?,
        val element: String,
        val summary: String,
        val correctiveAction: String,
        /** Observation-register status: "Open" or "Closed". */
        val status: String,
        /** ISO date to record as the close-out, or "" when none is available. */
        val closedDate: String,
    )

    /**
     * UNKNOWN photos and open photos with blank summaries appear in neither set.
     */
    data class PairingResult(
        val rows: List<PairedRow>,
        /** Every photo index used by a row above. */
        val consumedIndices: Set<Int>,
        /** Close-out photos no row used, returned rather than dropped. */
        val unpairedCloseIndices: List<Int>,
    )

    /** Prefix of an Observation id that belongs to a paired photo row — see [syntheticId]. */
    const val SYNTHETIC_ID_PREFIX: String = "ai-pair-"

    /**
     * Id for a paired row before it has a real one. [bytesForSynthetic] strips the prefix to
     * recover the row index.
     */
    fun syntheticId(rowIndex: Int): String = "$SYNTHETIC_ID_PREFIX$rowIndex"

    /** Every photo index some paired row uses. */
    fun consumedIndices(rows: List<PairedRow>): Set<Int> =
        rows.flatMapTo(mutableSetOf()) { listOfNotNull(it.openIndex, it.closeIndex) }

    /** The phase-one prompt, matched to [parseClassification]. */
    fun classifyPrompt(): String = buildString {
        append("Look at this site photograph and classify it for an H&S observation register.\n\n")
        append("Respond with ONLY a JSON object, no markdown, in exactly this shape:\n")
        // These keys must match the ones parseClassification reads.
        append("""{"kind": "open", "element": "...", "subject": "...", "summary": "...", "corrective_action": "..."}""")
        append("\n\nRules:\n")
        append("- \"kind\": \"open\" when the photo shows a condition that needs action (an unsafe condition or act, or the ")
        append("condition as found); \"close\" when it shows a condition already corrected or fixed (guardrails in place, PPE ")
        append("worn, area cleaned, work completed safely); \"unknown\" when you cannot tell.\n")
        // The count stated here is fixed text, while the list comes from Vocab.ELEMENTS.
        append("- \"element\": exactly one of these 31 elements (copy the spelling exactly), ")
        append("or \"\" when none fits: ${Vocab.ELEMENTS.joinToString(" | ")}\n")
        append("- \"subject\": a short label of what the photo is about, e.g. \"missing toe boards on scaffold platform\" — ")
        append("the thing the open and close photos of one observation share.\n")
        append("- \"summary\": for an open photo, 2-4 sentences, formal HSE register style, beginning with ")
        append("\"During site inspection, it was observed that\", about what is seen and why it matters. ")
        append("For a close photo, \"\".\n")
        append("- \"corrective_action\": for a close photo, 1-3 sentences, formal HSE register style, completed past ")
        append("tense, about what was done to correct the condition. For an open photo, \"\".\n")
        append("- Describe ONLY what is clearly visible. Never invent objects, people, equipment, PPE violations ")
        append("or conditions that are not visible.\n")
        append("- NEVER write a date, a person name, or a location anywhere in the JSON. Those fields are filled ")
        append("from the photo's own record or by the officer, never by you.")
    }

    /** The pairing prompt: one line per classified photo, then the rules. */
    fun pairingPrompt(classes: List<PhotoClass>): String = buildString {
        append("You are pairing site photographs into H&S observation-register rows. ")
        append("Each line below is one photo, already classified.\n\n")
        // Photos are numbered by PhotoClass.index, which is what buildRows looks them up by.
        classes.forEach { c ->
            append("Photo ").append(c.index).append(": kind=").append(c.kind.name.lowercase())
            append(", element=").append(c.element.orEmpty())
            append(", subject=").append(c.subject)
            append(", observation=").append(c.summary)
            append(", corrective=").append(c.correctiveAction).append('\n')
        }
        append("\nRespond with ONLY a JSON object, no markdown, in exactly this shape:\n")
        // These keys must match the ones parsePairing reads.
        append("""{"pairs": [{"open": 0, "close": 3, "element": "...", """)
        append("\"summary\": \"...\", \"corrective_action\": \"...\"}]}\n\n")
        append("Rules:\n")
        append("- Pair an open photo with the close photo that shows THE SAME subject corrected — ")
        append("the same scaffold, ladder, platform or condition, not merely the same element. ")
        append("A close photo pairs with at most one open photo, and every photo appears in at most one pair.\n")
        append("- \"element\": exactly one of these 31 elements (copy the spelling exactly), or \"\" ")
        append("when none fits: ${Vocab.ELEMENTS.joinToString(" | ")}\n")
        append("- \"summary\": the observation text for the row, formal HSE register style, refined with the pair in view. ")
        append("\"corrective_action\": what the close photo shows was done, completed past tense. ")
        append("Either may be \"\" only when the photo gives nothing to write — never invent.\n")
        append("- NEVER write a date, a person name, or a location anywhere in the JSON.\n")
    }

    /** Parse phase one. Returns null when no photo text could be recovered at all. */
    fun parseClassification(output: String, index: Int): PhotoClass? {
        val obj = AiPrompts.extractJsonObject(output)
        // A parsed object is used when it carries any of the three text fields; otherwise the
        // fields are salvaged from the raw output.
        val summary = obj?.let { MiniJson.str(it["summary"]) }?.trim().orEmpty()
        val corrective = obj?.let { MiniJson.str(it["corrective_action"]) }?.trim().orEmpty()
        val subject = obj?.let { MiniJson.str(it["subject"]) }?.trim().orEmpty()
        // A parsed object with all three text fields empty is treated like no object, and the raw
        // output is salvaged instead.
        if (obj == null || (summary.isEmpty() && corrective.isEmpty() && subject.isEmpty())) {
            val salvagedSummary = AiPrompts.salvageStringField(output, "summary")
            val salvagedCorrective = AiPrompts.salvageStringField(output, "corrective_action")
            val salvagedSubject = AiPrompts.salvageStringField(output, "subject")
            // Null only when none of summary, corrective_action and subject could be salvaged;
            // kind and element alone are not enough.
            if (salvagedSummary == null && salvagedCorrective == null && salvagedSubject == null) return null
            return PhotoClass(
                index = index,
                kind = kindOf(AiPrompts.salvageStringField(output, "kind")),
                element = AiPrompts.salvageStringField(output, "element")?.takeIf { it in Vocab.ELEMENTS },
                subject = salvagedSubject.orEmpty(),
                summary = salvagedSummary.orEmpty(),
                correctiveAction = salvagedCorrective.orEmpty(),
            )
        }
        return PhotoClass(
            index = index,
            kind = kindOf(MiniJson.str(obj["kind"])),
            // Never an invented element — an off-vocabulary answer becomes null.
            element = MiniJson.str(obj["element"])?.trim()?.takeIf { it in Vocab.ELEMENTS },
            subject = subject,
            summary = summary,
            correctiveAction = corrective,
        )
    }

    /**
     * Parse phase two. Returns null when there is no JSON object or its "pairs" list is empty.
     */
    fun parsePairing(output: String): List<RawPair>? {
        val obj = AiPrompts.extractJsonObject(output) ?: return null
        val arr = MiniJson.arr(obj["pairs"])
        // An empty list also returns null, so a caller cannot tell it apart from unparseable
        // output.
        if (arr.isEmpty()) return null
        return arr.mapNotNull { el ->
            val m = MiniJson.obj(el)
            // An entry is skipped when "open" is not a number or "close" is present but not a
            // number; a missing or null "close" makes a solo row.
            RawPair(
                open = (m["open"] as? Number)?.toInt() ?: return@mapNotNull null,
                close = when (val c = m["close"]) {
                    null -> null
                    is Number -> c.toInt()
                    else -> return@mapNotNull null
                },
                element = MiniJson.str(m["element"])?.trim().orEmpty(),
                summary = MiniJson.str(m["summary"])?.trim().orEmpty(),
                correctiveAction = MiniJson.str(m["corrective_action"])?.trim().orEmpty(),
            )
        }
    }

    /**
     * Build the rows and the consumed-index set.
     *
     * A row names its open photo and at most one close photo. Pairs are taken in the order the
     * model listed them; a photo already used by an earlier pair cannot be used again.
     */
    fun buildRows(
        classes: List<PhotoClass>,
        rawPairs: List<RawPair>,
        exifDates: List<String?>,
        instructionDate: String?,
    ): PairingResult {
        // Keyed by PhotoClass.index, not list position; if two classes share an index, the later
        // one wins.
        val kindByIndex = classes.associateBy { it.index }
        val consumed = mutableSetOf<Int>()
        val rows = mutableListOf<PairedRow>()

        // exifDates is indexed by photo index; an index outside it yields null.
        fun exifAt(i: Int?): String? = i?.let { exifDates.getOrNull(it) }

        for (raw in rawPairs) {
            // An open index that is not a known, still-unused photo skips the pair; a bad
            // `close` is dropped and the pair becomes a solo row.
            val open = kindByIndex[raw.open]?.takeIf { it.index !in consumed } ?: continue
            val close = raw.close?.let { kindByIndex[it] }?.takeIf { it.index !in consumed }
            // A pair with no text at all builds no row and uses no photo.
            if (raw.summary.isBlank() && raw.correctiveAction.isBlank()) continue
            consumed.add(open.index)
            if (close != null) consumed.add(close.index)
            rows += PairedRow(
                openIndex = open.index,
                closeIndex = close?.index,
                element = raw.element.let { if (it in Vocab.ELEMENTS) it else "" },
                summary = raw.summary,
                correctiveAction = raw.correctiveAction,
                status = if (close != null) "Closed" else "Open",
                closedDate = close?.let { resolveClosedDate(exifAt(it.index), instructionDate) }.orEmpty(),
            )
        }

        // Sweep: every unused open photo with a summary becomes its own row, and every unused
        // close-out photo is returned rather than dropped.
        val unpaired = mutableListOf<Int>()
        // Sweep rows are appended after all model pairs in class-list order. A row's position here
        // is the rowIndex used by syntheticId and bytesForSynthetic.
        for (c in classes) {
            if (c.index in consumed) continue
            when (c.kind) {
                PhotoKind.CLOSE -> unpaired += c.index
                // An open photo with a blank summary gets no row and is not returned as unpaired.
                PhotoKind.OPEN -> if (c.summary.isNotBlank()) {
                    consumed.add(c.index)
                    rows += PairedRow(
                        openIndex = c.index,
                        closeIndex = null,
                        element = c.element.orEmpty(),
                        summary = c.summary,
                        correctiveAction = "",
                        status = "Open",
                        closedDate = "",
                    )
                }
                // Unclassified: no row can be built from it.
                PhotoKind.UNKNOWN -> Unit
            }
        }

        return PairingResult(rows = rows, consumedIndices = consumed.toSet(), unpairedCloseIndices = unpaired)
    }

    /**
     * The close-out date: the photo's EXIF date when present, else the instruction date, else "".
     * Null and blank count the same.
     */
    fun resolveClosedDate(exifDate: String?, instructionDate: String?): String =
        exifDate?.takeIf { it.isNotBlank() }
            ?: instructionDate?.takeIf { it.isNotBlank() }
            .orEmpty()

    /**
     * The one valid yyyy-MM-dd date named in [text], or null when it names none or more than one
     * distinct date.
     */
    fun instructionDate(text: String): String? =
        DATE_IN_TEXT.findAll(text)
            .map { "${it.groupValues[1]}-${it.groupValues[2]}-${it.groupValues[3]}" }
            .filter { isValidIsoDate(it) }
            .toSet()
            .singleOrNull()

    /** Whether [date] is a real calendar date written exactly as yyyy-MM-dd. */
    private fun isValidIsoDate(date: String): Boolean {
        return try {
            // A fresh formatter per call, since SimpleDateFormat instances are not safe to share
            // between threads. Non-lenient parsing rejects impossible fields such as month 13 or
            // February 30.
            val parsed = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).run {
                isLenient = false
                parse(date)!!
            }
            // parse can succeed on a leading part of the string, so the round trip also requires
            // the whole input to be exactly the formatted date.
            SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(parsed) == date
        } catch (_: Exception) {
            false
        }
    }

    /**
     * No word boundaries, so a date embedded in a longer digit run still matches.
     */
    private val DATE_IN_TEXT = Regex("""(\d{4})-(\d{2})-(\d{2})""")

    // ----- EXIF parsing -------------------------------------------------------------------

    /**
     * Pull the photo date out of a JPEG's APP1 EXIF segment: `DateTimeOriginal` (tag 36867) from
     * IFD0 or its Exif sub-IFD, falling back to `DateTime` (tag 306).
     *
     * Parses only the byte structure it needs. Returns null for every malformed, stripped, non-JPEG
     * or date-less input rather than guessing.
     */
    fun exifDateOriginal(bytes: ByteArray): String? {
        // A JPEG starts with the SOI marker FF D8.
        if (bytes.size < 4 || bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) return null
        var i = 2
        // i + 3 keeps the marker and both length bytes in range.
        while (i + 3 < bytes.size) {
            if (bytes[i] != 0xFF.toByte()) return null
            val marker = bytes[i + 1].toInt() and 0xFF
            if (marker == 0xD9 || marker == 0xDA) return null // EOI / SOS: metadata is over
            // TEM and RST0–RST7 carry no length field, so only the two marker bytes are skipped.
            if (marker == 0x01 || marker in 0xD0..0xD7) { i += 2; continue } // standalone markers
            // The length field counts its own two bytes but not the marker, so it must be at least
            // 2 and the whole segment must fit inside the array before anything in it is read.
            val segLen = u16be(bytes, i + 2)?.takeIf { it >= 2 && i + 2 + it <= bytes.size } ?: return null
            if (marker == 0xE1 && segLen >= 8 &&
                bytes[i + 4] == 0x45.toByte() && bytes[i + 5] == 0x78.toByte() && // "Ex"
                bytes[i + 6] == 0x69.toByte() && bytes[i + 7] == 0x66.toByte() && // "if"
                bytes[i + 8] == 0.toByte() && bytes[i + 9] == 0.toByte()
            ) {
                // The TIFF block starts after the six-byte "Exif\0\0" header and runs to the
                // segment end. Its length is segLen minus the 2 length bytes and the 6 header
                // bytes; e.g. segLen 1000 gives 992 bytes from i + 10.
                return exifDateFromTiff(bytes, i + 10, segLen - 8)
            }
            // Skip the two marker bytes plus the segment, whose length already includes its own
            // length bytes.
            i += 2 + segLen
        }
        return null
    }

    private fun u16be(b: ByteArray, at: Int): Int? =
        if (at < 0 || at + 1 >= b.size) null
        else ((b[at].toInt() and 0xFF) shl 8) or (b[at + 1].toInt() and 0xFF)

    private fun exifDateFromTiff(b: ByteArray, tiffStart: Int, tiffLen: Int): String? {
        // The 8-byte TIFF header is byte order (2), magic 42 (2) and the IFD0 offset (4).
        if (tiffStart + 8 > b.size || tiffStart + 8 > tiffEnd(tiffStart, tiffLen)) return null
        val le = when {
            b[tiffStart] == 0x49.toByte() && b[tiffStart + 1] == 0x49.toByte() -> true   // "II"
            b[tiffStart] == 0x4D.toByte() && b[tiffStart + 1] == 0x4D.toByte() -> false  // "MM"
            else -> return null
        }
        if (u16(b, le, tiffStart, tiffLen, tiffStart + 2) != 42) return null
        // TIFF offsets are relative to tiffStart. A u32 with its top bit set comes back negative,
        // and the at < 0 check in u16 then rejects the IFD.
        val ifd0 = tiffStart + (u32(b, le, tiffStart, tiffLen, tiffStart + 4) ?: return null)
        val n0 = u16(b, le, tiffStart, tiffLen, ifd0) ?: return null
        var original: String? = null
        var dateTime: String? = null
        // Each IFD entry is 12 bytes after the 2-byte entry count: tag, type, count, then value or
        // offset. Cameras keep DateTimeOriginal in the Exif sub-IFD, whose offset is the value of
        // IFD0's pointer tag 0x8769, so its entries are read after IFD0's.
        val entries = (0 until n0).map { ifd0 + 2 + it * 12 }
        val exifEntries = entries.firstOrNull { u16(b, le, tiffStart, tiffLen, it) == 0x8769 }
            ?.let { u32(b, le, tiffStart, tiffLen, it + 8) }?.let { tiffStart + it }
            ?.let { x -> (0 until (u16(b, le, tiffStart, tiffLen, x) ?: 0)).map { x + 2 + it * 12 } }.orEmpty()
        for (e in entries + exifEntries) {
            val t = u16(b, le, tiffStart, tiffLen, e) ?: continue
            // 0x9003 is tag 36867 and 0x0132 is tag 306. Type 2 is ASCII.
            if ((t != 0x9003 && t != 0x0132) || // DateTimeOriginal / DateTime
                u16(b, le, tiffStart, tiffLen, e + 2) != 2) continue // ASCII only
            val count = u32(b, le, tiffStart, tiffLen, e + 4) ?: continue
            // An EXIF date string is 20 bytes including its NUL. The cap of 64 bounds how much an
            // entry can make us read.
            if (count <= 0 || count > 64) continue
            val text = if (count <= 4) {
                // Values of up to four bytes sit in the entry's value field itself.
                val v = u32(b, le, tiffStart, tiffLen, e + 8) ?: continue
                // The value field was read as a u32 in the file's byte order, so the first stored
                // byte is the lowest byte when little-endian and the highest when big-endian. E.g.
                // bytes 41 42 00 00 read LE give v = 0x4241, and shifts 0 and 8 recover 41 then
                // 42.
                val inline = ByteArray(count) {
                    ((if (le) v shr (it * 8) else v shr ((3 - it) * 8)) and 0xFF).toByte()
                }
                String(inline, Charsets.US_ASCII)
            } else {
                val off = u32(b, le, tiffStart, tiffLen, e + 8) ?: continue
                val start = tiffStart + off
                // A negative start comes from an offset with its top bit set.
                if (start < 0 || start + count > b.size || start + count > tiffEnd(tiffStart, tiffLen)) continue
                String(b, start, count, Charsets.US_ASCII)
            }.trim { it == '\u0000' || it.isWhitespace() }
            // EXIF writes dates with colons; only the date part is kept and rewritten as
            // yyyy-MM-dd.
            val iso = Regex("""(\d{4}):(\d{2}):(\d{2})""").find(text)
                ?.let { "${it.groupValues[1]}-${it.groupValues[2]}-${it.groupValues[3]}" }
                ?: continue
            if (!isValidIsoDate(iso)) continue
            // If a tag repeats, its last valid entry wins.
            if (t == 0x9003) original = iso else dateTime = iso
        }
        return original ?: dateTime // DateTimeOriginal first, then DateTime
    }

    /** End of the TIFF block, which is the end of the APP1 segment holding it. */
    private fun tiffEnd(tiffStart: Int, tiffLen: Int): Int = tiffStart + tiffLen

    /**
     * Like u32, returns null rather than reading past the array or the TIFF block.
     */
    private fun u16(b: ByteArray, le: Boolean, tiffStart: Int, tiffLen: Int, at: Int): Int? {
        if (at < 0 || at + 1 >= b.size || at + 1 >= tiffEnd(tiffStart, tiffLen)) return null
        val lo = b[at].toInt() and 0xFF; val hi = b[at + 1].toInt() and 0xFF
        return if (le) hi shl 8 or lo else lo shl 8 or hi
    }

    /**
     * Reads stop at the end of the TIFF block, not just the array, so a bad offset cannot reach
     * into later segments. The result is a signed Int and is negative when the high byte is 0x80
     * or more.
     */
    private fun u32(b: ByteArray, le: Boolean, tiffStart: Int, tiffLen: Int, at: Int): Int? {
        if (at < 0 || at + 3 >= b.size || at + 3 >= tiffEnd(tiffStart, tiffLen)) return null
        val x = IntArray(4) { b[at + it].toInt() and 0xFF }
        return if (le) x[0] or (x[1] shl 8) or (x[2] shl 16) or (x[3] shl 24)
        else (x[0] shl 24) or (x[1] shl 16) or (x[2] shl 8) or x[3]
    }

    /** "open" and the close-out spellings are recognised; anything else is UNKNOWN. */
    private fun kindOf(raw: String?): PhotoKind = when (raw?.trim()?.lowercase()) {
        "close", "closed", "close-out", "closeout" -> PhotoKind.CLOSE
        "open" -> PhotoKind.OPEN
        else -> PhotoKind.UNKNOWN
    }

    /** The [Observation] a paired row becomes, under its [syntheticId]. */
    fun toObservation(projectId: String, rowIndex: Int, row: PairedRow): Observation =
        Observation(
            id = syntheticId(rowIndex),
            projectId = projectId,
            itemNo = rowIndex + 900,
            element = row.element,
            furtherAction = if (row.status == "Closed") "No" else "Yes",
            responsible = RoleInference.infer(row.element, row.summary),
            observationText = row.summary,
            correctiveAction = row.correctiveAction.takeIf { it.isNotBlank() },
            status = row.status,
            closedDate = row.closedDate.takeIf { it.isNotBlank() },
        )

    /**
     * The photo bytes for a [syntheticId] id: the close photo when [close], else the open photo.
     * Null for an id without the prefix, an unknown row, or a missing photo.
     */
    fun bytesForSynthetic(
        obsId: String,
        close: Boolean,
        rows: List<PairedRow>,
        photoBytes: List<ByteArray?>,
    ): ByteArray? {
        if (!obsId.startsWith(SYNTHETIC_ID_PREFIX)) return null
        // E.g. "ai-pair-3" gives 3. A negative or non-numeric suffix finds no row.
        val index = obsId.removePrefix(SYNTHETIC_ID_PREFIX).toIntOrNull() ?: return null
        // rows must be the same list, in the same order, that the ids were made from.
        val row = rows.getOrNull(index) ?: return null
        // A row without a close photo yields null for the close side, never the open photo.
        return photoBytes.getOrNull((if (close) row.closeIndex else row.openIndex) ?: return null)
    }
}
