package com.ralterel.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Receives a photo shared from the system share sheet (ACTION_SEND with an
 * image) and hands it to MainActivity through [SharedPhotoInbox].
 *
 * The photo bytes are copied into our own cache right away. If the photo
 * can't be read, a toast is shown and the activity finishes.
 */
class ShareActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val path = receiveSharedPhoto()
        if (path == null) {
            Toast.makeText(this, R.string.could_not_read_photo, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // The path is stashed before MainActivity starts so that it can pick it up.
        SharedPhotoInbox.stash(this, path)
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /** Copies the shared stream to `cacheDir/captures/share_<ms>.jpg` and
     *  returns its absolute path, or null if anything isn't a readable image. */
    private fun receiveSharedPhoto(): String? {
        if (intent?.action != Intent.ACTION_SEND) return null
        if (intent.type?.startsWith("image/") != true) return null
        // If the extra is missing or isn't a Uri, the share is rejected.
        val uri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri ?: return null
        val dir = File(cacheDir, "captures").apply { mkdirs() }
        val file = File(dir, "share_${System.currentTimeMillis()}.jpg")
        return try {
            // A null stream returns null before FileOutputStream runs, so no file is created.
            contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(file).use { out ->
                    var total = 0L
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        total += n
                        // Refuse shares larger than the size cap.
                        if (total > MAX_SHARE_BYTES) throw IOException("shared stream over cap")
                        // The total is checked before each write, so the file never grows past
                        // MAX_SHARE_BYTES.
                        out.write(buf, 0, n)
                    }
                }
            } ?: return null
            // An empty stream yields null, just as an unreadable one does.
            if (file.length() > 0L) file.absolutePath else null
        } catch (_: Throwable) {
            // Removes the partial copy after any failure, including going over the size cap.
            runCatching { file.delete() }
            null
        }
    }

    /**
     * 25 MiB = 26_214_400 bytes.
     */
    private companion object { const val MAX_SHARE_BYTES = 25L * 1024 * 1024 }
}
