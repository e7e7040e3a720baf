/*
 * Shows one observation, found by the id in its launching intent, and lets the user view, save,
 * replace or delete its before and after photos, or delete the whole observation. render rebuilds
 * the text, images and visible action rows from the store on every resume. applyReplace and
 * applyDelete change the store, refresh or drop the mirrored copy through PhotoMirror, then call
 * render again. A replace is two steps: a chooser dialog records which photo is targeted in
 * pendingReplaceAfter, then a camera or gallery launcher delivers the new file to applyReplace.
 * That flag is kept in saved state so it survives recreation in between.
 */
package com.ralterel.app

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File

/**
 * A single observation: full detail plus its photos, each with view / save /
 * replace / delete actions. "Close this observation" opens the edit screen.
 */
class ObsDetailActivity : BaseActivity() {

    /**
     * Id of the observation shown, taken from the intent and matched against store ids on every
     * lookup.
     */
    private var obsId: String? = null
    /**
     * True when a pending replace targets the after (close-out) photo, false for the before photo.
     * It is set when a source is picked and read when the result returns, possibly after the
     * activity was recreated.
     */
    private var pendingReplaceAfter = false

    private val cameraLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            if (res.resultCode == RESULT_OK) {
                // The camera screen returns the new file path in the "photo_path" extra; a
                // cancelled result or a missing extra does nothing.
                res.data?.getStringExtra("photo_path")?.let { applyReplace(it) }
            }
        }

    private val galleryLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri == null) return@registerForActivityResult
            // The picked content is copied into cacheDir/captures so applyReplace always receives
            // a plain file path.
            val out = File(cacheDir, "captures").apply { mkdirs() }
            // A millisecond timestamp gives each pick its own name, e.g. "pick_1700000000000.jpg".
            val file = File(out, "pick_${System.currentTimeMillis()}.jpg")
            // An exception while copying or replacing ends up in onFailure below, which shows
            // could_not_read_photo.
            runCatching {
                contentResolver.openInputStream(uri)?.use { inp ->
                    file.outputStream().use { inp.copyTo(it) }
                }
                applyReplace(file.absolutePath)
            }.onFailure {
                Toast.makeText(this, R.string.could_not_read_photo, Toast.LENGTH_LONG).show()
            }
        }

    /**
     * Up navigation goes back to the observation list.
     */
    override fun getNavParentClass(): Class<*>? = ObsListActivity::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_obs_detail)
        obsId = intent.getStringExtra(EXTRA_OBS_ID)
        // Restores the replace target, defaulting to the before photo on a fresh start.
        pendingReplaceAfter = savedInstanceState?.getBoolean(STATE_REPLACE_AFTER) ?: false

        // Opens the edit screen for this id; render hides this button once the observation is
        // Closed.
        findViewById<Button>(R.id.btnCloseOut).setOnClickListener {
            startActivity(Intent(this, ObsEditActivity::class.java)
                .putExtra(EXTRA_OBS_ID, obsId))
        }
        findViewById<Button>(R.id.btnEdit).setOnClickListener {
            startActivity(Intent(this, ObsEditActivity::class.java)
                .putExtra(EXTRA_OBS_ID, obsId))
        }
        // Tap a photo to view it large.
        findViewById<ImageView>(R.id.ivPhoto).setOnClickListener { openViewer(after = false) }
        // The after-photo view only opens when the observation is Closed; render hides this image
        // otherwise.
        findViewById<ImageView>(R.id.ivClosePhoto).setOnClickListener { openViewer(after = true) }

        findViewById<Button>(R.id.btnSaveBefore).setOnClickListener { saveToGallery(false) }
        findViewById<Button>(R.id.btnSaveAfter).setOnClickListener { saveToGallery(true) }
        findViewById<Button>(R.id.btnReplaceBefore).setOnClickListener { chooseReplaceSource(false) }
        findViewById<Button>(R.id.btnReplaceAfter).setOnClickListener { chooseReplaceSource(true) }
        findViewById<Button>(R.id.btnDeleteObs).setOnClickListener { confirmDeleteObservation() }
        findViewById<Button>(R.id.btnDownloadObs).setOnClickListener {
            // Does nothing if the observation no longer exists in the store.
            val o = currentObs() ?: return@setOnClickListener
            ObsFolders.downloadObservation(this, App.store(this), o)
        }
        findViewById<Button>(R.id.btnDeleteBefore).setOnClickListener { confirmDelete(false) }
        findViewById<Button>(R.id.btnDeleteAfter).setOnClickListener { confirmDelete(true) }
    }

    override fun onResume() {
        super.onResume()
        // Rendering here rather than in onCreate shows changes made on the edit screen when the
        // user comes back.
        render()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_REPLACE_AFTER, pendingReplaceAfter)
    }

    /**
     * Looked up fresh each time, so callers always see the store's current instance or null once
     * it is deleted.
     */
    private fun currentObs(): Observation? =
        App.store(this).observations.find { it.id == obsId }

    /**
     * Null means there is no photo for that side; every caller then returns silently.
     */
    private fun photoFileOf(o: Observation, after: Boolean): File? =
        ObsPhotos.fileOf(App.store(this), o, after)

    /** File name used when saving or sharing the photo. */
    private fun galleryName(o: Observation, after: Boolean): String =
        "RalteRel_item${o.itemNo}_${if (after) "after" else "before"}.jpg"

    private fun viewerTitle(o: Observation, after: Boolean): String =
        "Item #${o.itemNo} — " +
            getString(if (after) R.string.detail_closeout_photo_label
                      else R.string.detail_photo_label)

    private fun openViewer(after: Boolean) {
        val o = currentObs() ?: return
        val f = photoFileOf(o, after) ?: return
        // The save name follows the item number and side, e.g. item 7 after photo gives
        // "RalteRel_item7_after.jpg".
        PhotoViewActivity.open(this, f, galleryName(o, after), viewerTitle(o, after))
    }

    private fun saveToGallery(after: Boolean) {
        val o = currentObs() ?: return
        val f = photoFileOf(o, after) ?: return
        // ok only chooses which toast is shown; nothing else changes on failure.
        val ok = PhotoActions.saveToGallery(this, f, galleryName(o, after))
        Toast.makeText(this,
            if (ok) R.string.photo_saved_gallery else R.string.photo_save_failed,
            Toast.LENGTH_LONG).show()
    }

    // ── Replace ─────────────────────────────────────────────────────────────

    private fun chooseReplaceSource(after: Boolean) {
        // Item 0 starts the camera and any other index the gallery. The target flag is set only
        // once a source is tapped, so dismissing the dialog leaves the previous value.
        AlertDialog.Builder(this)
            .setTitle(R.string.photo_replace)
            .setItems(arrayOf(getString(R.string.btn_take_photo),
                              getString(R.string.btn_gallery))) { _, which ->
                pendingReplaceAfter = after
                if (which == 0) cameraLauncher.launch(Intent(this, CameraActivity::class.java))
                else galleryLauncher.launch("image/*")
            }.show()
    }

    private fun applyReplace(srcPath: String) {
        val o = currentObs() ?: return
        val store = App.store(this)
        // stageReplace applies the photo-stamp setting. When it reports failure nothing is
        // persisted or mirrored.
        val ok = ObsPhotos.stageReplace(store, o, pendingReplaceAfter, srcPath,
            App.photoStampOn(this))
        if (!ok) {
            Toast.makeText(this, R.string.could_not_read_photo, Toast.LENGTH_LONG).show()
            return
        }
        // Persists the observation after stageReplace has changed it.
        store.update(o)
        // Refresh the mirrored copy of the new photo.
        PhotoMirror.refresh(this, store, o, after = pendingReplaceAfter)
        Toast.makeText(this, R.string.photo_replaced, Toast.LENGTH_SHORT).show()
        render()
    }

    // ── Delete whole observation: removes its mirrored photos and the
    //    observation itself. ──

    private fun confirmDeleteObservation() {
        // The observation is captured when the dialog opens, and that instance is the one deleted
        // on confirm.
        val o = currentObs() ?: return
        AlertDialog.Builder(this)
            .setTitle(R.string.obs_delete_title)
            .setMessage(R.string.obs_delete_body)
            .setPositiveButton(R.string.delete) { _, _ ->
                val store = App.store(this)
                // Both mirrored copies are removed before the record, while o still carries the
                // data PhotoMirror is passed.
                PhotoMirror.remove(this, o, after = false)
                PhotoMirror.remove(this, o, after = true)
                store.deleteObservation(o.id)
                // Sync runs right after the local delete.
                SyncService.kick(this)
                Toast.makeText(this, R.string.obs_deleted, Toast.LENGTH_SHORT).show()
                // Closes the screen, since render would otherwise report the observation as not
                // found.
                finish()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // ── Delete ──────────────────────────────────────────────────────────────

    private fun confirmDelete(after: Boolean) {
        AlertDialog.Builder(this)
            .setTitle(R.string.photo_delete_title)
            .setMessage(R.string.photo_delete_body)
            .setPositiveButton(R.string.delete) { _, _ -> applyDelete(after) }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun applyDelete(after: Boolean) {
        val o = currentObs() ?: return
        val store = App.store(this)
        // Clears the chosen side, then persists and drops that side's mirrored copy.
        ObsPhotos.clearPhoto(store, o, after)
        store.update(o)
        // Also drop the mirrored copy.
        PhotoMirror.remove(this, o, after = after)
        Toast.makeText(this, R.string.photo_deleted, Toast.LENGTH_SHORT).show()
        render()
    }

    private fun render() {
        val store = App.store(this)
        val o = store.observations.find { it.id == obsId }
        // Leaving the screen when the observation has vanished, e.g. after deletion elsewhere.
        if (o == null) {
            Toast.makeText(this, R.string.observation_not_found, Toast.LENGTH_LONG).show()
            finish(); return
        }
        findViewById<TextView>(R.id.tvHeading).text =
            getString(R.string.detail_heading, o.itemNo, o.status.uppercase())

        val sb = StringBuilder()
        sb.append("Element: ${o.element}\n")
        sb.append("Finding: ${o.findingType}   •   Risk: ${o.risk}\n")
        sb.append("Date: ${Dates.stampOf(o.createdAt)}")
        // Target date and overdue flag share the date line, e.g. "Date: …   •   Target: …   •   ⚠
        // OVERDUE".
        if (o.targetDate.isNotBlank()) sb.append("   •   Target: ${o.targetDate}")
        if (o.isOverdue(Dates.today())) sb.append("   •   ⚠ OVERDUE")
        sb.append("\n")
        if (o.responsible.isNotBlank()) sb.append("Responsible: ${o.responsible}\n")
        // Latitude and longitude are shown with five decimals, e.g. 51.5 becomes "51.50000".
        if (o.gpsLat != null) sb.append("Location: %.5f, %.5f\n".format(o.gpsLat, o.gpsLng))
        sb.append("\nObservation:\n").append(o.observationText)
        findViewById<TextView>(R.id.tvBody).text = sb.toString()

        // Inspection (before) photo + its before‑only actions.
        val beforeFile = store.photoFile(o.photoRel)
        // Before actions appear only if a path is recorded and the file still exists on disk.
        val hasBefore = o.photoRel.isNotEmpty() && beforeFile.exists()
        findViewById<ImageView>(R.id.ivPhoto).setImageBitmap(
            if (hasBefore) PhotoUtil.decodeUpright(beforeFile, 1000) else null)
        findViewById<View>(R.id.llBeforeActions).visibility =
            if (hasBefore) View.VISIBLE else View.GONE

        // Closed report: photo + correction section + its after‑only actions.
        val closed = o.status == "Closed"
        findViewById<TextView>(R.id.tvCloseLabel).visibility =
            if (closed) View.VISIBLE else View.GONE
        val closeImg = findViewById<ImageView>(R.id.ivClosePhoto)
        closeImg.visibility = if (closed) View.VISIBLE else View.GONE
        val corrective = findViewById<TextView>(R.id.tvCorrective)
        var hasAfter = false
        if (closed) {
            // A null or missing close-out file leaves the after image blank and keeps hasAfter
            // false.
            val after = o.closeoutPhotoRel?.let { store.photoFile(it) }
            if (after != null && after.exists()) {
                closeImg.setImageBitmap(PhotoUtil.decodeUpright(after, 1000)); hasAfter = true
            } else closeImg.setImageBitmap(null)
            corrective.visibility = View.VISIBLE
            // Null corrective action or closed date show as empty text rather than "null".
            corrective.text = "Corrective action:\n${o.correctiveAction ?: ""}\n\nClosed out: ${o.closedDate ?: ""}"
        } else corrective.visibility = View.GONE
        // After actions need both a Closed status and an existing close-out file.
        findViewById<View>(R.id.llAfterActions).visibility =
            if (closed && hasAfter) View.VISIBLE else View.GONE

        findViewById<Button>(R.id.btnCloseOut).visibility =
            if (closed) View.GONE else View.VISIBLE
    }

    companion object {
        /**
         * Same key used when starting ObsEditActivity, so both screens read the id the same way.
         */
        const val EXTRA_OBS_ID = "obs_id"

        private const val STATE_REPLACE_AFTER = "pending_replace_after"
    }
}
