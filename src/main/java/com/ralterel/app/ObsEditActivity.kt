/*
 * Shows one screen that either creates a new observation or edits the stored one whose id arrives
 * in the intent, filling the form from that record first. The opening photo and closeout photo
 * each come from a camera activity result or from a gallery pick copied into cache. Their paths,
 * held in fields, drive the image boxes, the action rows, AI drafting and saving. A baseline taken
 * after loading lets back-press detect unsaved edits, and the instance-state bundle carries the
 * form across recreation. Saving validates the form, copies the photos into store paths, applies
 * the closeout rules, writes the record and reads it back before the screen finishes.
 */
package com.ralterel.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.util.Calendar
import java.util.Locale

/** Add or edit a single observation. Photo required; AI/mic optional; GPS auto. */
class ObsEditActivity : BaseActivity() {

    /**
     * EXTRA_OBS_ID is the intent key for the id of the record to edit, and without it the screen
     * creates a new observation. REQ_LOC tags the location permission request so
     * onRequestPermissionsResult can match the answer.
     */
    companion object { const val EXTRA_OBS_ID = "obs_id"; private const val REQ_LOC = 42 }

    /**
     * Holds the stored record being edited, or null when creating. saveInner writes into this same
     * object and uses it to choose update over add.
     */
    private var editing: Observation? = null
    /**
     * Path of the opening photo currently shown, which may be a camera capture, a cache copy of a
     * gallery pick or the stored file. saveInner refuses to save while it is null.
     */
    private var openPhotoPath: String? = null
    private var closePhotoPath: String? = null
    /**
     * Holds the target date as yyyy-MM-dd text from the date picker, or empty when none is set.
     */
    private var targetDate = ""
    /**
     * Coordinates stay null until the record, a restored bundle or a last-known location supplies
     * them.
     */
    private var gpsLat: Double? = null
    private var gpsLng: Double? = null
    /**
     * Chooses which box a speech result is appended to: true for the close statement, false for
     * the observation. The mic buttons set it just before launching, and it is kept in the saved
     * state because the result can arrive after recreation.
     */
    private var speechTargetClose = false

    /**
     * The camera activity is expected to return the captured file path in the "photo_path" extra.
     * A cancel or a missing extra leaves the current photo unchanged.
     */
    private val openCameraLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK)
            res.data?.getStringExtra("photo_path")?.let { setOpenPhoto(it) }
    }
    /**
     * GetContent gives a content Uri, or null when the picker is dismissed. The Uri is copied into
     * cache first so the photo state always holds a plain file path.
     */
    private val openGalleryLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) copyPick(uri) { setOpenPhoto(it) }
    }
    private val closeCameraLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK)
            res.data?.getStringExtra("photo_path")?.let { setClosePhoto(it) }
    }
    private val closeGalleryLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) copyPick(uri) { setClosePhoto(it) }
    }
    /**
     * Handles recognizer results for both text boxes, and speechTargetClose decides which box
     * receives them.
     */
    private val speechLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK) {
            val list = res.data?.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS)
            SpeechInput.chooseText(list)?.let { text ->
                val target = findViewById<EditText>(if (speechTargetClose) R.id.etCloseStatement else R.id.etObservation)
                // Appends with one space, so existing "pipe leaking" plus spoken "near valve"
                // becomes "pipe leaking near valve". An empty box just receives the spoken text.
                val existing = target.text.toString().trim()
                target.setText(if (existing.isEmpty()) text else "$existing $text")
                // Moves the caret to the end so further typing continues after the inserted words.
                target.setSelection(target.text.length)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_obs_edit)

        // The adapter must be in place before the record is loaded, because the spinner selection
        // below needs its items.
        spinner(R.id.spFurther, Vocab.FURTHER_ACTION)
        // Remember responsibles: previous values autocomplete (editable per box).
        val mru = App.store(this).responsibleHistory()
        // The dropdown adapter is attached only when there is history, so a first-time user gets a
        // plain text box.
        if (mru.isNotEmpty()) (findViewById<AutoCompleteTextView>(R.id.etResponsible))
            .setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, mru))

        val id = intent.getStringExtra(EXTRA_OBS_ID)
        // An id that matches no stored observation leaves editing null, and the screen then
        // behaves as if creating a new one.
        editing = id?.let { App.store(this).observations.firstOrNull { o -> o.id == it } }
        editing?.let { obs ->
            findViewById<TextView>(R.id.tvHeading).text = getString(R.string.edit_obs_heading, obs.itemNo)
            findViewById<EditText>(R.id.etObservation).setText(obs.observationText)
            findViewById<EditText>(R.id.etCloseStatement).setText(obs.correctiveAction ?: "")
            findViewById<AutoCompleteTextView>(R.id.etResponsible).setText(obs.responsible)
            (findViewById<Spinner>(R.id.spFurther)).setSelection(Vocab.FURTHER_ACTION.indexOf(obs.furtherAction).coerceAtLeast(0))
            targetDate = obs.targetDate
            gpsLat = obs.gpsLat; gpsLng = obs.gpsLng
            val store = App.store(this)
            // The stored photo is shown only when its relative path is non-empty and the file
            // exists. Otherwise the box stays empty, and save is refused until a new photo is
            // chosen.
            store.photoFile(obs.photoRel).takeIf { obs.photoRel.isNotEmpty() && it.exists() }
                ?.let { setOpenPhoto(it.absolutePath) }
            (obs.closeoutPhotoRel?.takeIf { it.isNotBlank() }?.let { store.photoFile(it) })
                ?.takeIf { it.exists() }?.let { setClosePhoto(it.absolutePath) }
        }
        // Sets the date and location labels from the loaded values, or shows the unset texts for a
        // new record.
        updateTargetButton(); updateGpsLabel()

        // Open (hazard) photo — tap to view it, or to add one when empty.
        findViewById<ImageView>(R.id.ivPhoto).setOnClickListener { onPhotoBoxTap(false) }
        findViewById<TextView>(R.id.tvOpenCamHint).setOnClickListener { onPhotoBoxTap(false) }
        // Close photo — same behaviour.
        findViewById<ImageView>(R.id.ivPhotoClose).setOnClickListener { onPhotoBoxTap(true) }
        findViewById<TextView>(R.id.tvCloseCamHint).setOnClickListener { onPhotoBoxTap(true) }

        // A long press on a filled box offers a replacement. Returning false on an empty box
        // leaves handling to the tap, which already asks for a source.
        findViewById<ImageView>(R.id.ivPhoto).setOnLongClickListener { if (openPhotoPath != null) { choosePhotoSource(false); true } else false }
        findViewById<ImageView>(R.id.ivPhotoClose).setOnLongClickListener { if (closePhotoPath != null) { choosePhotoSource(true); true } else false }
        findViewById<Button>(R.id.btnRetakeOpen).setOnClickListener { choosePhotoSource(false) }
        findViewById<Button>(R.id.btnDeleteOpen).setOnClickListener { confirmDeletePhoto(false) }
        findViewById<Button>(R.id.btnRetakeClose).setOnClickListener { choosePhotoSource(true) }
        findViewById<Button>(R.id.btnDeleteClose).setOnClickListener { confirmDeletePhoto(true) }
        findViewById<Button>(R.id.btnAiGenerate).setOnClickListener { aiGenerate() }
        findViewById<Button>(R.id.btnManualWrite).setOnClickListener { manualWrite() }
        findViewById<Button>(R.id.btnMicOpen).setOnClickListener { speechTargetClose = false; startSpeech() }
        findViewById<Button>(R.id.btnMicClose).setOnClickListener { speechTargetClose = true; startSpeech() }
        // Both language buttons open the same picker, and refreshLangButtons hides the second one.
        findViewById<Button>(R.id.btnLangEn).setOnClickListener { pickVoiceLang() }
        findViewById<Button>(R.id.btnLangUr).setOnClickListener { pickVoiceLang() }
        refreshLangButtons()
        findViewById<Button>(R.id.btnTargetDate).setOnClickListener { pickTargetDate() }
        findViewById<Button>(R.id.btnSave).setOnClickListener { save() }

        captureInitial()
        // Restore runs after captureInitial so the dirty baseline stays the record as opened.
        // Edits made before recreation then still count as unsaved changes.
        if (savedInstanceState != null) restoreObsState(savedInstanceState)
        // Runs last so a last-known fix, when available, replaces coordinates from the stored
        // record or the restored bundle.
        grabLocation()
    }

    // Back with unsaved changes confirms first —
    // a stray hazard observation must not vanish silently.
    private var initialOpenText = ""; private var initialCloseText = ""
    /**
     * Baseline values that isDirty compares against, filled once by captureInitial.
     */
    private var initialResp = ""; private var initialFurther = 0
    private var initialTarget = ""; private var initialOpenPhoto: String? = null
    private var initialClosePhoto: String? = null

    /**
     * Reads the baseline from the views rather than from the record. This way it matches exactly
     * what is displayed, such as "" for a null corrective action, and it must run after loading
     * and spinner setup.
     */
    private fun captureInitial() {
        initialOpenText = findViewById<EditText>(R.id.etObservation).text.toString()
        initialCloseText = findViewById<EditText>(R.id.etCloseStatement).text.toString()
        initialResp = findViewById<AutoCompleteTextView>(R.id.etResponsible).text.toString()
        initialFurther = findViewById<Spinner>(R.id.spFurther).selectedItemPosition
        initialTarget = targetDate; initialOpenPhoto = openPhotoPath; initialClosePhoto = closePhotoPath
    }

    /**
     * Photos are compared by path, so choosing a different file or deleting one counts as a
     * change. GPS is not compared, so a location update alone never triggers the discard prompt.
     */
    private fun isDirty(): Boolean =
        findViewById<EditText>(R.id.etObservation).text.toString() != initialOpenText ||
            findViewById<EditText>(R.id.etCloseStatement).text.toString() != initialCloseText ||
            findViewById<AutoCompleteTextView>(R.id.etResponsible).text.toString() != initialResp ||
            findViewById<Spinner>(R.id.spFurther).selectedItemPosition != initialFurther ||
            targetDate != initialTarget || openPhotoPath != initialOpenPhoto ||
            closePhotoPath != initialClosePhoto

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // When there are edits, only the dialog's discard button calls super and leaves without
        // saving. The keep button just closes the dialog.
        if (isDirty()) {
            android.app.AlertDialog.Builder(this).setTitle(R.string.discard_title)
                .setMessage(R.string.discard_body)
                .setPositiveButton(R.string.discard_btn) { _, _ -> super.onBackPressed() }
                .setNegativeButton(R.string.guided_keep_btn, null).show()
        } else super.onBackPressed()
    }

    /**
     * Stores the current form under "o_"-prefixed keys so restoreObsState can rebuild the same
     * screen.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("o_open_text", findViewById<EditText>(R.id.etObservation).text.toString())
        outState.putString("o_close_text", findViewById<EditText>(R.id.etCloseStatement).text.toString())
        outState.putString("o_resp", findViewById<AutoCompleteTextView>(R.id.etResponsible).text.toString())
        outState.putInt("o_further", findViewById<Spinner>(R.id.spFurther).selectedItemPosition)
        outState.putString("o_target", targetDate)
        outState.putString("o_open_photo", openPhotoPath)
        outState.putString("o_close_photo", closePhotoPath)
        outState.putBoolean("o_speech_close", speechTargetClose)
        // Coordinates are written only when present, since a Bundle double cannot hold null.
        // Restore tells an absent key from 0.0 with containsKey.
        gpsLat?.let { outState.putDouble("o_gps_lat", it) }
        gpsLng?.let { outState.putDouble("o_gps_lng", it) }
    }
    /**
     * Overwrites the loaded form with the saved values and then refreshes the derived labels.
     */
    private fun restoreObsState(s: Bundle) {
        findViewById<EditText>(R.id.etObservation).setText(s.getString("o_open_text") ?: "")
        findViewById<EditText>(R.id.etCloseStatement).setText(s.getString("o_close_text") ?: "")
        findViewById<AutoCompleteTextView>(R.id.etResponsible).setText(s.getString("o_resp") ?: "")
        // Falls back to position 0 when the key is missing.
        findViewById<Spinner>(R.id.spFurther).setSelection(s.getInt("o_further", 0))
        // Keeps the loaded date when the bundle has no date entry.
        targetDate = s.getString("o_target") ?: targetDate
        if (s.containsKey("o_gps_lat")) gpsLat = s.getDouble("o_gps_lat")
        if (s.containsKey("o_gps_lng")) gpsLng = s.getDouble("o_gps_lng")
        speechTargetClose = s.getBoolean("o_speech_close")
        // A saved path is re-applied only if its file still exists, since cache copies may have
        // been removed in between.
        s.getString("o_open_photo")?.takeIf { File(it).exists() }?.let { setOpenPhoto(it) }
        s.getString("o_close_photo")?.takeIf { File(it).exists() }?.let { setClosePhoto(it) }
        updateTargetButton(); updateGpsLabel()
    }

    /**
     * Fills the spinner with the given list using the platform's one-line dropdown layout, and
     * returns it.
     */
    private fun spinner(id: Int, items: List<String>): Spinner {
        val sp = findViewById<Spinner>(id)
        sp.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, items)
        return sp
    }

    /** Copy a picked document to a sandbox temp path the app owns, then use it. */
    private fun copyPick(uri: Uri, onCopied: (String) -> Unit) {
        val dir = File(cacheDir, "captures").also { it.mkdirs() }
        // The millisecond timestamp keeps each pick in its own file, so a later pick does not
        // overwrite an earlier one still in use.
        val dest = File(dir, "pick_${System.currentTimeMillis()}.jpg")
        runCatching {
            contentResolver.openInputStream(uri)?.use { i -> dest.outputStream().use { o -> i.copyTo(o) } }
            onCopied(dest.absolutePath)
        }
            .onFailure { Toast.makeText(this, R.string.could_not_read_photo, Toast.LENGTH_LONG).show() }
    }

    /**
     * Records the path, shows the decoded image (900 is passed to decodeUpright), hides the
     * empty-box hint and refreshes the action row.
     */
    private fun setOpenPhoto(path: String) {
        openPhotoPath = path
        findViewById<ImageView>(R.id.ivPhoto).setImageBitmap(PhotoUtil.decodeUpright(File(path), 900))
        findViewById<TextView>(R.id.tvOpenCamHint).visibility = View.GONE
        updatePhotoButtons()
    }
    private fun setClosePhoto(path: String) {
        closePhotoPath = path
        // A new closeout photo cancels any earlier deletion, so save takes the staging branch
        // instead of clearing the closeout.
        closePhotoDeleted = false
        findViewById<ImageView>(R.id.ivPhotoClose).setImageBitmap(PhotoUtil.decodeUpright(File(path), 900))
        findViewById<TextView>(R.id.tvCloseCamHint).visibility = View.GONE
        updatePhotoButtons()
    }

    /**
     * Checks the file on disk, not just a non-null path, so a path to a vanished file hides the
     * action row.
     */
    private fun hasPhoto(close: Boolean): Boolean =
        (if (close) closePhotoPath else openPhotoPath)?.let { File(it).exists() } == true

    /** Show the photo action row only when a photo is attached. */
    private fun updatePhotoButtons() {
        findViewById<View>(R.id.rowOpenPhotoActions).visibility = if (hasPhoto(false)) View.VISIBLE else View.GONE
        findViewById<View>(R.id.rowClosePhotoActions).visibility = if (hasPhoto(true)) View.VISIBLE else View.GONE
    }

    /**
     * Set only when a closeout photo is removed from a record already "Closed". saveInner then
     * drops closeoutPhotoRel, and setClosePhoto resets this flag.
     */
    private var closePhotoDeleted = false

    private fun confirmDeletePhoto(close: Boolean) {
        android.app.AlertDialog.Builder(this)
            .setTitle(R.string.obs_photo_delete_title)
            .setMessage(R.string.obs_photo_delete_body)
            .setPositiveButton(R.string.delete) { _, _ -> clearPhoto(close) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Clears only the in-memory path and the image view, and the file on disk is not touched here.
     * Removing the opening photo makes save refuse until a new one is chosen.
     */
    private fun clearPhoto(close: Boolean) {
        if (close) {
            closePhotoPath = null
            // Remember that a closed item lost its closeout evidence.
            if (editing?.status == "Closed") closePhotoDeleted = true
            findViewById<ImageView>(R.id.ivPhotoClose).setImageDrawable(null)
            findViewById<TextView>(R.id.tvCloseCamHint).visibility = View.VISIBLE
        } else {
            openPhotoPath = null
            findViewById<ImageView>(R.id.ivPhoto).setImageDrawable(null)
            findViewById<TextView>(R.id.tvOpenCamHint).visibility = View.VISIBLE
        }
        updatePhotoButtons()
    }

    /**
     * A filled box opens the viewer, and an empty one opens the source dialog.
     */
    private fun onPhotoBoxTap(close: Boolean) {
        val path = if (close) closePhotoPath else openPhotoPath
        val file = path?.let { java.io.File(it) }
        if (file != null && file.exists()) {
            val obs = editing
            if (close) {
                // When editing, the share name and caption carry the item number. A new
                // observation gets generic names.
                val fileName = obs?.let { "RalteRel_item${it.itemNo}_after.jpg" } ?: "RalteRel_closeout.jpg"
                val caption = obs?.let { "Item #${it.itemNo} — ${getString(R.string.closeout_photo_label)}" }
                    ?: getString(R.string.closeout_photo_label)
                PhotoViewActivity.open(this, file, fileName, caption)
            } else {
                val fileName = obs?.let { "RalteRel_item${it.itemNo}_before.jpg" } ?: "RalteRel_photo.jpg"
                val caption = obs?.let { "Item #${it.itemNo}" } ?: ""
                PhotoViewActivity.open(this, file, fileName, caption)
            }
        } else {
            choosePhotoSource(close)
        }
    }

    /**
     * Item 0 is the camera and any other item is the gallery. Each box has its own launcher, so a
     * result lands in the right box without extra state.
     */
    private fun choosePhotoSource(close: Boolean) {
        android.app.AlertDialog.Builder(this)
            .setTitle(R.string.obs_photo_add_title)
            .setItems(arrayOf(getString(R.string.btn_take_photo), getString(R.string.btn_gallery))) { _, which ->
                if (which == 0) {
                    val intent = android.content.Intent(this, CameraActivity::class.java)
                    if (close) closeCameraLauncher.launch(intent) else openCameraLauncher.launch(intent)
                } else {
                    if (close) closeGalleryLauncher.launch("image/*") else openGalleryLauncher.launch("image/*")
                }
            }
            .show()
    }

    /**
     * AI drafting runs on whatever is filled: an opening photo → Finding /
     * Recommendation; a closeout photo (with or without an opening one) →
     * Close-out statement, using the opening photo when present as "before".
     * Both photos can be drafted by the same button.
     */
    private fun aiGenerate() {
        // The paths are read on the UI thread before the worker starts. Later changes to the boxes
        // do not affect the running drafts.
        val open = openPhotoPath
        val close = closePhotoPath
        if (open == null && close == null) {
            Toast.makeText(this, R.string.obs_ai_no_photos, Toast.LENGTH_LONG).show()
            return
        }
        // A null token becomes "". Drafting is refused only when the token is empty and aiUsable
        // also says no.
        val token = App.token(this) ?: ""
        if (token.isEmpty() && !App.aiUsable(this)) { Toast.makeText(this, getString(R.string.ai_no_token_obs), Toast.LENGTH_LONG).show(); return }
        val tv = findViewById<TextView>(R.id.tvAiStatus)
        val btn = findViewById<Button>(R.id.btnAiGenerate)
        // Disables the button so a second tap cannot start a parallel draft before this one posts
        // its result.
        btn.isEnabled = false; tv.text = getString(R.string.ai_reading_photo); AiReplyView.clear(tv)
        // Read here because views must not be touched from the worker. It serves as the closeout
        // context when step 1 yields no new text.
        val existing = findViewById<EditText>(R.id.etObservation).text.toString().trim()

        Thread {
            var newOpen: String? = null
            var newClose: String? = null
            // Defaults to true so the unconfirmed note appears only when a closeout draft reports
            // false.
            var closeConfirmed = true
            // Only the first error is kept, so a step 2 failure never hides a step 1 failure.
            var firstErr: AiClient.Result.Err? = null
            val skipped = mutableListOf<String>()

            // Step 1 — the hazard (opening) photo → Finding / Recommendation.
            if (open != null) {
                // The scaled copy goes to a timestamped cache file, with 1280 and 85 passed to
                // writeScaledCopy.
                val upload = File(cacheDir, "ai_obs_open_${System.currentTimeMillis()}.jpg")
                val outcome = if (!PhotoUtil.writeScaledCopy(File(open), upload, 1280, 85))
                    // If the copy cannot be written, the step becomes an Err without any network
                    // call.
                    AiClient.Result.Err("Could not read the photo file.")
                else AiClient(token).draftObservation(upload)
                when (outcome) {
                    is AiClient.Result.Ok -> newOpen = outcome.value.observation
                    is AiClient.Result.Err -> firstErr = firstErr ?: outcome
                }
            } else skipped += getString(R.string.obs_ai_skip_open)

            // Step 2 — the closeout photo (with the opening photo as Before reference when present) → Close-out statement.
            if (close != null) {
                val upload = File(cacheDir, "ai_obs_after_${System.currentTimeMillis()}.jpg")
                val afterOk = PhotoUtil.writeScaledCopy(File(close), upload, 1280, 85)
                // The before image is optional. If the opening photo cannot be scaled, it stays
                // null and the closeout is still drafted from the after photo alone.
                var before: File? = null
                if (open != null) {
                    before = File(cacheDir, "ai_obs_before_${System.currentTimeMillis()}.jpg")
                        .takeIf { PhotoUtil.writeScaledCopy(File(open), it, 1280, 85) }
                }
                val outcome = if (!afterOk) AiClient.Result.Err("Could not read the photo file.")
                else AiClient(token).draftCloseout(before, upload, newOpen ?: existing)
                when (outcome) {
                    is AiClient.Result.Ok -> { newClose = outcome.value.correctiveAction; closeConfirmed = outcome.value.confirmed }
                    is AiClient.Result.Err -> firstErr = firstErr ?: outcome
                }
            } else skipped += getString(R.string.obs_ai_skip_close)

            // A box is overwritten only by a step that succeeded. For example, if the opening
            // draft succeeds and the closeout fails, the observation is replaced, the close
            // statement is kept, and the status shows the error.
            runOnUiThread {
                btn.isEnabled = true
                newOpen?.let { findViewById<EditText>(R.id.etObservation).setText(it) }
                newClose?.let { findViewById<EditText>(R.id.etCloseStatement).setText(it) }
                firstErr?.let { tv.text = it.message; AiReplyView.show(tv, it) }
                    ?: run {
                        // With only an opening photo, the status reads the draft-ready line
                        // followed by the skipped-closeout note.
                        val parts = mutableListOf(getString(R.string.draft_ready))
                        if (newClose != null && !closeConfirmed) parts += getString(R.string.ai_draft_unconfirmed_confirm)
                        parts += skipped
                        tv.text = parts.joinToString("\n")
                    }
            }
        }.start()
    }

    /** Keyboard always writable — focus + real keyboard; routes to close statement when that's what's empty. */
    private fun manualWrite() {
        val openBox = findViewById<EditText>(R.id.etObservation)
        val closeBox = findViewById<EditText>(R.id.etCloseStatement)
        var target = openBox
        if (openBox.text.toString().isNotBlank() && closePhotoPath != null && closeBox.text.toString().isBlank()) {
            target = closeBox // guided close-out: field this draft belongs to is empty
        }
        target.requestFocus(); target.setSelection(target.text.length)
        (getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager)
            .showSoftInput(target, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Delegates to the settings, which turn "auto" into a concrete language code.
     */
    private fun voiceLangCode(): String = App.uiSettings(this).effectiveVoiceLang()

    /**
     * Any code other than the three listed shows as "EN".
     */
    private fun shortLang(code: String): String = when (code) {
        "ur" -> "اردو"; "hi" -> "हिन्दी"; "ar" -> "العربية"; else -> "EN"
    }

    /** Tap → dialog to change which language the linked mic listens in (persistent). */
    private fun pickVoiceLang() {
        // "auto" is prepended, so index 0 means follow. A stored value not in the list preselects
        // index 0.
        val codes = listOf("auto") + I18n.LANGS
        val labels = codes.map { if (it == "auto") getString(R.string.voice_follow) else I18n.langName(it) }
        val current = codes.indexOf(App.uiSettings(this).voiceLang).coerceAtLeast(0)
        android.app.AlertDialog.Builder(this)
            .setTitle(R.string.set_voice_label)
            .setSingleChoiceItems(labels.toTypedArray(), current) { dialog, which ->
                val s = App.uiSettings(this)
                // Saves a copy of the settings with only voiceLang changed. The button label
                // refreshes at once, before the dialog closes.
                App.setUiSettings(this, s.copy(voiceLang = codes[which]))
                refreshLangButtons()
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun refreshLangButtons() {
        val s = App.uiSettings(this)
        val eff = s.effectiveVoiceLang()
        // Follow mode shows "Auto · " plus the language it currently resolves to.
        findViewById<Button>(R.id.btnLangEn).text =
            if (s.voiceLang == "auto") "🎤 Auto · ${shortLang(eff)}" else "🎤 ${shortLang(eff)}"
        findViewById<Button>(R.id.btnLangUr).visibility = View.GONE // kept in layout, hidden
    }

    /**
     * Launching throws when no app handles the recognizer intent. Any exception here becomes the
     * no-speech-service toast.
     */
    private fun startSpeech() {
        // Native recognition UI.
        try { speechLauncher.launch(SpeechInput.buildIntent(voiceLangCode())) }
        catch (e: Exception) { Toast.makeText(this, R.string.no_speech_service, Toast.LENGTH_LONG).show() }
    }

    private fun pickTargetDate() {
        val c = Calendar.getInstance()
        // Picker months are zero-based, hence m + 1, so index 0 is written as "01". Locale.ROOT
        // keeps ASCII digits on any device locale. The dialog always opens on today.
        DatePickerDialog(this, { _, y, m, d ->
            targetDate = "%04d-%02d-%02d".format(Locale.ROOT, y, m + 1, d); updateTargetButton()
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
    }
    /**
     * An empty date shows the "Set date" label.
     */
    private fun updateTargetButton() { findViewById<Button>(R.id.btnTargetDate).text = targetDate.ifEmpty { "Set date" } }

    /**
     * Without permission it only asks and returns, and the permission callback calls this method
     * again after a grant.
     */
    private fun grabLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQ_LOC); return
        }
        runCatching {
            val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Takes the cached fixes of the GPS and network providers, ignores providers that
            // throw, and keeps the newest by time. No fresh fix is requested, so nothing changes
            // when neither provider has one cached.
            val best = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
                .maxByOrNull { it.time }
            best?.let { gpsLat = it.latitude; gpsLng = it.longitude; updateGpsLabel() }
        }
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Retries only on a grant. A denial leaves the "No location yet" label.
        if (requestCode == REQ_LOC && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) grabLocation()
    }
    private fun updateGpsLabel() {
        val tv = findViewById<TextView>(R.id.tvGps)
        // Shows coordinates to five decimal places.
        tv.text = gpsLat?.let { "📍 Location captured: %.5f, %.5f".format(it, gpsLng) }
            ?: "📍 No location yet (needs GPS permission/signal) — the observation still saves."
        tv.visibility = View.VISIBLE
    }

    /**
     * A save failure here can only ever surface as this one toast — every
     * throw is contained below, and the row is re-read from the store
     * afterwards so the caller never trusts a write it can't see.
     */
    private fun save() {
        // Any Throwable from saveInner, including from the store, ends as the save-failed toast,
        // and the screen stays open.
        try { saveInner() } catch (t: Throwable) {
            runCatching { Toast.makeText(this, R.string.obs_save_failed, Toast.LENGTH_LONG).show() }
        }
    }

    /**
     * Checks run in order: project, observation text, opening photo, then a close statement when a
     * closeout photo exists. Each failure toasts and returns before anything is written.
     */
    private fun saveInner() {
        val project = App.activeProject(this) ?: run {
            Toast.makeText(this, "Create a project first", Toast.LENGTH_LONG).show(); return }
        val obsText = findViewById<EditText>(R.id.etObservation).text.toString().trim()
        if (obsText.isEmpty()) { Toast.makeText(this, "Write the observation (or draft it with AI / mic)", Toast.LENGTH_LONG).show(); return }
        val path = openPhotoPath ?: run { Toast.makeText(this, "A photo is required for an observation", Toast.LENGTH_LONG).show(); return }
        val closeText = findViewById<EditText>(R.id.etCloseStatement).text.toString().trim()
        if (closePhotoPath != null && closeText.isEmpty()) { Toast.makeText(this, R.string.obs_close_stmt_needed, Toast.LENGTH_LONG).show(); return }
        val store = App.store(this)
        // A new observation gets the active project's id and the "SAFETY_OBS" tag. An existing
        // record is changed in place.
        val obs = editing ?: Observation(projectId = project.id).also { it.reportTag = "SAFETY_OBS" }
        obs.observationText = obsText
        obs.furtherAction = findViewById<Spinner>(R.id.spFurther).selectedItem.toString()
        obs.responsible = findViewById<AutoCompleteTextView>(R.id.etResponsible).text.toString().trim()
        obs.targetDate = targetDate; obs.gpsLat = gpsLat; obs.gpsLng = gpsLng
        // The opening photo is copied to photos/<id>.jpg, with the stamp setting passed through.
        val target = store.photoFile("photos/${obs.id}.jpg")
        if (!PhotoUtil.stagePhoto(File(path), target, App.photoStampOn(this))) {
            Toast.makeText(this, R.string.could_not_read_photo, Toast.LENGTH_LONG).show(); return
        }
        // Set only after staging succeeded, so the record never points at a file that was not
        // written.
        obs.photoRel = "photos/${obs.id}.jpg"
        // Watermark mode: keep the untouched original, watermark the stored copy.
        if (App.watermarkOn(this) && editing == null) {
            val orig = store.photoFile("photos/${obs.id}_orig.jpg")
            val watermarked = runCatching {
                target.copyTo(orig, overwrite = true)
                PhotoUtil.watermarkCopy(orig, target, "${Dates.stampOf(obs.createdAt)}  •  ${project.name}  •  Item #${project.nextItemNo}")
            }.getOrDefault(false)
            if (watermarked) obs.photoOrigRel = "photos/${obs.id}_orig.jpg"
            else { // watermark failed — stored copy must stay intact, never lose the capture
                runCatching { orig.copyTo(target, overwrite = true) }
                runCatching { orig.delete() }
            }
        }

        // Optional closeout photo: same staging, then follow the Open↔Closed rules.
        if (closePhotoPath != null) {
            val ctarget = store.photoFile("photos/${obs.id}_close.jpg")
            if (!PhotoUtil.stagePhoto(File(closePhotoPath!!), ctarget, App.photoStampOn(this))) {
                Toast.makeText(this, R.string.could_not_read_photo, Toast.LENGTH_LONG).show(); return
            }
            // A record already closed with its closeout at this exact path only has its statement
            // updated. Any other case goes through applyCloseout with today's date.
            val alreadyClosed = obs.status == "Closed" && obs.closeoutPhotoRel == "photos/${obs.id}_close.jpg"
            if (alreadyClosed) obs.correctiveAction = closeText
            else GuidedFlow.applyCloseout(obs, closeText, "photos/${obs.id}_close.jpg", Dates.today())
        } else if (closePhotoDeleted && obs.status == "Closed") {
            // User deleted the closeout evidence: drop the closeout photo.
            obs.closeoutPhotoRel = null
            // A blank statement keeps the earlier corrective action.
            if (closeText.isNotEmpty()) obs.correctiveAction = closeText
        } else if (obs.status == "Closed" && closeText.isNotEmpty()) {
            // Covers editing a closed record without touching its photos. A blank box leaves the
            // stored statement as it was.
            obs.correctiveAction = closeText
        }

        // Adds or updates depending on whether the screen was opened for an existing record.
        if (editing == null) store.addObservation(obs) else store.update(obs)
        // The store must read this record back.
        if (store.observationsOf(project.id).none { it.id == obs.id }) {
            // The screen stays open after this toast, so the typed content is not lost and the
            // user can retry.
            Toast.makeText(this, R.string.obs_save_failed, Toast.LENGTH_LONG).show(); return
        }
        // Runs only after the read-back has confirmed the record.
        PhotoMirror.mirror(this, store, obs)
        Toast.makeText(this, getString(R.string.obs_saved_in, obs.itemNo, getString(ObsForms.labelRes(obs.reportTag))), Toast.LENGTH_LONG).show()
        // Finishing returns to the calling screen, and the success toast names the saved item and
        // its form label.
        finish()
    }
}
