package com.ralterel.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.OpenableColumns
import android.widget.Toast

/**
 * Receiver for documents shared from other apps via the share sheet. Takes one
 * (ACTION_SEND) or several (ACTION_SEND_MULTIPLE) documents, imports them together into the
 * active project through ScorecardImportRunner, and reports the books and formats saved and
 * anything skipped or failed.
 */
class ShareDocActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val project = App.activeProject(this)
        if (project == null) {
            Toast.makeText(this, R.string.create_project_first, Toast.LENGTH_LONG).show()
            startActivity(Intent(this, MainActivity::class.java))
            finish(); return
        }
        val uris = sharedUris()
        if (uris.isEmpty()) {
            Toast.makeText(this, R.string.set_could_not_read, Toast.LENGTH_LONG).show()
            finish(); return
        }
        // every shared document as a Picked, in the order shared
        val picks = uris.map { uri ->
            ScorecardImportRunner.Picked(displayName(uri), VaultPick.readBytes(this, uri))
        }
        Thread {
            val r = ScorecardImportRunner.import(this, project, picks, bookOnly = true)
            runOnUiThread {
                for (b in r.bookSaves) {
                    Toast.makeText(this,
                        getString(R.string.share_book_saved, b.folderName, b.obsCount),
                        Toast.LENGTH_LONG).show()
                }
                // each stored format document, by the name it was stored under
                for (f in r.formatSaves) {
                    Toast.makeText(this,
                        getString(R.string.share_docx_saved, f.storedName),
                        Toast.LENGTH_LONG).show()
                }
                if (r.skipped.isNotEmpty()) {
                    Toast.makeText(this,
                        getString(R.string.reg_import_skipped, r.skipped.joinToString("; ")),
                        Toast.LENGTH_LONG).show()
                }
                if (r.failed.isNotEmpty()) {
                    Toast.makeText(this,
                        getString(R.string.reg_import_skipped, r.failed.joinToString("; ")),
                        Toast.LENGTH_LONG).show()
                }
                if (r.phoneCopyFailed.isNotEmpty()) {
                    Toast.makeText(this,
                        getString(R.string.reg_import_phone_copy_failed,
                            r.phoneCopyFailed.joinToString(", ")),
                        Toast.LENGTH_LONG).show()
                }
                finish()
            }
        }.start()
    }

    /** The stream uris from a SEND (one) or SEND_MULTIPLE (several) share intent. */
    private fun sharedUris(): List<Uri> = when (intent?.action) {
        Intent.ACTION_SEND ->
            (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)?.let { listOf(it) } ?: emptyList()
        Intent.ACTION_SEND_MULTIPLE ->
            intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM) ?: emptyList()
        else -> emptyList()
    }

    private fun displayName(uri: Uri): String {
        var name = uri.lastPathSegment ?: "file"
        contentResolver.query(uri, null, null, null, null)?.use { c ->
            val col = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (col >= 0 && c.moveToFirst()) c.getString(col)?.let { name = it }
        }
        return name
    }
}
