/*
 * Collects a user's registration details into the stored profile, checks them and writes them
 * back. onCreate fills the form from the profile and wires the buttons. A photo goes from
 * takePhoto through the camera activity to the photoCamera callback; adoptPhoto then stores it on
 * the profile as base64, and runScan can fill empty document fields from it. Phone verification
 * goes sendPhoneCode → phoneCallbacks.onCodeSent → confirmPhoneCode → linkPhoneCredential, or
 * reaches linkPhoneCredential directly on instant verification; each path sets verifiedNumber. The
 * profile object is changed in memory along the way, and it reaches the store only when save
 * passes every check in order.
 */
package com.ralterel.app

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts

import com.google.firebase.FirebaseException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider

import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.util.concurrent.TimeUnit

/**
 * The registration form: identity and professional details, live camera photos
 * (a selfie and one identity document), a verified phone number and acceptance
 * of the account policy. Pre-filled from the stored profile; on a valid save the
 * profile is stored and the screen finishes with RESULT_OK.
 */
class RegistrationActivity : BaseActivity() {

    /**
     * Supplies the profile in onCreate and receives it in save; saveProfile in save is the only
     * write.
     */
    private lateinit var store: Store
    /**
     * Photo capture, phone verification and save all change this one object in place, so a failed
     * save still leaves the typed values on it in memory, unsaved.
     */
    private lateinit var profile: UserProfile
    /**
     * The single status line behind status(); save reports each failed check here.
     */
    private lateinit var tvStatus: TextView
    /**
     * The form's scroll view, used by scrollTo to bring errors and status into sight.
     */
    private lateinit var scroll: ScrollView
    /**
     * Read only while policyAlreadyAccepted is false; once accepted it is hidden and never
     * checked.
     */
    private lateinit var cbPolicy: CheckBox
    /** True when the user has already accepted a policy — the block is hidden + reused. */
    private var policyAlreadyAccepted = false

    // Nationality: the name shown in the field and its ISO3 code, both from [Countries].
    private var natName: String = ""
    /**
     * Kept in step with natName: pre-fill, pickNationality and runScan always set both together,
     * and save copies both to the profile.
     */
    private var natIso3: String = ""

    // Phone verification (Firebase Phone Auth): the active challenge id (null until
    // an SMS is sent), and the normalised number whose code was actually confirmed —
    // so editing the number invalidates the verification again.
    private var phoneVerificationId: String? = null
    /**
     * Empty means "not verified". save and the phone TextWatcher compare it with the normalised
     * phone field, so it must hold the normalised form.
     */
    private var verifiedNumber: String = ""

    /** Which photo the camera result belongs to, and whether it should be OCR-scanned. */
    private var photoTarget: String = ""
    /**
     * Holds the target only when a scan was requested and the camera launch did not throw. Both
     * this and photoTarget go into the instance state, so a result that arrives after the activity
     * is recreated is still matched to its target.
     */
    private var scanKind: String? = null

    // The live in-app camera; its result carries the path of the captured photo.
    private val photoCamera = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val target = photoTarget
        // A scan runs only when scanKind names this same target. Clearing it at once means a later
        // plain capture of that target is not scanned.
        val scan = scanKind == target
        scanKind = null
        // The photo's path comes back in the "photo_path" extra. A non-OK result or a missing path
        // falls through to the cancelled message below.
        val path = result.data?.getStringExtra("photo_path")
        if (result.resultCode == RESULT_OK && path != null) {
            // PhotoUtil decodes the file upright, with 1600 passed as its bound. A null result
            // means the file could not be decoded, and photoFailed reports it.
            val upright = PhotoUtil.decodeUpright(File(path), 1600)
            if (upright != null) {
                adoptPhoto(upright, target)
                // The photo is adopted before the scan starts, so it stays stored even if the text
                // cannot be read.
                if (scan) runScan(upright, target)
            } else {
                photoFailed(target)
            }
            return@registerForActivityResult
        }
        // Reached on cancel or when no path came back. The message goes both to the target's
        // status line and to a toast.
        val msg = getString(R.string.reg_photo_cancelled)
        photoState(target, msg)
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    // Firebase Phone Auth callbacks.
    private val phoneCallbacks = object :
        PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        // On instant verification no code entry is needed; the credential goes straight to the
        // same linking step as a typed code.
        override fun onVerificationCompleted(credential: PhoneAuthCredential) {
            // Instant verification (some devices): the code arrived by itself.
            linkPhoneCredential(credential)
        }
        // A failure before or while sending goes to phoneError, which re-enables the send button
        // and shows the mapped message.
        override fun onVerificationFailed(e: FirebaseException) = phoneError(e)
        override fun onCodeSent(
            verificationId: String,
            token: PhoneAuthProvider.ForceResendingToken
        ) {
            // confirmPhoneCode refuses to build a credential until this id is set. A new send
            // replaces it with the latest challenge.
            phoneVerificationId = verificationId
            // sendPhoneCode disabled the button; enabling it here lets the user ask for another
            // code.
            sendCodeButtonEnabled(true)
            // The code-entry box stays hidden until a code has actually been sent.
            findViewById<View>(R.id.phoneVerifyBox).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvPhoneVerifyState).apply {
                // The message names the number as it currently reads in the phone field.
                text = getString(R.string.reg_phone_code_sent, field(R.id.etRegPhone))
                visibility = View.VISIBLE
            }
        }
    }

    /**
     * The order matters: instance state is restored first, the views are bound next, and the
     * listeners are attached after the fields are pre-filled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the pending camera target and scan request saved by onSaveInstanceState, so the
        // camera callback still knows which photo it is receiving.
        photoTarget = savedInstanceState?.getString("photo_target") ?: ""
        scanKind = savedInstanceState?.getString("scan_kind")
        setContentView(R.layout.activity_registration)
        // The profile comes from the store. Every field below is filled from it, and save writes
        // it back.
        store = App.store(this)
        profile = store.profile
        tvStatus = findViewById(R.id.tvRegStatus)
        scroll = findViewById(R.id.regScroll)
        cbPolicy = findViewById(R.id.cbRegPolicy)

        // Pre-fill from the existing profile.
        setField(R.id.etRegName, profile.fullName)
        // Only the exact values "Male" and "Female" check a button. Any other value leaves both
        // unchecked, and save would then store "".
        when (profile.sex) {
            "Male" -> findViewById<RadioButton>(R.id.rbRegSexMale).isChecked = true
            "Female" -> findViewById<RadioButton>(R.id.rbRegSexFemale).isChecked = true
        }
        setField(R.id.etRegNationalId, profile.nationalId)
        setField(R.id.etRegIdExpiry, profile.idExpiry)
        setField(R.id.etRegPassport, profile.passport)
        setField(R.id.etRegPassportExpiry, profile.passportExpiry)
        // Name and ISO3 code come from the profile as a pair. Only the name is shown in the field.
        natName = profile.nationality
        natIso3 = profile.nationalityIso3
        renderNationality()
        // The nationality field is filled only by picking from the list in a dialog, not by
        // typing.
        findViewById<EditText>(R.id.etRegNationality).setOnClickListener { pickNationality() }
        setField(R.id.etRegPhone, profile.phone)
        // Pre-fill email from the profile, falling back to the signed-in address.
        val preEmail = profile.email.ifBlank { AuthService.currentEmail().orEmpty() }
        setField(R.id.etRegEmail, preEmail)
        setField(R.id.etRegProfession, profile.profession)
        setField(R.id.etRegCity, profile.city)
        setField(R.id.etRegCountry, profile.country)
        setField(R.id.etRegSkills, profile.skills)
        setField(R.id.etRegAchievements, profile.achievements)

        // Show any previously captured photos.
        if (profile.selfieJpeg.isNotBlank()) showPhoto(profile.selfieJpeg, R.id.ivRegSelfie, R.id.tvSelfieState)
        if (profile.idPhotoJpeg.isNotBlank()) showPhoto(profile.idPhotoJpeg, R.id.ivRegIdPhoto, R.id.tvIdPhotoState)
        if (profile.passportPhotoJpeg.isNotBlank()) showPhoto(profile.passportPhotoJpeg, R.id.ivRegPassportPhoto, R.id.tvPassportPhotoState)

        // Live camera capture (never the gallery): the front camera for the selfie,
        // the rear camera for either document photo.
        findViewById<Button>(R.id.btnSelfieTake).setOnClickListener { takePhoto("selfie", front = true) }
        findViewById<Button>(R.id.btnIdPhotoTake).setOnClickListener { takePhoto("id", front = false) }
        findViewById<Button>(R.id.btnPassportPhotoTake).setOnClickListener { takePhoto("passport", front = false) }
        findViewById<Button>(R.id.btnIdScan).setOnClickListener { takePhoto("id", front = false, scan = true) }
        findViewById<Button>(R.id.btnPassportScan).setOnClickListener { takePhoto("passport", front = false, scan = true) }

        // Phone verification: a one-time SMS code sent to the entered number.
        findViewById<Button>(R.id.btnPhoneSendCode).setOnClickListener { sendPhoneCode() }
        findViewById<Button>(R.id.btnPhoneConfirmCode).setOnClickListener { confirmPhoneCode() }
        // This runs before the phone TextWatcher is attached, so the linked number it may fill in
        // is not checked by the watcher.
        initPhoneVerifiedState()
        findViewById<EditText>(R.id.etRegPhone).addTextChangedListener(object : TextWatcher {
            // Re-editing a verified number invalidates the verification again.
            override fun afterTextChanged(s: Editable?) {
                // The watcher acts only on a verified number. An edit whose normalised form
                // differs from verifiedNumber clears it, while one that normalises to the same
                // number keeps the verification.
                if (verifiedNumber.isNotEmpty() &&
                    PhoneVerifyRules.normalise(s?.toString().orEmpty()) != verifiedNumber
                ) {
                    verifiedNumber = ""
                    // The in-memory profile loses its verification time as well, so a later save
                    // cannot carry the old timestamp.
                    profile.phoneVerifiedAt = 0L
                    sendCodeButtonEnabled(true)
                    // The toast is suppressed here because this runs on every qualifying
                    // keystroke.
                    phoneState(getString(R.string.reg_phone_verify_note), toast = false)
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // The policy block shows only until it is accepted; afterwards the accepted
        // version is shown instead.
        policyAlreadyAccepted = RegistrationCheck.policyAccepted(profile)
        // Once a policy is accepted, the text and checkbox are hidden and the accepted version is
        // shown instead. Otherwise the full text is loaded. The text states version 1.3, which is
        // the version save records on acceptance, so the two belong together.
        if (policyAlreadyAccepted) {
            findViewById<View>(R.id.policyScroll).visibility = View.GONE
            cbPolicy.visibility = View.GONE
            findViewById<TextView>(R.id.tvRegPolicyAccepted).apply {
                text = getString(R.string.reg_policy_accepted, profile.policyVersion)
                visibility = View.VISIBLE
            }
        } else {
            // The full account & acceptable-use policy text.
            findViewById<TextView>(R.id.tvRegPolicyText).text = """
Safety Observer — Account & Acceptable-Use Policy and Privacy Notice
Policy version 1.3 · Effective 23 October 2026

Please read this policy carefully. You must read it and tap "I have read and accept" before you create an account or use Safety Observer. By accepting, you confirm that you understand and agree to everything below.

1. About Safety Observer
Safety Observer is a professional tool for health, safety and environment (HSE) work: recording safety observations and close-outs, generating reports and safety documents, tracking manpower and safe manhours, and related reference tools. It is provided by the developer named in the "Contact" section of this policy ("the Owner").

2. Who may hold an account
You may create an account only if you are 18 years or older and the details you give are true and belong to you. One person holds one account. You must not create an account for another person, use another person's identity details, or share your account or sign-in credentials with anyone.

3. Identity details we ask for, and why
To create and keep an account we ask for your full name, your sex, your nationality (optional), your phone number, email address, profession, skills, achievements, and your city and country of residence. We also ask for ONE identity document: either your national identity card number and the card's expiry date, or your passport number and its expiry date — you choose which one; the other is not required. We ask for these details so the Owner can confirm that account holders are real, identifiable professionals, can contact you about your account, and can review who is using the service. Giving false identity details is a policy violation and may lead to your account being blocked.
During registration you are also asked to take a selfie photograph. The selfie is stored as a small image inside your account record so the Owner can visually compare it with your identity details when reviewing your account. The selfie is reviewed by a person only — Safety Observer does not use automated face recognition or face matching of any kind.
During registration you must also photograph your national ID card or the photo page of your passport — whichever document you provide — using your device's camera. Gallery images are not accepted for these photographs or for your selfie, so each photograph is taken live. The photograph is stored as a small image inside your account record, together with the details you type, so the Owner can compare the document with your selfie and your typed details when reviewing your account. After reviewing, the Owner records a result on your account — Pending, Verified or Rejected — and you can see the current result in your Profile.
On Android, the registration screen can also read the document you photograph and fill its details (number, expiry date, nationality) into the form for you. This reading happens entirely on your device — the photograph is not sent anywhere for reading — and it only fills empty fields. You must check every filled detail and correct anything wrong before saving: what you save is your responsibility, exactly as if you had typed it.

4. Verification
Your email address must be verified before you can use the app: we send a verification message to your email and you must open the link in it. When you create an account, your phone number is verified once: we send a one-time code (OTP) by SMS to the number, you enter it, and the verified number is linked to your account. You do not need a code to sign in afterwards — sign-in is by email and password, or with Google. Keep your verification codes and password private — never share them with anyone, including anyone claiming to represent Safety Observer.

5. Activity and presence records — please read carefully
So the Owner can supervise the service, Safety Observer records your activity in the app, including: when you sign in and sign out; when you create or close an observation; when you generate a report or a document; when you build a CV; when you use search; and when you change settings. The app also records whether you are currently online, when you were last active, and how much time you spend using the app.
These records are stored in your account and are visible to the Owner in an administration console. By accepting this policy you agree to this recording. Records are kept in append-only form: they cannot be edited or deleted from inside the app.

6. Your responsibilities
You are responsible for everything done through your account. You must keep your password and verification codes secret, and tell the Owner immediately if you believe someone else has used your account. The work content you create (observations, reports, documents) is your professional responsibility: check AI-drafted text before you rely on it or issue it, exactly as you would check any draft.

7. Acceptable use
You agree that you will NOT:
- give false identity details, impersonate another person, or create accounts for others;
- share your account, password or one-time codes with any other person;
- use the app for anything unlawful, unsafe, harassing, defamatory or fraudulent;
- enter personal data about other people that you have no right to share, or confidential information belonging to an employer or client that you are not authorised to use in this app;
- try to bypass sign-in, verification, blocking or any other security measure, or probe, copy or interfere with the service, its data or other users' accounts;
- upload or generate content that infringes another person's rights.
Formats and templates you attach remain the property of their owners; only attach material you are entitled to use.

8. Violations and blocking
The Owner may review accounts and activity records at any time. If the Owner believes you have broken this policy, the Owner may block your account — immediately and without prior notice where the violation is serious. A blocked account cannot sign in or use the app, and the block reason is recorded. If you believe a block is a mistake, contact the Owner at the address in section 11 and the Owner will review it.

9. Privacy — your data
Your account data is stored in the Owner's Firebase project (Google Cloud, Dammam region) under your own account tree. Your projects, observations, reports, documents and profile are visible to you when you sign in; the Owner can see your registration details, your activity and presence records, and — for account supervision — your account data. We do not sell your personal data. Data is used only to run the service, verify identity, supervise accounts and keep the service secure. When you are signed in and sync is on, your records — and, with Full Restore, the files behind them (observation and close-out photos, generated report and document files, your profile photo, company logo and uploaded CV) — are kept in your own account's cloud storage as well as on your device, so a replacement device can restore them; the sync status in the app tells you when a sync moved records only and files stayed on the device. You may ask the Owner at any time what data is held about you, and to correct it or delete your account and its data; contact the Owner at the address in section 11. You can also delete your account yourself at any time from your Profile screen ("Delete my account"): deletion removes your sign-in, your account record and your cloud data, and the copy of your data stored on the device you use. Deleting your account deletes your account record and associated data, subject to any legal duty to retain records.

10. Changes to this policy
This policy may be updated. When the policy version changes, you will be asked to read and accept the new version before you continue using the app. Continuing to use the app after accepting a new version means the new version applies to you.

11. Contact
Questions about this policy, your account or your data: Alex Morgan, contact@owner.example.

By tapping "I have read and accept" you confirm: you have read this policy; the identity details you will provide are true and yours; and you agree to the activity and presence recording described in section 5.
            """.trimIndent()
        }
        // Expiry fields are checked as soon as they lose focus.
        findViewById<EditText>(R.id.etRegPassportExpiry).setOnFocusChangeListener { _, has ->
            if (!has) validateExpiryInline()
        }
        // Both expiry fields are checked when focus leaves them: passport expiry through
        // validateExpiryInline, ID expiry through validateIdExpiryInline.
        findViewById<EditText>(R.id.etRegIdExpiry).setOnFocusChangeListener { _, has ->
            if (!has) validateIdExpiryInline()
        }

        // All checks and the only store write happen in save.
        findViewById<Button>(R.id.btnRegSave).setOnClickListener { save() }
    }

    /**
     * Pairs with the restore at the start of onCreate. scanKind may be null, and the restore then
     * reads null back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("photo_target", photoTarget)
        outState.putString("scan_kind", scanKind)
    }

    /**
     * Setting text on the phone field also fires its TextWatcher once it is attached.
     */
    private fun setField(id: Int, value: String) {
        findViewById<EditText>(id).setText(value)
    }

    /**
     * The value is trimmed, so a field holding only spaces reads as "" in every check.
     */
    private fun field(id: Int): String = findViewById<EditText>(id).text.toString().trim()

    /**
     * Returns Unit, so save can write "return status(...)" to report a failure and stop in one
     * step.
     */
    private fun status(text: String) {
        tvStatus.text = text
        tvStatus.visibility = View.VISIBLE
        scrollTo(tvStatus)
    }

    /** Scrolls the form to a view. Posted, because a view revealed by
     *  visibility=VISIBLE has not been laid out yet at call time. */
    private fun scrollTo(v: View) {
        // v.top is relative to v's parent, so the parent's top is added to it. For example, a
        // parent at 800 px with the view 40 px into it scrolls to 840. If the parent is not a
        // View, 0 is used.
        scroll.post { scroll.smoothScrollTo(0, ((v.parent as? View)?.top ?: 0) + v.top) }
    }

    /** Live expiry check under the Passport field — same rule as save. */
    private fun validateExpiryInline(): Boolean {
        // today is passed as LocalDate's ISO string, for example "2025-01-31". Only whether an
        // error is returned matters here, and save uses the same call.
        val error = IdValidation.passportExpiryError(field(R.id.etRegPassportExpiry), LocalDate.now().toString())
        // The error line shows the fixed passport-expiry message and hides again once the value
        // passes.
        val tv = findViewById<TextView>(R.id.tvPassportExpiryError)
        if (error != null) {
            tv.text = getString(R.string.reg_err_passport_expiry)
            tv.visibility = View.VISIBLE
        } else {
            tv.visibility = View.GONE
        }
        // True when no error was found. save calls this only to refresh the error line and ignores
        // the result.
        return error == null
    }

    /** Live expiry check under the National ID fields — same rule as save.
     *  An untouched ID section is not flagged. */
    private fun validateIdExpiryInline(): Boolean {
        // Same pattern as the passport check, with an extra condition that can leave the ID
        // section unflagged.
        val tv = findViewById<TextView>(R.id.tvIdExpiryError)
        // Untouched means no ID number, no ID expiry and no ID photo on the profile. A user who
        // gives only a passport therefore sees no ID expiry error when leaving this field.
        val untouched = field(R.id.etRegNationalId).isBlank() &&
            field(R.id.etRegIdExpiry).isBlank() && profile.idPhotoJpeg.isBlank()
        // Once anything in the ID section is present, an empty or invalid expiry is checked and
        // flagged.
        val error = if (untouched) null
            else IdValidation.idExpiryError(field(R.id.etRegIdExpiry), LocalDate.now().toString())
        if (error != null) {
            tv.text = getString(R.string.reg_err_id_expiry)
            tv.visibility = View.VISIBLE
        } else {
            tv.visibility = View.GONE
        }
        return error == null
    }

    // ── Nationality ─────────────────────────────────────────────────────────

    private fun renderNationality() {
        // Shows only the name; the ISO3 code is kept in natIso3 and never displayed.
        findViewById<EditText>(R.id.etRegNationality).setText(natName)
    }

    /**
     * Builds a searchable list dialog from Countries.ALL. A pick sets natName and natIso3 together
     * and closes the dialog.
     */
    private fun pickNationality() {
        val input = EditText(this).apply {
            hint = getString(R.string.reg_nationality_search)
            isSingleLine = true
        }
        // This is a var because the search replaces it. The item click reads the current value, so
        // list positions always index the filtered list.
        var items = Countries.ALL
        // The adapter gets its own mutable copy of the names, so clear and addAll can replace
        // them.
        val adapter = ArrayAdapter(
            this, android.R.layout.simple_list_item_1, items.map { it.name }.toMutableList()
        )
        val list = ListView(this).apply { this.adapter = adapter }
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 16, 32, 8)
            addView(input)
            addView(list)
        }
        // There is no positive button; choosing a row is the only way to set a value.
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.reg_nationality)
            .setView(container)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // Any change in the search box refilters the whole country list and swaps the adapter's
        // contents.
        input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // items and the adapter's names are replaced together, so row positions keep
                // matching.
                items = Countries.filter(s?.toString().orEmpty())
                adapter.clear()
                adapter.addAll(items.map { it.name })
                adapter.notifyDataSetChanged()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        list.setOnItemClickListener { _, _, position, _ ->
            val c = items[position]
            natName = c.name
            natIso3 = c.iso3
            renderNationality()
            // Dismissed only after the fields are set, so the form shows the new name at once.
            dialog.dismiss()
        }
        dialog.show()
    }

    // ── Photos (live in-app camera only — never a gallery) ──────────────────

    /** Human label for a missing-field key. */
    private fun labelFor(key: String): String = getString(when (key) {
        "fullName" -> R.string.reg_full_name
        "sex" -> R.string.reg_sex
        "profession" -> R.string.reg_profession
        "city" -> R.string.reg_city
        "country" -> R.string.reg_country
        "phone" -> R.string.reg_phone
        "email" -> R.string.reg_email
        "document" -> R.string.reg_one_document
        "nationalId" -> R.string.reg_national_id
        "idExpiry" -> R.string.reg_id_expiry
        "passport" -> R.string.reg_passport
        "passportExpiry" -> R.string.reg_passport_expiry
        "idPhoto" -> R.string.reg_id_photo_label
        "passportPhoto" -> R.string.reg_passport_photo_label
        "selfie" -> R.string.reg_selfie_label
        "phoneVerified" -> R.string.reg_phone_verify_label
        else -> R.string.reg_profession
    })

    /** The "status" line under a photo target's own camera buttons. */
    private fun photoStateId(target: String): Int = when (target) {
        "id" -> R.id.tvIdPhotoState
        "passport" -> R.id.tvPassportPhotoState
        else -> R.id.tvSelfieState
    }

    /**
     * Writes text to the status line of the given target and makes it visible. Any target other
     * than "id" or "passport" uses the selfie's line.
     */
    private fun photoState(target: String, text: String) {
        findViewById<TextView>(photoStateId(target)).apply {
            this.text = text
            visibility = View.VISIBLE
        }
    }

    /** The captured image could not be decoded or encoded. The user still gets a
     *  clear message — never a crash. */
    private fun photoFailed(target: String) {
        // Uses the same two outlets as the cancel path: the target's status line and a long toast.
        val msg = getString(R.string.reg_photo_failed)
        photoState(target, msg)
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    /** Launches the live in-app camera for [target] (front camera when [front]).
     *  [scan] additionally runs OCR on the captured photo ([runScan]). */
    private fun takePhoto(target: String, front: Boolean, scan: Boolean = false) {
        // The target is recorded before the launch so the result callback knows which photo it is
        // receiving.
        photoTarget = target
        val opening = getString(R.string.reg_camera_opening)
        photoState(target, opening)
        val intent = Intent(this, CameraActivity::class.java)
            .putExtra("front_camera", front)
        // The camera is launched only when the intent resolves. A launch that throws, or an intent
        // with nothing to handle it, each gets its own message.
        if (intent.resolveActivity(packageManager) != null) {
            try {
                photoCamera.launch(intent)
                // Set only after launch returns. A throwing launch leaves the scan request
                // unchanged, and a plain capture clears any earlier one.
                scanKind = if (scan) target else null
            } catch (e: Exception) {
                val msg = getString(R.string.reg_camera_unavailable)
                photoState(target, msg)
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            }
        } else {
            val msg = getString(R.string.reg_camera_no_handler)
            photoState(target, msg)
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        }
    }

    /** Reads the freshly captured document [photo] for its fields and fills ONLY
     *  the EMPTY ones ([DocScan]) — number, expiry and nationality; a passport is
     *  read from its MRZ. Nothing typed is ever overwritten. */
    private fun runScan(photo: Bitmap, target: String) {
        // Shows a "reading" state while the recognizer runs. The callback ignores results that
        // arrive after the activity is finishing or destroyed.
        photoState(target, getString(R.string.reg_scan_reading))
        DocScanOcr.recognize(photo) { text ->
            if (isFinishing || isDestroyed) return@recognize
            // A passport is read with Mrz.parse and an ID with IdScanText.parse, which also gets
            // today's ISO date. Null text means recognition failed.
            val scanned = when {
                text == null -> null
                target == "passport" -> Mrz.parse(text)
                else -> IdScanText.parse(text, LocalDate.now().toString())
            }
            // Both failed recognition and an empty parse lead to the same "unread" message, and
            // nothing changes on the form.
            if (scanned == null || scanned.isEmpty()) {
                val msg = getString(R.string.reg_scan_unread)
                photoState(target, msg)
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                return@recognize
            }
            // The current number, expiry and nationality go in as they stand. fillEmpty returns
            // the merged fields and the keys it filled, so typed values survive.
            val (next, filled) = DocScan.fillEmpty(
                DocScan.Fields(
                    number = field(if (target == "passport") R.id.etRegPassport else R.id.etRegNationalId),
                    expiry = field(if (target == "passport") R.id.etRegPassportExpiry else R.id.etRegIdExpiry),
                    nationalityName = natName,
                    nationalityIso3 = natIso3
                ),
                scanned
            )
            // Everything the scan could fill was already filled, so only a "no change" notice is
            // shown.
            if (filled.isEmpty()) {
                val msg = getString(R.string.reg_scan_nochange)
                photoState(target, msg)
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                return@recognize
            }
            // Only the keys reported as filled are written back, each into the field for the
            // scanned document.
            if ("number" in filled) {
                setField(if (target == "passport") R.id.etRegPassport else R.id.etRegNationalId, next.number)
            }
            if ("expiry" in filled) {
                setField(if (target == "passport") R.id.etRegPassportExpiry else R.id.etRegIdExpiry, next.expiry)
            }
            // Nationality is written as a name and ISO3 pair, matching a pick from the list.
            if ("nationality" in filled) {
                natName = next.nationalityName
                natIso3 = next.nationalityIso3
                renderNationality()
            }
            // Builds the list of filled fields for the message. Any key other than number or
            // expiry is labelled as nationality.
            val what = filled.joinToString(", ") { key ->
                getString(
                    when (key) {
                        "number" -> R.string.reg_field_number
                        "expiry" -> R.string.reg_field_expiry
                        else -> R.string.reg_field_nationality
                    }
                )
            }
            val msg = getString(R.string.reg_scan_filled, what)
            photoState(target, msg)
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        }
    }

    /** JPEG-encodes [bm] down the attempts until it fits [capBytes], as base64. */
    private fun encodeDown(bm: Bitmap, attempts: List<SelfieCodec.Attempt>, capBytes: Int): String {
        // Tries each attempt in order and stops at the first JPEG within capBytes. If none fits,
        // the last attempt's output is returned anyway, and an empty list returns "".
        var b64 = ""
        for (a in attempts) {
            // A factor of 1.0 or more keeps the original bitmap, so images are only ever made
            // smaller. Each side is kept at least 1 px.
            val s = SelfieCodec.scaleFor(bm.width, bm.height, a)
            val scaled = if (s < 1.0) Bitmap.createScaledBitmap(
                bm,
                (bm.width * s).toInt().coerceAtLeast(1),
                (bm.height * s).toInt().coerceAtLeast(1),
                true
            ) else bm
            val baos = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, a.quality, baos)
            val bytes = baos.toByteArray()
            b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            // The cap applies to the raw JPEG bytes. Base64 is about a third longer, so a
            // 120000-byte cap allows about 160000 characters.
            if (bytes.size <= capBytes) break
        }
        return b64
    }

    /** Stores a freshly captured [bm] for [target], shows it, and records state. */
    private fun adoptPhoto(bm: Bitmap, target: String) {
        // A failure must leave the user able to retake the photo, never crash the form.
        try {
            // Document photos use DOC_ATTEMPTS with a 120000-byte cap; the selfie uses ATTEMPTS
            // with 60000. Any target other than "id" or "passport" is treated as the selfie.
            when (target) {
                "id" -> {
                    profile.idPhotoJpeg = encodeDown(bm, SelfieCodec.DOC_ATTEMPTS, 120000)
                    showPhoto(profile.idPhotoJpeg, R.id.ivRegIdPhoto, R.id.tvIdPhotoState)
                }
                "passport" -> {
                    profile.passportPhotoJpeg = encodeDown(bm, SelfieCodec.DOC_ATTEMPTS, 120000)
                    showPhoto(profile.passportPhotoJpeg, R.id.ivRegPassportPhoto, R.id.tvPassportPhotoState)
                }
                else -> {
                    profile.selfieJpeg = encodeDown(bm, SelfieCodec.ATTEMPTS, 60000)
                    showPhoto(profile.selfieJpeg, R.id.ivRegSelfie, R.id.tvSelfieState)
                }
            }
        } catch (_: Exception) {
            // An exception while encoding or showing leaves the profile's previous value
            // unchanged, unless the assignment already happened, and reports a failure the user
            // can retry.
            photoFailed(target)
        }
    }

    /**
     * Decodes the base64 string back to a bitmap for display. If decoding gives null, the image
     * view is left untouched but the ready label is still set.
     */
    private fun showPhoto(b64: String, imgId: Int, stateId: Int) {
        try {
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let {
                findViewById<ImageView>(imgId).apply {
                    setImageBitmap(it)
                    visibility = View.VISIBLE
                }
            }
        } catch (_: Exception) {
            // Unreadable stored photo — keep the label so the user knows one is attached.
        }
        // The label depends on the image view: the selfie's view gets the selfie text, and either
        // document view gets the document text.
        findViewById<TextView>(stateId).apply {
            text = getString(
                if (imgId == R.id.ivRegSelfie) R.string.reg_selfie_ready else R.string.reg_doc_photo_ready
            )
            visibility = View.VISIBLE
        }
    }

    // ── Phone verification (Firebase Phone Auth) ────────────────────────────

    /** At screen open: a number verified earlier for this profile, or a phone
     *  already linked to the account, counts as verified. */
    private fun initPhoneVerifiedState() {
        // The first matching case wins. A profile with a verification time and a phone number
        // keeps its own number, even when a different one is linked to the account.
        val linked = AccountService.linkedPhone()
        when {
            // A previously verified number matches the profile field — nothing
            // to ask again.
            profile.phoneVerifiedAt > 0 && profile.phone.isNotBlank() ->
                verifiedNumber = PhoneVerifyRules.normalise(profile.phone)
            // A number already linked to the account fills an empty phone field.
            linked != null -> {
                // The linked number becomes the verified one. It fills the phone field and profile
                // only when the profile has no phone yet.
                verifiedNumber = PhoneVerifyRules.normalise(linked)
                if (profile.phone.isBlank()) {
                    setField(R.id.etRegPhone, linked)
                    profile.phone = linked
                }
                // An existing verification time is kept; a new one is set only when none was
                // recorded.
                if (profile.phoneVerifiedAt <= 0) {
                    profile.phoneVerifiedAt = System.currentTimeMillis()
                }
            }
        }
        // With neither case met, verifiedNumber stays empty and the send button stays enabled.
        if (verifiedNumber.isNotEmpty()) showPhoneVerified()
    }

    /** Shows the phone as verified and hides the code entry. */
    private fun showPhoneVerified() {
        // Once verified, the send button is disabled and the code box hidden. The TextWatcher
        // enables the button again if the number is edited.
        findViewById<TextView>(R.id.tvPhoneVerifyState).apply {
            text = getString(R.string.reg_phone_verified)
            visibility = View.VISIBLE
        }
        findViewById<View>(R.id.phoneVerifyBox).visibility = View.GONE
        sendCodeButtonEnabled(false)
    }

    /** The account already carries a phone credential. */
    private fun phoneAlreadyLinked() {
        // The verified number is the one linked to the account.
        val linked = AccountService.linkedPhone() ?: return phoneState(getString(R.string.reg_phone_already_linked))
        verifiedNumber = PhoneVerifyRules.normalise(linked)
        // The field is rewritten only when its normalised value differs. If it already matches,
        // the user's formatting is kept.
        if (PhoneVerifyRules.normalise(field(R.id.etRegPhone)) != verifiedNumber) setField(R.id.etRegPhone, linked)
        profile.phoneVerifiedAt = System.currentTimeMillis()
        showPhoneVerified()
        phoneState(getString(R.string.reg_phone_already_linked))
    }

    /** Verification-area status line, plus a toast when [toast]. */
    private fun phoneState(text: String, toast: Boolean = true) {
        // This single line carries every phone status. The toast is optional so messages fired per
        // keystroke can stay quiet.
        findViewById<TextView>(R.id.tvPhoneVerifyState).apply {
            this.text = text
            visibility = View.VISIBLE
        }
        if (toast) {
            Toast.makeText(this, text, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Disabled while a send is in flight or a number is verified; re-enabled by onCodeSent,
     * phoneError and edits to the number.
     */
    private fun sendCodeButtonEnabled(enabled: Boolean) {
        findViewById<Button>(R.id.btnPhoneSendCode).isEnabled = enabled
    }

    /** Sends a one-time SMS code to the number typed on this screen. */
    private fun sendPhoneCode() {
        // The number is checked with canSendCode first, and only its normalised form goes to
        // Firebase.
        val number = field(R.id.etRegPhone)
        if (!PhoneVerifyRules.canSendCode(number)) {
            phoneState(getString(R.string.reg_phone_bad_number))
            return
        }
        // Without an auth instance, a plain message is shown and nothing is sent.
        val auth = AuthService.authOrNull() ?: run {
            phoneState("Something went wrong. Please try again.")
            return
        }
        phoneState(getString(R.string.reg_phone_sending, number), toast = false)
        // The button stays disabled until onCodeSent or phoneError enables it again.
        sendCodeButtonEnabled(false)
        // Firebase gets a 60-second timeout, this activity and phoneCallbacks, which carry the
        // outcome back here.
        val options = PhoneAuthOptions.newBuilder(auth)
            .setPhoneNumber(PhoneVerifyRules.normalise(number))
            .setTimeout(60L, TimeUnit.SECONDS)
            .setActivity(this)
            .setCallbacks(phoneCallbacks)
            .build()
        // A synchronous throw is routed to phoneError, the same as a reported failure.
        try {
            PhoneAuthProvider.verifyPhoneNumber(options)
        } catch (e: Exception) {
            phoneError(e)
        }
    }

    /** Confirms the typed code and links the phone to the signed-in account. */
    private fun confirmPhoneCode() {
        // Needs both a typed code and the id from onCodeSent; without either, the bad-code message
        // is shown.
        val code = field(R.id.etRegPhoneCode)
        val vid = phoneVerificationId
        if (code.isEmpty() || vid == null) {
            phoneState(getString(R.string.reg_phone_bad_code))
            return
        }
        // The credential pairs the stored challenge id with the typed code; linking is what
        // actually checks it.
        linkPhoneCredential(PhoneAuthProvider.getCredential(vid, code))
    }

    /** Links a phone credential to the signed-in account (used by both the manual
     *  code entry and the instant auto-verification path). */
    private fun linkPhoneCredential(credential: PhoneAuthCredential) {
        // Linking needs a signed-in user; without one, a plain message is shown and nothing is
        // linked.
        val user = AuthService.authOrNull()?.currentUser ?: run {
            phoneState("Something went wrong. Please try again.")
            return
        }
        // Passing the activity scopes the listener to it, so Play services drops the listener when
        // the activity stops.
        user.linkWithCredential(credential).addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                // The number recorded is the one now linked to the account.
                val linked = task.result?.user?.phoneNumber.orEmpty()
                // The number taken as verified is the one Firebase now reports on the account,
                // which may differ in form from what was typed.
                verifiedNumber = PhoneVerifyRules.normalise(linked)
                // The field is replaced only by a non-empty linked number whose normalised form
                // differs from the field's.
                if (linked.isNotEmpty() && PhoneVerifyRules.normalise(field(R.id.etRegPhone)) != verifiedNumber) setField(R.id.etRegPhone, linked)
                // Stamps the in-memory profile only; the time is stored when save succeeds.
                profile.phoneVerifiedAt = System.currentTimeMillis()
                showPhoneVerified()
            } else {
                // A failed task with no exception still reaches phoneError with a generic one.
                phoneError(task.exception ?: Exception("link failed"))
            }
        }
    }

    /** Maps a Firebase failure to its message, plus the bracketed diagnostic
     *  ([AuthService.phoneDiag]). */
    private fun phoneError(e: Throwable) {
        // Every failure lets the user send again.
        sendCodeButtonEnabled(true)
        // phoneDiag yields the key that picks the message below, a short text for the log and the
        // bracketed diagnostic.
        val d = AuthService.phoneDiag(e)
        // Log every diagnosed failure; "already_linked" is an expected outcome
        // (see phoneAlreadyLinked), not a failure.
        if (d.key != "already_linked") {
            // Every diagnosed outcome except "already_linked" is logged.
            AccountService.log(this, "phone_error", d.short)
        }
        // The bracketed diagnostic is appended to every message that shows text directly here.
        val bracket = " [${d.bracket}]"
        // Each known key shows its own message. "already_linked" adopts the linked number instead,
        // and "recent_login" offers to sign out. Unknown keys show AuthService's generic message
        // for the exception.
        when (d.key) {
            "bad_number" -> phoneState(getString(R.string.reg_phone_bad_number) + bracket)
            "quota" -> phoneState(getString(R.string.reg_phone_quota) + bracket)
            "not_allowed" -> phoneState(getString(R.string.reg_phone_not_allowed) + bracket)
            "app_check" -> phoneState(getString(R.string.reg_phone_app_check) + bracket)
            "network" -> phoneState(getString(R.string.reg_phone_network) + bracket)
            "bad_code" -> phoneState(getString(R.string.reg_phone_bad_code) + bracket)
            "expired" -> phoneState(getString(R.string.reg_phone_expired) + bracket)
            "in_use" -> phoneState(getString(R.string.reg_phone_in_use) + bracket)
            "already_linked" -> phoneAlreadyLinked()
            "recent_login" -> AlertDialog.Builder(this)
                .setMessage(R.string.reg_phone_recent_login)
                .setPositiveButton(R.string.reg_phone_sign_out) { _, _ ->
                    AccountService.beforeSignOut(this)
                    // beforeSignOut runs before signOut. The sign-in screen then starts in a
                    // cleared task, so this form cannot be returned to with Back.
                    AuthService.signOut()
                    startActivity(
                        Intent(this, SignInActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                    // Ends this form after starting sign-in; nothing is saved on this path.
                    finish()
                }
                .setNegativeButton(R.string.policy_gate_later, null)
                .show()
            else -> phoneState(AuthService.messageFor(e) + bracket)
        }
    }

    /**
     * Copies every field onto the profile, then runs the checks in a fixed order: ID, passport,
     * phone, policy, completeness. The first failure shows its message and stops, and the store is
     * written only when all of them pass.
     */
    private fun save() {
        // Capture every field onto the profile, then check all are present.
        profile.fullName = field(R.id.etRegName)
        // Neither button checked gives "", which the completeness check can then report.
        profile.sex = when (findViewById<RadioGroup>(R.id.rgRegSex).checkedRadioButtonId) {
            R.id.rbRegSexMale -> "Male"
            R.id.rbRegSexFemale -> "Female"
            else -> ""
        }
        // Values are trimmed by field(), so padded input is stored without its spaces.
        profile.nationalId = field(R.id.etRegNationalId)
        profile.idExpiry = field(R.id.etRegIdExpiry)
        profile.passport = field(R.id.etRegPassport)
        profile.passportExpiry = field(R.id.etRegPassportExpiry)
        // Nationality comes from the picked or scanned pair, not from the visible text.
        profile.nationality = natName
        profile.nationalityIso3 = natIso3
        // The photos and the policy fields are kept as captured — never wiped here.
        profile.phone = field(R.id.etRegPhone)
        profile.email = field(R.id.etRegEmail)
        profile.profession = field(R.id.etRegProfession)
        profile.city = field(R.id.etRegCity)
        profile.country = field(R.id.etRegCountry)
        profile.skills = field(R.id.etRegSkills)
        profile.achievements = field(R.id.etRegAchievements)

        // Accuracy checks beyond presence — each names the problem instead of
        // letting a wrong value reach the profile.
        val today = LocalDate.now().toString()
        // ID checks run only once the ID section has been started. Only the keys "empty", "format"
        // and "saudi_checksum" stop the save here.
        if (RegistrationCheck.idStarted(profile)) {
            when (IdValidation.nationalIdError(profile.nationalId)) {
                "empty", "format" -> return status(getString(R.string.reg_err_national_id_format))
                "saudi_checksum" -> return status(getString(R.string.reg_err_national_id_saudi))
            }
            // Refreshes the inline error under the field and scrolls to it before showing the
            // status message.
            if (IdValidation.idExpiryError(profile.idExpiry, today) != null) {
                validateIdExpiryInline()
                scrollTo(findViewById<View>(R.id.etRegIdExpiry))
                return status(getString(R.string.reg_err_id_expiry))
            }
        }
        // Same pattern for the passport: number format first, then expiry with its inline error
        // and scroll.
        if (RegistrationCheck.passportStarted(profile)) {
            if (IdValidation.passportError(profile.passport) != null) {
                return status(getString(R.string.reg_err_passport_format))
            }
            if (IdValidation.passportExpiryError(profile.passportExpiry, today) != null) {
                validateExpiryInline()
                scrollTo(findViewById<View>(R.id.etRegPassportExpiry))
                return status(getString(R.string.reg_err_passport_expiry))
            }
        }
        // The phone number must be the one that was verified.
        if (profile.phone.isNotBlank() &&
            PhoneVerifyRules.normalise(profile.phone) != verifiedNumber
        ) {
            // A phone that does not match the verified number also loses its verification time. A
            // blank phone skips this check and is left to the completeness check.
            profile.phoneVerifiedAt = 0L
            return status(getString(R.string.reg_phone_need))
        }

        // Policy: record acceptance the first time; reuse the stored one afterwards
        // (the block is hidden then); block saving only when it still must be given.
        if (!policyAlreadyAccepted) {
            // Acceptance is required only while it has not yet been given.
            if (!cbPolicy.isChecked) return status(getString(R.string.reg_need_policy))
            // Version and time are recorded only on first acceptance, and an earlier acceptance is
            // never overwritten.
            profile.policyVersion = "1.3"
            profile.policyAcceptedAt = System.currentTimeMillis()
        }

        // The single registration completeness rule — names the missing fields.
        val missing = RegistrationCheck.missing(profile)
        // Each missing key is turned into its label and listed. An unknown key falls back to the
        // profession label.
        if (missing.isNotEmpty()) {
            return status(
                getString(R.string.reg_missing, missing.joinToString(", ") { labelFor(it) })
            )
        }

        // Stores the profile and reports RESULT_OK to the caller, then closes the form.
        store.saveProfile(profile)
        setResult(RESULT_OK)
        finish()
    }
}
