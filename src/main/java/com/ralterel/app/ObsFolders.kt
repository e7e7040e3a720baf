package com.ralterel.app

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Folder grouping for observations: automatic "Day" folders by creation date,
 * manual folders, and one synthetic WhatsApp folder.
 */
object ObsFolders {

    /**
     * Keys carry a prefix so that day keys and manual folder ids can never collide in one map.
     */
    const val DAY_PREFIX = "day:"
    const val MANUAL_PREFIX = "manual:"
    const val WHATSAPP_FOLDER = "WhatsApp Observation"

    data class Group(val key: String, val name: String, val observations: List<Observation>)

    fun dayKey(epochMs: Long): String = Dates.dayOf(epochMs)

    /** Where an observation lives right now: an existing manual folder, else its creation day. */
    fun resolvedKey(o: Observation, manual: List<ObsFolderDef>): String =
        if (o.folderId.isNotBlank() && manual.any { it.id == o.folderId }) MANUAL_PREFIX + o.folderId
        else DAY_PREFIX + dayKey(o.createdAt)

    fun displayDay(yyyyMmDd: String): String = runCatching {
        // parse returns null or throws on bad input, and either way the raw string is returned
        // unchanged. The year is cut to two digits.
        val d = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(yyyyMmDd)!!
        SimpleDateFormat("dd-MM-yy", Locale.US).format(d)
    }.getOrDefault(yyyyMmDd)

    fun displayName(key: String, manual: List<ObsFolderDef>): String = when {
        key.startsWith(DAY_PREFIX) -> displayDay(key.removePrefix(DAY_PREFIX))
        // An id with no matching definition is shown as the raw prefixed key.
        key.startsWith(MANUAL_PREFIX) -> manual.firstOrNull { it.id == key.removePrefix(MANUAL_PREFIX) }?.name ?: key
        else -> key
    }

    /** Group by folder; day folders newest first, final order decided by BookOrder. */
    fun group(observations: List<Observation>, manual: List<ObsFolderDef>): List<Group> {
        val byKey = LinkedHashMap<String, MutableList<Observation>>()
        // The LinkedHashMap and the append order keep each folder's observations in input order.
        observations.forEach { byKey.getOrPut(resolvedKey(it, manual)) { mutableListOf() }.add(it) }
        // The day part is yyyy-MM-dd, as displayDay expects, so plain string order is date order
        // and descending puts the newest day first. Only days holding an observation appear.
        val day = byKey.keys.filter { it.startsWith(DAY_PREFIX) }.sortedDescending()
        // Manual folders come from their definitions, not from byKey, so an empty manual folder
        // still gets a Group with an empty list.
        val user = (manual.map { MANUAL_PREFIX + it.id })
        return BookOrder.orderKeys(day, user, { displayName(it, manual) }, WHATSAPP_FOLDER)
            .map { Group(it, displayName(it, manual), byKey[it] ?: emptyList()) }
    }

    /** Observations whose folder key is among the selected keys. */
    fun entriesIn(observations: List<Observation>, manual: List<ObsFolderDef>, selected: Set<String>): List<Observation> =
        observations.filter { resolvedKey(it, manual) in selected }

    // ---- export: the observation WITH its photos, one zip --------------

    /** The entry rendered as text (the zip's TXT part). */
    fun observationText(o: Observation): String = buildString {
        appendLine("Observation #${o.itemNo}")
        appendLine("Element: ${o.element}")
        appendLine("Date: ${dayKey(o.createdAt)}")
        appendLine("Status: ${o.status}")
        if (!o.closedDate.isNullOrBlank()) appendLine("Closed: ${o.closedDate}")
        appendLine("Further action: ${o.furtherAction}")
        if (o.responsible.isNotBlank()) appendLine("Responsible: ${o.responsible}")
        appendLine()
        appendLine(o.observationText)
        if (!o.correctiveAction.isNullOrBlank()) {
            appendLine()
            appendLine("Corrective action:")
            appendLine(o.correctiveAction)
        }
    }

    /** Append a photo file into a zip under a stable name; best-effort (missing
     *  file or stream error is skipped, never fatal). */
    private fun java.util.zip.ZipOutputStream.putPhoto(store: Store, rel: String?, entryName: String) {
        if (rel.isNullOrBlank()) return
        val f: File = store.photoFile(rel)
        if (!f.exists()) return
        runCatching {
            putNextEntry(java.util.zip.ZipEntry(entryName))
            f.inputStream().use { it.copyTo(this) }
            closeEntry()
        }
    }

    /** One observation -> one zip (its TXT + `open.jpg` + `close.jpg` when present).
     *  [out] as the zip path. Returns nothing; throws on an unrecoverable IO error
     *  writing [out] (caller decides how to report). A MISSING photo file is NOT an
     *  error — it's just skipped. */
    @Throws(java.io.IOException::class)
    fun buildObservationZip(store: Store, o: Observation, out: File) {
        // use closes the stream, which writes the zip directory. A failure opening out reaches the
        // caller.
        java.util.zip.ZipOutputStream(java.io.FileOutputStream(out)).use { z ->
            z.putNextEntry(java.util.zip.ZipEntry("observation.txt"))
            z.write(observationText(o).toByteArray(Charsets.UTF_8))
            z.closeEntry()
            z.putPhoto(store, o.photoRel, "open.jpg")
            z.putPhoto(store, o.closeoutPhotoRel, "close.jpg")
        }
    }

    /** A whole folder's export: all its entries' TXT concatenated in one text part
     *  (entry separator) + every photo namespaced by its observation number
     *  (`item<N>_open.jpg`/`item<N>_close.jpg`, so two entries' `open.jpg` never
     *  collide). Throws on unrecoverable `out` IO error. */
    @Throws(java.io.IOException::class)
    fun buildFolderZip(store: Store, group: Group, out: File) {
        java.util.zip.ZipOutputStream(java.io.FileOutputStream(out)).use { z ->
            z.putNextEntry(java.util.zip.ZipEntry("observations.txt"))
            // Each text ends with a newline, so the separator leaves a blank line before "---".
            val all = group.observations.joinToString("\n---\n") { observationText(it) }
            z.write(all.toByteArray(Charsets.UTF_8))
            z.closeEntry()
            group.observations.forEach { o ->
                z.putPhoto(store, o.photoRel, "item${o.itemNo}_open.jpg")
                z.putPhoto(store, o.closeoutPhotoRel, "item${o.itemNo}_close.jpg")
            }
        }
    }

    /** Build the zip in the cache, then hand it to the shared share path; false if building failed. */
    fun shareObservation(activity: android.app.Activity, store: Store, o: Observation): Boolean {
        // Sharing the same itemNo again overwrites the earlier zip.
        val dir = File(activity.cacheDir, "reports").apply { mkdirs() }
        val out = File(dir, "Observation_${o.itemNo}.zip")
        // runCatching turns any failure, not only IOException, into false, and nothing is shared
        // then.
        val ok = runCatching { buildObservationZip(store, o, out) }.isSuccess
        if (ok) ReportActions.shareGeneric(activity, out)
        return ok
    }

    /** Build the zip, save it via ReportActions.download, delete the temporary file
     *  and report the result via a toast. */
    fun downloadObservation(activity: android.app.Activity, store: Store, o: Observation): Boolean {
        val tmp = File(activity.cacheDir, "obs_${o.itemNo}.zip")
        val ok = runCatching { buildObservationZip(store, o, tmp) }.isSuccess
        if (!ok) return false
        val name = "Observation_${o.itemNo}.zip"
        val saved = ReportActions.download(activity, tmp, name, "observations")
        // The temporary copy is removed whether or not saving succeeded.
        runCatching { tmp.delete() }
        android.widget.Toast.makeText(
            activity,
            if (saved) activity.getString(R.string.downloaded_ok, name)
            else activity.getString(R.string.download_failed, ""),
            android.widget.Toast.LENGTH_LONG
        ).show()
        return saved
    }

    /** Zip a folder (all entries' TXT + every photo), download it, report the result
     *  via a toast and, once saved, also share it. */
    fun zipFolder(activity: android.app.Activity, store: Store, group: Group): Boolean {
        // Each run of other characters becomes one underscore, e.g. "WhatsApp Observation" gives
        // "WhatsApp_Observation"; day names keep their dashes.
        val base = group.name.replace(Regex("[^A-Za-z0-9._-]+"), "_")
        val dir = File(activity.cacheDir, "reports").apply { mkdirs() }
        // This zip stays in the cache because it is shared after the download.
        val out = File(dir, "$base.zip")
        val ok = runCatching { buildFolderZip(store, group, out) }.isSuccess
        if (ok) {
            val name = "$base.zip"
            val saved = ReportActions.download(activity, out, name)
            android.widget.Toast.makeText(
                activity,
                if (saved) activity.getString(R.string.downloaded_ok, name)
                else activity.getString(R.string.download_failed, ""),
                android.widget.Toast.LENGTH_LONG
            ).show()
            // Also hand it to the system chooser once the download succeeded.
            if (saved) ReportActions.shareGeneric(activity, out)
            return saved
        }
        // A build failure returns false without a toast.
        return false
    }
}
