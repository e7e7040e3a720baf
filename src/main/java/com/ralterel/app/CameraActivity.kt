package com.ralterel.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

/**
 * Takes one photo with the phone's camera app and hands it back: RESULT_OK with the extra
 * photo_path (the absolute path of the JPEG), or RESULT_CANCELED when no photo was taken.
 * The boolean extra front_camera asks the camera app to open on the front lens.
 *
 * The photo is written into the app's cache through the FileProvider; callers stage or copy it
 * where they keep it.
 */
class CameraActivity : BaseActivity() {

    private var photo: File? = null

    /** TakePicture, plus the front-lens hints the usual camera apps read. */
    private val takePicture = registerForActivityResult(object : ActivityResultContracts.TakePicture() {
        override fun createIntent(context: Context, input: Uri): Intent {
            val intent = super.createIntent(context, input)
            if (this@CameraActivity.intent.getBooleanExtra(EXTRA_FRONT, false)) {
                intent.putExtra("android.intent.extras.CAMERA_FACING", 1)
                intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
                intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
            }
            return intent
        }
    }) { saved ->
        val f = photo
        if (saved && f != null && f.length() > 0L) {
            setResult(RESULT_OK, Intent().putExtra(EXTRA_PHOTO_PATH, f.absolutePath))
        } else {
            f?.delete()
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a restart the pending file is taken back, and the camera is not opened twice.
        photo = savedInstanceState?.getString(STATE_PATH)?.let(::File)
        if (savedInstanceState != null) return
        // With CAMERA declared in the manifest, the capture intent needs the permission granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        photo?.let { outState.putString(STATE_PATH, it.absolutePath) }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_CAMERA) return
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) openCamera()
        else cancel(R.string.camera_permission_needed)
    }

    private fun openCamera() {
        val dir = File(cacheDir, "camera").apply { mkdirs() }
        val f = File(dir, "photo_${System.currentTimeMillis()}.jpg")
        photo = f
        try {
            takePicture.launch(FileProvider.getUriForFile(this, PhotoActions.PROVIDER_AUTHORITY, f))
        } catch (e: ActivityNotFoundException) {
            cancel(R.string.camera_no_app)
        } catch (e: Exception) {
            cancel(R.string.camera_unavailable)
        }
    }

    private fun cancel(msgRes: Int) {
        Toast.makeText(this, msgRes, Toast.LENGTH_LONG).show()
        setResult(RESULT_CANCELED)
        finish()
    }

    companion object {
        const val EXTRA_PHOTO_PATH = "photo_path"
        const val EXTRA_FRONT = "front_camera"
        private const val STATE_PATH = "camera_photo_path"
        private const val REQ_CAMERA = 9270
    }
}
