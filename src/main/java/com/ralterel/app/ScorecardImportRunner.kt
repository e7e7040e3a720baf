package com.ralterel.app

import android.app.Activity
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.security.MessageDigest
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.Locale

/**
 * Puts a batch of picked scorecard files on record. Excel scorecards become
 * imported observations, either attached to a new Scorecard report (with
 * the Excel file kept in the app's reports folder) or filed into an obs
 * folder in book mode. Word scorecards are only copied to the phone's
 * reports folder. Photos found in the Excel are saved with the matching
 * observations; a file that was already imported only fills in photos
 * that are missing.
 */
object ScorecardImportRunner {

    class Picked(val name: String, val bytes: ByteArray?)
    class FormatSave(val fileName: String, val storedName: String)
    class BookSave(val fileName: String, val folderName: String, val obsCount: Int)

    class Result(
        val attached: List<GeneratedReport>,
        val obsCount: Int,
        val failed: List<String>,
        val phoneCopyFailed: List<String>,
        val bookSaves: List<BookSave> = emptyList(),
        val skipped: List<String> = emptyList(),
        val formatSaves: List<FormatSave> = emptyList(),
    )

    data class WeeklyBackfillOutcome(val filledSides: Int, val needsNotice: Boolean)

    /**
     * Gives 64 lowercase hex characters, used as the identity of a file within a project.
     */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }

    /** Detects the image type from the leading bytes (PNG or JPEG).
     *  Returns null for unknown. */
    fun photoExt(bytes: ByteArray): String? = when {
        // Eight bytes are required, but only the first four are compared.
        bytes.size >= 8 && bytes[0] == 0x89.toByte() && bytes[1] == 0x50.toByte()
            && bytes[2] == 0x4E.toByte() && bytes[3] == 0x47.toByte() -> "png"
        bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() -> "jpg"
        else -> null
    }

    /** The book folder name for a file: its base name without ".xlsx",
     *  whitespace collapsed; "Shared scorecard" when nothing is left. */
    fun bookFolderNameFor(fileName: String): String {
        val base = fileName.substringAfterLast('/').substringAfterLast('\\').trim()
        // Five is the length of ".xlsx". For example, "dir\\  Site  A.XLSX " becomes "Site A".
        val stem = (if (base.endsWith(".xlsx", ignoreCase = true)) base.dropLast(5) else base).trim()
        val name = stem.replace(Regex("\\s+"), " ")
        return name.ifBlank { "Shared scorecard" }
    }

    /** Reuses an obs folder with the same name (ignoring case) instead of
     *  stacking a second one. */
    fun findOrCreateBookFolder(store: Store, name: String): ObsFolderDef =
        store.obsFolders.firstOrNull { it.name.equals(name, ignoreCase = true) }
            ?: store.createObsFolder(name)

    /** Saves [bytes] as the open or closeout photo of [obs] when that side has
     *  no existing photo file. Returns whether a photo was written. */
    private fun backfillSide(store: Store, obs: Observation, bytes: ByteArray?, closeout: Boolean): Boolean {
        if (bytes == null) return false
        val current = if (closeout) obs.closeoutPhotoRel else obs.photoRel
        // A stored path whose file is gone does not block the write. The photo is then rewritten
        // under the fixed name for that id and side.
        if (!current.isNullOrBlank() && store.photoFile(current).exists()) return false
        val ext = photoExt(bytes) ?: return false
        val rel = if (closeout) "photos/${obs.id}_close.$ext" else "photos/${obs.id}.$ext"
        return runCatching {
            val file = store.photoFile(rel)
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
            // The path is set only after a successful write, so a failed write leaves the
            // observation unchanged.
            if (closeout) obs.closeoutPhotoRel = rel else obs.photoRel = rel
            true
        }.getOrDefault(false)
    }

    /**
     * For example, "  Fall\n Protection " becomes "fall protection".
     */
    fun normForMatch(s: String): String =
        s.lowercase(Locale.ROOT).replace(Regex("\\s+"), " ").trim()

    /** Fills missing photos of a report's observations from the report's own
     *  Excel file, matching rows by position and by element and summary text.
     *  needsNotice is set when an imported observation that was not matched
     *  from the file still lacks a photo on either side. */
    fun backfillWeeklyRecord(store: Store, rec: GeneratedReport): WeeklyBackfillOutcome {
        val byId = HashMap<String, Observation>()
        for (id in rec.observationIds) {
            store.observations.firstOrNull { it.id == id }?.let { byId[id] = it }
        }
        // If none of the report's observations remain, the Excel file is not read.
        if (byId.isEmpty()) return WeeklyBackfillOutcome(0, false)
        val matchedFromFile = HashSet<String>()
        val file = store.reportFile(rec)
        var filled = 0
        if (file.exists()) {
            // A read or parse failure keeps the count of photos filled so far. needsNotice is
            // still computed.
            runCatching {
                val parsed = ScorecardImport.parse(file.readBytes())
                if (parsed is ScorecardImport.ParseResult.Ok) {
                    // Row i is paired with the i-th stored id. This depends on importCore adding
                    // ids in row order. The text check below drops any pair whose row was
                    // reordered or edited.
                    rec.observationIds.forEachIndexed { i, id ->
                        val o = byId[id] ?: return@forEachIndexed
                        val row = parsed.rows.getOrNull(i) ?: return@forEachIndexed
                        if (normForMatch(o.element) != normForMatch(row.element)
                            || normForMatch(o.observationText) != normForMatch(row.summary)) {
                            return@forEachIndexed
                        }
                        // Only observations imported under this report's formatName count as
                        // matched. Other text matches still get photos, but they are still checked
                        // for the notice.
                        if (o.imported && o.importSource == rec.formatName) matchedFromFile.add(id)
                        var changed = false
                        if (backfillSide(store, o, row.openPhoto, false)) {
                            filled++
                            changed = true
                        }
                        if (backfillSide(store, o, row.closeoutPhoto, true)) {
                            filled++
                            changed = true
                        }
                        if (changed) store.update(o)
                    }
                }
            }
        }
        // Manual observations and matched imported observations never raise the notice. Any other
        // imported observation raises it if either side lacks a photo file, including a closeout
        // that never had one.
        val needsNotice = byId.values.any { o ->
            if (!o.imported || o.id in matchedFromFile) return@any false
            val openMissing = o.photoRel.isBlank() || !store.photoFile(o.photoRel).exists()
            val closeMissing = o.closeoutPhotoRel.isNullOrBlank()
                || !store.photoFile(o.closeoutPhotoRel!!).exists()
            openMissing || closeMissing
        }
        return WeeklyBackfillOutcome(filled, needsNotice)
    }

    /** Runs the whole batch. It writes files and copies to the phone, so it
     *  belongs off the main thread. */
    fun import(act: Activity, p: Project, files: List<Picked>, bookOnly: Boolean = false): Result {
        val store = App.store(act)
        return importCore(
            store,
            p,
            files,
            bookOnly,
            act.cacheDir,
            phoneCopyExists = { name -> phoneCopyExists(act, name) },
            phoneCopy = { tmp, storedName ->
                ReportActions.download(act, tmp, storedName, "reports")
            },
        )
    }

    /**
     * The import work, with the phone access passed in. [phoneCopy] copies one
     * cached file to the phone's reports folder under a name and returns
     * whether it worked; [phoneCopyExists] tells whether such a copy is
     * already there.
     *
     * - docx: skipped when the same file (by sha256) was recorded for this
     *   project and its copy is still on the phone; otherwise copied to the
     *   phone and recorded.
     * - xlsx: when the same file was already imported and its observations
     *   still exist, only missing photos are filled. Otherwise every row
     *   becomes an imported observation; in book mode they go into the
     *   book folder, else the file is stored in the reports folder and a
     *   Scorecard report is added.
     */
    fun importCore(
        store: Store,
        p: Project,
        files: List<Picked>,
        bookOnly: Boolean,
        cacheDir: File,
        phoneCopyExists: ((String) -> Boolean)? = null,
        phoneCopy: (File, String) -> Boolean,
    ): Result {
        val attached = ArrayList<GeneratedReport>()
        val bookSaves = ArrayList<BookSave>()
        val failed = ArrayList<String>()
        val phoneCopyFailed = ArrayList<String>()
        val skipped = ArrayList<String>()
        val formatSaves = ArrayList<FormatSave>()
        // dedupe names against everything already in the scorecard folder
        val takenNames: MutableSet<String> =
            store.reportDirFor("SCORECARD").list()?.toMutableSet() ?: LinkedHashSet()
        var totalObs = 0

        for (picked in files) {
            val bytes = picked.bytes
            if (bytes == null || bytes.isEmpty()) {
                failed.add("${picked.name}: could not be read")
                continue
            }
            if (picked.name.endsWith(".docx", ignoreCase = true)) {
                val sha = sha256Hex(bytes)
                var storedName = VaultImport.safeName(picked.name)
                val existing = store.importedFiles
                    .firstOrNull { it.projectId == p.id && it.sha256 == sha }
                // The file is skipped only if a copy is confirmed on the phone. If no checker is
                // given, or the copy is gone, the file is copied and recorded again.
                if (existing != null && phoneCopyExists?.invoke(existing.fileName) == true) {
                    skipped.add("${picked.name} (already saved)")
                    continue
                }
                val projectNames = store.importedFiles
                    .filter { it.projectId == p.id }
                    .map { it.fileName }
                    .toSet()
                // a different file under a name already used gets a unique name
                if (storedName in projectNames && store.importedFiles.none {
                        it.projectId == p.id && it.fileName == storedName && it.sha256 == sha
                    }) {
                    storedName = VaultImport.uniqueName(storedName, projectNames)
                }
                val tmp = File(cacheDir, "import_$storedName")
                val copied = runCatching {
                    tmp.writeBytes(bytes)
                    phoneCopy(tmp, storedName)
                }.getOrDefault(false)
                runCatching { tmp.delete() }
                // Nothing is recorded on failure, so importing the file again will retry.
                if (!copied) {
                    phoneCopyFailed.add(picked.name)
                    continue
                }
                formatSaves.add(FormatSave(picked.name, storedName))
                store.recordImport(ImportedFile(p.id, sha, emptyList(), storedName))
                continue
            }
            if (!picked.name.endsWith(".xlsx", ignoreCase = true)) {
                failed.add("${picked.name}: only Excel scorecards can be imported")
                continue
            }
            val sha = sha256Hex(bytes)
            val existing = store.importedFiles
                .firstOrNull { it.projectId == p.id && it.sha256 == sha }
            // The file counts as already imported only while at least one of its observations
            // still exists. If all of them were deleted, the file is imported in full again with
            // new ids.
            if (existing != null && existing.observationIds.isNotEmpty()
                && store.observations.any { it.id in existing.observationIds }) {
                // already imported: only fill photos that are missing
                runCatching {
                    val parsed = ScorecardImport.parse(bytes)
                    if (parsed is ScorecardImport.ParseResult.Ok) {
                        // Rows are paired with ids by position only, with no text check. An edited
                        // or reordered file with the same hash cannot reach this point, because a
                        // changed file gets a different sha256.
                        existing.observationIds.forEachIndexed { i, id ->
                            val o = store.observations.firstOrNull { it.id == id } ?: return@forEachIndexed
                            val row = parsed.rows.getOrNull(i) ?: return@forEachIndexed
                            val openFilled = backfillSide(store, o, row.openPhoto, false)
                            // The open side is stored in a val first so that the || cannot
                            // short-circuit past it. Both sides are always attempted, and the
                            // observation is saved once if either one wrote a photo.
                            if (backfillSide(store, o, row.closeoutPhoto, true) || openFilled) {
                                store.update(o)
                            }
                        }
                    }
                }
                skipped.add("${picked.name} (already imported)")
                continue
            }
            val parsed = ScorecardImport.parse(bytes)
            if (parsed is ScorecardImport.ParseResult.Fail) {
                failed.add("${picked.name}: ${parsed.reason}")
                continue
            }
            // Any result other than Ok or Fail drops the file with no message.
            if (parsed !is ScorecardImport.ParseResult.Ok) continue
            val storedName = VaultImport.uniqueName(VaultImport.safeName(picked.name), takenNames)
            takenNames.add(storedName)
            val bookFolder = if (bookOnly) {
                findOrCreateBookFolder(store, bookFolderNameFor(picked.name))
            } else {
                // A failed write to the reports folder is ignored, and the report is still added.
                runCatching { File(store.reportDirFor("SCORECARD"), storedName).writeBytes(bytes) }
                null
            }
            val tmp = File(cacheDir, "import_$storedName")
            val copied = runCatching {
                tmp.writeBytes(bytes)
                phoneCopy(tmp, storedName)
            }.getOrDefault(false)
            runCatching { tmp.delete() }
            // A failed phone copy is reported but does not stop the observations from being
            // created.
            if (!copied) phoneCopyFailed.add(picked.name)

            val obsIds = ArrayList<String>()
            var openCount = 0
            var closedCount = 0
            for (row in parsed.rows) {
                val o = Observation(
                    projectId = p.id,
                    element = row.element,
                    furtherAction = row.furtherAction,
                    responsible = row.responsible,
                    observationText = row.summary,
                    correctiveAction = row.correctiveAction,
                    status = if (row.closed) "Closed" else "Open",
                    closedDate = row.closedDate,
                    reportTag = "SCORECARD",
                    folderId = bookFolder?.id ?: "",
                    imported = true,
                    importSource = picked.name,
                )
                // A failed open-photo write skips the closeout photo too. The observation is still
                // added, holding whatever paths were set before the failure.
                runCatching {
                    row.openPhoto?.let { photo ->
                        photoExt(photo)?.let { ext ->
                            val rel = "photos/${o.id}.$ext"
                            val file = store.photoFile(rel)
                            file.parentFile?.mkdirs()
                            file.writeBytes(photo)
                            o.photoRel = rel
                        }
                    }
                    row.closeoutPhoto?.let { photo ->
                        photoExt(photo)?.let { ext ->
                            val rel = "photos/${o.id}_close.$ext"
                            val file = store.photoFile(rel)
                            file.parentFile?.mkdirs()
                            file.writeBytes(photo)
                            o.closeoutPhotoRel = rel
                        }
                    }
                }
                store.addObservation(o)
                obsIds.add(o.id)
                if (row.closed) closedCount++ else openCount++
            }
            if (bookOnly) {
                bookSaves.add(BookSave(picked.name,
                    bookFolder?.name ?: bookFolderNameFor(picked.name), obsIds.size))
            } else {
                val report = GeneratedReport(
                    projectId = p.id,
                    reportType = "SCORECARD",
                    title = picked.name,
                    fileName = storedName,
                    openCount = openCount,
                    closedCount = closedCount,
                    totalCount = obsIds.size,
                    observationIds = obsIds,
                )
                store.addReport(report)
                attached.add(report)
            }
            // The Excel record keeps the picked name, while the docx record keeps the stored name.
            store.recordImport(ImportedFile(p.id, sha, obsIds, picked.name))
            totalObs += obsIds.size
        }
        return Result(attached, totalObs, failed, phoneCopyFailed, bookSaves, skipped, formatSaves)
    }

    /** Checks whether a file named [name] is in the phone's shared Downloads,
     *  under this app's reports folder: a plain File before API 29, a
     *  MediaStore lookup after. A row without a relative path counts as a
     *  match. Any error counts as not there. */
    private fun phoneCopyExists(act: Activity, name: String): Boolean = runCatching {
        // Before Q, the public Downloads folder is read directly. From Q on, a MediaStore query is
        // used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Safety Observer/reports")
            File(dir, name).exists()
        } else {
            val uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            act.contentResolver.query(
                uri, arrayOf("relative_path"),
                "_display_name = ?", arrayOf(name), null,
            )?.use { c ->
                val column = c.getColumnIndex("relative_path")
                while (c.moveToNext()) {
                    val path = if (column >= 0) c.getString(column) else null
                    // A row with no path counts as found. The prefix match also accepts
                    // subfolders, and any matching row among those with the same name is enough.
                    if (path == null || path.startsWith("Download/Safety Observer/reports")) {
                        return@use true
                    }
                }
                false
            } ?: false
        }
    }.getOrDefault(false)
}
