/*
 * Runs the studio's generation screen. Choosing a category drives renderCategory, which rebuilds
 * the adaptive controls, output list, photo groups and save folders. generate copies the inputs
 * into run* fields on the UI thread, then picks one path: house format, summary, register, Magic
 * Tool with a sample, or plain document. startRun runs that path on a worker thread. The run
 * functions put a RunResult into a shared holder, and onRunDone shows it on the UI thread, sends a
 * monthly plan to review, or keeps a revise session for follow-ups. Each run has its own cancel
 * flag, which stops delivery once the screen is destroyed.
 */
package com.ralterel.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Pure: photo picks are dropped when switching from a chosen category to a
 * different one. Returning to the SAME category, or having none chosen yet,
 * keeps them.
 */
fun shouldClearPhotoPicks(previousCategoryId: String, newCategoryId: String): Boolean =
    previousCategoryId.isNotBlank() && previousCategoryId != newCategoryId

/**
 * The generation form of both studios ([StudioFormSpec.STUDIO_REPORT] and
 * [StudioFormSpec.STUDIO_DOCUMENT]): category, project, date, location, description, the
 * attached format, photos, the category's adaptive controls, output format and save folder.
 *
 * Generate runs on a worker thread under [GenerationKeepAlive]:
 *  - house report formats: [HousePrompts] → AI → [HouseGen] → [HouseFiller] ([runHouseFormat]);
 *    the monthly plan goes through [PlanReviewActivity] first;
 *  - documents and presentations: [DocPrompts]/[RaPrompts] → AI → [DocGen]/[RaGen] → the
 *    attached format's fill engine or the built-in renderers ([runDocument]);
 *  - the Magic Tool on an attached format: an [AgnosticFill.AgnosticModel] written by the AI,
 *    its instruction numbers repaired ([repairMissingNumbers]) and filled and gated by
 *    [UniversalFill] ([runMagicTool]);
 *  - the HSE (Observation) summary and the Weekly HSE register from the project's observations.
 * Results go to the library through [ReportActions]; a Word or PowerPoint result can be changed
 * by a follow-up ([ReviseFill]).
 *
 * Extras: `form_studio` (report/document), `form_category_id` (a catalog entry, house format
 * or doc type), `docgen_prompt_res` (a starter instruction) and `form_edit_record_id` (a summary
 * report to generate again).
 */
class StudioFormActivity : BaseActivity() {

    /**
     * onCreate reads these intent keys. EXTRA_STUDIO picks the document studio only when it equals
     * STUDIO_DOCUMENT; any other value, or none, gives the report studio.
     */
    companion object {
        private const val EXTRA_STUDIO = "form_studio"
        private const val EXTRA_CATEGORY = "form_category_id"
        private const val EXTRA_PROMPT_RES = "docgen_prompt_res"
        private const val EXTRA_EDIT_RECORD = "form_edit_record_id"

        /**
         * Quick document templates of the menu: (label, docType or "PRESENTATION", starter
         * instruction). A menu row with no entry here opens the generic module screen.
         */
        val QUICK: List<Triple<Int, String, Int>> = listOf(
            Triple(R.string.doc_rams, "RISK_ASSESSMENT", R.string.sf_quick_rams),
            Triple(R.string.doc_jsa, "JSA", R.string.sf_quick_jsa),
            Triple(R.string.doc_plans, "HSE_PLAN", R.string.sf_quick_plans),
            Triple(R.string.doc_procedures, "PROCEDURE", R.string.sf_quick_procedures),
            Triple(R.string.doc_inductions, "PRESENTATION", R.string.sf_quick_inductions),
            Triple(R.string.doc_trainings, "PRESENTATION", R.string.sf_quick_trainings),
        )

        /** The key a label of an attached format's label/value pair is compared by:
         *  "Location:" and " location " give "location". */
        fun attachedPairsPairKey(label: String): String =
            label.trim().trimEnd(':').lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }

        /** Photo group of the documents and presentations (house formats use their own). */
        private const val PHOTOS = "photos"
        /**
         * Per-group photo caps. addPhotos trims merged picks to the cap and shows a toast when
         * over it. The Magic Tool's single group takes up to 200 because it can hold a photo
         * catalog; other document groups take 30. runSummary also caps its observation photos at
         * 30.
         */
        private const val MAX_DOC_PHOTOS = 30
        private const val MAX_CATALOG_PHOTOS = 200

        /**
         * System prompt for the Magic Tool calls and for the numbers repair call. It asks for bare
         * JSON, yet parseAgnosticModel still strips fences before it extracts the object.
         */
        private const val AGNOSTIC_SYSTEM = "You are a senior HSE document author. You write the " +
            "content of a company document that the app places into the company's own attached " +
            "format. Respond with ONLY the JSON object requested — no markdown, no commentary."

        /** The JSON shape of an agnostic model, as the AI is asked to return it. */
        private const val AGNOSTIC_SHAPE = """{"title": "...", "fields": {"<label as written in the format>": "value"}, """ +
            """"sections": [{"heading": "...", "body": "lines; bullets start with '* '"}], """ +
            """"tables": [{"title": "...", "headers": ["..."], "rows": [["...", "..."]]}]}"""

        /**
         * The AI reply as an agnostic model, with notes on what was dropped; null when the reply
         * holds no JSON object or nothing usable.
         */
        private fun parseAgnosticModel(reply: String): Pair<AgnosticFill.AgnosticModel?, List<String>> {
            // Fences are stripped before the first JSON object is taken, so a reply wrapped in a
            // markdown code block still parses. A reply with no object gives a null model and a
            // single note.
            val obj = AiPrompts.extractJsonObject(DocGen.stripFences(reply)) ?: return null to
                listOf("the AI reply held no JSON document")
            val notes = ArrayList<String>()
            // Strings are trimmed and numbers become their toString, so a JSON 12 gives "12".
            // Anything that MiniJson.str does not read as a string and that is not a Number
            // becomes empty, including null and nested objects.
            fun text(v: Any?): String = MiniJson.str(v)?.trim() ?: (v as? Number)?.toString() ?: ""
            // Fields keep reply order. A blank label or a blank value drops the pair, and a label
            // that repeats after trimming keeps the later value.
            val fields = LinkedHashMap<String, String>()
            MiniJson.obj(obj["fields"]).forEach { (k, v) ->
                val s = text(v)
                if (k.isNotBlank() && s.isNotBlank()) fields[k.trim()] = s
            }
            // A section may use title in place of heading, and paragraphs or content in place of
            // body.
            val sections = MiniJson.arr(obj["sections"]).mapNotNull { s ->
                val m = MiniJson.obj(s)
                val heading = text(m["heading"] ?: m["title"])
                // A list body is joined one item per line, with empty items dropped: ["a", "", 3]
                // gives "a\n3". Any other body goes through text().
                val body = when (val b = m["body"] ?: m["paragraphs"] ?: m["content"]) {
                    is List<*> -> b.map { text(it) }.filter { it.isNotEmpty() }.joinToString("\n")
                    else -> text(b)
                }
                // A section with neither heading nor body is dropped silently, without a note.
                if (heading.isEmpty() && body.isEmpty()) null else AgnosticFill.Section(heading, body)
            }
            var dropped = 0
            // A row that is not a list, or whose cells are all empty, is removed first. So a table
            // with only blank rows counts as having no rows and is dropped.
            val tables = MiniJson.arr(obj["tables"]).mapNotNull { t ->
                val m = MiniJson.obj(t)
                val headers = MiniJson.arr(m["headers"]).map { text(it) }
                val rows = MiniJson.arr(m["rows"]).mapNotNull { r ->
                    (r as? List<*>)?.map { text(it) }?.takeIf { row -> row.any { it.isNotEmpty() } }
                }
                // Each table dropped for missing headers or rows is counted, and the count feeds
                // the single note below.
                if (headers.isEmpty() || rows.isEmpty()) { dropped++; null }
                else AgnosticFill.Table(text(m["title"]), headers, rows)
            }
            if (dropped > 0) notes += "$dropped table(s) of the reply had no headers or no rows and were left out"
            // A reply holding only a title still yields a model. Only a fully empty model returns
            // null, with any table note followed by the empty-document note.
            val model = AgnosticFill.AgnosticModel(text(obj["title"]), fields, sections, tables)
            if (model.title.isEmpty() && fields.isEmpty() && sections.isEmpty() && tables.isEmpty())
                return null to notes + "the AI reply held an empty document"
            return model to notes
        }

        /** Every text of [m], as the numbers gate reads it. */
        private fun modelText(m: AgnosticFill.AgnosticModel): String =
            (listOf(m.title) + m.fields.map { "${it.key} ${it.value}" } +
                m.sections.map { it.heading + "\n" + it.body } +
                m.tables.flatMap { t -> listOf(t.title) + t.headers + t.rows.flatten() }).joinToString("\n")

        /** A generated document as an agnostic model: its sections, bullets as "* " lines, its
         *  tables as record tables, and [fields] under the format's labels. */
        private fun agnosticOf(doc: GenDocument, fields: List<Pair<String, String>>): AgnosticFill.AgnosticModel =
            AgnosticFill.AgnosticModel(
                title = doc.title,
                fields = fields.toMap(LinkedHashMap()),
                sections = DocGen.asSections(doc).map { s ->
                    AgnosticFill.Section(s.heading, (s.paragraphs + s.bullets.map { "* $it" }).joinToString("\n"))
                },
                tables = DocGen.asSections(doc).mapNotNull { s ->
                    s.table?.takeIf { it.headers.isNotEmpty() && it.rows.isNotEmpty() }
                        ?.let { AgnosticFill.Table(s.heading, it.headers, it.rows) }
                },
            )

        /** The stored document of an agnostic model: each section's lines, "* " lines as bullets. */
        private fun genDocumentOf(m: AgnosticFill.AgnosticModel, title: String): GenDocument =
            GenDocument(
                title = title,
                sections = m.sections.map { s ->
                    val lines = s.body.lines().map { it.trim() }.filter { it.isNotEmpty() }
                    // Lines are trimmed and blank ones dropped. A line starting with "* " becomes
                    // a bullet without its marker, and every other line becomes a paragraph. So
                    // the body "Intro\n  * a" gives paragraph Intro and bullet a. The interleaving
                    // of paragraphs and bullets is not kept. Every table then follows as a section
                    // of its own, after all the prose sections.
                    GenSection(
                        heading = s.heading,
                        paragraphs = lines.filterNot { it.startsWith("* ") },
                        bullets = lines.filter { it.startsWith("* ") }.map { it.removePrefix("* ") },
                    )
                } + m.tables.map { t -> GenSection(heading = t.title, table = GenTable(t.headers, t.rows)) },
            )

        /** "docx", "xlsx" or "pptx" for an attached file, from its name, else from its parts. */
        private fun sampleKindOf(name: String, bytes: ByteArray): String? {
            // The extension wins: docx, xlsx and pptx are kept as they are, and xlsm counts as
            // xlsx. A missing or other extension falls through to reading the zip.
            when (val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
                "docx", "xlsx", "pptx" -> return ext
                "xlsm" -> return "xlsx"
            }
            // An archive that cannot be read gives null instead of throwing. The first main part
            // found decides the kind, checked in the order Word, Excel, PowerPoint.
            val parts = runCatching { OverflowMeasure.unzipParts(bytes).keys }.getOrNull() ?: return null
            return when {
                "word/document.xml" in parts -> "docx"
                "xl/workbook.xml" in parts -> "xlsx"
                "ppt/presentation.xml" in parts -> "pptx"
                else -> null
            }
        }
    }

    /** What a run hands back to the screen. [error] set = nothing was saved. */
    private class RunResult(
        val report: GeneratedReport? = null,
        val notes: List<String> = emptyList(),
        val error: String? = null,
        val revise: ReviseFill.ReviseSession? = null,
        val monthly: PendingMonthly? = null,
    )

    /** A generated monthly plan waiting for the officer's review. */
    private class PendingMonthly(
        val format: HouseFormat, val doc: HouseDoc, val officer: Map<String, String>,
        val labels: Map<String, String>, val instruction: String, val photos: HousePhotoInput,
        val template: ByteArray, val year: Int, val month: Int, val monthLabel: String,
        val notes: List<String>,
    )

    /** One save-folder choice: a filing folder by [filingName], or a user folder by [folderId]. */
    private class FolderOpt(val label: String, val filingName: String? = null, val folderId: String? = null)

    /**
     * studio is fixed in onCreate. project is set there too, or the activity finishes first, so
     * later code can read it without a check.
     */
    private var studio = StudioFormSpec.STUDIO_REPORT
    private val isReport get() = studio == StudioFormSpec.STUDIO_REPORT
    private lateinit var project: Project
    /**
     * The record named by EXTRA_EDIT_RECORD, looked up by id; it is null when the id is absent or
     * unknown. The description and summary note start from its instructions, and runSummary
     * overwrites it in place or replaces it.
     */
    private var editRecord: GeneratedReport? = null

    /**
     * Only one of the two lists is filled, depending on the studio. categoryId holds a report
     * entry id or a doc type, and stays blank until setupCategories chooses a row.
     */
    private var reportCats: List<ReportCatalog.Entry> = emptyList()
    private var docCats: List<StudioDocCategory> = emptyList()
    private var categoryId = ""

    /** The attached format file (support file, picked file or the section's stored format). */
    private var formatPath: String? = null
    /**
     * Display name of formatPath. sampleKindOf also reads its extension, and it is blank when
     * nothing is attached.
     */
    private var formatName: String = ""

    /** Picked photos by group key, kept through recreation with [PhotoPickStore]. */
    private val photoGroups = LinkedHashMap<String, List<ByteArray>>()
    /**
     * Group that the next camera or gallery pick goes to. Each group's button sets it before
     * launching, because the result callbacks receive only the picked data.
     */
    private var pickGroup = PHOTOS

    /**
     * House-format field editors paired with their field. renderCategory rebuilds them on every
     * category change, and generate reads keys, values and labels from them by index.
     */
    private val officerInputs = ArrayList<Pair<HouseField, EditText>>()
    /**
     * Output format codes in spinner order; output() maps the spinner position back into this
     * list.
     */
    private var outputs: List<String> = emptyList()
    /**
     * Save-folder choices in spinner order, rebuilt by renderFolders. generate stores the selected
     * one in runFolder.
     */
    private var folderOpts: List<FolderOpt> = emptyList()
    /**
     * Adaptive controls, each null when the category does not show it. renderCategory resets them
     * all before rebuilding, so generate never reads a control left over from a previous category.
     */
    private var langSpinner: Spinner? = null
    private var preparedInput: EditText? = null
    private var reviewedInput: EditText? = null
    private var summaryInput: EditText? = null
    private var monthInput: EditText? = null
    private var carryCheck: CheckBox? = null
    /**
     * Ids of the chosen HSE (Observation) reports. A category change does not clear them, and an
     * empty set makes runRegister fall back to the tagged observations.
     */
    private var registerSources: Set<String> = emptySet()

    /**
     * True from startRun until onRunDone. generate ignores taps while it is set, and the tick
     * stops rescheduling once it is false.
     */
    private var running = false
    /**
     * startRun replaces this with a fresh flag for each run, and the worker keeps its own
     * reference. Setting it in onDestroy therefore suppresses delivery of the current run only.
     * runMagicTool can also be handed it to skip its tables call.
     */
    private var cancelled = Ref.BooleanRef()
    /**
     * Token copied by aiReady. The worker-side run functions build their AiClient from it, so
     * aiReady must run on the UI thread before any run that calls the AI.
     */
    private var aiKey = ""
    /**
     * The last saved result, which Open, Share and Revise act on. A failed run leaves it and
     * reviseSession unchanged.
     */
    private var lastReport: GeneratedReport? = null
    private var reviseSession: ReviseFill.ReviseSession? = null
    private var pendingMonthly: PendingMonthly? = null

    /** Values the worker reads, taken on the UI thread when a run starts. */
    private var runPhotos: List<ByteArray> = emptyList()
    /**
     * True only when the AI-format box is both visible and checked, so a checked box that the
     * current category hides does not count.
     */
    private var runAiFormat = false
    private var runDate = ""
    private var runLocation = ""
    /**
     * The folder option chosen at generate time. A null value makes folderFor return a blank id
     * and name.
     */
    private var runFolder: FolderOpt? = null

    /**
     * Main-thread handler that drives the once-a-second status tick; onRunDone and onDestroy
     * remove the tick.
     */
    private val ticker = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            // The tick ends itself once no run is active. While a run is active it shows the
            // current GenTimer display; when no timer is current it skips the update but still
            // reschedules.
            if (!running) return
            GenTimer.current()?.let { status(getString(R.string.sf_generating, it.display)) }
            ticker.postDelayed(this, 1000)
        }
    }

    /**
     * Result of the support-file picker. A cancel or a missing path leaves the current format as
     * it was, and a missing display name falls back to the file's own name.
     */
    private val supportPick = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        val path = res.data?.getStringExtra(SupportPickActivity.EXTRA_FILE_PATH) ?: return@registerForActivityResult
        val name = res.data?.getStringExtra(SupportPickActivity.EXTRA_FILE_NAME) ?: File(path).name
        setFormat(path, name)
    }
    /**
     * The camera screen hands back a file path in photo_path. A photo that PhotoUtil cannot read
     * adds nothing and shows no message; a readable one goes to the group whose button launched
     * the camera.
     */
    private val cameraLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK)
            res.data?.getStringExtra("photo_path")?.let { p ->
                PhotoUtil.reportPhotoBytes(File(p), 1600, 85)?.let { addPhotos(pickGroup, listOf(it)) }
            }
    }
    /**
     * Every picked image is read and turned upright. If any cannot be read, one toast is shown,
     * and the readable ones are still added to pickGroup.
     */
    private val galleryLauncher = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        val picked = uris.mapNotNull { VaultPick.readBytes(this, it)?.let(PhotoUtil::uprightBytes) }
        if (picked.size < uris.size) Toast.makeText(this, R.string.could_not_read_photo, Toast.LENGTH_LONG).show()
        if (picked.isNotEmpty()) addPhotos(pickGroup, picked)
    }
    /**
     * File picker used by the Magic Tool. A zip contributes every photo inside it, and a zip that
     * also holds a document shows a notice. Files that are not photos, and files that cannot be
     * read, are skipped without a message. Picks always go to PHOTOS, the only group the Magic
     * Tool shows.
     */
    private val filesLauncher = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val picked = ArrayList<ByteArray>()
        for (uri in uris) {
            val bytes = VaultPick.readBytes(this, uri) ?: continue
            val name = VaultPick.displayName(this, uri)
            // Zips are recognised by name, ignoring case; everything else must pass
            // PhotoCatalog.isPhotoName.
            if (name.endsWith(".zip", true)) {
                if (PhotoCatalog.zipHasDocument(bytes)) Toast.makeText(this, R.string.sf_zip_documents, Toast.LENGTH_LONG).show()
                picked += PhotoCatalog.extractPhotosFromZip(bytes).map { it.bytes }
            } else if (PhotoCatalog.isPhotoName(name)) picked += bytes
        }
        if (picked.isNotEmpty()) addPhotos(PHOTOS, picked)
    }
    /**
     * A recogniser result with no usable text shows the no-result mic message instead of
     * dictating.
     */
    private val speechLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        val spoken = SpeechInput.chooseText(res.data?.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS))
            ?: return@registerForActivityResult status(SpeechTranslate.voiceMicMessage(SpeechTranslate.MicFailure.NO_RESULT))
        dictate(spoken)
    }

    /**
     * The spoken words as professional text in the document's language ([SpeechTranslate]: a
     * literal pass, then the adjust pass), added to the description; on a failure the words are
     * added as they were spoken.
     */
    private fun dictate(spoken: String) {
        // The words are written in Urdu or Arabic when the document language is set to one of
        // them, and in English for every other choice, including automatic.
        val target = when (langChoice()) {
            DocLangs.UR -> SpeechTranslate.Target.URDU
            DocLangs.AR -> SpeechTranslate.Target.ARABIC
            else -> SpeechTranslate.Target.ENGLISH
        }
        // Reports are dictated with the incident purpose, and documents with the universal one.
        val purpose = if (isReport) SpeechTranslate.Purpose.INCIDENT else SpeechTranslate.Purpose.UNIVERSAL
        status(getString(R.string.sf_speech_writing))
        // Runs off the UI thread, reading the token directly instead of through aiReady.
        Thread {
            val client = AiClient(App.token(this).orEmpty())
            var failure: String? = null
            // Each pass returns the parsed reply or null, and an error also records its message
            // for the status line. The adjust pass runs only when the literal pass produced text.
            fun pass(prompt: String, system: String): String? = when (val r = client.generateDocumentText(prompt, system, 2048)) {
                is AiClient.Result.Ok -> SpeechTranslate.parseReply(r.value)
                is AiClient.Result.Err -> { failure = r.message; null }
            }
            val literal = pass(SpeechTranslate.buildTranslatePrompt(spoken, target), SpeechTranslate.systemTranslate(target))
            val text = literal?.let { pass(SpeechTranslate.buildAdjustPrompt(spoken, it, target, purpose), SpeechTranslate.systemAdjust(target, purpose)) }
            // The result, or the raw spoken words when a pass failed, is appended to the current
            // description and the cursor moved to the end. On success the status line is cleared;
            // on failure it shows the voice failure message.
            runOnUiThread {
                val et = findViewById<EditText>(R.id.etFormDescription)
                et.setText(SpeechInput.appendSpoken(et.text.toString(), text ?: spoken))
                et.setSelection(et.text.length)
                status(if (text != null) "" else SpeechTranslate.voiceFailureMessage(failure, target, purpose))
            }
        }.start()
    }
    /**
     * The pending plan is taken before the result is checked, so a cancel discards it. When
     * nothing is pending, the result is ignored.
     */
    private val planReview = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val pending = pendingMonthly ?: return@registerForActivityResult
        pendingMonthly = null
        if (res.resultCode != Activity.RESULT_OK) { status(getString(R.string.sf_plan_not_made)); return@registerForActivityResult }
        // A missing activities extra decodes from an empty string. PowerPoint is chosen only when
        // the format extra equals FORMAT_PPT; anything else gives Word.
        val acts = PlanReviewLogic.decodeMap(res.data?.getStringExtra(PlanReviewActivity.EXTRA_ACTIVITIES) ?: "")
        val ppt = res.data?.getStringExtra(PlanReviewActivity.EXTRA_FORMAT) == PlanReviewActivity.FORMAT_PPT
        startRun(getString(R.string.sf_filling)) { result -> fillMonthly(pending, acts, ppt, result) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_studio_form)
        ThemeManager.applyHeader(this, findViewById(R.id.formHeader))
        // Any studio value other than STUDIO_DOCUMENT, including none, falls back to the report
        // studio.
        studio = intent.getStringExtra(EXTRA_STUDIO)
            ?.takeIf { it == StudioFormSpec.STUDIO_DOCUMENT } ?: StudioFormSpec.STUDIO_REPORT
        BottomNav.attach(this, if (isReport) 1 else 0)
        EdgeBar.attach(this)

        // Every record the form saves belongs to a project.
        project = runCatching { App.activeProject(this) }.getOrNull() ?: run {
            Toast.makeText(this, R.string.create_project_first, Toast.LENGTH_LONG).show()
            finish(); return
        }
        val store = App.store(this)
        // An id that matches no stored report leaves editRecord null, so the screen behaves as a
        // fresh form.
        editRecord = intent.getStringExtra(EXTRA_EDIT_RECORD)?.let { id -> store.reports.firstOrNull { it.id == id } }

        findViewById<TextView>(R.id.tvFormTitle).setText(
            if (isReport) R.string.gen_reports_title else R.string.studio_generate_documents)
        findViewById<TextView>(R.id.tvFormProject).text = project.name
        findViewById<EditText>(R.id.etFormDate).setText(Dates.today())
        findViewById<EditText>(R.id.etFormLocation).setText(project.destinationLocation.ifBlank { project.location })
        // A starter instruction fills the description first. An edited record's non-blank
        // instructions are set afterwards and so replace it.
        intent.getIntExtra(EXTRA_PROMPT_RES, 0).takeIf { it != 0 }?.let {
            findViewById<EditText>(R.id.etFormDescription).setText(getString(it))
        }
        editRecord?.manualInstructions?.takeIf { it.isNotBlank() }?.let {
            findViewById<EditText>(R.id.etFormDescription).setText(it)
        }

        // A fresh form starts with no photos; a recreated one gets its picks back.
        val pickDir = File(cacheDir, "studio_form")
        // Picks are kept as files under the cache folder, not in the bundle. Clearing them on a
        // fresh start stops an earlier form's photos from reappearing.
        if (savedInstanceState == null) PhotoPickStore.clear(pickDir)
        else photoGroups.putAll(PhotoPickStore.load(pickDir))
        // The format is restored while no category is chosen yet. So houseFormat() is null,
        // setFormat does not store the file as a section format again, and renderCategory keeps it
        // because formatPath is already set.
        savedInstanceState?.getString("form_format_path")?.let { setFormat(it, savedInstanceState.getString("form_format_name") ?: "") }

        // The restored category wins over the intent's, so a recreated screen keeps the officer's
        // last choice.
        setupCategories(intent.getStringExtra(EXTRA_CATEGORY).orEmpty(), savedInstanceState?.getString("form_category"))

        findViewById<Button>(R.id.btnFormSpeak).setOnClickListener {
            // A failure to launch the recogniser is caught and shown as a toast instead of
            // crashing.
            runCatching { speechLauncher.launch(SpeechInput.buildIntent(App.uiSettings(this).effectiveVoiceLang())) }
                .onFailure { Toast.makeText(this, R.string.sf_no_speech, Toast.LENGTH_LONG).show() }
        }
        findViewById<Button>(R.id.btnFormAiWrite).setOnClickListener { aiWrite() }
        // Clear empties the description and every photo group, and saves the empty picks so a
        // recreation does not bring them back.
        findViewById<Button>(R.id.btnFormClear).setOnClickListener {
            findViewById<EditText>(R.id.etFormDescription).setText("")
            photoGroups.clear(); savePicks(); renderPhotos()
        }
        findViewById<Button>(R.id.btnFormAttachFormat).setOnClickListener { pickFormat() }
        findViewById<Button>(R.id.btnFormDropFormat).setOnClickListener { dropFormat() }
        findViewById<Button>(R.id.btnFormGenerate).setOnClickListener { generate() }
        // Open and Share act on the last saved report only when its file still exists; otherwise
        // the tap does nothing.
        findViewById<Button>(R.id.btnFormOpen).setOnClickListener {
            lastReport?.let { r -> App.store(this).reportFile(r).takeIf { it.exists() }?.let { ReportActions.open(this, it) } }
        }
        findViewById<Button>(R.id.btnFormShare).setOnClickListener {
            lastReport?.let { r -> App.store(this).reportFile(r).takeIf { it.exists() }?.let { ReportActions.shareGeneric(this, it) } }
        }
        findViewById<Button>(R.id.btnFormRevise).setOnClickListener { revise() }
    }

    /**
     * Only the format and the category go into the bundle; photos are kept by PhotoPickStore.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("form_format_path", formatPath)
        outState.putString("form_format_name", formatName)
        outState.putString("form_category", categoryId)
    }

    override fun onDestroy() {
        // A run still going on delivers nothing to a closed screen.
        cancelled.element = true
        // The keep-alive is stopped here only when a run is in progress, because onRunDone will
        // not run for a run cancelled this way.
        ticker.removeCallbacks(tick)
        if (running) GenerationKeepAlive.stop(this)
        super.onDestroy()
    }

    private fun status(text: String) { findViewById<TextView>(R.id.tvFormStatus).text = text }

    // ── Category and its controls ──────────────────────────────────────────────

    /** The report entry for a catalog id or a house format id; a format outside the catalog
     *  gets an entry of its own. */
    private fun reportEntryFor(id: String): ReportCatalog.Entry? =
        ReportCatalog.entry(id)
            ?: ReportCatalog.ENTRIES.firstOrNull { (it.route as? ReportCatalog.Route.House)?.formatId == id }
            ?: HouseFormats.byId(id)?.let { ReportCatalog.Entry(it.id, it.title, ReportCatalog.Route.House(it.id)) }

    /** The category list, with [requested] (the caller's category) selected, or [current]
     *  when the screen is recreated. */
    private fun setupCategories(requested: String, current: String?) {
        val labels: List<String>
        // index stays 0, the first row, when neither the current nor the requested category is
        // found.
        var index = 0
        if (isReport) {
            val cats = StudioFormSpec.reportCategories().toMutableList()
            val wanted = reportEntryFor(requested)
            // A requested entry that is not in the catalog list, such as a house format outside
            // it, is appended so the spinner can select it.
            if (wanted != null && cats.none { it.id == wanted.id }) cats += wanted
            reportCats = cats
            // The recreated category is chosen if it is still listed, otherwise the requested one.
            labels = cats.map { it.name }
            (current?.let { c -> cats.indexOfFirst { it.id == c } }?.takeIf { it >= 0 }
                ?: wanted?.let { w -> cats.indexOfFirst { it.id == w.id } })?.let { index = it }
        } else {
            val cats = StudioFormSpec.DOCUMENT_CATEGORIES.toMutableList()
            // A doc type outside the studio's list (the Home search's general document) is
            // offered under its picker label.
            if (requested.isNotBlank() && StudioFormSpec.docCategory(requested) == null)
                cats += StudioDocCategory(requested, getString(docTypePickerLabelRes(requested)))
            docCats = cats
            labels = cats.map { it.name }
            // Document categories are matched by doc type: the recreated one first, then the
            // requested one; no match gives row 0.
            index = cats.indexOfFirst { it.docType == (current ?: requested) }.coerceAtLeast(0)
        }
        val sp = findViewById<Spinner>(R.id.spFormCategory)
        sp.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
        // The selection and categoryId are set before the listener's first callback. That callback
        // then sees newId equal to categoryId and returns, so restored photos and the restored
        // format survive.
        sp.setSelection(index)
        sp.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The compared id is a report entry id in the report studio and a doc type in the
                // document studio.
                val newId = if (isReport) reportCats[position].id else docCats[position].docType
                // Reselecting the current row changes nothing.
                if (newId == categoryId) return
                if (shouldClearPhotoPicks(categoryId, newId)) { photoGroups.clear(); savePicks() }
                // The attached format belongs to the category it was picked for.
                if (categoryId.isNotBlank()) { formatPath = null; formatName = "" }
                categoryId = newId
                renderCategory()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        // getOrNull leaves categoryId blank when the list is empty.
        categoryId = if (isReport) reportCats.getOrNull(index)?.id.orEmpty() else docCats.getOrNull(index)?.docType.orEmpty()
        renderCategory()
    }

    /**
     * entry() is always null in the document studio, so house formats, presentations, summary and
     * register apply only to reports.
     */
    private fun entry(): ReportCatalog.Entry? = if (isReport) reportCats.firstOrNull { it.id == categoryId } else null
    private fun houseFormat(): HouseFormat? =
        (entry()?.route as? ReportCatalog.Route.House)?.let { HouseFormats.byId(it.formatId) }
    /**
     * Only the presentations report entry makes docType() return PRESENTATION. Any other report's
     * docType() is its entry id, which profile() then looks up.
     */
    private fun isPresentations() = entry()?.route == ReportCatalog.Route.Presentations
    /** The doc type a document or presentation run generates. */
    private fun docType(): String = if (isPresentations()) DocTypes.PRESENTATION else categoryId
    private fun profile(): StudioScreenOptions.Profile = StudioScreenOptions.forDocument(docType())
    /** The Magic Tool takes photos as files: single pictures or zips of them (a photo catalog). */
    private fun magicTool() = !isReport && categoryId == DocTypes.UNIVERSAL

    /** Which of the form's rows and adaptive controls this category shows. */
    private fun renderCategory() {
        val e = entry()
        val fmt = houseFormat()
        // Doc-like covers every document category and the presentations report, and these follow
        // the profile's switches. Other reports always show speak, AI write and clear.
        val isDocLike = !isReport || isPresentations()
        val adaptive = when {
            e != null -> StudioFormSpec.adaptiveForReport(e)
            else -> StudioFormSpec.adaptiveForDocument(categoryId)
        }
        val p = profile()
        // Summary and register reports are built from stored observations, so their description
        // row is hidden and generate does not require an instruction.
        val summaryLike = e?.route is ReportCatalog.Route.Summary || e?.route == ReportCatalog.Route.Register

        findViewById<View>(R.id.rowFormDescription).visibility = if (summaryLike) View.GONE else View.VISIBLE
        findViewById<View>(R.id.btnFormSpeak).visibility = vis(!isDocLike || p.speak)
        findViewById<View>(R.id.btnFormAiWrite).visibility = vis(!isDocLike || p.aiWrite)
        findViewById<View>(R.id.btnFormClear).visibility = vis(!isDocLike || p.clear)
        // House formats take a project's own version of the form; documents any attached format.
        findViewById<View>(R.id.rowFormFormat).visibility = vis(fmt != null || (isDocLike && p.attachFormat))
        findViewById<View>(R.id.cbFormAiFormat).visibility = vis(isDocLike && p.aiFormat)
        // A house format with nothing attached picks up the project's stored version of that form,
        // if its file still exists. A format that is already attached is left alone.
        if (fmt != null && formatPath == null) {
            val store = App.store(this)
            store.sectionFormat(project.id, fmt.id)?.let { sf ->
                val f = store.sectionFormatFile(sf)
                if (f.exists()) { formatPath = f.absolutePath; formatName = sf.fileName }
            }
        }
        renderFormat()
        // For a house format, the photo row shows only when the format has photo slots. Otherwise
        // it shows when the category is doc-like and either the profile allows photos or it is the
        // Magic Tool, whose profile turns photos off.
        findViewById<View>(R.id.rowFormPhotos).visibility =
            vis(fmt?.let { HousePhotoSlots.groupsFor(it.id).isNotEmpty() } ?: (isDocLike && (p.attachPhotos || magicTool())))
        renderPhotos()

        val box = findViewById<LinearLayout>(R.id.layFormAdaptive)
        // The adaptive box is rebuilt from scratch on every category change, so officer values
        // typed for another category are lost.
        box.removeAllViews()
        officerInputs.clear()
        langSpinner = null; preparedInput = null; reviewedInput = null
        summaryInput = null; monthInput = null; carryCheck = null
        // Officer fields follow the format's field order and start from their defaults. A pending
        // format shows a notice first, and generate refuses to run it.
        if (fmt != null && StudioFormSpec.ADAPT_OFFICER_FIELDS in adaptive) {
            if (fmt.pending) box.addView(label(getString(R.string.sf_format_pending)))
            for (f in fmt.fields) {
                box.addView(label(getString(f.labelRes)))
                val et = EditText(this).apply { setText(defaultFor(f.def, fmt)) }
                box.addView(et)
                officerInputs += f to et
            }
        }
        if (StudioFormSpec.ADAPT_MONTHLY in adaptive) {
            // The target month is the officer's month field; carrying forward reuses the last
            // saved plan's activities instead of asking the AI.
            monthInput = officerInputs.firstOrNull { it.first.key == "monthLabel" }?.second
            // monthInput is null unless the format has a monthLabel field. When an earlier plan
            // exists, the month field is advanced from that plan's month label using today's year
            // and month, and the carry box names that month.
            lastMonthlyPlan()?.let { last ->
                monthInput?.setText(HouseCalendar.nextMonthLabel(last.second, LocalDate.now().year, LocalDate.now().monthValue))
                carryCheck = CheckBox(this).apply { text = getString(R.string.sf_carry_plan, last.second) }
                box.addView(carryCheck)
            }
        }
        // The summary note starts from the edited record's instructions, so generating it again
        // keeps the earlier note.
        if (StudioFormSpec.ADAPT_SUMMARY in adaptive) {
            box.addView(label(getString(R.string.sf_summary_note)))
            summaryInput = EditText(this).apply {
                minLines = 2
                setText(editRecord?.manualInstructions.orEmpty())
            }
            box.addView(summaryInput)
        }
        // The button shows the number of chosen sources, and pickRegisterSources updates its text
        // after a pick.
        if (StudioFormSpec.ADAPT_REGISTER in adaptive) {
            box.addView(Button(this).apply {
                text = getString(R.string.sf_register_sources, registerSources.size)
                setOnClickListener { pickRegisterSources(this) }
            })
        }
        // Language entries follow DocLangs.ALL in order, and langChoice maps the position back
        // into that list.
        if (StudioFormSpec.ADAPT_DOC_LANG in adaptive) {
            box.addView(label(getString(R.string.lay_language)))
            langSpinner = Spinner(this).apply {
                adapter = ArrayAdapter(this@StudioFormActivity, android.R.layout.simple_spinner_dropdown_item,
                    DocLangs.ALL.map { langLabel(it) })
            }
            box.addView(langSpinner)
        }
        // The people fields start from the app-wide stored names, and generate saves any edits
        // back.
        if (StudioFormSpec.ADAPT_RA_PEOPLE in adaptive) {
            box.addView(label(getString(R.string.sf_prepared_by)))
            preparedInput = EditText(this).apply { setText(App.docPreparedBy(this@StudioFormActivity)) }
            box.addView(preparedInput)
            box.addView(label(getString(R.string.sf_reviewed_by)))
            reviewedInput = EditText(this).apply { setText(App.docReviewedBy(this@StudioFormActivity)) }
            box.addView(reviewedInput)
        }

        outputs = when {
            // A house format offers only its own extension, unless the set includes ADAPT_DECK,
            // which adds docx, pdf and xlsx after it.
            fmt != null -> if (StudioFormSpec.ADAPT_DECK in adaptive) listOf(fmt.ext, "docx", "pdf", "xlsx") else listOf(fmt.ext)
            e?.route is ReportCatalog.Route.Summary ->
                OutputChoices.choicesFor(OutputChoices.Source.SUMMARY).filter { it.enabled }.map { it.format }
            e?.route == ReportCatalog.Route.Register ->
                OutputChoices.choicesFor(OutputChoices.Source.FILLED_EXCEL).filter { it.enabled }.map { it.format }
            else -> p.outputs.let { o ->
                // The type's own format goes first (a JSA's workbook, a presentation's slides).
                val first = DocTypes.info(docType()).defaultFormat
                // The type's default moves to the front: outputs [docx, xlsx, pptx] with default
                // pptx become [pptx, docx, xlsx]. A default that is not offered changes nothing.
                if (first in o) listOf(first) + (o - first) else o
            }
        }
        findViewById<Spinner>(R.id.spFormOutput).adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, outputs.map { DocFormats.label(it) })
        // With a single output the row is hidden, and output() returns that one format.
        findViewById<View>(R.id.rowFormOutput).visibility = vis(outputs.size > 1)
        renderFolders()
    }

    private fun vis(on: Boolean) = if (on) View.VISIBLE else View.GONE
    private fun label(text: String) = TextView(this).apply { this.text = text }

    /**
     * Unknown codes, including the automatic choice, get the automatic label.
     */
    private fun langLabel(code: String): String = when (code) {
        DocLangs.EN -> "English"; DocLangs.UR -> "اردو"; DocLangs.AR -> "العربية"
        else -> getString(R.string.sf_lang_auto)
    }

    /** The value a house field starts with. */
    private fun defaultFor(def: HouseDefault, fmt: HouseFormat): String {
        // One timestamp serves every date default. The patterns use English month names, so "MMMM
        // yyyy" gives the full English month name and the year.
        val now = Date()
        fun fmtDate(p: String) = SimpleDateFormat(p, Locale.ENGLISH).format(now)
        return when (def) {
            HouseDefault.EMPTY -> ""
            HouseDefault.TODAY_ISO -> Dates.today()
            HouseDefault.TODAY_DDMMYYYY -> fmtDate("dd/MM/yyyy")
            HouseDefault.TODAY_LONG -> HouseFillDates.todayLong()
            HouseDefault.TODAY_MMDDYYYY -> HouseFillDates.todayMmDdYyyy()
            HouseDefault.TODAY_MONTH_YEAR -> fmtDate("MMMM yyyy")
            HouseDefault.PROJECT_NAME -> project.name
            HouseDefault.PROJECT_CONTRACTOR -> project.contractor
            HouseDefault.PROJECT_LOCATION -> project.destinationLocation.ifBlank { project.location }
            HouseDefault.PROJECT_PROGRAMME -> project.programNumber
            HouseDefault.LEAD_ASSESSOR -> project.leadAssessor
            HouseDefault.PREPARED_BY -> App.docPreparedBy(this)
            HouseDefault.REVIEWED_BY -> App.docReviewedBy(this)
            HouseDefault.ENTITY_PCT -> "PCT"
            HouseDefault.HS_MANAGER -> "H&S Manager"
            HouseDefault.PROJECT_MANAGER -> "Project Manager"
            HouseDefault.TRACKER_TITLE -> fmt.formRef
            // Joins HSE and the project name with " - ", dropping a blank name, so an unnamed
            // project gives just "HSE".
            HouseDefault.DEPT_PROJECT -> listOf("HSE", project.name).filter { it.isNotBlank() }.joinToString(" - ")
        }
    }

    /** The newest saved monthly plan of the project: the record and its month label. */
    private fun lastMonthlyPlan(): Pair<GeneratedReport, String>? =
        App.store(this).reports
            .filter { it.projectId == project.id && it.docType == HouseFormats.K_MONTHLY && it.contentJson.isNotBlank() }
            .maxByOrNull { it.generatedAt }
            ?.let { r ->
                val h = HouseJson.parse(r.contentJson) ?: return@let null
                // The month comes from the monthLabel field when it parses, otherwise from the
                // second cell of the first stored pair that parses. Only the newest monthly record
                // is tried; if it has unreadable JSON or no month, the result is null and no older
                // record is used.
                val month = h.fields["monthLabel"]?.takeIf { HouseCalendar.parseMonthLabel(it) != null }
                    ?: h.pairs.firstOrNull { HouseCalendar.parseMonthLabel(it.getOrElse(1) { "" }) != null }?.get(1)
                    ?: return@let null
                r to month
            }

    /** The Weekly HSE register's sources: the project's saved HSE (Observation) reports. */
    private fun pickRegisterSources(button: Button) {
        // Lists the project's WEEKLY_HSE reports, newest first, with previously chosen ids already
        // checked.
        val weekly = App.store(this).reports
            .filter { it.projectId == project.id && it.reportType == ReportTypes.WEEKLY_HSE }
            .sortedByDescending { it.generatedAt }
        if (weekly.isEmpty()) { Toast.makeText(this, R.string.sf_no_weekly, Toast.LENGTH_LONG).show(); return }
        // The dialog edits checked in place, and only OK copies it into registerSources. Cancel
        // leaves the earlier choice as it was.
        val checked = BooleanArray(weekly.size) { weekly[it].id in registerSources }
        AlertDialog.Builder(this)
            .setTitle(R.string.sf_register_pick)
            .setMultiChoiceItems(weekly.map { it.title.ifBlank { it.fileName } }.toTypedArray<CharSequence>(), checked) { _, i, on -> checked[i] = on }
            .setPositiveButton(R.string.ok) { _, _ ->
                registerSources = weekly.filterIndexed { i, _ -> checked[i] }.map { it.id }.toSet()
                button.text = getString(R.string.sf_register_sources, registerSources.size)
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /** Save folders: the category's filing folder first, then the library's own folders. */
    private fun renderFolders() {
        val store = App.store(this)
        val e = entry()
        // Presentations file with the reports (StudioLibraries.libraryOf).
        val library = if (isReport) StudioLibraries.REPORT else StudioLibraries.DOCUMENT
        // The first option is either the system folder, which has neither a filing name nor an id
        // so folderFor returns blanks, or the category's filing folder by name.
        val first = when {
            e != null && StudioFiling.filesToSystemFolder(e) -> FolderOpt(getString(R.string.sf_folder_system))
            e != null -> StudioFiling.reportFolderName(e).let { FolderOpt(it, filingName = it) }
            else -> StudioFiling.documentFolderName(categoryId).let { FolderOpt(it, filingName = it) }
        }
        // The library's user folders follow, except one whose name equals the filing folder, so
        // that folder is not listed twice.
        folderOpts = listOf(first) + store.userFolders(library)
            .filter { it.name != first.filingName }
            .map { FolderOpt(it.name, folderId = it.id) }
        findViewById<Spinner>(R.id.spFormFolder).adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, folderOpts.map { it.label })
    }

    // ── Attached format and photos ─────────────────────────────────────────────

    private fun pickFormat() {
        val kinds = when {
            // A house format accepts its own extension, and an xlsm format also accepts xlsx.
            // Presentations accept PowerPoint, and everything else accepts any Office file.
            houseFormat() != null -> houseFormat()!!.ext.let { if (it == "xlsm") "xlsx,xlsm" else it }
            isPresentations() || docType() == DocTypes.PRESENTATION -> "pptx"
            else -> "docx,xlsx,pptx"
        }
        // The target name shown by the picker is the entry name in the report studio, or the
        // document category's name.
        val target = if (isReport) entry()?.name.orEmpty() else docCats.firstOrNull { it.docType == categoryId }?.name.orEmpty()
        supportPick.launch(Intent(this, SupportPickActivity::class.java)
            .putExtra(SupportPickActivity.EXTRA_KINDS, kinds)
            .putExtra(SupportPickActivity.EXTRA_TARGET_NAME, target))
    }

    private fun setFormat(path: String, name: String) {
        formatPath = path; formatName = name
        // A house form's own version is kept for the project's next reports of that form.
        houseFormat()?.let { fmt ->
            val f = File(path)
            val store = App.store(this)
            // A file that cannot be read is checked as empty bytes, so only its extension can give
            // it a kind.
            val kind = sampleKindOf(name, runCatching { f.readBytes() }.getOrDefault(ByteArray(0)))
            // The file is stored as the project's section format only when its kind is known, it
            // exists, and it is not already inside the store's sectionformats folder. This last
            // check keeps the copy that renderCategory attaches from being saved onto itself.
            if (kind != null && f.exists() && !f.absolutePath.startsWith(File(store.dir, "sectionformats").absolutePath))
                store.setSectionFormat(SectionFormat(project.id, fmt.id, kind, name), f.readBytes())
        }
        renderFormat()
    }

    private fun dropFormat() {
        // For a house format, dropping also removes the project's stored version, so
        // renderCategory does not reattach it.
        houseFormat()?.let { App.store(this).removeSectionFormat(project.id, it.id) }
        formatPath = null; formatName = ""
        renderFormat()
    }

    private fun renderFormat() {
        // The label names the attached file. With nothing attached it shows the built-in text for
        // a house format, or none for anything else.
        findViewById<TextView>(R.id.tvFormFormat).text =
            if (formatPath != null) getString(R.string.sf_format_attached, formatName)
            else getString(if (houseFormat() != null) R.string.sf_format_builtin else R.string.sf_format_none)
        findViewById<View>(R.id.btnFormDropFormat).visibility = vis(formatPath != null)
    }

    /** Photo groups of the category: the house format's slots, else one plain group. */
    private fun groups(): List<HousePhotoSlots.Group> =
        houseFormat()?.let { HousePhotoSlots.groupsFor(it.id) }
            ?: (if (magicTool()) MAX_CATALOG_PHOTOS else MAX_DOC_PHOTOS).let { max ->
                listOf(HousePhotoSlots.Group(PHOTOS, R.string.lay_add_photos, max, List(max) { HousePhotoSlots.JPEG }))
            }

    /**
     * The cap is the group's max, or 30 for an unknown group. Picks are merged with the existing
     * ones; when the merged count is over the cap a toast is shown and only the first max are
     * kept. For example, 28 held plus 5 distinct new gives 33, a toast, and 30 kept.
     */
    private fun addPhotos(group: String, picked: List<ByteArray>) {
        val max = groups().firstOrNull { it.key == group }?.max ?: MAX_DOC_PHOTOS
        val merged = PhotoPickStore.mergeUnique(photoGroups[group].orEmpty(), picked)
        if (merged.size > max) Toast.makeText(this, getString(R.string.sf_photos_full, max), Toast.LENGTH_LONG).show()
        photoGroups[group] = merged.take(max)
        savePicks()
        renderPhotos()
    }

    /**
     * Writes every group under the cache folder that onCreate reloads when the screen is
     * recreated.
     */
    private fun savePicks() = PhotoPickStore.save(File(cacheDir, "studio_form"), photoGroups)

    private fun renderPhotos() {
        val box = findViewById<LinearLayout>(R.id.layFormPhotos)
        box.removeAllViews()
        // Each group gets a label with its count over its max. The Magic Tool shows a files
        // button, other categories camera and gallery buttons, and every group has a clear button.
        for (g in groups()) {
            val n = photoGroups[g.key].orEmpty().size
            box.addView(label("${getString(g.labelRes)} ($n/${g.max})"))
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            fun button(textRes: Int, onClick: () -> Unit) = Button(this).apply {
                setText(textRes)
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                // The button records its group in pickGroup before acting, so the camera and
                // gallery results land in that group.
                setOnClickListener { pickGroup = g.key; onClick() }
            }
            if (magicTool()) row.addView(button(R.string.lay_add_files) { filesLauncher.launch(arrayOf("image/*", "application/zip")) })
            else {
                row.addView(button(R.string.lay_take_photo) { cameraLauncher.launch(Intent(this, CameraActivity::class.java)) })
                row.addView(button(R.string.lay_gallery) { galleryLauncher.launch("image/*") })
            }
            row.addView(button(R.string.sf_clear) { photoGroups.remove(g.key); savePicks(); renderPhotos() })
            box.addView(row)
        }
        // The total counts every group, and an empty total blanks the line.
        val total = photoGroups.values.sumOf { it.size }
        findViewById<TextView>(R.id.tvFormPhotos).text = if (total > 0) getString(R.string.sf_photos_count, total) else ""
    }

    /** AI write: the officer's notes turned into a full instruction for the category. */
    private fun aiWrite() {
        val et = findViewById<EditText>(R.id.etFormDescription)
        val notes = et.text.toString().trim()
        // AI write needs some notes to rewrite, and it stops here if the AI cannot be called.
        if (notes.isEmpty()) { Toast.makeText(this, R.string.sf_need_description, Toast.LENGTH_LONG).show(); return }
        if (!aiReady()) return
        val what = if (isReport) entry()?.name.orEmpty() else DocTypes.info(docType()).label
        // The key is copied before the thread starts, and the thread itself reads no views.
        val key = aiKey
        status(getString(R.string.sf_ai_writing))
        Thread {
            // The prompt asks the AI to keep every fact and add nothing. The reply replaces the
            // description entirely.
            val r = AiClient(key).generateDocumentText(
                "Rewrite these notes of an HSE officer as one clear, complete instruction for preparing a $what. " +
                    "Keep every fact, name, number and date exactly; add nothing that is not in the notes. " +
                    "Reply with the instruction text only.\n\nNotes:\n$notes",
                "You help an HSE officer write clear instructions. Reply with plain text only.", 1024)
            runOnUiThread {
                // A reply that arrives while the screen is finishing is dropped.
                if (isFinishing) return@runOnUiThread
                when (r) {
                    is AiClient.Result.Ok -> { et.setText(r.value.trim()); status("") }
                    is AiClient.Result.Err -> status(getString(R.string.report_failed, r.message))
                }
            }
        }.start()
    }

    /** Whether the AI can be called; shows why not. */
    private fun aiReady(): Boolean {
        // A blank token still passes when App.aiUsable allows the AI. The token is kept in aiKey
        // for the worker threads.
        aiKey = App.token(this).orEmpty()
        if (aiKey.isEmpty() && !App.aiUsable(this)) {
            status(getString(R.string.docgen_no_token_title))
            return false
        }
        return true
    }

    // ── Generate ───────────────────────────────────────────────────────────────

    private fun text(id: Int) = findViewById<EditText>(id).text.toString().trim()
    /**
     * A spinner without a valid position falls back to the first output, or to an empty string
     * when there are none.
     */
    private fun output(): String = outputs.getOrNull(findViewById<Spinner>(R.id.spFormOutput).selectedItemPosition) ?: outputs.firstOrNull().orEmpty()
    /**
     * Without the language control, the run uses DocLangs.AUTO.
     */
    private fun langChoice(): String = langSpinner?.let { DocLangs.ALL.getOrNull(it.selectedItemPosition) } ?: DocLangs.AUTO
    /**
     * A missing or unreadable file gives empty bytes, which each path in generate treats as no
     * attached format.
     */
    private fun formatBytes(): ByteArray = formatPath?.let { p -> runCatching { File(p).readBytes() }.getOrNull() } ?: ByteArray(0)

    private fun generate() {
        // A second tap during a run does nothing.
        if (running) return
        val e = entry()
        val fmt = houseFormat()
        val instruction = text(R.id.etFormDescription)
        val summaryLike = e?.route is ReportCatalog.Route.Summary || e?.route == ReportCatalog.Route.Register
        // Carrying forward: the last plan's days, moved to the target month.
        val carried = if (carryCheck?.isChecked == true) carriedActivities(monthInput?.text?.toString()?.trim().orEmpty()) else emptyList()
        // A non-empty carried plan counts as content, so a carry-forward needs neither an
        // instruction nor the AI.
        val carry = carried.isNotEmpty()
        if (!summaryLike && !carry && instruction.isEmpty()) {
            Toast.makeText(this, R.string.sf_need_description, Toast.LENGTH_LONG).show(); return
        }
        // A pending house format stops the run before any input is taken.
        if (fmt?.pending == true) { status(getString(R.string.sf_format_pending)); return }
        if (!summaryLike && !carry && !aiReady()) return
        val store = App.store(this)
        runDate = text(R.id.etFormDate)
        runLocation = text(R.id.etFormLocation)
        runFolder = folderOpts.getOrNull(findViewById<Spinner>(R.id.spFormFolder).selectedItemPosition)
        runAiFormat = findViewById<CheckBox>(R.id.cbFormAiFormat).let { it.visibility == View.VISIBLE && it.isChecked }
        // runPhotos is always the PHOTOS group. House formats pass their own groups explicitly
        // below.
        runPhotos = photoGroups[PHOTOS].orEmpty()
        val out = output()
        val sample = formatBytes()
        val lang = langChoice()
        val docType = docType()
        // The people of a risk assessment are remembered for the next one.
        preparedInput?.let { App.setDocPeople(this, it.text.toString().trim(), reviewedInput?.text?.toString()?.trim().orEmpty()) }
        // Without the people controls, the stored names are used.
        val prepared = preparedInput?.text?.toString()?.trim() ?: App.docPreparedBy(this)
        val reviewed = reviewedInput?.text?.toString()?.trim() ?: App.docReviewedBy(this)

        // Order matters: house format, then summary, then register, then the Magic Tool with a
        // sample, else a plain document. The last case also covers the Magic Tool with no attached
        // sample.
        when {
            fmt != null -> {
                // Keys, values and labels are parallel lists by index, read from the views now so
                // the worker receives plain values.
                val keys = officerInputs.map { it.first.key }
                val values = officerInputs.map { it.second.text.toString().trim() }
                val labels = officerInputs.map { getString(it.first.labelRes) }
                // One photo list per group, in groups() order, which groupsInput matches by
                // position against the same format's slot groups.
                val groupPhotos = groups().map { photoGroups[it.key].orEmpty() }
                val month = monthInput?.text?.toString()?.trim().orEmpty()
                val name = formatName
                startRun(getString(R.string.docgen_generating)) { result ->
                    StudioFormHouseFormatRun(this, fmt.id, project, instruction, keys, groupPhotos, values, labels,
                        sample, result, out, month, name, carried).run()
                }
            }
            e?.route is ReportCatalog.Route.Summary -> {
                val note = summaryInput?.text?.toString()?.trim().orEmpty()
                startRun(getString(R.string.sf_building)) { result -> runSummary(e, note, out, result) }
            }
            e?.route == ReportCatalog.Route.Register -> {
                // Chosen ids are resolved to current records; ids whose records were deleted drop
                // out.
                val sources = store.reports.filter { it.id in registerSources }
                startRun(getString(R.string.sf_building)) { result -> runRegister(e, sources, out, sample, result) }
            }
            docType == DocTypes.UNIVERSAL && sample.isNotEmpty() -> {
                // The kind comes from the instruction. The sample must be a recognised Word, Excel
                // or PowerPoint file, or the run does not start.
                val kind = UniversalAi.detectKind(instruction)
                val sampleKind = sampleKindOf(formatName, sample) ?: run {
                    status(getString(R.string.sf_format_unreadable)); return
                }
                val name = formatName
                // The run's own cancel flag, made by startRun before the worker starts.
                startRun(getString(R.string.docgen_generating)) { result ->
                    StudioFormMagicToolRun(this, true, docType, kind, name, lang, sample, project,
                        sampleKind, "", instruction, project, Dates.today(), result, cancelled, Ref.ObjectRef<List<String>>()).run()
                }
            }
            else -> {
                val name = formatName
                startRun(getString(R.string.docgen_generating)) { result ->
                    StudioFormDocumentRun(this, docType, instruction, lang, project, out, sample, result,
                        name, prepared, reviewed).run()
                }
            }
        }
    }

    /** The last monthly plan's activities moved to [monthLabel]'s month, as (day, text). */
    private fun carriedActivities(monthLabel: String): List<Pair<Int, String>> {
        // An unparseable month label, or no earlier plan, leaves nothing to carry, and generate
        // then requires an instruction.
        val (y, m) = HouseCalendar.parseMonthLabel(monthLabel) ?: return emptyList()
        val h = lastMonthlyPlan()?.first?.let { HouseJson.parse(it.contentJson) } ?: return emptyList()
        // Days come from the earlier plan's fields first. If there are none, they come from its
        // stored rows, read with the target month's length.
        val fromFields = PlanReviewLogic.activitiesFromFields(h.fields)
        val source = fromFields.ifEmpty {
            PlanReviewLogic.activitiesFromStoredRows(h.rows, java.time.YearMonth.of(y, m).lengthOfMonth())
        }
        return PlanReviewLogic.carriedToMonth(source, y, m).toList()
    }

    /**
     * Starts [work] on a worker thread with the keep-alive and the timer running; the work hands
     * its [RunResult] to [onRunDone] through the holder.
     */
    private fun startRun(message: String, work: (Ref.ObjectRef<RunResult?>) -> Unit) {
        // Marks the run active before the worker exists, so a second tap on generate is ignored at
        // once.
        running = true
        // A fresh flag per run, captured as flag below, so the delivery check reads this run's
        // flag and not a later one's.
        cancelled = Ref.BooleanRef()
        // Generate and Revise stay disabled, and the previous result stays hidden, until
        // onRunDone.
        findViewById<Button>(R.id.btnFormGenerate).isEnabled = false
        findViewById<Button>(R.id.btnFormRevise).isEnabled = false
        findViewById<View>(R.id.layFormResult).visibility = View.GONE
        status(message)
        GenTimer.start()
        GenerationKeepAlive.start(this, studio)
        ticker.postDelayed(tick, 1000)
        val result = Ref.ObjectRef<RunResult?>()
        val flag = cancelled
        Thread {
            // An exception becomes an error holding its message, or its class name when there is
            // none. Work that returns without setting the holder gives "nothing was generated".
            val r = runCatching { work(result); result.element }
                .getOrElse { RunResult(error = it.message ?: it.javaClass.simpleName) }
                ?: RunResult(error = "nothing was generated")
            // Delivery happens on the UI thread and is skipped when this run's flag was set, as
            // onDestroy does.
            runOnUiThread { if (!flag.element) onRunDone(r) }
        }.start()
    }

    private fun onRunDone(r: RunResult) {
        running = false
        ticker.removeCallbacks(tick)
        // GenTimer is stopped before the result is read, so the elapsed time covers the whole run.
        val elapsed = GenTimer.stop()
        GenerationKeepAlive.stop(this)
        findViewById<Button>(R.id.btnFormGenerate).isEnabled = true
        findViewById<Button>(R.id.btnFormRevise).isEnabled = true
        val notes = r.notes.filter { it.isNotBlank() }
        if (r.monthly != null) {
            // The plan is reviewed before a file is made.
            pendingMonthly = r.monthly
            status(notes.joinToString("\n"))
            // Review receives the plan's days as an encoded map, Word as the preselected format,
            // and the month label, month and year.
            planReview.launch(Intent(this, PlanReviewActivity::class.java)
                .putExtra(PlanReviewActivity.EXTRA_ACTIVITIES,
                    PlanReviewLogic.encodeMap(PlanReviewLogic.activitiesFromFields(r.monthly.doc.fields)))
                .putExtra(PlanReviewActivity.EXTRA_FORMAT, PlanReviewActivity.FORMAT_WORD)
                .putExtra(PlanReviewActivity.EXTRA_MONTH_LABEL, r.monthly.monthLabel)
                .putExtra(PlanReviewActivity.EXTRA_MONTH, r.monthly.month)
                .putExtra(PlanReviewActivity.EXTRA_YEAR, r.monthly.year))
            return
        }
        // The error is shown with the notes below it, and lastReport and the revise session keep
        // their earlier values.
        if (r.error != null) {
            status(getString(R.string.report_failed, (listOf(r.error) + notes).joinToString("\n")))
            return
        }
        // A result with no error, no plan and no report ends here without showing anything.
        val report = r.report ?: return
        lastReport = report
        reviseSession = r.revise
        // The status shows only the elapsed time, or stays empty when the timer had none.
        status(listOfNotNull(elapsed?.let { getString(R.string.gen_timer_made_in, it.display) }).joinToString(""))
        findViewById<View>(R.id.layFormResult).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvFormResult).text =
            (listOf(getString(R.string.sf_saved, report.title.ifBlank { report.fileName }, report.folderName.ifBlank { "—" })) + notes)
                .joinToString("\n")
        // The revise row appears only when the run produced a session, which happens for Word and
        // PowerPoint results.
        findViewById<View>(R.id.layFormRevise).visibility = vis(reviseSession != null)
        Toast.makeText(this, R.string.report_saved_toast, Toast.LENGTH_SHORT).show()
    }

    /** The save folder of a run: (id, name), blank for a system folder. */
    private fun folderFor(library: String): Pair<String, String> {
        // No chosen option, a system-folder option, or a folder the store no longer knows gives a
        // blank id and name.
        val opt = runFolder ?: return "" to ""
        val store = App.store(this)
        val def = when {
            opt.folderId != null -> store.reportFolderDef(opt.folderId)
            opt.filingName != null -> store.filingFolder(library, opt.filingName)
            else -> null
        } ?: return "" to ""
        return def.id to def.name
    }

    /** The run's recorded elapsed time. */
    private fun elapsed(): GenTimer.Elapsed = GenTimer.current() ?: GenTimer.Elapsed.ZERO

    /** The next reference of [docType] among the saved records. */
    private fun nextRef(docType: String): String =
        DocGen.docRef(docType, DocGen.nextSeq(App.store(this).reports.map { it.docRef }, docType))

    /**
     * A blocking AI call used on worker threads. An error reply becomes an exception, which
     * startRun turns into the run's error.
     */
    private fun ask(client: AiClient, prompt: String, system: String, maxTokens: Int = 8192): String =
        when (val r = client.generateDocumentText(prompt, system, maxTokens)) {
            is AiClient.Result.Ok -> r.value
            is AiClient.Result.Err -> throw IllegalStateException(r.message)
        }

    /** Label/value pairs for an attached format's fields. The form's location, or else the
     *  project's, fills a "Location" label. */
    private fun attachedPairs(docRef: String, prepared: String, reviewed: String): List<Pair<String, String>> {
        // Starts from CreationFields' pairs for the form's date, the form's location and the
        // project.
        val pairs = ArrayList(CreationFields.fillPairs(runDate, runLocation, project.name, project.contractor))
        val location = project.destinationLocation.ifBlank { project.location }
        // The project's location is added under "Location" only when no existing pair satisfies
        // AttachedPairsPredicate and that location is not blank.
        if (pairs.none(AttachedPairsPredicate) && location.isNotBlank()) pairs += "Location" to location
        if (docRef.isNotBlank()) pairs += "Document No" to docRef
        if (prepared.isNotBlank()) pairs += "Prepared By" to prepared
        if (reviewed.isNotBlank()) pairs += "Reviewed By" to reviewed
        return pairs
    }

    // ── House report formats ───────────────────────────────────────────────────

    /**
     * House report run (worker thread): the AI writes the format's content from the
     * instruction and the officer's fields, then the company template is filled.
     * [photoGroups] follow [HousePhotoSlots.groupsFor]; an empty [template] uses the bundled
     * one; [carried] days replace the AI for a plan carried forward. The monthly plan stops at
     * a [PendingMonthly] for its review.
     */
    fun runHouseFormat(
        formatId: String, project: Project, instruction: String, fieldKeys: List<*>, photoGroups: List<*>,
        fieldValues: List<*>, fieldLabels: List<*>, template: ByteArray, result: Ref.ObjectRef<*>,
        output: String, monthLabel: String, templateName: String, carried: List<*>,
    ) {
        // The parameters are untyped. The holder is cast back to the screen's RunResult type, and
        // the list elements are converted one by one below.
        @Suppress("UNCHECKED_CAST") val out = result as Ref.ObjectRef<RunResult?>
        val fmt = HouseFormats.byId(formatId) ?: error("unknown report format $formatId")
        val keys = fieldKeys.map { it.toString() }
        // Officer values and labels are rebuilt by key index. A missing value gives an empty
        // string, and a missing label falls back to the key.
        val officer = LinkedHashMap<String, String>()
        keys.forEachIndexed { i, k -> officer[k] = fieldValues.getOrNull(i)?.toString().orEmpty() }
        val labels = LinkedHashMap<String, String>()
        keys.forEachIndexed { i, k -> labels[k] = fieldLabels.getOrNull(i)?.toString() ?: k }
        val notes = ArrayList<String>()
        // Only pairs whose first element is an Int survive, each becoming day to text; a repeated
        // day keeps the last text.
        val days = carried.mapNotNull { it as? Pair<*, *> }.mapNotNull { (d, t) -> (d as? Int)?.let { it to t.toString() } }.toMap()

        // Carried days skip the AI and become the plan's activity fields. Otherwise the AI reply
        // must parse as the format, or the run throws.
        var doc = if (days.isNotEmpty()) {
            notes += "The plan was carried forward from the last saved plan — no AI call spent."
            HouseDoc(title = fmt.title, fields = PlanReviewLogic.withActivities(emptyMap(), days))
        } else {
            val prompt = HousePrompts.userPrompt(fmt, instruction, officer, labels, project)
            val reply = ask(AiClient(aiKey), prompt, DocPrompts.SYSTEM)
            HouseGen.parse(reply) ?: error("The AI reply could not be read as a ${fmt.title} — nothing was generated.")
        }
        val input = groupsInput(fmt.id, photoGroups)
        // The monthly plan gets the Friday rule applied for the target month, using today's month
        // when the label does not parse. It then stops as a PendingMonthly for review, with
        // nothing saved yet.
        if (fmt.id == "MONTHLY") {
            val now = LocalDate.now()
            val (y, m) = HouseCalendar.parseMonthLabel(monthLabel) ?: (now.year to now.monthValue)
            doc = doc.copy(fields = MonthlyPlanLogic.applyFridayRuleToFields(doc.fields, y, m))
            out.element = RunResult(monthly = PendingMonthly(fmt, doc, officer, labels, instruction, input, template,
                y, m, monthLabel.ifBlank { MonthlyTarget.label(java.time.YearMonth.of(y, m)) }, notes))
            return
        }
        // Other formats are checked against today's date, and the issues become notes; the report
        // is still saved.
        notes += HouseValidate.issues(fmt, doc, Dates.today())
        out.element = saveHouse(fmt, doc, officer, labels, instruction, input, template, templateName, output, notes)
    }

    private fun groupsInput(formatId: String, photoGroups: List<*>): HousePhotoInput {
        // Photo lists are matched to the format's slot groups by position. A missing or non-list
        // entry gives an empty group, and items that are not byte arrays are dropped.
        val map = LinkedHashMap<String, List<ByteArray>>()
        HousePhotoSlots.groupsFor(formatId).forEachIndexed { i, g ->
            map[g.key] = (photoGroups.getOrNull(i) as? List<*>).orEmpty().filterIsInstance<ByteArray>()
        }
        fun list(k: String) = map[k].orEmpty()
        // observation, closeout and dar are passed as index-to-photo maps, so three photos give
        // keys 0, 1 and 2. The others are passed as lists, and a key this format has no group for
        // is empty.
        fun slots(k: String) = list(k).withIndex().associate { it.index to it.value }
        return HousePhotoInput(
            observation = slots("observation"), closeout = slots("closeout"), dar = slots("dar"),
            drill = list("drill"), goodPractice = list("goodPractice"),
            housekeepingRoute = list("housekeepingRoute"), housekeepingHk = list("housekeepingHk"),
            evidence = list("evidence"), campaign = list("campaign"),
        )
    }

    /** Fills [fmt] (or renders its deck content in another [output]) and saves it. */
    private fun saveHouse(
        fmt: HouseFormat, doc: HouseDoc, officer: Map<String, String>, labels: Map<String, String>,
        instruction: String, photos: HousePhotoInput, template: ByteArray, templateName: String,
        output: String, notes: List<String>, pptxBytes: ByteArray? = null,
    ): RunResult {
        // A given PowerPoint wins. Otherwise the format's own extension (or a blank output) fills
        // the attached template, or the bundled one when the template is empty. Any other output
        // renders the deck content, with unknown outputs rendered as Word.
        val (bytes, ext) = when {
            pptxBytes != null -> pptxBytes to "pptx"
            output == fmt.ext || output.isBlank() -> (if (template.isNotEmpty())
                HouseFiller.fill(template, fmt, doc, officer, project, photos)
                else HouseFiller.fill(this, fmt, doc, officer, project, photos)) to fmt.ext
            else -> {
                val deck = DeckContentFactory.build(fmt, doc, officer, project, photos)
                when (output) {
                    "pdf" -> DeckPdf.render(deck)
                    "xlsx" -> DeckRenderers.xlsx(deck)
                    "pptx" -> DeckPptx.render(deck)
                    else -> DeckRenderers.docx(deck)
                } to output
            }
        }
        val title = doc.title.ifBlank { fmt.title }
        // The reference is numbered against every saved record under the format's key.
        val gdoc = GenDocument(title = title, docRef = nextRef(fmt.key))
        // Only non-blank officer values are stored, each under its label, or under its key when no
        // label exists.
        val pairs = officer.entries.filter { it.value.isNotBlank() }.map { (labels[it.key] ?: it.key) to it.value }
        val json = HouseJson.toJson(fmt, title, pairs, listOf(getString(R.string.sf_description) to instruction), doc)
        val (fid, fname) = folderFor(StudioLibraries.REPORT)
        val el = elapsed()
        val report = ReportActions.saveDocumentToLibrary(App.store(this), project, gdoc, fmt.key, ext, bytes,
            contentJson = json, folderId = fid, folderName = fname, elapsedSeconds = el.seconds, elapsedDisplay = el.display)
        // Only Word and PowerPoint results get a revise session; it carries the evidence photos,
        // and a blank instruction is replaced by the title.
        val revise = if (ext == "docx" || ext == "pptx")
            ReviseFill.ReviseSession(instruction.ifBlank { title }, bytes, ext, templateName, template, title, photos.evidence)
            else null
        return RunResult(report = report, notes = notes, revise = revise)
    }

    /** The reviewed monthly plan into Word or the monthly PowerPoint, saved, and its days put
     *  into the planner. */
    private fun fillMonthly(p: PendingMonthly, activities: Map<Int, String>, ppt: Boolean, result: Ref.ObjectRef<RunResult?>) {
        // The reviewed days replace the plan's activity fields, and the month label is put into
        // the officer values.
        val doc = p.doc.copy(fields = PlanReviewLogic.withActivities(p.doc.fields, activities))
        val officer = LinkedHashMap(p.officer).apply { put("monthLabel", p.monthLabel) }
        // For PowerPoint the deck is filled first, and a fill that returns null stops the run with
        // an error.
        val deck = if (ppt) HouseFiller.fillMonthlyPptx(this, doc, officer)
            ?: error("the monthly PowerPoint could not be filled") else null
        // The screen's current formatName is passed as the template name. The output is the
        // format's own extension, but the deck bytes win when present.
        val r = saveHouse(p.format, doc, officer, p.labels, p.instruction, p.photos, p.template, formatName,
            p.format.ext, p.notes, pptxBytes = deck)
        // When the save gave no report, its result is passed on unchanged and nothing reaches the
        // planner.
        val report = r.report ?: return run { result.element = r }
        // A new plan replaces the items an earlier import of the same month put in the planner.
        val store = App.store(this)
        // The deletes run before the upserts, and reminders are rescheduled after the new items
        // are in.
        PlanAutoImport.replaceableIds(store.plans.toList(), store.reports.toList(), report, p.year, p.month).forEach { store.deletePlan(it) }
        val items = PlanAutoImport.itemsFromActivities(report, activities, p.year, p.month, report.title)
        items.forEach { store.upsertPlan(it) }
        PlanReminder.reschedule(this)
        // The notes end with the number of planner items imported.
        result.element = RunResult(report = report, revise = r.revise,
            notes = r.notes + getString(R.string.sf_plan_imported, items.size))
    }

    // ── Documents and presentations ────────────────────────────────────────────

    /**
     * Document or presentation run (worker thread): the AI writes the document of [docType],
     * then it goes into the attached [sample] through that type's fill engine, or is rendered
     * in [format] by the built-in renderers.
     */
    fun runDocument(
        docType: String, instruction: String, langChoice: String, project: Project, format: String,
        sample: ByteArray, result: Ref.ObjectRef<*>, sampleName: String, preparedBy: String, reviewedBy: String,
    ) {
        @Suppress("UNCHECKED_CAST") val out = result as Ref.ObjectRef<RunResult?>
        val client = AiClient(aiKey)
        val notes = ArrayList<String>()
        val doc: GenDocument
        val contentJson: String
        // The reference is taken before the AI call, from the records saved so far.
        val ref = nextRef(docType)
        if (docType == DocTypes.UNIVERSAL && PhotoCatalog.isCatalogRequest(instruction)) {
            // A photo catalog: the photos are identified by the AI's vision, then written up.
            val photos = PhotoCatalog.dedupePhotos(runPhotos.mapIndexed { i, b ->
                val ext = PhotoCatalog.catalogPhotoExt(CatalogPhoto("", "", b)) ?: "jpg"
                CatalogPhoto("photo_${i + 1}.$ext", PhotoCatalog.catalogMimeFor(ext), b)
            })
            // Both calls throw on an AI error, which ends the run with that message.
            val catalog = PhotoCatalog.buildPhotoCatalog(photos, instruction, CatalogVisionCall(client), CatalogTextCall(client))
            doc = catalog.doc.copy(docRef = ref)
            contentJson = DocJson.genDocumentToJson(doc)
        } else if (docType == DocTypes.RISK_ASSESSMENT) {
            val reply = ask(client, RaPrompts.userPrompt(instruction, project, langChoice), DocPrompts.SYSTEM)
            val ra = RaGen.parse(reply, DocTypes.info(docType).label)
                ?: error("The AI reply held no usable risk assessment rows — nothing was generated.")
            // The stored document holds only the main risk assessment table as one section.
            // contentJson keeps the full assessment, with the run's date as dd/MM/yyyy.
            val table = DocView.raMainTable(ra)
            doc = GenDocument(title = ra.title, docRef = ref,
                sections = listOf(GenSection(heading = DocTypes.info(docType).label, table = GenTable(table.headers, table.rows))))
            contentJson = DocJson.raToJson(ra, project.name, ddMmYyyy(runDate), runLocation, preparedBy, reviewedBy)
        } else {
            // With no attached format the Magic Tool always designs its own; other types when asked.
            val prompt = DocPrompts.userPrompt(instruction, docType, project, langChoice,
                premiumFormat = (runAiFormat || docType == DocTypes.UNIVERSAL) && sample.isEmpty())
            val reply = ask(client, prompt, DocPrompts.SYSTEM)
            // A reply that was cut short is salvaged to its complete sections and a note is added.
            // Only when both readings fail does the run stop.
            val parsed = DocGen.parse(reply) ?: DocGen.parseSalvage(reply)?.also {
                notes += "The AI reply was cut short; the complete sections were kept."
            } ?: error("The AI reply could not be read as a document — nothing was generated.")
            doc = parsed.copy(docRef = ref)
            contentJson = DocJson.genDocumentToJson(doc)
        }
        val pairs = attachedPairs(ref, preparedBy, reviewedBy)
        // An attached sample decides the saved format from its own kind; otherwise the chosen
        // output is rendered.
        val (bytes, ext) = if (sample.isNotEmpty())
            fillAttached(docType, doc, instruction, sample, sampleName, pairs, notes)
            else renderBuiltIn(doc, format) to format
        // Presentations are filed in the report library's folders, and every other type in the
        // document library's.
        val (fid, fname) = folderFor(if (docType == DocTypes.PRESENTATION) StudioLibraries.REPORT else StudioLibraries.DOCUMENT)
        val el = elapsed()
        val report = ReportActions.saveDocumentToLibrary(App.store(this), project, doc, docType, ext, bytes,
            contentJson = contentJson, folderId = fid, folderName = fname,
            elapsedSeconds = el.seconds, elapsedDisplay = el.display)
        // The instructions are set on the returned record, and the store is saved again so they
        // persist.
        report.manualInstructions = instruction
        App.store(this).save()
        val revise = if (ext == "docx" || ext == "pptx")
            ReviseFill.ReviseSession(instruction, bytes, ext, sampleName, sample, doc.title, runPhotos) else null
        out.element = RunResult(report = report, notes = notes, revise = revise)
    }

    /** A generated document in [format], from its deck content. */
    private fun renderBuiltIn(doc: GenDocument, format: String): ByteArray {
        // The run's photos replace the deck's photos only when there are any.
        val deck = ReportConvert.deckContentOf(doc).let { if (runPhotos.isEmpty()) it else it.copy(photos = runPhotos) }
        return when (format) {
            "pptx" -> DeckPptx.render(deck)
            "xlsx" -> DeckRenderers.xlsx(deck)
            "pdf" -> DeckPdf.render(deck)
            else -> DeckRenderers.docx(deck)
        }
    }

    /**
     * [doc] placed into the attached [sample]: a JSA through [JsaFill], a procedure through
     * [ProcedureFill], a plan through [PlanFill], slides through [PptxFill]; any other document
     * is written in the sample's own outline by [UniversalFill]. Returns the bytes and format.
     */
    private fun fillAttached(
        docType: String, doc: GenDocument, instruction: String, sample: ByteArray, sampleName: String,
        pairs: List<Pair<String, String>>, notes: MutableList<String>,
    ): Pair<ByteArray, String> {
        // The kind comes from the sample, not from the doc type, so a PowerPoint sample goes
        // through PptxFill whatever the type.
        val kind = sampleKindOf(sampleName, sample) ?: error("The attached format is not a Word, Excel or PowerPoint file.")
        val date = runDate.ifBlank { Dates.today() }
        if (kind == "pptx") {
            val bytes = PptxFill.fill(sample, doc, runPhotos,
                blankLeftoverPhotos = true, fitTextToVisibleArea = true, readingOrderSlots = true,
                includeTableSlots = false, autoFitOverflow = true, uniformFont = true,
                dropEmptyPlaceholders = true, pinTitles = true, removeEmptySlots = true,
                alignSectionBodies = true, twoBoxPartition = true, preserveCover = true,
                coverSubtitle = project.name, removeBlankSlides = true)
            return bytes to "pptx"
        }
        // A JSA fills either Word or Excel. The procedure and plan engines take only Word and
        // return null for a format they do not recognise, so the run falls through to the outline
        // fill below.
        when (docType) {
            DocTypes.JSA -> {
                val activity = JsaFill.topicPhrase(instruction, doc.title)
                val r = if (kind == "xlsx") JsaFill.fillXlsx(sample, pairs, doc, activity)
                    else JsaFill.fillDocx(sample, pairs, doc, activity)
                // Missing table placement and leftover activity words become notes, not errors.
                if (!r.tablePlaced) notes += "The JSA table of the attached format was not found; only its fields were filled."
                if (r.topicViolations.isNotEmpty()) notes += "Left from the format's old activity: " + r.topicViolations.joinToString(", ")
                return r.bytes to kind
            }
            DocTypes.PROCEDURE -> if (kind == "docx") {
                // Prepared-by is found by its normalised key, so "Prepared By" gives "preparedby".
                // The subsidiary is used unless it is blank, in which case the project name is.
                val input = ProcedureFill.ProcInput(doc.title, JsaFill.topicPhrase(instruction, doc.title),
                    DocGen.asSections(doc), doc.docRef, date, project.subsidiary.ifBlank { project.name },
                    pairs.firstOrNull { attachedPairsPairKey(it.first) == "preparedby" }?.second.orEmpty())
                ProcedureFill.fill(sample, input, pairs)?.let { return it to "docx" }
                notes += "The attached procedure format was not recognised; it was filled by its outline instead."
            }
            DocTypes.HSE_PLAN -> if (kind == "docx") {
                val input = PlanFill.PlanInput(doc.title, doc.docRef, date, project.contractor,
                    pairs.firstOrNull { attachedPairsPairKey(it.first) == "preparedby" }?.second.orEmpty())
                PlanFill.fill(sample, input, runPhotos)?.let { return it.bytes to "docx" }
                notes += "The attached plan format was not recognised; it was filled by its outline instead."
            }
        }
        // Any other document: written in the sample's outline, gated like the Magic Tool.
        val model = agnosticOf(doc, pairs)
        // No intake notes are passed. A gate failure throws with the gate's notes, and startRun
        // turns that into the run's error.
        val outcome = UniversalFill.shapedFreshOutcome(model, doc.title, sample, instruction, project, date, emptyList())
        notes += outcome.gate.notes
        if (!outcome.gate.passed)
            error("The document did not pass the attached format's checks: " + outcome.gate.notes.joinToString("; "))
        return outcome.bytes to outcome.format
    }

    /**
     * A parsed ISO date becomes zero-padded day/month/year. Anything that does not parse is
     * returned unchanged.
     */
    private fun ddMmYyyy(iso: String): String =
        runCatching { LocalDate.parse(iso).let { "%02d/%02d/%04d".format(it.dayOfMonth, it.monthValue, it.year) } }
            .getOrDefault(iso)

    // ── Magic Tool on an attached format ───────────────────────────────────────

    /**
     * Magic Tool run on an attached [sample] (worker thread). The AI writes the document as an
     * agnostic model — the prose (title, the format's labelled fields, sections) and, when the
     * format has record tables, the tables in a second call — the instruction's numbers are
     * repaired once when [agRepairAllowed], and [UniversalFill] fills and gates the sample:
     * in place for a general document, in the sample's outline for a named [kind].
     * [agParseNotes] collects the reading notes the outcome reports.
     */
    fun runMagicTool(
        agRepairAllowed: Boolean, docType: String, kind: UniversalAi.Kind, sampleName: String, langChoice: String,
        sample: ByteArray, project: Project, sampleKind: String, freshTitle: String, instruction: String,
        p: Project, date: String, result: Ref.ObjectRef<*>, cancelled: Ref.BooleanRef, agParseNotes: Ref.ObjectRef<*>,
    ) {
        @Suppress("UNCHECKED_CAST") val out = result as Ref.ObjectRef<RunResult?>
        @Suppress("UNCHECKED_CAST") val parseNotes = agParseNotes as Ref.ObjectRef<List<String>>
        // Parse notes start empty and are filled only after the repair step, so an earlier failure
        // leaves them empty.
        parseNotes.element = emptyList()
        val agClient = AiClient(aiKey)
        val agSystem = AGNOSTIC_SYSTEM
        // The sample text (at most 8000 characters) and whether the sample has tables decide the
        // prompts below.
        val sampleText = sampleTextOf(sample, sampleKind)
        val withTables = sampleHasTables(sample, sampleKind)
        val intakeNotes = listOf("attached $sampleKind format \"$sampleName\" read" +
            (if (withTables) ", with record tables" else "") + " (${sampleText.length} characters of text)")

        // With tables, the prose call asks for title, fields and sections, and a second call asks
        // for the tables. Without tables, one call asks for everything.
        val prosePrompt = agnosticPrompt(kind, instruction, project, langChoice, sampleText, if (withTables) "prose" else "all")
        val (prose, proseNotes) = parseAgnosticModel(ask(agClient, prosePrompt, agSystem))
        // An unreadable prose reply ends the run with its notes. An unreadable tables reply is
        // only noted.
        if (prose == null) error("The AI reply could not be read as a document — nothing was generated. " + proseNotes.joinToString("; "))
        val notes = ArrayList(proseNotes)
        // The tables call is skipped once the run is cancelled, and only the tables of its reply
        // are kept.
        val tablesModel = if (withTables && !cancelled.element) {
            val (t, tNotes) = parseAgnosticModel(ask(agClient,
                agnosticPrompt(kind, instruction, project, langChoice, sampleText, "tables"), agSystem))
            notes += tNotes
            t?.let { AgnosticFill.AgnosticModel(tables = it.tables) }
        } else null

        val merged0 = tablesModel?.let { UniversalFill.mergeAgnosticModels(prose, it) } ?: prose
        // The text searched for the instruction's numbers is always merged0's, even when
        // RepairProseWithTables receives only the prose.
        val repair: (AgnosticFill.AgnosticModel, String) -> Triple<AgnosticFill.AgnosticModel, List<String>, List<String>> = when {
            !agRepairAllowed -> NoRepairNumbers
            tablesModel != null -> RepairProseWithTables(this, agClient, prosePrompt, agSystem, instruction, agRepairAllowed, tablesModel)
            else -> RepairProse(this, agClient, prosePrompt, agSystem, instruction, agRepairAllowed)
        }
        // The tables repair merges itself; the others repair the whole model.
        val (merged, repairNotes, stillMissing) =
            repair(if (repair is RepairProseWithTables) prose else merged0, modelText(merged0))
        // Repair notes follow the parse notes, and any numbers still missing are listed last.
        notes += repairNotes
        if (stillMissing.isNotEmpty()) notes += "numbers from the instruction still missing: " + stillMissing.joinToString(", ")
        // Both outcome builders receive parseNotes, so they see the notes set here.
        parseNotes.element = notes

        // The fresh title wins when it is given; otherwise the model's title, otherwise the kind's
        // label.
        val title = freshTitle.ifBlank { merged.title.ifBlank { UniversalAi.labelForKind(kind) } }
        // A general kind builds with FreshOutcome and a named kind with ShapedFromModelCall. The
        // chosen builder is called once below.
        val build: () -> UniversalFill.UOutcome = if (kind == UniversalAi.Kind.GENERAL)
            FreshOutcome(merged, title, p, intakeNotes, parseNotes, instruction, sample)
            else ShapedFromModelCall(merged, title, sample, instruction, project, intakeNotes, parseNotes)
        val outcome = build()
        // A failed gate returns the gate's structure as the error, with its notes, and nothing is
        // saved.
        if (!outcome.gate.passed) {
            out.element = RunResult(error = outcome.gate.structure, notes = outcome.gate.notes)
            return
        }
        // The stored document is rebuilt from the merged model and titled by the outcome's topic,
        // or by the title when the topic is blank.
        val doc = genDocumentOf(merged, outcome.topic.ifBlank { title }).copy(docRef = nextRef(docType))
        val (fid, fname) = folderFor(StudioLibraries.DOCUMENT)
        val el = elapsed()
        val report = ReportActions.saveDocumentToLibrary(App.store(this), project, doc, docType, outcome.format,
            outcome.bytes, contentJson = DocJson.genDocumentToJson(doc), folderId = fid, folderName = fname,
            elapsedSeconds = el.seconds, elapsedDisplay = el.display)
        report.manualInstructions = instruction
        App.store(this).save()
        val revise = if (outcome.format == "docx" || outcome.format == "pptx")
            ReviseFill.ReviseSession(instruction, outcome.bytes, outcome.format, sampleName, sample, doc.title) else null
        // The notes start with the gate's structure, records and sample lines, followed by its own
        // notes.
        out.element = RunResult(report = report, revise = revise,
            notes = listOf(outcome.gate.structure, outcome.gate.recordsLine, outcome.gate.sampleLine) + outcome.gate.notes)
    }

    /**
     * The instruction's numbers in the model's [text]: when some are missing and a repair is
     * allowed, the AI is asked once more with the missing numbers named, and the reply (through
     * [merge]) is kept when it misses fewer. Returns the model (through [merge]), notes, and the
     * numbers still missing.
     */
    fun repairMissingNumbers(
        agClient: AiClient, agPrompt: String, agSystem: String, instruction: String,
        m: AgnosticFill.AgnosticModel, text: String, agRepairAllowed: Boolean,
        merge: (AgnosticFill.AgnosticModel) -> AgnosticFill.AgnosticModel = AgnosticModelIdentity,
    ): Triple<AgnosticFill.AgnosticModel, List<String>, List<String>> {
        // The numbers are searched for in text, not in m, so a caller can pass the text of a
        // larger model than m.
        val missing = UniversalFill.missingInstructionNumbers(instruction, text)
        // merge is applied once up front, so every return hands back a merged model.
        val base = merge(m)
        if (missing.isEmpty()) return Triple(base, emptyList(), emptyList())
        if (!agRepairAllowed) return Triple(base, emptyList(), missing)
        // One repair call: the original prompt plus the missing numbers by name. An AI error keeps
        // the base and notes the message.
        val reply = when (val r = agClient.generateDocumentText(UniversalFill.repairDerivationPrompt(agPrompt,
            "these numbers from the instruction are missing from it: ${missing.joinToString(", ")} — put every one of them in"),
            agSystem, 8192)) {
            is AiClient.Result.Ok -> r.value
            is AiClient.Result.Err -> return Triple(base, listOf("the numbers repair call failed: ${r.message}"), missing)
        }
        // A repair reply that does not parse keeps the base.
        val repaired = parseAgnosticModel(reply).first?.let(merge)
            ?: return Triple(base, listOf("the numbers repair reply could not be read"), missing)
        val still = UniversalFill.missingInstructionNumbers(instruction, modelText(repaired))
        // The repair is kept only when strictly fewer numbers are missing. For example, 3 missing
        // before and 1 after keeps it, notes 2 repaired, and returns the 1 still missing. 3 before
        // and 3 after keeps the base.
        return if (still.size < missing.size)
            Triple(repaired, listOf("The AI reply was repaired for ${missing.size - still.size} missing number(s)."), still)
        else Triple(base, listOf("the numbers repair did not help"), missing)
    }

    /** The attached format's visible text, for the AI to see its labels and headings. */
    private fun sampleTextOf(sample: ByteArray, kind: String): String {
        // For Excel, the text comes from the shared strings part: each t element's text,
        // unescaped, one per line.
        val text = when (kind) {
            "docx" -> DocxText.extract(sample)
            "pptx" -> PptxText.extract(sample)
            else -> runCatching {
                val sst = OverflowMeasure.unzipParts(sample)["xl/sharedStrings.xml"]?.toString(Charsets.UTF_8).orEmpty()
                Regex("<t[^>]*>([^<]*)</t>").findAll(sst).map { AgnosticFill.unesc(it.groupValues[1]) }.joinToString("\n")
            }.getOrNull()
        }.orEmpty()
        // Capped at 8000 characters. A read failure gives empty text.
        return text.take(8000)
    }

    /**
     * Every workbook counts as having tables. Word checks its main document for a table element,
     * and PowerPoint checks any slide part for <a:tbl>. An unreadable archive gives false.
     */
    private fun sampleHasTables(sample: ByteArray, kind: String): Boolean = kind == "xlsx" || runCatching {
        val parts = OverflowMeasure.unzipParts(sample)
        if (kind == "docx") parts["word/document.xml"]?.toString(Charsets.UTF_8)?.contains("<w:tbl>") == true ||
            parts["word/document.xml"]?.toString(Charsets.UTF_8)?.contains("<w:tbl ") == true
        else parts.any { (k, v) -> k.startsWith("ppt/slides/slide") && v.toString(Charsets.UTF_8).contains("<a:tbl>") }
    }.getOrDefault(false)

    /** The agnostic prompt: [part] "prose" (title, fields, sections), "tables", or "all". */
    private fun agnosticPrompt(kind: UniversalAi.Kind, instruction: String, project: Project, langChoice: String,
                               sampleText: String, part: String): String = buildString {
        // The prompt is built in a fixed order: the kind, its structure, the AI rules, the
        // language, the sample text, the project, the instruction, the part request, then the JSON
        // shape.
        append("Write the content of a ").append(UniversalAi.labelForKind(kind))
            .append(" that the app will place into the company's own attached format.\n\n")
        append(UniversalAi.structureForKind(kind, instruction)).append("\n\n")
        append(UniversalAi.aiOnlyRules()).append("\n\n")
        append(DocPrompts.languageDirective(langChoice)).append("\n\n")
        append("The attached format's own text (its labels, headings and table headers — use its labels ")
            .append("as the field names and its table headers as your table headers; never copy its sample values):\n<<<\n")
            .append(sampleText).append("\n>>>\n\n")
        // Blank project values are left out, and the rest are joined with a middle dot.
        append("Project context: ").append(listOf(project.name, project.contractor, project.destinationLocation,
            project.programNumber).filter { it.isNotBlank() }.joinToString(" · ")).append("\n\n")
        append("Officer's instruction (follow it exactly):\n\"").append(instruction.trim()).append("\"\n\n")
        // "all" adds no part line, so the single call returns the whole model.
        when (part) {
            "prose" -> append("Return the title, the labelled fields and the sections only; the record tables are asked for separately.\n")
            "tables" -> append("Return ONLY the record tables of the format, every row complete, as {\"tables\": [...]} in the shape below.\n")
        }
        append("Respond with ONLY a JSON object in exactly this shape:\n").append(AGNOSTIC_SHAPE).append("\n")
    }

    // ── Summary report and the Weekly HSE register ─────────────────────────────

    /**
     * The summary report of [entry]'s folder type over its period (the Saturday-to-Friday week,
     * or the month for the monthly statistics): the officer's note, the period's figures
     * ([StatsLogic]) and its observations by element, rendered in [format]. A report opened to
     * be made again is replaced.
     */
    private fun runSummary(entry: ReportCatalog.Entry, note: String, format: String, result: Ref.ObjectRef<RunResult?>) {
        // generate calls this only for the Summary route, so the cast holds.
        val type = (entry.route as ReportCatalog.Route.Summary).folderType
        val store = App.store(this)
        val rec = editRecord
        // The period is anchored on the edited record's creation time, so regenerating an old
        // summary covers its original period; a new summary uses now.
        val day = java.time.Instant.ofEpochMilli(rec?.generatedAt ?: System.currentTimeMillis())
            .atZone(java.time.ZoneId.systemDefault()).toLocalDate()
        val (start, end) = if (type == ReportTypes.MONTHLY_STATS) StatsLogic.monthPeriod(day) else StatsLogic.weekPeriod(day)
        val all = store.observationsOf(project.id)
        val stats = StatsLogic.compute(project, all, store.manpowerOf(project.id), store.ltiEventsOf(project.id), start, end)
        // Observations are kept by their creation day within the computed period.
        val obs = all.filter { Dates.dayOf(it.createdAt) in stats.start..stats.end }
        val sections = ArrayList<DeckSection>()
        if (note.isNotBlank()) sections += DeckSection(heading = getString(R.string.sf_summary_note), body = note)
        sections += DeckSection(heading = getString(R.string.sf_summary_figures), body = listOfNotNull(
            if (stats.hasManpower) getString(R.string.sf_summary_manpower, stats.manpowerLatest, stats.manpowerPeak) else null,
            getString(R.string.sf_summary_manhours, stats.manhoursInPeriod.toLong(), stats.safeManhoursInPeriod.toLong(),
                stats.cumulativeSafe.toLong(), stats.estimatedDaysInCumulative),
            getString(R.string.sf_summary_opened, stats.opened, stats.openedScorecard, stats.openedLeadership),
            getString(R.string.sf_summary_closed, stats.closed, stats.closedScorecard, stats.closedLeadership),
            getString(R.string.sf_summary_open, stats.stillOpenFromPeriod),
            getString(R.string.sf_summary_lti, stats.ltiInPeriod.size),
        ).joinToString("\n"))
        stats.ltiInPeriod.forEach { sections += DeckSection(heading = getString(R.string.sf_summary_lti_event, it.date), body = it.note) }
        // One section per element, in first-seen order. Each observation becomes a bullet with its
        // status, plus its corrective action when present.
        obs.groupBy { it.element }.forEach { (element, list) ->
            sections += DeckSection(heading = element, body = list.joinToString("\n") { o ->
                "• ${o.observationText.trim()} (${o.status}${o.correctiveAction?.takeIf { it.isNotBlank() }?.let { " — $it" }.orEmpty()})"
            })
        }
        val (total, open, closed) = FinishLogic.countsOf(obs)
        // Only observations with a photo contribute a photo, scaled down and capped at 30.
        val photos = obs.mapNotNull { o -> o.photoRel.takeIf { it.isNotBlank() }?.let { PhotoUtil.jpegBytesScaled(store.photoFile(it), 1200, 80) } }
            .take(MAX_DOC_PHOTOS)
        val deck = DeckContent(title = "${entry.name} — ${project.name}", subLine = stats.periodLine,
            sections = sections, photos = photos)
        // Anything other than pptx or xlsx is rendered as Word.
        val bytes = when (format) {
            "pptx" -> DeckPptx.render(deck)
            "xlsx" -> DeckRenderers.xlsx(deck)
            else -> DeckRenderers.docx(deck)
        }
        // The edited record is overwritten in place only when its file has the same extension.
        // Otherwise a new record is saved, and the old one is deleted once the new one is in.
        val report = if (rec != null && rec.fileName.endsWith(".$format", true)) {
            store.reportFile(rec).apply { parentFile?.mkdirs() }.writeBytes(bytes)
            rec.totalCount = total; rec.openCount = open; rec.closedCount = closed
            rec.observationIds = obs.map { it.id }
            rec.manualInstructions = note
            store.save()
            rec
        } else {
            val dir = File(cacheDir, "reports").apply { mkdirs() }
            val file = File(dir, ReportFiles.displayName(type, project.name, ReportFiles.stampOf(System.currentTimeMillis()), format))
            file.writeBytes(bytes)
            val (fid, fname) = folderFor(StudioLibraries.REPORT)
            val saved = ReportActions.saveToLibrary(store, project, ReportActions.BuiltReport(file, entry.name, format),
                type, obs, fid, fname)
            saved.title = "${entry.name} $start – $end"
            saved.manualInstructions = note
            // The report it replaces goes once the new one is in.
            if (rec != null) store.deleteReport(rec.id)
            store.save()
            saved
        }
        result.element = RunResult(report = report)
    }

    /**
     * The Weekly HSE (walkthrough / leadership) register: the tagged observations, or those of
     * the chosen HSE (Observation) reports, into the project's attached register format when its
     * kind is the chosen [format], else rendered.
     */
    private fun runRegister(entry: ReportCatalog.Entry, sources: List<GeneratedReport>, format: String, sample: ByteArray,
                            result: Ref.ObjectRef<RunResult?>) {
        val store = App.store(this)
        // The register is always built as the LEADERSHIP type.
        val type = ReportTypes.LEADERSHIP
        val all = store.observationsOf(project.id)
        val tagged = FinishLogic.inputsFor(all, type)
        // The tagged observations go in the first list only when no source was chosen, and they
        // are always passed as the last argument.
        val merged = ReportActions.mergeRegisterInputs(all, if (sources.isEmpty()) tagged else emptyList(), null,
            sources.map { ReportActions.WeeklyMergeSource(it.title.ifBlank { it.fileName }, it.observationIds) }, tagged)
        // Nothing merged ends the run with an error that names the type.
        if (merged.merged.isEmpty()) error(getString(R.string.gen_no_tagged, getString(ObsForms.labelRes(type))))
        val notes = ArrayList<String>()
        if (merged.fallbackUsed) notes += getString(R.string.sf_register_fallback, merged.fallbackNames.joinToString(", "))
        val dir = File(cacheDir, "reports").apply { mkdirs() }
        val attached = ReportActions.resolveTemplate(this, store, project, type, false)
        // The form's attached sample is used when its kind equals the chosen output. Next comes
        // the project's stored template of that kind, with its mappings; otherwise a built-in
        // render is used.
        val built = when {
            sample.isNotEmpty() && sampleKindOf(formatName, sample) == format ->
                ReportActions.buildFromTemplate(sample, format, formatName, store, project, merged.merged, type, dir)
            attached != null && attached.kind == format ->
                ReportActions.buildFromTemplate(attached.bytes, attached.kind, attached.formatName, store, project,
                    merged.merged, type, dir, attached.binding?.mappings ?: emptyMap())
            else -> {
                val title = "${project.name.ifBlank { "Register" }} — ${entry.name}"
                val groups = ReportActions.elementGroups(merged.merged)
                // An unknown format is rendered as PDF.
                val bytes = when (format) {
                    "xlsx" -> RegisterRender.xlsx(title, Dates.today(), groups)
                    "docx" -> RegisterRender.docx(title, Dates.today(), groups)
                    "pptx" -> DeckPptx.render(RegisterRender.contentOf(title, Dates.today(), groups))
                    else -> DeckPdf.render(RegisterRender.contentOf(title, Dates.today(), groups))
                }
                val file = File(dir, ReportFiles.displayName(type, project.name, ReportFiles.stampOf(System.currentTimeMillis()), format))
                file.writeBytes(bytes)
                ReportActions.BuiltReport(file, ReportActions.BUILTIN_LABEL, format)
            }
        }
        // Photos the template could not place are reported as a count.
        if (built.photosSkipped > 0) notes += getString(R.string.sf_photos_skipped, built.photosSkipped)
        val (fid, fname) = folderFor(StudioLibraries.REPORT)
        val report = ReportActions.saveToLibrary(store, project, built, type, merged.merged, fid, fname)
        result.element = RunResult(report = report, notes = notes)
    }

    // ── Follow-up revisions ────────────────────────────────────────────────────

    /** The follow-up changes the last Word or PowerPoint result in place; a revision that
     *  passes its gates replaces the saved file. */
    private fun revise() {
        // A session and a last report are both needed. A follow-up that fails validation shows its
        // reason and starts nothing.
        val session = reviseSession ?: return
        val report = lastReport ?: return
        val followUp = text(R.id.etFormFollowUp)
        ReviseFill.validateFollowUp(followUp)?.let { status(it); return }
        // Without AI access, ai is null and runRevise gets no AI. An AI error becomes a null
        // reply.
        val ai = if (aiReady()) ReviseFill.ReviseAi { prompt, system ->
            (AiClient(aiKey).generateDocumentText(prompt, system, 8192) as? AiClient.Result.Ok)?.value
        } else null
        startRun(getString(R.string.sf_revising)) { result ->
            val r = ReviseFill.runRevise(session, followUp, ai, repairAllowed = true)
            // A revision that fails its gate is reported as an error, and the saved file is left
            // untouched.
            if (!r.outcome.gate.passed) {
                result.element = RunResult(error = r.outcome.gate.structure, notes = r.notes)
                return@startRun
            }
            val store = App.store(this)
            // The new bytes overwrite the saved file of the same record.
            store.reportFile(report).apply { parentFile?.mkdirs() }.writeBytes(r.outcome.bytes)
            report.title = r.newTitle
            // The stored content no longer describes the revised file.
            report.contentJson = ""
            store.save()
            // The session moves on with the new bytes and title, so the next follow-up revises
            // this version.
            result.element = RunResult(report = report, notes = r.notes,
                revise = session.next(r.outcome.bytes, r.newTitle, r.learnedProfile))
        }
    }
}
