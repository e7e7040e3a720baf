/*
 * Drives the close-out flow for one project. It resolves the project and the ids from the
 * launching intent, shows a per-element summary, and keeps the chosen report type in outputType. A
 * format reaches onFormatBytes either from the document picker or from the bundled support files;
 * it is checked on a background thread and then stored by attach as the project's template
 * binding. Generation runs startGenerate, then startGenerateChecked, then doGenerate, with the
 * checking and building done on worker threads that post their results back through runOnUiThread.
 * The filed report is kept in generated, and every result action except the library button reads
 * it through withGenerated.
 */
package com.ralterel.app

import android.app.AlertDialog
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File

/**
 * Guided finish screen: summarises the closed session, lets the user pick a
 * report type and attach a format for it, then generates the report into the
 * Report Library and offers open / download / share actions on the result.
 */
class GuidedFinishActivity : BaseActivity() {

    /**
     * Intent extra keys read in onCreate; the ids extra is read as a string ArrayList, so a caller
     * has to put it with putStringArrayListExtra.
     */
    companion object {
        const val EXTRA_OUTPUT_TYPE = "finish_output_type"
        const val EXTRA_PROJECT_ID = "finish_project_id"
        const val EXTRA_SESSION_IDS = "finish_session_ids"
    }

    /**
     * Assigned in onCreate before any listener is wired; if no project resolves, the activity
     * finishes before anything reads it.
     */
    lateinit var project: Project
    /**
     * Used to filter the project's observations in fillSummary; a missing extra gives an empty
     * list, which shows the no-session text.
     */
    private var sessionIds: List<String> = emptyList()
    /**
     * Holds one of SCORECARD, LEADERSHIP or SAFETY_OBS; format status, auto-detect and generation
     * all read it.
     */
    private var outputType = "SCORECARD"
    /**
     * Passed to exclusionsFor and buildFormatReport; it is reset to false whenever the type
     * changes or a format is attached.
     */
    private var useBuiltin = false
    /**
     * The last successfully filed report; cleared on a type change so the result actions never act
     * on a report of another type.
     */
    private var generated: GeneratedReport? = null

    /**
     * Registered as a field initialiser because result launchers must be registered before the
     * activity starts; a cancelled picker gives a null uri, which is ignored.
     */
    private val pickFormat: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> if (uri != null) onFormatPicked(uri) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guided_finish)
        val store = App.store(this)

        val projectId = intent.getStringExtra(EXTRA_PROJECT_ID)
        // Lookup order: the project id extra, then the app's active project. An id that the store
        // does not resolve falls through to the active project instead of failing.
        project = projectId?.let { store.project(it) } ?: App.activeProject(this) ?: run {
            Toast.makeText(this, R.string.create_project_first, Toast.LENGTH_LONG).show()
            // Returning here leaves onCreate, so no views are bound for an activity that is
            // finishing.
            finish(); return
        }
        sessionIds = intent.getStringArrayListExtra(EXTRA_SESSION_IDS) ?: emptyList()

        // The requested type may be null when the extra is absent; FinishLogic picks the starting
        // type from it and the project.
        outputType = FinishLogic.defaultOutputType(
            project, intent.getStringExtra(EXTRA_OUTPUT_TYPE),
        )

        findViewById<TextView>(R.id.tvFinishProject).text =
            project.name.ifBlank { getString(R.string.unnamed_project) }
        fillSummary()

        // Report type. Changing it resets any previously generated result.
        findViewById<RadioGroup>(R.id.rgOutput).apply {
            // The initial button is checked before the listener is attached, so this selection
            // does not run the reset below.
            check(
                when (outputType) {
                    "LEADERSHIP" -> R.id.rbLeadership
                    "SAFETY_OBS" -> R.id.rbSafetyObs
                    else -> R.id.rbScorecard
                },
            )
            setOnCheckedChangeListener { _, id ->
                outputType = when (id) {
                    R.id.rbLeadership -> "LEADERSHIP"
                    R.id.rbSafetyObs -> "SAFETY_OBS"
                    else -> "SCORECARD"
                }
                // Switching type drops the built-in flag and the filed result and hides the result
                // panel, then recomputes the format status for the new type.
                useBuiltin = false
                generated = null
                findViewById<View>(R.id.panelResult).visibility = View.GONE
                refreshFormatStatus()
            }
        }

        findViewById<Button>(R.id.btnAttachFormat).setOnClickListener {
            // Spreadsheet and Word types plus the generic octet-stream; the
            // actual kind is decided from the file itself once it is read.
            pickFormat.launch(
                arrayOf(
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                    "application/octet-stream",
                ),
            )
        }
        findViewById<Button>(R.id.btnAutoFormat).setOnClickListener { autoDetectFormat() }
        findViewById<Button>(R.id.btnGenerate).setOnClickListener { startGenerate() }

        // Every result button except the library one goes through withGenerated, so taps before a
        // successful generation do nothing.
        findViewById<Button>(R.id.btnResOpen).setOnClickListener {
            withGenerated { ReportActions.open(this, it) }
        }
        findViewById<Button>(R.id.btnResDownload).setOnClickListener {
            withGenerated { file ->
                val ok = ReportActions.download(this, file, file.name)
                // The boolean returned by download chooses between the success and failure texts.
                Toast.makeText(
                    this,
                    if (ok) getString(R.string.downloaded_ok, file.name)
                    else getString(R.string.download_failed, ""),
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
        findViewById<Button>(R.id.btnResWhatsApp).setOnClickListener {
            withGenerated { ReportActions.shareWhatsApp(this, it) }
        }
        findViewById<Button>(R.id.btnResEmail).setOnClickListener {
            // The email share also receives the project name along with the file.
            withGenerated { ReportActions.shareEmail(this, it, project.name) }
        }
        findViewById<Button>(R.id.btnResShare).setOnClickListener {
            withGenerated { ReportActions.shareGeneric(this, it) }
        }
        // The library opens whether or not a report has been generated here.
        findViewById<Button>(R.id.btnResLibrary).setOnClickListener {
            startActivity(Intent(this, ReportLibraryActivity::class.java))
        }

        // Initial format status, computed once the type is known.
        refreshFormatStatus()
    }

    private fun withGenerated(action: (File) -> Unit) {
        // With nothing generated yet the action is skipped silently.
        val gen = generated ?: return
        // The file is resolved through the store on every tap, so a report deleted after
        // generation is caught at the moment of use.
        val file = App.store(this).reportFile(gen)
        // A filed report whose file is gone is a broken link, not a success.
        if (!file.exists()) {
            Toast.makeText(this, getString(R.string.report_failed, "file missing"), Toast.LENGTH_LONG).show()
            return
        }
        action(file)
    }

    // ---------------- close-out summary ----------------------------------------

    private fun fillSummary() {
        // Only observations whose id appears in sessionIds are counted, so the summary does not
        // cover the whole project.
        val obs = App.store(this).observationsOf(project.id).filter { it.id in sessionIds }
        val tv = findViewById<TextView>(R.id.tvSessionSummary)
        if (obs.isEmpty()) {
            tv.text = getString(R.string.finish_no_session)
            return
        }
        // Produces one line per element with its open and closed counts, followed by a totals line
        // whose three values come from the triple returned by countsOf, in order.
        val lines = FinishLogic.sessionSummary(obs).map {
            getString(R.string.finish_elem_line, it.element, it.open, it.closed)
        }.toMutableList()
        val t = FinishLogic.countsOf(obs)
        lines += getString(R.string.finish_totals_line, t.first, t.second, t.third)
        tv.text = lines.joinToString("\n")
    }

    // ---------------- format attach / auto-apply -------------------------------

    private fun kindLabel(kind: String): String =
        getString(if (kind == "docx") R.string.finish_kind_docx else R.string.finish_kind_xlsx)

    private fun refreshFormatStatus() {
        val store = App.store(this)
        val bound = store.bindingFor(project.id)
        val tv = findViewById<TextView>(R.id.tvFormatStatus)
        // The button reads as replace whenever any binding exists, even one that does not match
        // the current type.
        findViewById<Button>(R.id.btnAttachFormat).text = getString(
            if (bound == null) R.string.finish_attach else R.string.finish_replace,
        )
        // Precedence: a binding that matches the type, then any other binding (shown as a mismatch
        // with its kind), then a hint for the kind the type needs, which is docx for LEADERSHIP
        // and xlsx otherwise.
        tv.text = when {
            FinishLogic.attachedMatches(bound, outputType) -> getString(
                R.string.finish_use_attached,
                bound!!.fileName,
            )
            bound != null -> getString(R.string.finish_mismatch, bound.fileName, kindLabel(bound.kind))
            outputType == "LEADERSHIP" -> getString(R.string.finish_no_format_docx)
            else -> getString(R.string.finish_no_format_xlsx)
        }
    }

    private fun displayName(uri: Uri): String {
        // The fallback is the uri's last path segment, or format.xlsx when there is none; the
        // provider's display name overrides it when the query returns a row with that column.
        var name = uri.lastPathSegment ?: "format.xlsx"
        contentResolver.query(uri, null, null, null, null)
            ?.use { cursor: Cursor ->
                val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (idx >= 0 && cursor.moveToFirst()) cursor.getString(idx)?.let { name = it }
            }
        return name
    }

    private fun onFormatPicked(uri: Uri) {
        val name = displayName(uri)
        // The whole file is read into memory; any exception or a null stream ends as null and
        // shows the read-failure toast.
        val bytes = runCatching { contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        if (bytes == null) {
            Toast.makeText(this, R.string.set_could_not_read, Toast.LENGTH_LONG).show()
            return
        }
        onFormatBytes(name, bytes)
    }

    /**
     * Looks in the bundled support files for a format matching the current
     * report type and, when one is found, attaches it to this project.
     */
    private fun autoDetectFormat() {
        val store = App.store(this)
        // Maps the report type to the stream title that bundled support files are matched against.
        val stream = when (outputType) {
            "LEADERSHIP" -> "Leadership Tour Report"
            "SAFETY_OBS" -> "Safety Observation Report"
            else -> "Scorecard Report"
        }
        // Only the file kind this report type needs is passed as acceptable to SupportMatch.
        val kind = ReportTypes.kindFor(outputType)
        val bundled = store.supportFiles
        val hit = SupportMatch.decide(null, bundled, stream, listOf(kind))
        if (hit == null) {
            // With no match, the dialog offers the manual picker; performClick reuses the attach
            // button's handler.
            AlertDialog.Builder(this)
                .setTitle(R.string.finish_auto_format)
                .setMessage(R.string.finish_auto_none)
                .setPositiveButton(R.string.finish_attach) { _, _ ->
                    findViewById<Button>(R.id.btnAttachFormat).performClick()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
            return
        }
        // The matched entry is resolved to a file through SupportStore and read whole; a read
        // failure reuses the picker's message.
        val file = SupportStore.fileOf(store, hit.file)
        val bytes = runCatching { file.readBytes() }.getOrNull()
        if (bytes == null) {
            Toast.makeText(this, R.string.set_could_not_read, Toast.LENGTH_LONG).show()
            return
        }
        Toast.makeText(this, getString(R.string.finish_auto_found, hit.file.name), Toast.LENGTH_SHORT).show()
        onFormatBytes(hit.file.name, bytes)
    }

    /**
     * Read → validate → attach a format's bytes for the CURRENT output type.
     * The kind is docx when the name ends in .docx or FormatSniff recognises
     * the content as docx, otherwise xlsx. Validation runs off the UI thread.
     */
    private fun onFormatBytes(name: String, bytes: ByteArray) {
        // For example, a picked file named download.bin counts as docx only if FormatSniff reports
        // docx, while an unrecognised file falls to xlsx and must then pass the register check
        // below.
        val kind = if (name.endsWith(".docx", true) || FormatSniff.kindOf(name, bytes) == "docx") "docx" else "xlsx"
        Toast.makeText(this, R.string.set_reading_format, Toast.LENGTH_SHORT).show()
        Thread {
            // A docx passes if it has either a checklist or a cover; an xlsx passes only if
            // template analysis finds a register.
            val noTable = if (kind == "docx") {
                val r = DocxReport.analyse(bytes)
                if (!r.hasChecklist && !r.hasCover) getString(R.string.set_no_table) else null
            } else {
                if (TemplateMapFactory.analyse(TemplateReport.unzip(bytes)).register == null) {
                    getString(R.string.set_no_table)
                } else null
            }
            val why = noTable
            // The result touches views and the store, so it is posted back to the UI thread.
            runOnUiThread {
                if (why != null) {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.set_format_not_attached)
                        .setMessage(getString(R.string.set_not_attached_body, why))
                        .setPositiveButton(R.string.ok, null)
                        .show()
                } else {
                    attach(name, kind, bytes)
                }
            }
        }.start()
    }

    private fun attach(name: String, kind: String, bytes: ByteArray) {
        val store = App.store(this)
        // Both kinds are deleted before writing, so the project is not left holding a template of
        // the other kind beside the new one.
        store.templateFile(project.id, "xlsx").delete()
        store.templateFile(project.id, "docx").delete()
        store.templateFile(project.id, kind).writeBytes(bytes)
        // Category names come only from an xlsx register; a docx binding carries an empty category
        // list.
        val categories = if (kind == "xlsx") {
            TemplateMapFactory.analyse(TemplateReport.unzip(bytes)).register?.categories
                ?.map { it.name } ?: emptyList()
        } else emptyList()
        store.setBinding(TemplateBinding(project.id, name, kind, categories, mutableMapOf()))
        useBuiltin = false
        refreshFormatStatus()

        // A category is unmatched when it has no effective element even with no overrides. For
        // example, an xlsx with three unknown category names shows 3 in the dialog and offers the
        // mapping screen.
        val unmatched = categories.filter {
            TemplateMapFactory.effectiveElement(it, emptyMap()) == null
        }
        if (unmatched.isNotEmpty()) {
            AlertDialog.Builder(this)
                .setTitle(R.string.set_format_attached_title)
                .setMessage(getString(R.string.set_format_attached_body, name, unmatched.size))
                .setPositiveButton(R.string.set_match_categories) { _, _ ->
                    startActivity(Intent(this, MappingActivity::class.java))
                }
                .setNegativeButton(R.string.set_later, null)
                .show()
        } else {
            Toast.makeText(this, getString(R.string.set_attached_toast, name), Toast.LENGTH_LONG).show()
        }
    }

    // ---------------- generate → save → deliver --------------------------------

    private fun startGenerate() {
        val store = App.store(this)
        // Two checks in turn: the first catches a project with no observations at all, the second
        // a project whose observations include none for this report type.
        if (store.observationsOf(project.id).isEmpty()) {
            Toast.makeText(this, R.string.no_obs_to_report, Toast.LENGTH_LONG).show()
            return
        }
        // Refuse before building if nothing in the project is tagged to this
        // report type.
        val tagged = FinishLogic.inputsFor(store.observationsOf(project.id), outputType)
        if (tagged.isEmpty()) {
            Toast.makeText(
                this,
                getString(R.string.gen_no_tagged, getString(ObsForms.labelRes(outputType))),
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        // Cross-stream check: when it returns true, the prompt it shows takes
        // over and continues via the callback.
        val someoneElse = ReportActions.confirmOtherStream(
            this, store, project, outputType,
            { startGenerateChecked() }, {},
        )
        // The decline callback is empty, so refusing the cross-stream prompt just stops the flow.
        if (someoneElse) return
        startGenerateChecked()
    }

    private fun startGenerateChecked() {
        // Without a format matching this report type, offer to attach one.
        val store = App.store(this)
        val bound = store.bindingFor(project.id)
        // This gate applies even if the status text was ignored; doGenerate is only reached after
        // a matching binding is found here.
        if (!FinishLogic.attachedMatches(bound, outputType)) {
            AlertDialog.Builder(this)
                .setTitle(R.string.finish_title)
                .setMessage(
                    if (outputType == "LEADERSHIP") R.string.finish_no_format_docx
                    else R.string.finish_no_format_xlsx,
                )
                .setPositiveButton(R.string.finish_attach) { _, _ ->
                    findViewById<Button>(R.id.btnAttachFormat).performClick()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
            return
        }

        val status = findViewById<TextView>(R.id.tvGenStatus)
        status.text = getString(R.string.checking_format)

        // Pre-flight: observations the report would leave out.
        val otStream = outputType
        val otBuiltin = useBuiltin
        Thread {
            // Failures are captured instead of thrown, so the worker reports them through the
            // status line.
            val excluded = runCatching {
                ReportActions.exclusionsFor(this, store, project, otStream, otBuiltin)
            }
            runOnUiThread {
                excluded
                    .onSuccess { list ->
                        if (list.isEmpty()) doGenerate()
                        else {
                            // For example, two excluded items become two bullet lines, each with
                            // its item number and element, and the dialog body shows the count 2.
                            val names = list.joinToString("\n") { "• #${it.itemNo} ${it.element}" }
                            AlertDialog.Builder(this)
                                .setTitle(R.string.excl_title)
                                .setMessage(getString(R.string.excl_body, list.size, names))
                                .setPositiveButton(R.string.generate_anyway) { _, _ -> doGenerate() }
                                .setNegativeButton(R.string.cancel, null)
                                .show()
                        }
                    }
                    .onFailure { status.text = getString(R.string.report_failed, it.message ?: "") }
            }
        }.start()
    }

    private fun doGenerate() {
        val store = App.store(this)
        val status = findViewById<TextView>(R.id.tvGenStatus)
        val gen = findViewById<Button>(R.id.btnGenerate)
        // The button stays disabled for the whole build, so a second tap cannot start a parallel
        // build; it is re-enabled on both outcomes.
        gen.isEnabled = false
        status.text = getString(R.string.building_report)
        val otStream = outputType
        val otBuiltin = useBuiltin
        Thread {
            val result = runCatching {
                // The report is built under a reports folder in the app cache, then filed together
                // with the observations tagged for this type.
                val teamDir = File(cacheDir, "reports")
                val report = ReportActions.buildFormatReport(
                    this, store, project, otStream, otBuiltin, teamDir,
                )
                // Filed into the Report Library.
                ReportActions.saveToLibrary(
                    store, project, report, otStream,
                    FinishLogic.inputsFor(store.observationsOf(project.id), otStream),
                )
            }
            runOnUiThread {
                gen.isEnabled = true
                result
                    .onSuccess { r ->
                        generated = r
                        status.text = ""
                        // The folder title is appended only for ids listed in
                        // ReportFolders.FOLDERS; any other id shows just the saved line.
                        val folder = ReportFolders.effectiveFolderId(r)
                        findViewById<TextView>(R.id.tvSavedLine).text =
                            getString(R.string.finish_saved_line, r.fileName) +
                            if (folder in ReportFolders.FOLDERS)
                                " · " + getString(ReportFolders.titleRes(folder)) else ""
                        // The panel's buttons work because generated was set above, not because
                        // the panel is shown.
                        findViewById<View>(R.id.panelResult).visibility = View.VISIBLE
                        Toast.makeText(this, R.string.report_saved_toast, Toast.LENGTH_SHORT).show()
                    }
                    .onFailure {
                        // On failure, generated keeps whatever value it had before this build.
                        status.text = ""
                        Toast.makeText(
                            this,
                            getString(R.string.report_failed, it.message ?: ""),
                            Toast.LENGTH_LONG,
                        ).show()
                    }
            }
        }.start()
    }
}
