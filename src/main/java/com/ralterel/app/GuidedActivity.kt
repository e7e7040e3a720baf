/*
 * Runs a capture loop in which each pass fills one finding form, saves it as an observation and
 * clears the form. Saved ids collect in sessionIds until Finish passes them on. Photos arrive
 * through the camera or gallery launchers into whichever slot pickingClose names, and only their
 * paths are kept until saveFinding copies them into the store under names built from the record
 * id. The AI draft runs on a worker thread and writes its results back into the form on the UI
 * thread. Any failed check or save leaves the form as it was.
 */
package com.ralterel.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.UUID

/**
 * Guided report capture: one finding after another for a project, each a photo with its text,
 * element, finding type, risk, further action, responsible and target date, optionally closed on
 * the spot with a corrective action and a close-out photo. Each finding is saved as an observation
 * ([GuidedFlow.buildObservation]) tagged with the report type; "Finish" hands the session to
 * [GuidedFinishActivity].
 *
 * Extras: [EXTRA_PROJECT_ID] (else the active project), [EXTRA_OUTPUT_TYPE] (else the project's
 * report type) and [EXTRA_SHARED_PHOTO], a photo shared into the app, which becomes the first
 * finding's photo (and leaves [SharedPhotoInbox]).
 */
class GuidedActivity : BaseActivity() {

    /**
     * Intent extra keys that onCreate reads.
     */
    companion object {
        const val EXTRA_SHARED_PHOTO = "shared_photo_path"
        const val EXTRA_PROJECT_ID = "guided_project_id"
        const val EXTRA_OUTPUT_TYPE = "guided_output_type"
    }

    /**
     * Set in onCreate before any other use. When no project resolves, the activity finishes before
     * touching it.
     */
    private lateinit var project: Project
    /**
     * Replaced in onCreate. It also becomes the reportTag of every saved finding and the type
     * handed to the finish screen.
     */
    private var outputType = "SCORECARD"
    /**
     * Ids of findings saved in this session, in save order. An id is added only after the store
     * confirms the record exists.
     */
    private val sessionIds = ArrayList<String>()
    /**
     * Paths of picked photos that are not yet in the store. They are copied in only when the
     * finding is saved.
     */
    private var photoPath: String? = null
    private var closePhotoPath: String? = null
    /**
     * Empty until a date is picked, then yyyy-MM-dd text.
     */
    private var targetDate = ""
    /** Which photo slot the camera or gallery result fills. */
    private var pickingClose = false

    /**
     * Only a RESULT_OK carrying a path fills a slot. Cancelling leaves the form unchanged.
     */
    private val cameraLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK) res.data?.getStringExtra(CameraActivity.EXTRA_PHOTO_PATH)?.let { setPhoto(it) }
    }
    private val galleryLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        // Gallery picks are copied to a time-named cache file, so later steps work with a plain
        // file path rather than a content URI.
        val dest = File(File(cacheDir, "captures").apply { mkdirs() }, "pick_${System.currentTimeMillis()}.jpg")
        // A null stream skips the copy. setPhoto then fails to decode the missing file and reports
        // the error itself.
        runCatching {
            contentResolver.openInputStream(uri)?.use { i -> dest.outputStream().use { i.copyTo(it) } }
            setPhoto(dest.absolutePath)
        }.onFailure { Toast.makeText(this, R.string.could_not_read_photo, Toast.LENGTH_LONG).show() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guided)
        ThemeManager.applyHeader(this, findViewById(R.id.guidedHeader), findViewById(R.id.tvGuidedProject))
        val store = App.store(this)
        // An explicit project id wins, then the active project. With neither, the user is sent to
        // create a project and this screen closes.
        project = intent.getStringExtra(EXTRA_PROJECT_ID)?.let { store.project(it) } ?: App.activeProject(this) ?: run {
            Toast.makeText(this, R.string.create_project_first, Toast.LENGTH_LONG).show()
            // The project form continues into this report once the project is saved.
            startActivity(Intent(this, ProjectEditActivity::class.java)
                .putExtra(ProjectEditActivity.EXTRA_START_GUIDED, true)
                .putExtra(ProjectEditActivity.EXTRA_REPORT_TYPE, intent.getStringExtra(EXTRA_OUTPUT_TYPE)))
            // The return stops onCreate, so nothing below touches the uninitialised project.
            finish(); return
        }
        outputType = FinishLogic.defaultOutputType(project, intent.getStringExtra(EXTRA_OUTPUT_TYPE))
        // The header reads like "Name · report label", with a fallback text when the project name
        // is blank.
        findViewById<TextView>(R.id.tvGuidedProject).text =
            project.name.ifBlank { getString(R.string.unnamed_project) } + " · " + getString(ObsForms.labelRes(outputType))

        spinner(R.id.spGuidedElement, Vocab.ELEMENTS)
        spinner(R.id.spGuidedFinding, Vocab.FINDING_TYPES)
        spinner(R.id.spGuidedRisk, Vocab.RISKS)
        spinner(R.id.spGuidedFurther, Vocab.FURTHER_ACTION)
        // Responsible names entered before become autocomplete suggestions. With none, the field
        // stays a plain text box.
        val mru = store.responsibleHistory()
        if (mru.isNotEmpty()) findViewById<AutoCompleteTextView>(R.id.etGuidedResponsible)
            .setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, mru))

        findViewById<View>(R.id.ivGuidedPhoto).setOnClickListener { chooseSource(close = false) }
        findViewById<View>(R.id.ivGuidedClosePhoto).setOnClickListener { chooseSource(close = true) }
        // The close-out section is visible only while the finding is marked closed.
        findViewById<CheckBox>(R.id.cbGuidedClosed).setOnCheckedChangeListener { _, on ->
            findViewById<View>(R.id.guidedCloseBox).visibility = if (on) View.VISIBLE else View.GONE
        }
        findViewById<Button>(R.id.btnGuidedTarget).setOnClickListener { pickTargetDate() }
        findViewById<Button>(R.id.btnGuidedAi).setOnClickListener { aiDraft() }
        // The form is cleared only after a successful save, so a rejected finding keeps what was
        // typed.
        findViewById<Button>(R.id.btnGuidedNext).setOnClickListener { if (saveFinding()) resetForm() }
        findViewById<Button>(R.id.btnGuidedFinish).setOnClickListener { finishSession() }

        // The shared photo is taken out of the inbox so Home does not offer it again.
        val shared = intent.getStringExtra(EXTRA_SHARED_PHOTO)
        // The photo is taken from the inbox as soon as the extra is present, even if the file no
        // longer exists below.
        if (shared != null) SharedPhotoInbox.take(this)
        // This must run before the shared photo is set, because it clears photoPath and both image
        // views.
        resetForm()
        // pickingClose is forced to false so the shared photo lands in the main slot.
        shared?.takeIf { File(it).exists() }?.let { pickingClose = false; setPhoto(it) }
        // Restores which slot a pending camera or gallery result should fill after the activity is
        // recreated.
        savedInstanceState?.let { pickingClose = it.getBoolean("picking_close") }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written under the same key that onCreate reads back.
        outState.putBoolean("picking_close", pickingClose)
    }

    private fun spinner(id: Int, items: List<String>) {
        findViewById<Spinner>(id).adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, items)
    }

    /**
     * Matches without regard to case against the trimmed value, so " high " selects "High" when it
     * is in items. A null or unknown value leaves the spinner where it was.
     */
    private fun select(id: Int, items: List<String>, value: String?) {
        val i = value?.let { v -> items.indexOfFirst { it.equals(v.trim(), true) } } ?: -1
        if (i >= 0) findViewById<Spinner>(id).setSelection(i)
    }

    private fun chooseSource(close: Boolean) {
        // The slot is remembered before launching, because the result callbacks only pass a path
        // to setPhoto.
        pickingClose = close
        AlertDialog.Builder(this)
            .setItems(arrayOf(getString(R.string.btn_take_photo), getString(R.string.btn_gallery))) { _, which ->
                if (which == 0) cameraLauncher.launch(Intent(this, CameraActivity::class.java))
                else galleryLauncher.launch("image/*")
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun setPhoto(path: String) {
        val bmp = PhotoUtil.decodeUpright(File(path), 1024)
        // Decoding doubles as a check: an unreadable file never replaces the photo already in the
        // slot.
        if (bmp == null) { Toast.makeText(this, R.string.could_not_read_photo, Toast.LENGTH_LONG).show(); return }
        if (pickingClose) closePhotoPath = path else photoPath = path
        findViewById<ImageView>(if (pickingClose) R.id.ivGuidedClosePhoto else R.id.ivGuidedPhoto).setImageBitmap(bmp)
    }

    private fun pickTargetDate() {
        val c = Calendar.getInstance()
        // The month arrives zero-based, so month index 2 and day 5 become "-03-05". Locale.ROOT
        // keeps ASCII digits whatever the device language.
        DatePickerDialog(this, { _, y, m, d ->
            targetDate = "%04d-%02d-%02d".format(Locale.ROOT, y, m + 1, d); showTarget()
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun showTarget() {
        // An empty date shows the button's placeholder label instead.
        findViewById<Button>(R.id.btnGuidedTarget).text = targetDate.ifEmpty { getString(R.string.lay_target_date) }
    }

    /** Clears the form for the next finding; the counter shows the session so far. */
    private fun resetForm() {
        photoPath = null; closePhotoPath = null; targetDate = ""
        findViewById<ImageView>(R.id.ivGuidedPhoto).setImageResource(R.drawable.ic_photo)
        findViewById<ImageView>(R.id.ivGuidedClosePhoto).setImageResource(R.drawable.ic_photo)
        findViewById<EditText>(R.id.etGuidedObservation).setText("")
        findViewById<EditText>(R.id.etGuidedCorrective).setText("")
        findViewById<CheckBox>(R.id.cbGuidedClosed).isChecked = false
        findViewById<TextView>(R.id.tvGuidedAiStatus).text = ""
        // The record's own defaults.
        val d = Observation(projectId = project.id)
        select(R.id.spGuidedElement, Vocab.ELEMENTS, d.element)
        select(R.id.spGuidedFinding, Vocab.FINDING_TYPES, d.findingType)
        select(R.id.spGuidedRisk, Vocab.RISKS, d.risk)
        select(R.id.spGuidedFurther, Vocab.FURTHER_ACTION, d.furtherAction)
        showTarget()
        // Counts only findings already saved in this session.
        findViewById<TextView>(R.id.tvGuidedCount).text = getString(R.string.guided_count, sessionIds.size)
    }

    // ---------------- AI draft ----------------------------------------------------------

    /** Drafts the finding from its photo and, when closed with a photo, the corrective action. */
    private fun aiDraft() {
        // A draft needs the main photo; a close-out photo alone is not enough.
        val open = photoPath ?: run { Toast.makeText(this, R.string.obs_ai_no_photos, Toast.LENGTH_LONG).show(); return }
        val token = App.token(this).orEmpty()
        // Either a stored token or App.aiUsable lets the draft go ahead. In the second case
        // AiClient is built with an empty token.
        if (token.isEmpty() && !App.aiUsable(this)) { Toast.makeText(this, R.string.ai_no_token_obs, Toast.LENGTH_LONG).show(); return }
        // The close-out photo is used only while the box is checked, so a photo left over after
        // unchecking is ignored.
        val close = closePhotoPath.takeIf { findViewById<CheckBox>(R.id.cbGuidedClosed).isChecked }
        val btn = findViewById<Button>(R.id.btnGuidedAi)
        val status = findViewById<TextView>(R.id.tvGuidedAiStatus)
        // The button stays disabled until the UI-thread callback runs, which stops a second draft
        // from starting meanwhile.
        btn.isEnabled = false
        status.setText(R.string.ai_reading_photo)
        // Read here on the UI thread, because the worker must not touch views.
        val existing = findViewById<EditText>(R.id.etGuidedObservation).text.toString().trim()
        Thread {
            val ai = AiClient(token)
            val upload = File(cacheDir, "ai_guided_${System.currentTimeMillis()}.jpg")
            // A scaled copy of the photo is sent. If the copy fails, the result is an error and no
            // call is made.
            val draft = if (PhotoUtil.writeScaledCopy(File(open), upload, 1280, 85)) ai.draftObservation(upload)
                else AiClient.Result.Err(getString(R.string.could_not_read_photo))
            // The close-out draft is based on the newly drafted text, or on what the user typed if
            // that draft failed.
            val text = (draft as? AiClient.Result.Ok)?.value?.observation ?: existing
            val closeDraft = close?.let {
                val after = File(cacheDir, "ai_guided_after_${System.currentTimeMillis()}.jpg")
                // upload is passed only if it exists, so a failed first copy still allows a
                // close-out draft from the after photo alone.
                if (PhotoUtil.writeScaledCopy(File(it), after, 1280, 85)) ai.draftCloseout(upload.takeIf { f -> f.exists() }, after, text)
                else AiClient.Result.Err(getString(R.string.could_not_read_photo))
            }
            runOnUiThread {
                // The activity may have closed during the calls; its views are then left alone.
                if (isDestroyed) return@runOnUiThread
                btn.isEnabled = true
                // The two drafts succeed or fail independently. Any success is applied, and only
                // the first error is shown.
                val errors = mutableListOf<String>()
                when (draft) {
                    is AiClient.Result.Ok -> {
                        // A successful draft overwrites the typed text and three spinners. Values
                        // not in the vocabulary leave their spinner unchanged, and further action
                        // is never touched.
                        findViewById<EditText>(R.id.etGuidedObservation).setText(draft.value.observation)
                        select(R.id.spGuidedElement, Vocab.ELEMENTS, draft.value.element)
                        select(R.id.spGuidedRisk, Vocab.RISKS, draft.value.risk)
                        select(R.id.spGuidedFinding, Vocab.FINDING_TYPES, draft.value.findingType)
                    }
                    is AiClient.Result.Err -> errors += draft.message
                }
                when (closeDraft) {
                    is AiClient.Result.Ok -> findViewById<EditText>(R.id.etGuidedCorrective).setText(closeDraft.value.correctiveAction)
                    is AiClient.Result.Err -> errors += closeDraft.message
                    null -> Unit
                }
                status.text = errors.firstOrNull() ?: getString(R.string.draft_ready)
            }
        }.start()
    }

    // ---------------- save and finish ---------------------------------------------------

    /** The last known fix, when location is already allowed; the finding saves without one. */
    private fun lastFix(): Pair<Double, Double>? {
        // No permission is requested here. Without the grant, the finding saves without
        // coordinates.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The most recent of the GPS and network fixes wins. A provider that throws or has no fix
        // is skipped.
        return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }?.let { it.latitude to it.longitude }
    }

    /** Saves the finding on the form; false (with a message) when it is incomplete or unsaved. */
    private fun saveFinding(): Boolean {
        val path = photoPath ?: run { Toast.makeText(this, R.string.guided_need_photo, Toast.LENGTH_LONG).show(); return false }
        val text = findViewById<EditText>(R.id.etGuidedObservation).text.toString().trim()
        if (text.isEmpty()) { Toast.makeText(this, R.string.guided_need_text, Toast.LENGTH_LONG).show(); return false }
        val closed = findViewById<CheckBox>(R.id.cbGuidedClosed).isChecked
        val corrective = findViewById<EditText>(R.id.etGuidedCorrective).text.toString().trim()
        // Checks run as photo, text, then corrective statement, and each failure returns before
        // anything is written.
        if (closed && corrective.isEmpty()) { Toast.makeText(this, R.string.obs_close_stmt_needed, Toast.LENGTH_LONG).show(); return false }

        val store = App.store(this)
        // One random id names the record and all of its photo files.
        val id = UUID.randomUUID().toString()
        val photoRel = "photos/$id.jpg"
        val target = store.photoFile(photoRel)
        // Copies the picked file into the store, passing App.photoStampOn along. A failure stops
        // the save before any record exists.
        if (!PhotoUtil.stagePhoto(File(path), target, App.photoStampOn(this))) {
            Toast.makeText(this, R.string.could_not_read_photo, Toast.LENGTH_LONG).show(); return false
        }
        // Watermark mode keeps the untouched original beside the marked copy.
        var origRel = ""
        // Copies the staged photo to the _orig file, then writes the watermarked version over the
        // main file from that copy.
        if (App.watermarkOn(this)) {
            val orig = store.photoFile("photos/${id}_orig.jpg")
            val marked = runCatching {
                target.copyTo(orig, overwrite = true)
                PhotoUtil.watermarkCopy(orig, target,
                    "${Dates.stampOf(System.currentTimeMillis())}  •  ${project.name}  •  Item #${project.nextItemNo}")
            }.getOrDefault(false)
            // If watermarking fails, the original is copied back over the main file and _orig is
            // removed, so photoOrigRel stays empty.
            if (marked) origRel = "photos/${id}_orig.jpg"
            else { runCatching { orig.copyTo(target, overwrite = true) }; runCatching { orig.delete() } }
        }
        var closeRel: String? = null
        // A closed finding with no close-out photo is allowed; closeRel then stays null.
        if (closed && closePhotoPath != null) {
            closeRel = "photos/${id}_close.jpg"
            // A close-out photo that cannot be copied stops the save, so the user can pick it
            // again.
            if (!PhotoUtil.stagePhoto(File(closePhotoPath!!), store.photoFile(closeRel), App.photoStampOn(this))) {
                Toast.makeText(this, R.string.could_not_read_photo, Toast.LENGTH_LONG).show(); return false
            }
        }
        val fix = lastFix()
        val obs = GuidedFlow.buildObservation(
            id = id, projectId = project.id,
            element = findViewById<Spinner>(R.id.spGuidedElement).selectedItem.toString(),
            findingType = findViewById<Spinner>(R.id.spGuidedFinding).selectedItem.toString(),
            risk = findViewById<Spinner>(R.id.spGuidedRisk).selectedItem.toString(),
            furtherAction = findViewById<Spinner>(R.id.spGuidedFurther).selectedItem.toString(),
            responsible = findViewById<EditText>(R.id.etGuidedResponsible).text.toString().trim(),
            targetDate = targetDate, observationText = text,
            photoRel = photoRel, photoOrigRel = origRel,
            gpsLat = fix?.first, gpsLng = fix?.second,
            correctiveAction = if (closed) corrective else null, closeoutPhotoRel = closeRel,
            reportTag = outputType, today = Dates.today(),
        )
        store.addObservation(obs)
        // Success is checked by looking the id up in the project's observations after adding.
        if (store.observationsOf(project.id).none { it.id == obs.id }) {
            Toast.makeText(this, R.string.obs_save_failed, Toast.LENGTH_LONG).show(); return false
        }
        // Mirroring and the session list update happen only once the record is confirmed.
        PhotoMirror.mirror(this, store, obs)
        sessionIds += obs.id
        // The confirmation names the built observation's item number and its report label.
        Toast.makeText(this, getString(R.string.obs_saved_in, obs.itemNo, getString(ObsForms.labelRes(obs.reportTag))), Toast.LENGTH_SHORT).show()
        return true
    }

    /** A finding still on the form is saved first; an incomplete one keeps the user here. */
    private fun finishSession() {
        // A form counts as pending once it has a photo or any non-blank text. A completely empty
        // form is dropped.
        val pending = photoPath != null || findViewById<EditText>(R.id.etGuidedObservation).text.isNotBlank()
        // A failed save, such as one with missing text, keeps the user here with the form intact.
        if (pending && !saveFinding()) return
        // The session ids go to the finish screen even when the list is empty, together with the
        // project id and output type.
        startActivity(Intent(this, GuidedFinishActivity::class.java)
            .putExtra(GuidedFinishActivity.EXTRA_PROJECT_ID, project.id)
            .putStringArrayListExtra(GuidedFinishActivity.EXTRA_SESSION_IDS, sessionIds)
            .putExtra(GuidedFinishActivity.EXTRA_OUTPUT_TYPE, outputType))
        finish()
    }
}
