package com.ralterel.app

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File

/**
 * CV builder: a [CvProfile] pre-filled from the user's profile ([ProfileCv.toCvProfile]) or read
 * by the AI from a CV file (the one on the profile, or one picked now), checked against that file
 * for invented or dropped facts ([CvRewrite.verifyProfile]), rendered as a PDF in the chosen
 * [CvFormats] layout and size ([CvPdf]), and filed as a project document ([CvLibrary]).
 *
 * The result (or, on opening, the last CV built) can be opened, downloaded and shared through the
 * Cv*File callbacks. A CV is filed under the active [project]; without one nothing is built.
 */
class CvActivity : BaseActivity() {

    /** The project the CV is filed under; null when there is none yet. */
    var project: Project? = null

    private lateinit var cv: CvProfile
    private var resultFile: File? = null

    private val pickCv = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        val bytes = VaultPick.readBytes(this, uri)
        if (bytes == null) Toast.makeText(this, R.string.set_could_not_read, Toast.LENGTH_LONG).show()
        else importCv(bytes, VaultPick.displayName(this, uri))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cv)
        ThemeManager.applyHeader(this, findViewById(R.id.cvHeader))
        val store = App.store(this)
        project = runCatching { App.activeProject(this) }.getOrNull()

        findViewById<Spinner>(R.id.spCvFormat).adapter = ArrayAdapter(this,
            android.R.layout.simple_spinner_dropdown_item, CvFormats.ALL.map { it.label })
        findViewById<Spinner>(R.id.spCvFormat).setSelection(CvFormats.ALL.indexOfFirst { it.key == CvFormats.GCC })

        useProfile()
        findViewById<Button>(R.id.btnCvFromProfile).setOnClickListener { useProfile() }
        findViewById<Button>(R.id.btnCvEditProfile).setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
        }
        findViewById<Button>(R.id.btnCvImport).setOnClickListener { chooseCvFile() }
        findViewById<Button>(R.id.btnCvBuild).setOnClickListener { build() }

        findViewById<Button>(R.id.btnCvOpen).setOnClickListener { resultFile?.let(CvOpenFile(this)) }
        findViewById<Button>(R.id.btnCvDownload).setOnClickListener { resultFile?.let(CvDownloadFile(this)) }
        findViewById<Button>(R.id.btnCvShare).setOnClickListener { resultFile?.let(CvShareGenericFile(this)) }
        findViewById<Button>(R.id.btnCvWhatsApp).setOnClickListener { resultFile?.let(CvShareWhatsAppFile(this)) }
        findViewById<Button>(R.id.btnCvEmail).setOnClickListener { resultFile?.let(CvShareEmailFile(this)) }

        // The last CV built is offered for one-tap sharing.
        ProfileCv.latestBuiltCv(store)?.let { showResult(it) }
    }

    /** Starts again from the saved profile. */
    private fun useProfile() {
        cv = ProfileCv.toCvProfile(App.store(this).profile)
        findViewById<TextView>(R.id.tvCvSource).setText(R.string.cv_source_profile)
        fillForm()
    }

    private fun fillForm() {
        findViewById<EditText>(R.id.etCvName).setText(cv.fullName)
        findViewById<EditText>(R.id.etCvTitle).setText(cv.jobTitle)
        findViewById<EditText>(R.id.etCvPhone).setText(cv.phone)
        findViewById<EditText>(R.id.etCvEmail).setText(cv.email)
        findViewById<EditText>(R.id.etCvLocation).setText(cv.location)
        findViewById<EditText>(R.id.etCvNationality).setText(cv.nationality)
        findViewById<EditText>(R.id.etCvSummary).setText(cv.summary)
        showPreview()
    }

    /** The edited fields back into [cv]. */
    private fun readForm() {
        fun t(id: Int) = findViewById<EditText>(id).text.toString().trim()
        cv.fullName = t(R.id.etCvName)
        cv.jobTitle = t(R.id.etCvTitle)
        cv.phone = t(R.id.etCvPhone)
        cv.email = t(R.id.etCvEmail)
        cv.location = t(R.id.etCvLocation)
        cv.nationality = t(R.id.etCvNationality)
        cv.summary = t(R.id.etCvSummary)
    }

    /** The CV's sections as text: headings bold, bullets marked, label/value rows joined. */
    private fun showPreview() {
        val sb = SpannableStringBuilder()
        for (b in CvView.blocks(cv)) when (b) {
            is DocView.Block.Heading -> {
                if (sb.isNotEmpty()) sb.append('\n')
                val start = sb.length
                sb.append(b.text).append('\n')
                sb.setSpan(StyleSpan(Typeface.BOLD), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            is DocView.Block.Para -> sb.append(b.text).append('\n')
            is DocView.Block.Bullets -> b.items.forEach { sb.append("• ").append(it).append('\n') }
            is DocView.Block.Table -> b.rows.forEach { sb.append(it.joinToString(": ")).append('\n') }
            is DocView.Block.Note -> Unit
        }
        findViewById<TextView>(R.id.tvCvPreview).text = if (sb.isEmpty()) getString(R.string.cv_preview_empty) else sb
    }

    // ---------------- reading a CV file -----------------------------------------------

    /** The CV file on the profile, when there is one, or a file picked now. */
    private fun chooseCvFile() {
        val store = App.store(this)
        val p = store.profile
        val onProfile = p.cvFileRel.takeIf { it.isNotBlank() }?.let { store.photoFile(it) }?.takeIf { it.exists() }
        if (onProfile == null) { launchPicker(); return }
        AlertDialog.Builder(this)
            .setItems(arrayOf(getString(R.string.cv_use_profile_file, p.cvFileName.ifBlank { onProfile.name }),
                getString(R.string.cv_pick_file))) { _, which ->
                if (which == 0) importCv(onProfile.readBytes(), p.cvFileName.ifBlank { onProfile.name }) else launchPicker()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun launchPicker() = pickCv.launch(arrayOf(
        "application/pdf", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"))

    /** Text out of the file, the AI turns it into a profile, and the facts are checked against the text. */
    private fun importCv(bytes: ByteArray, name: String) {
        val text = runCatching { CvText.extractText(bytes, name) }.getOrDefault("")
        if (text.isBlank()) { Toast.makeText(this, R.string.cv_no_text, Toast.LENGTH_LONG).show(); return }
        val token = App.token(this).orEmpty()
        if (token.isEmpty() && !App.aiUsable(this)) { Toast.makeText(this, R.string.docgen_no_token_title, Toast.LENGTH_LONG).show(); return }
        val status = findViewById<TextView>(R.id.tvCvStatus)
        status.setText(R.string.cv_reading)
        Thread {
            val r = AiClient(token).generateDocumentText(CvPrompts.parsePrompt(text), CvPrompts.SYSTEM, 4096)
            val parsed = (r as? AiClient.Result.Ok)?.let { CvJson.parseAi(it.value) }
            val check = parsed?.let { CvRewrite.verifyProfile(text, it) }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                when {
                    r is AiClient.Result.Err -> status.text = r.message
                    parsed == null -> status.setText(R.string.cv_unreadable)
                    else -> {
                        status.text = ""
                        // The profile photo stays the CV photo.
                        parsed.photoRel = App.store(this).profile.photoRel
                        val issues = check?.issues().orEmpty()
                        if (issues.isEmpty()) useImported(parsed, name)
                        else AlertDialog.Builder(this)
                            .setTitle(R.string.cv_check_title)
                            .setMessage(issues.joinToString("\n"))
                            .setPositiveButton(R.string.cv_use_anyway) { _, _ -> useImported(parsed, name) }
                            .setNegativeButton(R.string.cancel, null)
                            .show()
                    }
                }
            }
        }.start()
    }

    private fun useImported(p: CvProfile, fileName: String) {
        cv = p
        findViewById<TextView>(R.id.tvCvSource).text = getString(R.string.cv_source_file, fileName)
        fillForm()
    }

    // ---------------- build and deliver ---------------------------------------------------

    private fun build() {
        val proj = project ?: run { Toast.makeText(this, R.string.create_project_first, Toast.LENGTH_LONG).show(); return }
        readForm()
        showPreview()
        if (cv.isBlank()) { Toast.makeText(this, R.string.cv_preview_empty, Toast.LENGTH_LONG).show(); return }
        val formatKey = CvFormats.ALL[findViewById<Spinner>(R.id.spCvFormat).selectedItemPosition.coerceAtLeast(0)].key
        val small = findViewById<CheckBox>(R.id.cbCvSmall).isChecked
        val tier = if (small) CvCompress.Tier.SMALL else CvCompress.Tier.STANDARD
        val store = App.store(this)
        val profile = cv.copy()
        val btn = findViewById<Button>(R.id.btnCvBuild)
        val status = findViewById<TextView>(R.id.tvCvStatus)
        btn.isEnabled = false
        status.setText(R.string.building_pdf)
        Thread {
            val result = runCatching {
                val photo = profile.photoRel.takeIf { it.isNotBlank() }?.let { store.photoFile(it) }
                    ?.takeIf { it.exists() }?.let { PhotoUtil.decodeUpright(it, tier.photoMaxDim) }
                val bytes = CvPdf.render(profile, formatKey, photo, tier)
                CvLibrary.save(store, proj, profile, formatKey, "pdf", bytes, small)
            }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                btn.isEnabled = true
                result.onSuccess { status.text = ""; showResult(it) }
                    .onFailure { status.text = getString(R.string.report_failed, it.message ?: "") }
            }
        }.start()
    }

    private fun showResult(r: GeneratedReport) {
        val file = App.store(this).reportFile(r).takeIf { it.exists() } ?: return
        resultFile = file
        findViewById<TextView>(R.id.tvCvSaved).text = getString(R.string.cv_saved, r.title.ifBlank { file.name },
            CvCompress.sizeLabel(file.length()))
        findViewById<View>(R.id.cvResult).visibility = View.VISIBLE
    }
}
