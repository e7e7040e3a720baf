/*
 * Lets the user take or pick a photo and hands its file path to either the adjust screen or the
 * handwriting screen. Two pairs of result launchers feed openAdjust and openHandwriting, and both
 * forward the folder id that onCreate reads from the starting intent. Picked images are first
 * copied into the cache directory so the next screen gets a plain file path. The capture-quality
 * tier lives in the scan_settings preferences: setQuality writes it, then repaints the three tiles
 * from the normalized value read back through quality().
 */
package com.ralterel.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

/** Scan hub: take a photo, or pick from the gallery, and open the
 *  preview/adjust/save screen for it. */
class ScanActivity : BaseActivity() {

    /** Optional pre-selected destination folder, handed in via the
     *  EXTRA_FOLDER_ID intent extra. Forwarded to the adjust and handwriting
     *  screens; null when none was passed. */
    private var preselectedFolder: String? = null

    /**
     * CameraActivity must return the file path in the photo_path extra. A cancelled capture, or a
     * result with no such extra, yields null and opens nothing.
     */
    private val takePhoto = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val path = result.data?.getStringExtra("photo_path")
        if (path != null) openAdjust(path)
    }
    private val pickPhoto = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@registerForActivityResult
        // An exception while reading, or a null stream, becomes null and ends the callback
        // silently without opening a screen.
        val bytes = runCatching { contentResolver.openInputStream(uri)?.readBytes() }.getOrNull()
            ?: return@registerForActivityResult
        // The millisecond timestamp keeps successive copies in the cache directory from
        // overwriting each other.
        val file = java.io.File(cacheDir, "scan_pick_${System.currentTimeMillis()}.jpg").apply { writeBytes(bytes) }
        openAdjust(file.absolutePath)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)
        BottomNav.attach(this, 0)
        EdgeBar.attach(this)
        // This is null when the caller passed no folder, and the null is forwarded unchanged.
        preselectedFolder = intent.getStringExtra(EXTRA_FOLDER_ID)

        findViewById<Button>(R.id.btnScanTake).setOnClickListener {
            takePhoto.launch(android.content.Intent(this, CameraActivity::class.java))
        }
        findViewById<Button>(R.id.btnScanPick).setOnClickListener { pickPhoto.launch("image/*") }

        // Capture-quality picker; the chosen tier is saved for the next scan.
        paintQualityTiles()
        findViewById<Button>(R.id.btnScanQLow).setOnClickListener { setQuality(ScanQuality.LOW) }
        findViewById<Button>(R.id.btnScanQHigh).setOnClickListener { setQuality(ScanQuality.HIGH) }
        findViewById<Button>(R.id.btnScanQSuper).setOnClickListener { setQuality(ScanQuality.SUPER) }

        // Handwriting photos go to HandwritingTextActivity.
        findViewById<Button>(R.id.btnScanHandwriting).setOnClickListener { pickHandwritingSource() }
        findViewById<Button>(R.id.btnScanFolder).setOnClickListener {
            // Opens the scanned-documents folder, creating it if needed.
            val store = App.store(this)
            store.ensureScannedFolder()
            startActivity(android.content.Intent(this, UserFolderActivity::class.java)
                .putExtra("user_folder_id", "scanned-documents")
                .putExtra("user_folder_library", "DOCUMENT"))
        }
    }
    /**
     * qualityOf lets other screens read the saved tier without an instance. It uses the same
     * default and normalization as quality().
     */
    companion object {
        const val EXTRA_FOLDER_ID = "scan_folder_id"
        /** Prefs + key for the capture-quality tier (see [ScanQuality]). */
        const val PREFS = "scan_settings"
        const val KEY_QUALITY = "scan_quality"

        /** The saved capture-quality tier. */
        fun qualityOf(ctx: Context): String =
            ScanQuality.normalize(
                ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_QUALITY, ScanQuality.HIGH),
            )
    }

    /**
     * A missing or unrecognized stored value falls back to HIGH, so a stored "medium" reads as
     * "high".
     */
    private fun quality(): String = ScanQuality.normalize(
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_QUALITY, ScanQuality.HIGH),
    )

    private fun setQuality(tier: String) {
        // apply() updates the in-memory preferences at once, so the repaint on the next line
        // already sees the new tier.
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_QUALITY, tier).apply()
        paintQualityTiles()
    }

    /** Light the active capture-quality tile, leave the others on the standard
     *  tile. */
    private fun paintQualityTiles() {
        // The tier is read once, so every tile is compared against the same value.
        val active = quality()
        mapOf(
            ScanQuality.LOW to R.id.btnScanQLow,
            ScanQuality.HIGH to R.id.btnScanQHigh,
            ScanQuality.SUPER to R.id.btnScanQSuper,
        ).forEach { (tier, id) ->
            findViewById<Button>(id).apply {
                isSelected = tier == active
                tag = "circle-door"
                CircleUi.styleButton(this@ScanActivity, this, selected = tier == active, circle = true)
            }
        }
    }

    /** Take/pick a photo for the handwriting path. */
    private fun pickHandwritingSource() {
        android.app.AlertDialog.Builder(this)
            .setTitle(R.string.scan_handwriting)
            .setItems(arrayOf(getString(R.string.scan_take), getString(R.string.scan_pick))) { _, which ->
                when (which) {
                    // Index 0 is the first dialog item, the take option. Any other index launches
                    // the gallery picker.
                    0 -> hwTakePhoto.launch(android.content.Intent(this, CameraActivity::class.java))
                    else -> hwPickPhoto.launch("image/*")
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * These launchers are registered in property initializers, so registration still happens
     * during construction even though they are declared after onCreate. The Activity Result API
     * requires registration before the activity starts.
     */
    private val hwTakePhoto = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val path = result.data?.getStringExtra("photo_path")
        if (path != null) openHandwriting(path)
    }
    private val hwPickPhoto = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@registerForActivityResult
        val bytes = runCatching { contentResolver.openInputStream(uri)?.readBytes() }.getOrNull()
            ?: return@registerForActivityResult
        // The hw_pick_ prefix keeps handwriting copies apart from scan picks in the shared cache
        // directory.
        val file = java.io.File(cacheDir, "hw_pick_${System.currentTimeMillis()}.jpg").apply { writeBytes(bytes) }
        openHandwriting(file.absolutePath)
    }

    private fun openHandwriting(path: String) {
        startActivity(
            android.content.Intent(this, HandwritingTextActivity::class.java)
                .putExtra("hw_photo_path", path)
                .putExtra("hw_folder_id", preselectedFolder),
        )
    }

    private fun openAdjust(path: String) {
        startActivity(
            Intent(this, ScanAdjustActivity::class.java)
                .putExtra("scan_photo_path", path)
                .putExtra("scan_folder_id2", preselectedFolder),
        )
    }

    override fun getNavSection() = "SCANEDIT"
    override fun getNavParentClass() = DocumentsHubActivity::class.java
}
