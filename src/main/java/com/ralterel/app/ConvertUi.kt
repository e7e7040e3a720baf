/*
 * Builds the Android dialogs for choosing output formats and for converting a saved report into
 * another format. pickOutputs and the two conversion dialogs read availability from OutputChoices,
 * and a chosen target is passed to convert. convert runs renderBytes and then saveConverted on a
 * background thread, and shows the outcome as a toast on the UI thread. renderBytes picks its
 * rendering path from the report's source. saveConverted stores the result as a new report and
 * leaves the original record as it is.
 */
package com.ralterel.app

import android.app.Activity
import android.app.AlertDialog
import android.widget.Toast
import java.io.File
import java.io.IOException

/**
 * Shared output-format dialogs. The greyed "why not" reasons come
 * straight from OutputChoices. Disabled formats are never selectable here.
 */
object ConvertUi {

    /**
     * Maps a format code to its display label; any code other than the four listed gets the Excel
     * label.
     */
    private fun formatLabel(a: Activity, f: String) = a.getString(
        when (f) {
            "xlsx" -> R.string.out_excel
            "docx" -> R.string.out_word
            "pdf" -> R.string.out_pdf
            "pptx" -> R.string.out_ppt
            else -> R.string.out_excel
        }
    )

    /**
     * Maps a reason key to its text; any unlisted key falls back to the from-PDF reason.
     */
    private fun reasonText(a: Activity, key: String): String = a.getString(
        when (key) {
            "reason_from_pdf" -> R.string.out_reason_from_pdf
            "reason_pdf_summary" -> R.string.out_reason_pdf_summary
            "reason_deck_excel" -> R.string.out_reason_deck_excel
            "reason_statement_format" -> R.string.out_reason_statement
            else -> R.string.out_reason_from_pdf
        }
    )

    /**
     * Multi-select output formats for a source — one item per format,
     * unavailable ones greyed with their reason. [nativeFormat] is ticked
     * initially when it is enabled. Calls [onPick] with the ticked, enabled
     * formats; shows a toast instead when none is ticked, and does nothing
     * on cancel.
     */
    fun pickOutputs(
        activity: Activity,
        source: OutputChoices.Source,
        nativeFormat: String,
        onPick: (List<String>) -> Unit
    ) {
        val choices = OutputChoices.choicesFor(source)
        // Enabled rows show only the label, while disabled rows append their reason after a dash,
        // e.g. "label — reason".
        val labels = choices.map {
            if (it.enabled) formatLabel(activity, it.format)
            else "${formatLabel(activity, it.format)} — ${reasonText(activity, it.reasonKey)}"
        }.toTypedArray()
        // Only the native format starts ticked, and only when that format is enabled for this
        // source; every other row starts unticked.
        val checked = BooleanArray(choices.size) {
            choices[it].enabled && choices[it].format == nativeFormat
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.uf_output_title)
            .setMultiChoiceItems(labels, checked) { _, which, isChecked ->
                if (!choices[which].enabled) {
                    // The dialog listener and the positive button share this array, so forcing a
                    // disabled row's entry to false keeps it out of the picked list. The toast
                    // tells the user why the row can't be chosen.
                    checked[which] = false
                    Toast.makeText(
                        activity,
                        reasonText(activity, choices[which].reasonKey),
                        Toast.LENGTH_LONG
                    ).show()
                } else checked[which] = isChecked
            }
            .setPositiveButton(R.string.finish_generate) { _, _ ->
                val picked = choices.indices
                    .filter { choices[it].enabled && checked[it] }
                    .map { choices[it].format }
                // When nothing enabled is ticked, onPick is not called and the dialog closes with
                // only a toast.
                if (picked.isEmpty()) {
                    Toast.makeText(activity, R.string.uf_convert_none, Toast.LENGTH_LONG).show()
                } else onPick(picked)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Convert a saved report to one of its valid target formats. */
    fun showConvertDialog(
        activity: Activity,
        store: Store,
        rec: GeneratedReport,
        onDone: () -> Unit
    ) {
        val targets = OutputChoices.convertTargets(rec)
        // With no valid targets, no dialog is shown, just the toast.
        if (targets.isEmpty()) {
            Toast.makeText(activity, R.string.uf_convert_none, Toast.LENGTH_LONG).show()
            return
        }
        val labels = targets.map { formatLabel(activity, it) }.toTypedArray()
        AlertDialog.Builder(activity)
            .setTitle(R.string.uf_convert_title)
            .setItems(labels) { _, w ->
                convert(activity, store, rec, targets[w], onDone)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * "Save as": always lists all four formats, but says why any that
     * can't be produced now is unavailable (already this format, disabled
     * for the source, or not convertible), and converts only the ones
     * that are. [showConvertDialog] is the same logic minus the
     * unavailable rows.
     */
    fun showSaveAsDialog(
        activity: Activity,
        store: Store,
        rec: GeneratedReport,
        onDone: () -> Unit
    ) {
        // This fixed order defines the rows, and the click index maps straight back into this
        // list.
        val all = listOf("docx", "xlsx", "pdf", "pptx")
        val source = OutputChoices.sourceOf(rec)
        val byFormat = OutputChoices.choicesFor(source).associateBy { it.format }
        val convertible = OutputChoices.convertTargets(rec).toSet()
        val ext = ReportConvert.extOf(rec)
        // Checks run in order and the first match wins. A report whose extension is "pdf" shows
        // "already this format" on the PDF row even if PDF is also disabled for its source.
        fun whyNot(f: String): String? = when {
            f == ext -> activity.getString(R.string.rec_already_format)
            // A format missing from choicesFor gives null here, not false, so it is not treated as
            // disabled and falls through to the convertible check.
            byFormat[f]?.enabled == false -> reasonText(activity, byFormat[f]!!.reasonKey)
            f !in convertible -> activity.getString(R.string.out_reason_summary_convert)
            else -> null
        }
        val labels = all.map { f ->
            val w = whyNot(f)
            if (w == null) formatLabel(activity, f)
            else "${formatLabel(activity, f)} — $w"
        }.toTypedArray()
        AlertDialog.Builder(activity)
            .setTitle(R.string.rec_save_format)
            .setItems(labels) { _, w ->
                val f = all[w]
                // The reason is computed again on click from the same inputs, so it gives the same
                // answer the label showed.
                val why = whyNot(f)
                if (why != null) {
                    Toast.makeText(activity, why, Toast.LENGTH_LONG).show()
                } else {
                    convert(activity, store, rec, f, onDone)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Re-render [rec] into [target] and save it as a new report. */
    fun convert(
        activity: Activity,
        store: Store,
        rec: GeneratedReport,
        target: String,
        onDone: () -> Unit
    ) {
        // This toast shows on the UI thread before the work moves to a background thread.
        Toast.makeText(activity, R.string.building_report, Toast.LENGTH_SHORT).show()
        Thread {
            // Any exception from rendering or saving is caught into the result. A null render
            // becomes an error whose message is the "none" string, and that message appears in the
            // failure toast.
            val result = runCatching {
                val bytes = renderBytes(activity, store, rec, target)
                    ?: error(activity.getString(R.string.uf_convert_none))
                saveConverted(activity, store, rec, target, bytes)
            }
            // Toasts and onDone must run on the UI thread, and onDone is called only after a
            // successful save.
            activity.runOnUiThread {
                result.onSuccess {
                    Toast.makeText(activity, R.string.uf_convert_done, Toast.LENGTH_SHORT).show()
                    onDone()
                }.onFailure {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.report_failed, it.message ?: ""),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }.start()
    }

    /** Bytes for [rec] in format [target], from its stored structured source. */
    @Throws(IOException::class)
    fun renderBytes(
        activity: Activity,
        store: Store,
        rec: GeneratedReport,
        target: String
    ): ByteArray? = when (OutputChoices.sourceOf(rec)) {
        // Deck-style sources are rebuilt from the stored JSON. If parsing gives null, renderBytes
        // returns null, which convert turns into an error.
        OutputChoices.Source.CONTENT_MODEL, OutputChoices.Source.PRESENTATION -> {
            val doc = DocJson.genDocumentFromJson(rec.contentJson) ?: return null
            val content = ReportConvert.deckContentOf(doc)
            when (target) {
                "pdf" -> DeckPdf.render(content)
                "docx" -> DeckRenderers.docx(content)
                "pptx" -> DeckPptx.render(content)
                "xlsx" -> DeckRenderers.xlsx(content)
                else -> null
            }
        }
        // Register sources are rebuilt from the project's current observations, so the output
        // reflects the data at conversion time, not at original generation. A missing project
        // gives null.
        OutputChoices.Source.FILLED_EXCEL, OutputChoices.Source.FILLED_WORD -> {
            // Register reports: re-render the live register into the
            // chosen format.
            val project = store.project(rec.projectId) ?: return null
            val obs = FinishLogic.inputsFor(
                store.observationsOf(project.id), rec.reportType
            )
            val groups = ReportActions.elementGroups(obs)
            // For example, a project named "Site A" with type LEADERSHIP gives "Site A —
            // Leadership Tour Register", and a blank name with any other type gives "Register —
            // Scorecard Register".
            val title = "${project.name.ifBlank { "Register" }} — " +
                if (rec.reportType == "LEADERSHIP") "Leadership Tour Register" else "Scorecard Register"
            val reportDate = Dates.today()
            when (target) {
                "xlsx" -> RegisterRender.xlsx(title, reportDate, groups)
                "docx" -> RegisterRender.docx(title, reportDate, groups)
                "pdf" -> {
                    // The PDF path writes to a fixed file in the cache and reads it back, so each
                    // PDF conversion overwrites the previous register.pdf.
                    val dir = File(activity.cacheDir, "convert").apply { mkdirs() }
                    val out = File(dir, "register.pdf")
                    PdfReport.write(out, project, obs, store, Dates.today(), groups)
                    out.readBytes()
                }
                "pptx" -> DeckPptx.render(RegisterRender.contentOf(title, reportDate, groups))
                else -> null
            }
        }
        else -> null
    }

    /**
     * Write [bytes] to a temp file, copy it into the permanent reports
     * folder, and insert a new GeneratedReport carrying [rec]'s counts and
     * structured source.
     */
    private fun saveConverted(
        activity: Activity,
        store: Store,
        rec: GeneratedReport,
        target: String,
        bytes: ByteArray
    ): GeneratedReport {
        // This uses the same cache folder as the register PDF path; the temp file is named after
        // the source report.
        val tempDir = File(activity.cacheDir, "convert").apply { mkdirs() }
        // For example, "audit.xlsx" becomes "audit"; a name with no dot stays whole, and a blank
        // base becomes "report".
        val base = rec.fileName.substringBeforeLast('.').ifBlank { "report" }
        val temp = File(tempDir, "$base.$target").apply { writeBytes(bytes) }
        // The new record stores the name returned by copyInto, not the temp file's name.
        val saved = ReportFiles.copyInto(temp, store.reportDirFor(rec.reportType), temp.name)
        // The copy carries over the original's counts, document fields, structured content and
        // folder, so it can itself be converted again. Only the file name and format label differ.
        val newRec = GeneratedReport(
            projectId = rec.projectId,
            reportType = rec.reportType,
            formatName = "Converted from ${rec.fileName}",
            fileName = saved.name,
            openCount = rec.openCount,
            closedCount = rec.closedCount,
            totalCount = rec.totalCount,
            title = rec.title,
            docType = rec.docType,
            docRef = rec.docRef,
            contentJson = rec.contentJson,
            folderId = rec.folderId,
            folderName = rec.folderName
        )
        // A separate record is added, and the source report stays in the store unchanged.
        store.addReport(newRec)
        return newRec
    }
}
