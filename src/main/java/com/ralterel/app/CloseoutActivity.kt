/*
 * Loads one observation by the id passed in the intent and lets the user close it out. The screen
 * has two photo slots. The BEFORE photo is read from the store and rewritten in place through
 * ObsPhotos, store.update and PhotoMirror. The AFTER photo exists only as a local path in
 * afterPath until the close is confirmed. Camera and gallery results arrive through four
 * activity-result launchers, and gallery picks are first copied into cache/captures so later steps
 * work on a file path. The AI draft runs on a background thread and only fills the
 * corrective-action field; confirmClose stages the AFTER photo, applies the close, saves, mirrors
 * and finishes.
 */
package com.ralterel.app

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File

/**
 * Closes out an open observation, found by [EXTRA_OBS_ID].
 *
 * Shows the original item with its BEFORE photo (view, save, replace, delete),
 * takes a close-out photo from the camera or the gallery, can draft the
 * corrective action with AI, and records the close through
 * [GuidedFlow.applyCloseout].
 */
class CloseoutActivity : BaseActivity() {

    companion object {
        /**
         * Intent key for the observation id; onCreate compares its value with the id of each
         * observation in the store.
         */
        const val EXTRA_OBS_ID   = "obs_id"
    }

    /**
     * Set once in onCreate. Each handler still returns early when it is null.
     */
    private var obs: Observation? = null
    /**
     * Path of the current close-out photo: either the path the camera returned or a cache copy of
     * a gallery pick. It is not written into the observation until confirmClose stages it.
     */
    private var afterPath: String? = null

    /**
     * The AFTER photo is set only on RESULT_OK with a path extra, so a cancelled capture keeps the
     * current photo.
     */
    private val cameraLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == RESULT_OK) res.data?.getStringExtra(CameraActivity.EXTRA_PHOTO_PATH)?.let { setAfter(it) }
    }
    private val galleryLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        // Gallery content URIs are copied into cacheDir/captures so that setAfter and confirmClose
        // can treat the pick like a camera file.
        val out = File(cacheDir, "captures").apply { mkdirs() }
        // The millisecond timestamp gives each pick its own name, for example
        // pick_1700000000000.jpg.
        val dst = File(out, "pick_${System.currentTimeMillis()}.jpg")
        // runCatching covers both the copy and setAfter's decode, so any exception from either
        // ends in the toast instead of a crash.
        runCatching {
            contentResolver.openInputStream(uri)?.use { i ->
                dst.outputStream().use { i.copyTo(it) }
            }
            setAfter(dst.absolutePath)
        }.onFailure {
            Toast.makeText(this, "Could not read that photo", Toast.LENGTH_LONG).show()
        }
    }

    /** Camera result for replacing the BEFORE photo. */
    private val beforeCameraLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == RESULT_OK) {
            // Unlike the AFTER launcher, this result goes to applyBeforeReplace, which writes
            // straight into the stored observation.
            res.data?.getStringExtra(CameraActivity.EXTRA_PHOTO_PATH)?.let { applyBeforeReplace(it) }
        }
    }

    /** Gallery pick for replacing the BEFORE photo; the picked image is copied
     *  into the cache first. */
    private val beforeGalleryLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        // Same cache copy as the AFTER gallery pick, for the same reason.
        val out = File(cacheDir, "captures").apply { mkdirs() }
        val dst = File(out, "pick_${System.currentTimeMillis()}.jpg")
        runCatching {
            contentResolver.openInputStream(uri)?.use { i -> dst.outputStream().use { i.copyTo(it) } }
            // Runs inside runCatching, so a throw during staging also shows the could-not-read
            // toast.
            applyBeforeReplace(dst.absolutePath)
        }.onFailure {
            Toast.makeText(this, R.string.could_not_read_photo, Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_closeout)

        val existingId = intent.getStringExtra(EXTRA_OBS_ID)
        val store = App.store(this)
        obs = store.observations.find { it.id == existingId }
        val o = obs
        // With no matching observation, the screen shows a toast and finishes. The return keeps
        // every listener below from being wired.
        if (o == null) {
            Toast.makeText(this, R.string.observation_not_found, Toast.LENGTH_LONG).show()
            finish()
            return
        }

        findViewById<TextView>(R.id.tvHeading).text = getString(R.string.closeout_item_heading, o.itemNo)
        findViewById<TextView>(R.id.tvOriginal).text =
            getString(R.string.closeout_original_label) + "\n" + o.observationText

        // BEFORE photo with its view / save / replace / delete actions.
        renderBefore()
        findViewById<ImageView>(R.id.ivBefore).setOnClickListener {
            // beforeFile is read again on each tap, so a photo deleted meanwhile makes the tap do
            // nothing.
            val f = beforeFile() ?: return@setOnClickListener
            // The export name is built from the item number, so item 7 gives
            // RalteRel_item7_before.jpg.
            PhotoViewActivity.open(this, f,
                "RalteRel_item${o.itemNo}_before.jpg",
                "Item #${o.itemNo} — ${getString(R.string.detail_photo_label)}")
        }
        findViewById<Button>(R.id.btnSaveBefore).setOnClickListener {
            val f = beforeFile() ?: return@setOnClickListener
            // saveToGallery's boolean result picks the success or failure toast.
            val ok = PhotoActions.saveToGallery(this, f, "RalteRel_item${o.itemNo}_before.jpg")
            Toast.makeText(this, if (ok) R.string.photo_saved_gallery else R.string.photo_save_failed,
                Toast.LENGTH_LONG).show()
        }
        findViewById<Button>(R.id.btnReplaceBefore).setOnClickListener { chooseBeforeReplaceSource() }
        findViewById<Button>(R.id.btnDeleteBefore).setOnClickListener { confirmBeforeDelete() }

        findViewById<Button>(R.id.btnTakeAfter).setOnClickListener {
            cameraLauncher.launch(Intent(this, CameraActivity::class.java))
        }
        findViewById<Button>(R.id.btnPickAfter).setOnClickListener {
            galleryLauncher.launch("image/*")
        }
        // Tap-for-full-screen and Save to gallery on the AFTER photo.
        findViewById<ImageView>(R.id.ivAfter).setOnClickListener {
            val p = afterPath ?: return@setOnClickListener
            // The existence check covers a cache copy that has been removed since it was picked.
            val f = File(p); if (!f.exists()) return@setOnClickListener
            PhotoViewActivity.open(this, f,
                "RalteRel_item${o.itemNo}_after.jpg",
                "Item #${o.itemNo} — ${getString(R.string.closeout_photo_label)}")
        }
        findViewById<Button>(R.id.btnSaveAfter).setOnClickListener {
            val p = afterPath ?: return@setOnClickListener
            // Uses the same naming as BEFORE with an _after suffix, for example
            // RalteRel_item7_after.jpg.
            val ok = PhotoActions.saveToGallery(this, File(p), "RalteRel_item${o.itemNo}_after.jpg")
            Toast.makeText(this, if (ok) R.string.photo_saved_gallery else R.string.photo_save_failed,
                Toast.LENGTH_LONG).show()
        }
        findViewById<Button>(R.id.btnRemoveAfter).setOnClickListener {
            // Only forgets the path and hides the row; the picked or captured file stays on disk.
            clearAfter()
        }
        findViewById<Button>(R.id.btnAiClose).setOnClickListener { aiDraft() }
        findViewById<Button>(R.id.btnConfirmClose).setOnClickListener { confirmClose() }
    }

    /**
     * Records the path that confirmClose will stage, then decodes it for display with 900, the
     * same value renderBefore uses.
     */
    private fun setAfter(path: String) {
        afterPath = path
        findViewById<ImageView>(R.id.ivAfter).setImageBitmap(PhotoUtil.decodeUpright(File(path), 900))
        // The actions row stays hidden until a photo is set.
        findViewById<View>(R.id.llAfterActions).visibility = View.VISIBLE
    }

    /**
     * Reverses setAfter, so confirmClose and the AI draft again ask for a photo first.
     */
    private fun clearAfter() {
        afterPath = null
        findViewById<ImageView>(R.id.ivAfter).setImageBitmap(null)
        findViewById<View>(R.id.llAfterActions).visibility = View.GONE
    }

    /** The BEFORE-photo file: the promoted photo-of-record first, the original
     *  as fallback. Null when neither exists. */
    private fun beforeFile(): File? {
        val o = obs ?: return null
        val store = App.store(this)
        // false is the flag that every BEFORE-photo call in this class passes to ObsPhotos and
        // PhotoMirror.
        ObsPhotos.fileOf(store, o, false)?.let { return it }   // promoted photo-of-record first
        // A blank photoOrigRel means there is no fallback, so the result is null.
        val orig = o.photoOrigRel.takeIf { it.isNotBlank() } ?: return null
        val f = store.photoFile(orig)
        // A null lookup and a missing file both give null, which renderBefore turns into an empty
        // frame with no actions row.
        return if (f != null && f.exists()) f else null
    }

    /** Re-render the BEFORE frame and its actions-row visibility, so the row is
     *  hidden when no photo exists. */
    private fun renderBefore() {
        val f = beforeFile()
        findViewById<ImageView>(R.id.ivBefore).setImageBitmap(
            if (f != null) PhotoUtil.decodeUpright(f, 900) else null)
        findViewById<View>(R.id.llBeforeActions).visibility =
            if (f != null) View.VISIBLE else View.GONE
    }

    /** "Take a photo" / "Pick from gallery" sheet for the BEFORE photo. */
    private fun chooseBeforeReplaceSource() {
        AlertDialog.Builder(this)
            .setTitle(R.string.photo_replace)
            .setItems(arrayOf(getString(R.string.btn_take_photo), getString(R.string.btn_gallery))) { _, which ->
                if (which == 0) beforeCameraLauncher.launch(Intent(this, CameraActivity::class.java))
                else            beforeGalleryLauncher.launch("image/*")
            }
            .show()
    }

    /** Stage [srcPath] as the replacement BEFORE photo (with the user's stamp
     *  setting), persist, refresh the mirror and re-render only the BEFORE frame. */
    private fun applyBeforeReplace(srcPath: String) {
        val o = obs ?: return
        val store = App.store(this)
        // Stamping follows the user's setting. A false result stops before anything is saved or
        // mirrored.
        val ok = ObsPhotos.stageReplace(store, o, false, srcPath, App.photoStampOn(this))
        if (!ok) { Toast.makeText(this, R.string.could_not_read_photo, Toast.LENGTH_LONG).show(); return }
        // stageReplace changes the observation in memory; update persists it before the mirror is
        // refreshed from the store.
        store.update(o)
        PhotoMirror.refresh(this, store, o, false)
        Toast.makeText(this, R.string.photo_replaced, Toast.LENGTH_SHORT).show()
        // Only the BEFORE frame is redrawn, so the AFTER photo and the typed corrective action are
        // kept.
        renderBefore()
    }

    /** Asks before deleting the BEFORE photo. */
    private fun confirmBeforeDelete() {
        AlertDialog.Builder(this)
            .setTitle(R.string.photo_delete_title)
            .setMessage(R.string.photo_delete_body)
            .setPositiveButton(R.string.delete) { _, _ -> applyBeforeDelete() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun applyBeforeDelete() {
        val o = obs ?: return
        val store = App.store(this)
        // Clears the observation's BEFORE photo, persists the change, drops the mirrored copy,
        // then redraws so the frame shows the deletion.
        ObsPhotos.clearPhoto(store, o, false)
        store.update(o)
        PhotoMirror.remove(this, o, false)
        Toast.makeText(this, R.string.photo_deleted, Toast.LENGTH_SHORT).show()
        renderBefore()
    }

    /** Drafts the corrective action with AI from the close-out photo (and the
     *  BEFORE photo when there is one) and fills it in for the user to edit. The
     *  status line tells whether the fix was confirmed. */
    private fun aiDraft() {
        val o = obs ?: return
        val acf = afterPath ?: run {
            Toast.makeText(this, "Take or pick the close-out photo first", Toast.LENGTH_LONG).show(); return
        }
        // A missing token becomes an empty string. The draft still proceeds when aiUsable is true,
        // and AiClient is then built with that empty string.
        val token: String = App.token(this) ?: ""
        if (token.isEmpty() && !App.aiUsable(this)) {
            Toast.makeText(this, getString(R.string.ai_no_token_action), Toast.LENGTH_LONG).show()
            return
        }
        val store = App.store(this)
        // Unlike beforeFile, this tries photoRel and then photoOrigRel and takes the first file
        // that exists.
        val beforeFile = listOf(o.photoRel, o.photoOrigRel)
            .filter { it.isNotBlank() }
            .map { store.photoFile(it) }.firstOrNull { it.exists() }
        val status = findViewById<TextView>(R.id.tvAiStatus)
        val btn    = findViewById<Button>(R.id.btnAiClose)
        // The button stays disabled until the UI-thread callback below re-enables it, so only one
        // request runs at a time.
        btn.isEnabled = false
        status.text = if (beforeFile != null) getString(R.string.ai_comparing_closeout)
                      else getString(R.string.ai_drafting_closeout_photo)
        AiReplyView.clear(status)
        // Scaling and the AI request run off the main thread; the result is posted back with
        // runOnUiThread.
        Thread {
            // Scaled copies for the request: 1280 px, JPEG quality 85.
            val scaledAfter  = File(cacheDir, "ai_after_${System.currentTimeMillis()}.jpg")
            val okAfter = PhotoUtil.writeScaledCopy(File(acf), scaledAfter, 1280, 85)
            var scaledBefore: File? = null
            if (beforeFile != null) {
                val f = File(cacheDir, "ai_before_${System.currentTimeMillis()}.jpg")
                // If the BEFORE copy fails, scaledBefore stays null and the request goes out with
                // the close-out photo alone.
                if (PhotoUtil.writeScaledCopy(beforeFile, f, 1280, 85)) scaledBefore = f
            }
            // A failed AFTER copy becomes an Err without contacting the AI.
            val res = if (!okAfter) AiClient.Result.Err("Could not read the photo files.")
                      else AiClient(token).draftCloseout(scaledBefore, scaledAfter, o.observationText)
            runOnUiThread {
                btn.isEnabled = true
                if (res is AiClient.Result.Err) {
                    status.text = res.message
                    AiReplyView.show(status, res)
                } else if (res is AiClient.Result.Ok) {
                    val d = res.value
                    // The draft replaces whatever was typed; the user can still edit it before
                    // confirming.
                    findViewById<EditText>(R.id.etCorrective).setText(d.correctiveAction)
                    status.text = if (d.confirmed) getString(R.string.ai_draft_ready_confirm)
                                  else getString(R.string.ai_draft_unconfirmed_confirm)
                }
            }
        }.start()
    }

    /** Stages the close-out photo, records the close and finishes. */
    private fun confirmClose() {
        val o = obs ?: return
        val tmp = afterPath ?: run {
            Toast.makeText(this, R.string.closeout_photo_required, Toast.LENGTH_LONG).show(); return
        }
        val corrective = findViewById<EditText>(R.id.etCorrective).text.toString().trim()
        // The corrective action is trimmed, so text made only of spaces counts as missing.
        if (corrective.isEmpty()) { Toast.makeText(this, R.string.closeout_action_needed, Toast.LENGTH_LONG).show(); return }

        val store = App.store(this)
        // The path is fixed per observation id, so id abc gives photos/abc_close.jpg.
        val rel = "photos/${o.id}_close.jpg"
        val ok = PhotoUtil.stagePhoto(File(tmp), store.photoFile(rel), App.photoStampOn(this))
        if (!ok) { Toast.makeText(this, R.string.could_not_read_photo, Toast.LENGTH_LONG).show(); return }

        // applyCloseout updates the observation in memory with the action, photo path and today's
        // date. store.update must follow to persist it, and mirroring comes after that.
        GuidedFlow.applyCloseout(o, corrective, rel, Dates.today())
        store.update(o)
        PhotoMirror.mirror(this, store, o)
        Toast.makeText(this, "Item #${o.itemNo} closed ✔", Toast.LENGTH_SHORT).show()
        finish()
    }
}
