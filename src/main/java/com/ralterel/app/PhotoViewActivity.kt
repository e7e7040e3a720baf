/*
 * Shows one photo file in a zoomable view with share, save and rotate buttons. Callers start it
 * through the companion's open, which puts the file path, display name and title into intent
 * extras. onCreate reads those extras back, decodes the file, and only then stores it in the file
 * field. Each action reads that field first and returns early while it is null. Rotate overwrites
 * the same file on disk, so any later share or save uses the rotated image.
 */
package com.ralterel.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import java.io.File

/**
 * Read + zoom view for a single photo, with share, save-to-gallery and rotate.
 * The photo is shown upright via [PhotoUtil.decodeUpright], limited to 2048.
 * Rotation re-encodes the image as JPEG.
 */
class PhotoViewActivity : BaseActivity() {

    private var file: File? = null
    private var displayName: String = "photo.jpg"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_view)

        val path = intent.getStringExtra(EXTRA_PATH)
        val f = path?.let { File(it) }
        displayName = intent.getStringExtra(EXTRA_NAME) ?: "photo.jpg"
        // A missing extra or a path that does not exist closes the activity before any button gets
        // a listener.
        if (f == null || !f.exists()) {
            Toast.makeText(this, R.string.could_not_read_photo, Toast.LENGTH_LONG).show()
            finish(); return
        }
        val bmp = PhotoUtil.decodeUpright(f, 2048)
        if (bmp == null) {
            Toast.makeText(this, R.string.could_not_read_photo, Toast.LENGTH_LONG).show()
            finish(); return
        }
        // This is set only after a successful decode, so the actions never run against a file that
        // could not be read.
        file = f
        findViewById<TextView>(R.id.tvPhotoTitle).text = intent.getStringExtra(EXTRA_TITLE) ?: ""
        findViewById<ZoomImageView>(R.id.zoomPhoto).setImageBitmap(bmp)
        findViewById<android.widget.Button>(R.id.btnSharePhoto).setOnClickListener { share() }
        findViewById<android.widget.Button>(R.id.btnSavePhoto).setOnClickListener { saveToGallery() }
        findViewById<android.widget.Button>(R.id.btnRotatePhoto).setOnClickListener { rotate() }
    }

    private fun share() {
        val f = file ?: return
        try {
            startActivity(
                Intent.createChooser(
                    PhotoActions.shareIntent(this, f), getString(R.string.btn_share)
                )
            )
        } catch (e: Exception) {
            Toast.makeText(this, R.string.share_failed, Toast.LENGTH_LONG).show()
        }
    }

    private fun saveToGallery() {
        val f = file ?: return
        val ok = PhotoActions.saveToGallery(this, f, displayName)
        Toast.makeText(
            this, if (ok) R.string.photo_saved_gallery else R.string.photo_save_failed,
            Toast.LENGTH_LONG
        ).show()
    }

    /** Rotate 90° clockwise. Writes a temp file in the cache dir, then swaps it
     *  in over the original (rename, or copy if the rename fails). */
    private fun rotate() {
        val f = file ?: return
        // Decoding from disk again, rather than reusing the bitmap on screen, means each rotation
        // starts from whatever the file currently holds. Repeated taps therefore add 90 degrees
        // each time.
        val src = PhotoUtil.decodeUpright(f, 2048) ?: run {
            Toast.makeText(this, R.string.could_not_read_photo, Toast.LENGTH_LONG).show()
            return
        }
        // Any exception while rotating, encoding or swapping the file becomes false. The failure
        // toast then reuses the could-not-read message.
        val ok = runCatching {
            val rotated = Bitmap.createBitmap(
                src, 0, 0, src.width, src.height, Matrix().apply { postRotate(90f) }, true
            )
            // For "IMG_1.jpg" the temp file is "rotate_IMG_1.jpg" in cacheDir. renameTo returns
            // false when it cannot move the file, for example across mount points, which triggers
            // the copy-then-delete path.
            val tmp = File(cacheDir, "rotate_${f.name}")
            tmp.outputStream().use { rotated.compress(Bitmap.CompressFormat.JPEG, 88, it) }
            if (!tmp.renameTo(f)) {
                tmp.copyTo(f, overwrite = true)
                tmp.delete()
            }
            // The view updates only after the file has been written. If writing fails, the screen
            // keeps showing the unrotated image.
            findViewById<ZoomImageView>(R.id.zoomPhoto).setImageBitmap(rotated)
            true
        }.getOrDefault(false)
        Toast.makeText(this, if (ok) R.string.photo_rotated else R.string.could_not_read_photo, Toast.LENGTH_LONG).show()
    }

    companion object {
        const val EXTRA_PATH = "photo_path"
        const val EXTRA_NAME = "photo_name"
        const val EXTRA_TITLE = "photo_title"

        /**
         * This is the intended entry point. Its extra keys match the ones onCreate reads.
         */
        fun open(ctx: Context, file: File, displayName: String, title: String) {
            ctx.startActivity(
                Intent(ctx, PhotoViewActivity::class.java)
                    .putExtra(EXTRA_PATH, file.absolutePath)
                    .putExtra(EXTRA_NAME, displayName)
                    .putExtra(EXTRA_TITLE, title)
            )
        }
    }
}
