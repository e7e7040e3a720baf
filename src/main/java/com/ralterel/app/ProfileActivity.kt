/*
 * Edits the stored profile and manages its photo, logo and CV files. The text fields are filled
 * once from shownProfile and written back only by save. Each image or file action stores its file
 * under the profile folder, records the relative path on store.profile, saves at once and
 * refreshes through showImages. pickingLogo sends camera and gallery results to the photo or the
 * logo slot. Phone status is re-read on every resume, and deletion passes a confirm dialog and an
 * optional password prompt before AccountDeletion.
 */
package com.ralterel.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * The user's profile ([UserProfile] in the store): name, designation, company and the rest of the
 * free-form details that the Home header, the CV builder and the documents use; the profile photo
 * (mirrored to the cloud through [ProfilePhotoSync]), the company logo and an uploaded CV file.
 *
 * The phone number is the one registration verified; "Verify phone" re-confirms it
 * ([ReverifyPhoneActivity]). "Delete my account" erases the account through [AccountDeletion].
 * A blank profile is pre-filled from the last built CV and the "Prepared by" setting
 * ([ProfileSeed]); nothing is stored until Save.
 */
class ProfileActivity : BaseActivity() {

    /**
     * Looked up on each use rather than held.
     */
    private val store get() = App.store(this)

    /** Which image slot the camera or gallery result goes to. */
    private var pickingLogo = false

    /**
     * CameraActivity hands back the captured file's path in the "photo_path" extra; a cancelled
     * capture changes nothing.
     */
    private val cameraLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK) res.data?.getStringExtra("photo_path")?.let { onImage(File(it)) }
    }
    private val galleryLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        // Copied into the cache first, so the rest works from a plain file.
        val tmp = File(cacheDir, "captures").apply { mkdirs() }.let { File(it, "pick_${System.currentTimeMillis()}.jpg") }
        val ok = runCatching {
            // A null stream from the resolver counts as failure, as does any exception.
            contentResolver.openInputStream(uri)?.use { i -> tmp.outputStream().use { i.copyTo(it) } } != null
        }.getOrDefault(false)
        if (ok) onImage(tmp) else Toast.makeText(this, R.string.could_not_read_photo, Toast.LENGTH_LONG).show()
    }
    /**
     * A cancelled picker delivers null, which is ignored.
     */
    private val cvLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) onCvFile(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored because the activity can be recreated while the camera or gallery is open, and
        // the result must still reach the right slot.
        pickingLogo = savedInstanceState?.getBoolean("picking_logo") ?: false
        setContentView(R.layout.activity_profile)
        ThemeManager.applyHeader(this, findViewById(R.id.profileHeader))

        // A seeded profile is only shown; it reaches the store when Save runs.
        fillFields(shownProfile())

        findViewById<Button>(R.id.btnProfilePhoto).setOnClickListener { chooseSource(logo = false) }
        findViewById<Button>(R.id.btnProfilePhotoRemove).setOnClickListener { removePhoto() }
        findViewById<Button>(R.id.btnProfileLogo).setOnClickListener { chooseSource(logo = true) }
        findViewById<Button>(R.id.btnProfileLogoRemove).setOnClickListener { removeLogo() }
        findViewById<Button>(R.id.btnProfileCv).setOnClickListener {
            // Only PDF and DOCX files can be picked, matching the two extensions onCvFile writes.
            cvLauncher.launch(arrayOf(
                "application/pdf",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            ))
        }
        findViewById<Button>(R.id.btnProfileCvRemove).setOnClickListener { removeCv() }
        findViewById<Button>(R.id.btnProfileReverify).setOnClickListener {
            startActivity(Intent(this, ReverifyPhoneActivity::class.java))
        }
        findViewById<Button>(R.id.btnProfileSave).setOnClickListener { save() }

        // Deleting needs a signed-in account; demo mode and signed-out use have none.
        val btnDelete = findViewById<Button>(R.id.btnProfileDelete)
        btnDelete.visibility = if (AccountDeletion.currentUser() != null) View.VISIBLE else View.GONE
        btnDelete.setOnClickListener { confirmDelete() }

        // A photo set on another device is fetched in the background.
        ProfilePhotoSync.syncFromCloud(this) { runOnUiThread { if (!isDestroyed) showImages() } }
    }

    /** The phone state and the images may change on the re-verify screen or from the cloud. */
    override fun onResume() {
        super.onResume()
        showImages()
        showPhone()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeps the slot choice across recreation; onCreate reads it back.
        outState.putBoolean("picking_logo", pickingLogo)
    }

    /** The stored profile, or for a blank one a seed from the last CV and the "Prepared by" name. */
    private fun shownProfile(): UserProfile {
        val p = store.profile
        // A profile with anything filled in is shown as stored, without seeding.
        if (!p.isBlank) return p
        // The seed uses the first value of the parsed latest built CV, when there is one.
        val cv = ProfileCv.latestBuiltCv(store)?.let { CvJson.parseStored(it.contentJson)?.first }
        return ProfileSeed.from(cv, App.docPreparedBy(this))
    }

    private fun et(id: Int): EditText = findViewById(id)

    private fun fillFields(p: UserProfile) {
        et(R.id.etProfileName).setText(p.fullName)
        et(R.id.etProfileDesignation).setText(p.designation)
        et(R.id.etProfileCompany).setText(p.company)
        et(R.id.etProfileProfession).setText(p.profession)
        et(R.id.etProfileDob).setText(p.dateOfBirth)
        // An empty email is pre-filled with the signed-in account's address.
        et(R.id.etProfileEmail).setText(p.email.ifBlank { AuthService.currentEmail().orEmpty() })
        et(R.id.etProfileCity).setText(p.city)
        et(R.id.etProfileCountry).setText(p.country)
        et(R.id.etProfileQualifications).setText(p.qualifications)
        et(R.id.etProfileCertifications).setText(p.certifications)
        et(R.id.etProfileSkills).setText(p.skills)
        et(R.id.etProfileAchievements).setText(p.achievements)
    }

    private fun save() {
        val name = et(R.id.etProfileName).text.toString().trim()
        // The name is the only required field. Without it nothing is saved and the screen stays
        // open.
        if (name.isEmpty()) { Toast.makeText(this, R.string.profile_need_name, Toast.LENGTH_LONG).show(); return }
        // The stored object keeps the fields this screen does not edit (registration, images).
        val p = store.profile
        p.fullName = name
        p.designation = et(R.id.etProfileDesignation).text.toString().trim()
        p.company = et(R.id.etProfileCompany).text.toString().trim()
        p.profession = et(R.id.etProfileProfession).text.toString().trim()
        p.dateOfBirth = et(R.id.etProfileDob).text.toString().trim()
        p.email = et(R.id.etProfileEmail).text.toString().trim()
        p.city = et(R.id.etProfileCity).text.toString().trim()
        p.country = et(R.id.etProfileCountry).text.toString().trim()
        p.qualifications = et(R.id.etProfileQualifications).text.toString().trim()
        p.certifications = et(R.id.etProfileCertifications).text.toString().trim()
        p.skills = et(R.id.etProfileSkills).text.toString().trim()
        p.achievements = et(R.id.etProfileAchievements).text.toString().trim()
        // Every field was trimmed above, so whitespace-only entries are stored as empty strings;
        // the screen then closes.
        store.saveProfile(p)
        Toast.makeText(this, R.string.profile_saved, Toast.LENGTH_SHORT).show()
        finish()
    }

    // ---------------- photo, logo and CV file -------------------------------------

    private fun chooseSource(logo: Boolean) {
        // Set before the dialog opens, because onImage reads it when the result comes back.
        pickingLogo = logo
        AlertDialog.Builder(this)
            .setItems(arrayOf(getString(R.string.btn_take_photo), getString(R.string.btn_gallery))) { _, which ->
                if (which == 0) {
                    // The front camera suits the profile photo; the logo is photographed.
                    cameraLauncher.launch(Intent(this, CameraActivity::class.java).putExtra("front_camera", !logo))
                } else galleryLauncher.launch("image/*")
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** The profile photo is cut to its centre square; the logo keeps its shape. */
    private fun onImage(src: File) {
        val p = store.profile
        if (pickingLogo) {
            val dst = File(store.profileDir(), "logo.jpg")
            // The logo is stored upright, long edge at most 800 px, at JPEG quality 90, always
            // under the same name.
            if (!PhotoUtil.writeScaledCopy(src, dst, 800, 90)) { failed(); return }
            p.logoRel = "profile/logo.jpg"
            store.saveProfile(p)
        } else {
            // The photo is decoded at up to 1024 px before cropping.
            val bmp = PhotoUtil.decodeUpright(src, 1024) ?: run { failed(); return }
            val side = minOf(bmp.width, bmp.height)
            // Centre square: a 1024×768 photo gives side 768, cut from x = 128, y = 0.
            val square = Bitmap.createBitmap(bmp, (bmp.width - side) / 2, (bmp.height - side) / 2, side, side)
            val dst = File(store.profileDir(), "photo.jpg")
            // A false result from compress, or any write exception, counts as failure before the
            // profile is touched.
            val ok = runCatching { dst.outputStream().use { square.compress(Bitmap.CompressFormat.JPEG, 90, it) } }.getOrDefault(false)
            if (!ok) { failed(); return }
            p.photoRel = "profile/photo.jpg"
            store.saveProfile(p)
            // Mirrors the new photo through ProfilePhotoSync once it is stored locally.
            ProfilePhotoSync.onPicked(this, dst)
        }
        showImages()
    }

    private fun failed() = Toast.makeText(this, R.string.could_not_read_photo, Toast.LENGTH_LONG).show()

    private fun removePhoto() {
        val p = store.profile
        if (p.photoRel.isBlank()) return
        // A failed delete is ignored; the profile still forgets the file.
        runCatching { store.photoFile(p.photoRel).delete() }
        p.photoRel = ""
        store.saveProfile(p)
        // Tells ProfilePhotoSync that the photo is gone.
        ProfilePhotoSync.onRemoved(this)
        showImages()
    }

    private fun removeLogo() {
        val p = store.profile
        if (p.logoRel.isBlank()) return
        runCatching { store.photoFile(p.logoRel).delete() }
        p.logoRel = ""
        store.saveProfile(p)
        showImages()
    }

    private fun onCvFile(uri: Uri) {
        val name = VaultPick.displayName(this, uri)
        val bytes = VaultPick.readBytes(this, uri)
            ?: run { Toast.makeText(this, R.string.set_could_not_read, Toast.LENGTH_LONG).show(); return }
        // The type comes from the display name: anything not ending in .docx, in any case, is
        // stored as PDF.
        val ext = if (name.endsWith(".docx", true)) "docx" else "pdf"
        val p = store.profile
        // One CV file at a time: the other kind's copy goes.
        if (p.cvFileRel.isNotBlank()) runCatching { store.photoFile(p.cvFileRel).delete() }
        // The fixed name cv.pdf or cv.docx overwrites an earlier file of the same kind.
        File(store.profileDir(), "cv.$ext").writeBytes(bytes)
        p.cvFileRel = "profile/cv.$ext"
        // The display name is kept for the label that showImages sets.
        p.cvFileName = name
        store.saveProfile(p)
        showImages()
    }

    private fun removeCv() {
        val p = store.profile
        if (p.cvFileRel.isBlank()) return
        runCatching { store.photoFile(p.cvFileRel).delete() }
        p.cvFileRel = ""
        p.cvFileName = ""
        store.saveProfile(p)
        showImages()
    }

    private fun showImages() {
        val p = store.profile
        // A recorded path whose file is missing, or a file that won't decode, counts as no photo.
        val photo = p.photoRel.takeIf { it.isNotBlank() }?.let { store.photoFile(it) }?.takeIf { it.exists() }
            ?.let { PhotoUtil.thumb(it) }
        findViewById<ImageView>(R.id.ivProfilePhoto).apply {
            // The stored square photo is shown cut to a circle; without one, the default artwork
            // appears.
            if (photo != null) setImageBitmap(PhotoUtil.circleCrop(photo)) else setImageResource(R.drawable.art_profile)
        }
        findViewById<View>(R.id.btnProfilePhotoRemove).visibility = if (photo != null) View.VISIBLE else View.GONE

        val logo = p.logoRel.takeIf { it.isNotBlank() }?.let { store.photoFile(it) }?.takeIf { it.exists() }
            ?.let { PhotoUtil.thumb(it) }
        findViewById<ImageView>(R.id.ivProfileLogo).apply {
            visibility = if (logo != null) View.VISIBLE else View.GONE
            // A null bitmap clears the view, which is hidden in that case anyway.
            setImageBitmap(logo)
        }
        findViewById<View>(R.id.btnProfileLogoRemove).visibility = if (logo != null) View.VISIBLE else View.GONE

        // The CV counts only while its file still exists.
        val hasCv = p.cvFileRel.isNotBlank() && store.photoFile(p.cvFileRel).exists()
        findViewById<TextView>(R.id.tvProfileCv).text =
            if (hasCv) p.cvFileName.ifBlank { File(p.cvFileRel).name } else getString(R.string.profile_cv_none)
        findViewById<View>(R.id.btnProfileCvRemove).visibility = if (hasCv) View.VISIBLE else View.GONE
    }

    private fun showPhone() {
        val p = store.profile
        // PhoneReverify.targetNumber picks between the profile's number and the one linked to the
        // account.
        val number = PhoneReverify.targetNumber(p.phone, AccountService.linkedPhone())
        findViewById<TextView>(R.id.tvProfilePhone).text = number.ifBlank { getString(R.string.profile_phone_none) }
        findViewById<TextView>(R.id.tvProfilePhoneState).text =
            if (p.phoneVerifiedAt > 0) getString(R.string.profile_phone_verified_on,
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(p.phoneVerifiedAt)))
            else getString(R.string.profile_phone_not_verified)
        // Re-verifying needs a session and a number.
        findViewById<View>(R.id.btnProfileReverify).visibility =
            if (PhoneReverify.canReverify(!AuthService.needsSignIn(), number)) View.VISIBLE else View.GONE
    }

    // ---------------- delete my account ---------------------------------------------

    private fun confirmDelete() {
        AlertDialog.Builder(this)
            .setTitle(R.string.profile_delete_title)
            .setMessage(R.string.profile_delete_body)
            .setPositiveButton(R.string.delete) { _, _ ->
                if (AccountDeletion.needsPassword(AccountDeletion.currentUser())) askPassword() else runDelete(null)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Email accounts confirm with their password, which re-authenticates them. */
    private fun askPassword() {
        val pw = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setHint(R.string.lay_password)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.profile_delete_password)
            .setView(pw)
            .setPositiveButton(R.string.delete) { _, _ ->
                val v = pw.text.toString()
                // An empty password deletes nothing and only shows the prompt text again as a
                // toast.
                if (v.isEmpty()) Toast.makeText(this, R.string.profile_delete_password, Toast.LENGTH_LONG).show()
                else runDelete(v)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** On success [AccountDeletion] wipes the device and opens sign-in itself. */
    private fun runDelete(password: String?) {
        val btn = findViewById<Button>(R.id.btnProfileDelete)
        // Disabled while deletion runs so it can't be started twice; the callback turns it back
        // on.
        btn.isEnabled = false
        Toast.makeText(this, R.string.profile_deleting, Toast.LENGTH_SHORT).show()
        AccountDeletion.deleteEverything(this, password) { error ->
            btn.isEnabled = true
            // A non-null error is shown in a dialog; with none, nothing more happens here.
            if (error != null) AlertDialog.Builder(this)
                .setTitle(R.string.profile_delete_failed)
                .setMessage(error)
                .setPositiveButton(R.string.ok, null)
                .show()
        }
    }
}
