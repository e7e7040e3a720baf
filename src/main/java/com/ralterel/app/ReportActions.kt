package com.ralterel.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.text.ParseException

/**
 * Share / WhatsApp / Email / Open / Download for a finished report file, plus template
 * resolution, report building and Report Library saves. Stateless.
 * Files are handed to other apps through FileProvider.
 */
object ReportActions {

    /** Display label for the app's own built-in template. */
    const val BUILTIN_LABEL = "Built-in"

    fun mimeFor(fileName: String): String = when {
        // The second argument makes the match ignore case, so "REPORT.PDF" still maps to
        // application/pdf. ".docx" does not end in ".doc", so the order of these two checks does
        // not matter.
        fileName.endsWith(".docx", true) ->
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        fileName.endsWith(".doc", true) -> "application/msword"
        fileName.endsWith(".pptx", true) ->
            "application/vnd.openxmlformats-officedocument.presentationml.presentation"
        fileName.endsWith(".ppt", true) -> "application/vnd.ms-powerpoint"
        // A macro-enabled .xlsm gets the same MIME type as .xlsx here.
        fileName.endsWith(".xlsx", true) || fileName.endsWith(".xlsm", true) ->
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        fileName.endsWith(".xls", true) -> "application/vnd.ms-excel"
        fileName.endsWith(".pdf", true) -> "application/pdf"
        fileName.endsWith(".jpg", true) || fileName.endsWith(".jpeg", true) -> "image/jpeg"
        fileName.endsWith(".png", true) -> "image/png"
        fileName.endsWith(".webp", true) -> "image/webp"
        fileName.endsWith(".gif", true) -> "image/gif"
        fileName.endsWith(".bmp", true) -> "image/bmp"
        fileName.endsWith(".txt", true) -> "text/plain"
        fileName.endsWith(".csv", true) -> "text/csv"
        else -> "application/octet-stream"
    }

    /**
     * Resolve the user-attached template that will fill `outputType`, or null when there is
     * none. An attached template that doesn't match the output type being generated is
     * ignored (null), as is a binding whose template file is missing.
     */
    fun resolveTemplate(
        activity: Activity, store: Store, project: Project, outputType: String, useBuiltin: Boolean
    ): Resolved? {
        val b = store.bindingFor(project.id)
        if (!FinishLogic.attachedMatches(b, outputType)) return null
        val f = store.boundTemplateFile(project.id) ?: return null
        // b!! throws if the binding is null, so this line relies on attachedMatches having
        // returned false for a null binding. The whole template file is read into memory on every
        // call.
        return Resolved(f.readBytes(), b, b!!.kind, b.fileName)
    }

    /** A folder's report format template, or null when it has none or its file is missing. */
    fun resolveFolderTemplate(store: Store, folderId: String): Resolved? {
        val format = store.folderFormat(folderId) ?: return null
        // The format record and its file are checked separately, so a record whose file is gone
        // still resolves to null.
        val f = store.folderFormatFile(folderId)
        if (!f.exists()) return null
        // A folder format carries no binding, so callers fall back to empty mappings for it.
        return Resolved(f.readBytes(), null, format.kind, format.fileName)
    }

    /**
     * A resolved output template and where it came from.
     *  - [binding] is the user's template binding, or null for a folder format (no mappings).
     *  - [kind] is the stored image type ("docx"/"xlsx"); [formatName] is its display name.
     */
    class Resolved(val bytes: ByteArray, val binding: TemplateBinding?, val kind: String,
                   val formatName: String)

    /**
     * Observations the output template CANNOT place, computed with the resolved template.
     * Empty when no template is attached.
     */
    fun exclusionsFor(
        activity: Activity, store: Store, project: Project, outputType: String, useBuiltin: Boolean,
        inputs: List<Observation>? = null,
    ): List<Observation> {
        /**
         * With no template, nothing counts as excluded: the result is empty, not every
         * observation.
         */
        val t = resolveTemplate(activity, store, project, outputType, useBuiltin) ?: return emptyList()
        val obs = inputs ?: FinishLogic.inputsFor(store.observationsOf(project.id), outputType)
        /**
         * A template without a binding is matched with no mappings.
         */
        return exclusionsForTemplate(t.bytes, t.kind, t.binding?.mappings ?: emptyMap(), obs)
    }

    /**
     * Observations the template [bytes] CANNOT place, given its [kind]/[mappings].
     * Defers to the matcher of the template's kind (DocxReport for .docx, TemplateReport
     * otherwise).
     */
    fun exclusionsForTemplate(
        bytes: ByteArray, kind: String, mappings: Map<String, String>,
        observations: List<Observation>,
    ): List<Observation> =
        if (kind == "docx") DocxReport.unmatched(bytes, observations)
        else TemplateReport.exclusions(bytes, observations, mappings)

    /**
     * The Preview sections for a .docx template: one per analysed template item in its
     * listed order, observations assigned by [TopicMatch.bestItem]. Items with no
     * observations are skipped; observations assigned to no item collect under
     * "Other Observations", appended last.
     */
    fun docxGroups(
        template: ByteArray, observations: List<Observation>,
    ): List<Pair<String, List<Observation>>> {
        // The template is analysed once, but bestItem runs for every observation against every
        // item, so the cost grows with items × observations.
        val items = DocxReport.analyse(template).items
        val grouped = ArrayList<Pair<String, List<Observation>>>()
        val placed = HashSet<String>()
        for (item in items) {
            val inThis = observations.filter {
                // Items are strings compared by value. If two items have the same text, the first
                // one takes all the matching observations and the later one is skipped as empty.
                it.id !in placed && TopicMatch.bestItem(it, items) == item
            }
            if (inThis.isNotEmpty()) {
                grouped.add(item to inThis)
                // Placement is tracked by id, so an observation already placed under an earlier
                // item is never placed again.
                inThis.forEach { placed.add(it.id) }
            }
        }
        val other = observations.filter { it.id !in placed }
        // This also catches observations for which bestItem returns no listed item.
        if (other.isNotEmpty()) grouped.add("Other Observations" to other)
        return grouped
    }

    /** The worksheet-placement sections for an xlsx template, as computed by TemplateReport. */
    fun xlsxGroups(
        template: ByteArray, observations: List<Observation>, mappings: Map<String, String>,
    ): List<Pair<String, List<Observation>>> =
        TemplateReport.groupsFor(template, observations, mappings)

    /** One section per element, in the order elements first appear in [observations]. */
    fun elementGroups(
        observations: List<Observation>,
    ): List<Pair<String, List<Observation>>> {
        val order = ArrayList<String>()
        val by = LinkedHashMap<String, ArrayList<Observation>>()
        for (o in observations) {
            // The first sighting of an element fixes its position. For example, elements A, B, A
            // give [(A, [o1, o3]), (B, [o2])].
            if (o.element !in by) { by[o.element] = ArrayList(); order.add(o.element) }
            by[o.element]!!.add(o)
        }
        // toList copies each bucket, so the caller gets lists detached from the working map.
        return order.map { it to by[it]!!.toList() }
    }

    /**
     * Effective inputs for an observation-register output:
     *  - every [base] row;
     *  - every [staged] row, when given;
     *  - every observation id recorded on a [weekly] source. A source with NO recorded
     *    ids merges all of [fallbackTagged] instead and is named in
     *    [MergedInputs.fallbackNames] so the caller can warn.
     * Only observations present in [all] are returned.
     */
    fun mergeRegisterInputs(
        all: List<Observation>, base: List<Observation>,
        staged: List<Observation>?, weekly: List<WeeklyMergeSource>,
        fallbackTagged: List<Observation>,
    ): MergedInputs {
        // The set removes duplicate ids. Insertion order does not matter because the final order
        // comes from all.
        val wanted = LinkedHashSet<String>()
        base.forEach { wanted.add(it.id) }
        staged?.forEach { wanted.add(it.id) }
        val fallbackNames = ArrayList<String>()
        // Every source with no ids adds its own name, so two such sources give two entries. The
        // fallback rows are added once, since the set absorbs repeats.
        weekly.forEach { src ->
            if (src.observationIds.isEmpty()) {
                fallbackNames.add(src.reportName)
                fallbackTagged.forEach { wanted.add(it.id) }
            } else src.observationIds.forEach { wanted.add(it) }
        }
        // Order follows [all].
        val merged = all.filter { it.id in wanted }
        // Ids not present in all are dropped silently. For example, all=[a,b,c], base=[c] and a
        // source with ids [a,x] give [a,c] with no fallback.
        return MergedInputs(merged, fallbackNames.isNotEmpty(), fallbackNames)
    }

    /**
     * Input of the register merge for one source report: its display name plus the
     * observation ids it references. An EMPTY id list makes the caller fall back to
     * the tagged set and flag it.
     */
    data class WeeklyMergeSource(
        val reportName: String,
        val observationIds: List<String>,
    )

    /** Result of [mergeRegisterInputs]: [fallbackUsed] + [fallbackNames] drive the UI warning. */
    data class MergedInputs(
        val merged: List<Observation>, val fallbackUsed: Boolean, val fallbackNames: List<String>,
    )

    /** A report file built from a template, ready to be saved to the Report Library. */
    class BuiltReport(
        val file: File, val formatName: String, val kind: String,
        val photosSkipped: Int = 0,
        /** Observations the .docx book routed to the trailing "Other Observations" group. */
        val overflow: List<Observation> = emptyList(),
    )

    /**
     * Build the report for [outputType] with the user's attached template (resolved by
     * output type) into [outDir].
     *
     * @param inputs pre-selected rows; null derives them from the project's observations.
     */
    @Throws(IOException::class, ParseException::class)
    fun buildFormatReport(
        activity: Activity, store: Store, project: Project, outputType: String,
        useBuiltin: Boolean, outDir: File, inputs: List<Observation>? = null,
    ): BuiltReport {
        /**
         * An unchecked IllegalStateException is thrown when no matching template is attached or
         * its file is missing.
         */
        val t = resolveTemplate(activity, store, project, outputType, useBuiltin)
            ?: throw IllegalStateException("No format attached for this output")
        /**
         * This derives the rows the same way exclusionsFor does, so with inputs null the build and
         * the exclusion list see the same observations.
         */
        val obs = inputs ?: FinishLogic.inputsFor(store.observationsOf(project.id), outputType)
        return buildFromTemplate(
            t.bytes, t.kind, t.formatName, store, project, obs, outputType, outDir,
            t.binding?.mappings ?: emptyMap(),
        )
    }

    /**
     * Fill [templateBytes] (a .docx book or an xlsx-family register) with [observations]
     * and write the result into [outDir]. Throws when the template's table is not recognised.
     */
    @Throws(IOException::class, ParseException::class)
    fun buildFromTemplate(
        templateBytes: ByteArray, kind: String, formatName: String, store: Store,
        project: Project, observations: List<Observation>, outputType: String, outDir: File,
        mappings: Map<String, String> = emptyMap(),
    ): BuiltReport {
        // Closeout or before photo, scaled to JPEG; falls back to the raw bytes when
        // they are a recognised image.
        val photoFn: (Observation, Boolean) -> ByteArray? = { o, closeout ->
            val rel = if (closeout) o.closeoutPhotoRel else o.photoRel
            val file = rel?.let { store.photoFile(it) }
            if (file == null || !file.exists()) null
            else PhotoUtil.jpegBytesScaled(file, 1200, 80)
                ?: runCatching { file.readBytes() }.getOrNull()
                    ?.takeIf { ScorecardImportRunner.photoExt(it) != null }
        }
        // Each val is assigned exactly once in each branch below.
        val overflow: List<Observation>
        val bytes: ByteArray
        val photosSkipped: Int
        if (kind == "docx") {
            val out = DocxReport.build(
                templateBytes, project, observations, Dates.today(), photoFn)
            // An unrecognised book would fill nothing; refuse rather than save a blank report.
            if (!out.checklistFound)
                // Thrown before anything is written, so outDir is left unchanged when the book is
                // not recognised.
                throw IllegalStateException("The attached format could not be recognised " +
                    "(its checklist table was not found or has no numbered items). " +
                    "Nothing was generated.")
            overflow = out.overflow
            bytes = out.bytes
            // The .docx path does not report skipped photos; the count is always 0 here.
            photosSkipped = 0
        } else {
            val out = TemplateReport.build(
                templateBytes, project, observations, Dates.today(), mappings, photoFn)
            // A register with no recognised observation table would fill nothing; refuse
            // rather than save a blank report.
            if (!out.registerFound)
                throw IllegalStateException("The attached format could not be recognised " +
                    "(its observation table was not found). Nothing was generated.")
            bytes = out.bytes
            photosSkipped = out.photosSkipped
            // Only the .docx path routes observations to an overflow group.
            overflow = emptyList()
        }
        // The result of mkdirs is ignored. If the directory cannot be made, writeBytes below
        // throws an IOException.
        outDir.mkdirs()
        val file = File(outDir, ReportFiles.displayName(
            outputType, project.name, ReportFiles.stampOf(System.currentTimeMillis()), kind))
        // An existing file with the same generated name is overwritten.
        file.writeBytes(bytes)
        return BuiltReport(file, formatName, kind, photosSkipped, overflow)
    }

    /**
     * Copy a generated [built] file into the Report Library under [reportType] and add its
     * index record, with the counts and ids of [observations].
     */
    fun saveToLibrary(
        store: Store, project: Project, built: BuiltReport, reportType: String,
        observations: List<Observation>, folderId: String = "", folderName: String = "",
    ): GeneratedReport {
        // The copy keeps the built file's name, inside the directory for reportType.
        val savedFile = ReportFiles.copyInto(built.file, store.reportDirFor(reportType), built.file.name)
        // The triple maps in order to totalCount, openCount and closedCount.
        val (before, after, closed) = FinishLogic.countsOf(observations)
        val report = GeneratedReport(
            projectId = project.id, reportType = reportType,
            formatName = built.formatName, fileName = savedFile.name,
            totalCount = before, openCount = after, closedCount = closed,
            folderId = folderId, folderName = folderName,
            observationIds = observations.map { it.id },
        )
        // The record is added only after the copy returns, so a failed copy leaves no index entry.
        store.addReport(report)
        return report
    }

    /**
     * Put a generated document in the report Library and index, under a file name not
     * already used in the reports directory.
     *
     * @param bytes the rendered file.
     */
    fun saveDocumentToLibrary(
        store: Store, project: Project, doc: GenDocument, docType: String, format: String,
        bytes: ByteArray, contentJson: String = "",
        folderId: String = "", folderName: String = "",
        /** The run's recorded total, stored on the row. */
        elapsedSeconds: Long = 0L, elapsedDisplay: String = "",
    ): GeneratedReport {
        val dir = File(store.dir, "reports"); dir.mkdirs()
        val name = DocGen.fileName(doc, format, ReportFiles.stampOf(System.currentTimeMillis()))
        // list() returns null when the path is not a readable directory; that case is treated as
        // no names taken.
        val taken = dir.list()?.toSet() ?: emptySet()
        val reserved = ReportFiles.unique(name, taken)
        // The bytes are written before the record is added, so the index never points at a file
        // that was never written.
        File(dir, reserved).writeBytes(bytes)
        val report = GeneratedReport(
            projectId = project.id, reportType = "DOCUMENT",
            formatName = DocFormats.label(format), fileName = reserved,
            title = doc.title,
            docType = DocTypes.normalize(docType), docRef = doc.docRef, contentJson = contentJson,
            folderId = folderId, folderName = folderName,
            elapsedSeconds = elapsedSeconds, elapsedDisplay = elapsedDisplay,
        )
        store.addReport(report)
        return report
    }

    /**
     * Copy an already-built PDF into the report Library under a "PDF" display name and add
     * its index record, with the counts and ids of [observations].
     */
    fun savePdfToLibrary(
        store: Store, project: Project, pdfFile: File, formatName: String,
        observations: List<Observation>, folderId: String = "", folderName: String = "",
    ): GeneratedReport {
        val name = ReportFiles.displayName("PDF", project.name,
            ReportFiles.stampOf(System.currentTimeMillis()), "pdf")
        val built = BuiltReport(pdfFile, formatName, "pdf")
        // This copies into the same reports directory that saveDocumentToLibrary writes to.
        val savedFile = ReportFiles.copyInto(pdfFile, File(store.dir, "reports"), name)
        val (before, after, closed) = FinishLogic.countsOf(observations)
        val report = GeneratedReport(
            projectId = project.id, reportType = "PDF",
            formatName = built.formatName, fileName = savedFile.name,
            totalCount = before, openCount = after, closedCount = closed,
            folderId = folderId, folderName = folderName,
            observationIds = observations.map { it.id },
        )
        store.addReport(report)
        return report
    }

    // ── delivery ────────────────────────────────────────────────────────────────

    private fun uriFor(activity: Activity, file: File): Uri =
        FileProvider.getUriForFile(activity, "com.ralterel.app.fileprovider", file)

    private fun shareFailed(activity: Activity, e: Throwable) {
        Log.e("RalteRel", "Share/open failed", e)
        Toast.makeText(activity, R.string.share_failed, Toast.LENGTH_LONG).show()
    }

    /**
     * The authority in uriFor must match the FileProvider declared for the app, and the file must
     * sit under one of its configured paths, or getUriForFile throws.
     */
    private fun viewIntent(activity: Activity, file: File) =
        Intent(Intent.ACTION_VIEW).setDataAndType(uriFor(activity, file), mimeFor(file.name))
            // A view Intent with no app to handle it throws ActivityNotFoundException;
            // caught at every call site below.
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    // ActivityNotFoundException is matched by class name rather than by type.
    private fun isNoHandler(e: Exception) =
        e.javaClass.name == "android.content.ActivityNotFoundException"

    /** Open in whatever the device default is. Exceptions are caught because a
     *  file type with no associated app must not crash the app. */
    fun open(activity: Activity, file: File) {
        try { activity.startActivity(viewIntent(activity, file)) } catch (e: Exception) {
            if (isNoHandler(e)) Toast.makeText(activity, R.string.no_app_for_file,
                Toast.LENGTH_LONG).show()
            else shareFailed(activity, e)
        }
    }

    /** Always offer the app chooser, even when a default is set. */
    fun openWith(activity: Activity, file: File) {
        try {
            activity.startActivity(Intent.createChooser(viewIntent(activity, file),
                activity.getString(R.string.open_chooser)))
        } catch (e: Exception) {
            if (isNoHandler(e)) Toast.makeText(activity, R.string.no_app_for_file,
                Toast.LENGTH_LONG).show()
            else shareFailed(activity, e)
        }
    }

    /**
     * Android offers no programmatic way to clear another app's default, so this
     * deep-links to the default handler's App Info, where it can be cleared under
     * Open by default. Shows a toast when there is no default handler.
     */
    fun resetDefault(activity: Activity, file: File) {
        try {
            val probe = viewIntent(activity, file)
            // With MATCH_DEFAULT_ONLY and no default chosen, resolution returns the system
            // resolver, whose package is "android".
            val pkg = activity.packageManager.resolveActivity(
                probe, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
            // Both null and "android" mean there is no default handler to send the user to.
            if (pkg == null || pkg == "android") {
                Toast.makeText(activity, R.string.open_no_default, Toast.LENGTH_LONG).show()
                return
            }
            // The "package:" scheme is what the App Info settings screen expects.
            activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$pkg")))
        } catch (e: Exception) { shareFailed(activity, e) }
    }

    /**
     * If the project has observations of a different output stream than [outputType]
     * (other than [excludeIds]), ask whether to generate anyway. Returns true (and owns
     * the flow via [onProceed]/[onCancel]) only when a warning is actually shown; false
     * means there is nothing to warn about, so the caller proceeds inline.
     */
    fun confirmOtherStream(
        activity: Activity, store: Store, project: Project, outputType: String,
        onProceed: () -> Unit, onCancel: () -> Unit,
        excludeIds: Set<String> = emptySet(),
    ): Boolean {
        val other = FinishLogic.otherStream(store.observationsOf(project.id), outputType)
            .filter { it.id !in excludeIds }
        // Nothing is shown in this case, and neither callback runs.
        if (other.isEmpty()) return false
        val listing = other.joinToString("\n") {
            "• #${it.itemNo} ${it.element} — ${activity.getString(ObsForms.labelRes(it.reportTag))}"
        }
        // The buttons dismiss rather than cancel the dialog, so exactly one of onProceed and
        // onCancel runs, including when the user backs out.
        AlertDialog.Builder(activity)
            .setTitle(R.string.stream_warn_title)
            .setMessage(activity.getString(R.string.stream_warn_body,
                activity.getString(ObsForms.labelRes(outputType)), other.size, listing))
            .setPositiveButton(R.string.generate_anyway) { _, _ -> onProceed() }
            .setNegativeButton(R.string.cancel) { _, _ -> onCancel() }
            .setOnCancelListener { onCancel() }
            .show()
        // When this is true the dialog owns the flow, and the caller must not also proceed.
        return true
    }

    /** Opens the OS share sheet — the fallback when a deep target is unavailable. */
    fun shareGeneric(activity: Activity, file: File) {
        try {
            val send = Intent(Intent.ACTION_SEND).apply {
                type = mimeFor(file.name)
                putExtra(Intent.EXTRA_STREAM, uriFor(activity, file))
                putExtra(Intent.EXTRA_SUBJECT, file.name)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(Intent.createChooser(send,
                activity.getString(R.string.share_report)))
        } catch (e: Exception) { shareFailed(activity, e) }
    }

    /** Open WhatsApp pre-loaded with the file. Tries WhatsApp then WhatsApp Business. */
    fun shareWhatsApp(activity: Activity, file: File) {
        // Resolved once for both targets; uriFor can throw.
        val uri = try { uriFor(activity, file) } catch (e: Exception) {
            shareFailed(activity, e); return
        }
        // The ordinary app is tried first, then the Business app.
        for (pkg in listOf("com.whatsapp", "com.whatsapp.w4b")) {
            val send = Intent(Intent.ACTION_SEND).apply {
                type = mimeFor(file.name)
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                setPackage(pkg)
            }
            try {
                // Grant read access to the target package explicitly as well.
                activity.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                activity.startActivity(send)
                // The first package that starts wins. Failures from both fall through to the toast
                // and then the generic share sheet.
                return
            } catch (e: Exception) { /* try next, then fall back */ }
        }
        Toast.makeText(activity, R.string.whatsapp_missing, Toast.LENGTH_LONG).show()
        shareGeneric(activity, file)
    }

    /** Open an email client with the file attached and a sensible subject. */
    fun shareEmail(activity: Activity, file: File, projectName: String) {
        val send = Intent(Intent.ACTION_SEND).apply {
            // This MIME type narrows the chooser to apps that handle email messages.
            type = "message/rfc822"
            putExtra(Intent.EXTRA_SUBJECT,
                activity.getString(R.string.email_subject, projectName, Dates.today()))
            // The return leaves shareEmail itself, since apply is inline, so no chooser opens when
            // the URI cannot be made.
            putExtra(Intent.EXTRA_STREAM, try { uriFor(activity, file) } catch (e: Exception) {
                shareFailed(activity, e); return
            })
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.email_chooser)))
        } catch (e: Exception) {
            // The generic share handles and reports its own failures.
            shareGeneric(activity, file)
        }
    }

    /** Relative path a file lands under in the public Downloads collection. */
    fun downloadRelativePath(downloadsDir: String, subfolder: String) =
        "$downloadsDir/Safety Observer/$subfolder"

    /**
     * Copies the file into the device's public Downloads under "Safety Observer/[subfolder]".
     * On Android 10+ this uses MediaStore; older versions write to the shared Downloads
     * directory. Returns true on success; any failure is logged and returns false.
     */
    fun download(activity: Activity, src: File, displayName: String, subfolder: String = "reports"): Boolean {
        // Throwable, not Exception: an Error during the copy must fail this download,
        // not crash the app.
        return try {
            // Q is API 29. Below it, the copy goes straight to the public Downloads directory, and
            // any storage failure throws into the catch below.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val dir = File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), "Safety Observer/$subfolder")
                // The display name is used as the file name as given.
                ReportFiles.copyInto(src, dir, displayName)
                true
            } else {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, displayName)
                    put(MediaStore.Downloads.MIME_TYPE, mimeFor(displayName))
                    put(MediaStore.Downloads.RELATIVE_PATH,
                        downloadRelativePath(Environment.DIRECTORY_DOWNLOADS, subfolder))
                }
                // A null insert returns false without logging anything.
                val uri = activity.contentResolver
                    .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return false
                // openOutputStream can return null rather than throw; the inserted row is
                // deleted then so no empty entry is left in Downloads.
                val copied = activity.contentResolver.openOutputStream(uri)?.use { out ->
                    FileInputStream(src).use { it.copyTo(out) }
                    // Reached only after the whole source has been copied.
                    true
                } ?: false
                // runCatching keeps a failed delete from replacing the false result with an
                // exception.
                if (!copied) runCatching { activity.contentResolver.delete(uri, null, null) }
                copied
            }
        } catch (t: Throwable) {
            android.util.Log.e("RalteRel", "Download failed", t)
            false
        }
    }
}
