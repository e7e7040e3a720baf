/*
 * Drives the app's screens under Robolectric the way a user and Android would. open builds and
 * resumes an activity from an intent the app started. nextScreen and reach follow those intents
 * one at a time, and until idles the main looper while the account and device services finish on
 * their own threads. Every opened screen is recorded in opened, so latest can find the parent that
 * returnResult hands a child's result to. The controllers in started are what closeAll tears down.
 * The sign-in outbox and account database are read and edited as JSON under the app's files
 * directory. enterHome chains the steps: verified mail, policy, registration, device approval,
 * biometric unlock. freshProcess must run first so the process-wide flags and the store start
 * over.
 */
package com.ralterel.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.LocalDate

/**
 * What the account job tests share: following the app's screens while the account and device
 * services answer from their own threads; handing a screen's result back to the screen that asked
 * for it; the sign-in stand-in's outbox (the mails and SMS codes a user would open); and the steps
 * a new account takes through the gates.
 */
object AccountSteps {
    /**
     * Evaluated on every access, so it always follows whatever application TestApp holds at that
     * moment.
     */
    private val app get() = TestApp.app

    /** The screens opened in this test, oldest first, and the controllers of those that started. */
    private val opened = ArrayList<Activity>()
    /**
     * Only screens that did not finish in onCreate get a controller here. closeAll walks this list
     * newest first.
     */
    private val started = ArrayList<ActivityController<out Activity>>()

    /** A new process: the in-memory session facts of an earlier test are gone. */
    fun freshProcess() {
        // These are process-wide fields. Without resetting them, one test's gate, block and device
        // results would carry over into the next test.
        AccountSession.gatePassed = false
        AccountSession.lastBlockCheckAt = 0L
        AccountSession.knownBlocked = false
        AccountSession.knownBlockReason = ""
        DeviceSession.lastCheckAt = 0L
        LockState.reset()
        // The shadow's prompt state is static and outlives a single test, so it is cleared here
        // too.
        ShadowBiometricPrompt.reset()
        // Only opened is cleared here. started is emptied by closeAll.
        opened.clear()
        // The sync hooks keep the application of the first test in this JVM, and a sync they start
        // opens the store through it when none is open: open this test's store first.
        App.resetStore()
        App.store(app)
    }

    /** Idles the main looper until [done] holds. */
    fun until(seconds: Int = 30, done: () -> Boolean) {
        // The deadline is wall-clock time. Each pass sleeps 20 ms so other threads can run, then
        // idles the looper so the callbacks they posted are executed. With the default 30 s that
        // is at most about 1500 passes before check throws.
        val end = System.currentTimeMillis() + seconds * 1000L
        // done is tested before the deadline, so a condition that is already true returns at once
        // without sleeping or idling.
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
    }

    /** Opens the screen [intent] names, as Android would; a screen that finishes in onCreate is never shown. */
    fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val c = Robolectric.buildActivity(cls, intent).create()
        // A screen that finishes in onCreate is only created. It is still recorded in opened and
        // returned, but it is never started, resumed or shown, and closeAll never tears it down.
        if (!c.get().isFinishing) started.add(c.start().postCreate(null).resume().visible())
        ShadowLooper.idleMainLooper()
        return c.get().also { opened.add(it) }
    }

    /** The next of the app's own screens that was started, if any (a permission prompt is passed over). */
    fun startedScreen(): Intent? {
        while (true) {
            // nextStartedActivity pops from the shadow application's queue, so each intent is seen
            // only once. Intents for other packages are dropped, and an empty queue yields null.
            val i = shadowOf(app).nextStartedActivity ?: return null
            if (i.component?.packageName == app.packageName) return i
        }
    }

    /**
     * Stops and destroys the screens this test started, so that the lifecycle counts the lock and
     * presence keep for the process are back where they were.
     */
    fun closeAll() {
        // Screens are stopped in the reverse of the order they started. runCatching lets the loop
        // go on when one teardown throws.
        for (c in started.asReversed()) runCatching { c.pause().stop().destroy() }
        started.clear()
        ShadowLooper.idleMainLooper()
    }

    /** Waits for the screen the app starts next and opens it. */
    fun nextScreen(): Activity {
        var next: Intent? = null
        // startedScreen consumes the intent it returns, so the value is kept in next as soon as it
        // is non-null. until idles the looper between tries so the app's threads can post the
        // start.
        until { next = startedScreen(); next != null }
        return open(next!!)
    }

    /** Follows the app's screens from [shown] on until one of [cls] shows. */
    fun <T : Activity> reach(shown: Activity, cls: Class<T>): T {
        var a = shown
        // If shown is already of cls it is returned without waiting. Every screen in between is
        // opened and so recorded. If cls never comes, nextScreen times out after 30 s.
        while (a.javaClass != cls) a = nextScreen()
        return cls.cast(a)
    }

    /** The last screen of [cls] opened in this test. */
    fun <T : Activity> latest(cls: Class<T>): T = cls.cast(opened.last { it.javaClass == cls })

    /** Hands [child]'s result to [parent], as Android does when [child] finishes. */
    fun returnResult(parent: Activity, child: Activity) {
        // Only a finished child has a result to deliver, so returnResult must come after the
        // child's own finish.
        check(child.isFinishing) { "${child.javaClass.simpleName} is still open" }
        // receiveResult looks up the request code the parent used for the child's intent. This is
        // why child must be opened from the very intent the parent started, as nextScreen does.
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        ShadowLooper.idleMainLooper()
    }

    fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)

    fun click(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        // Idling after the click runs the handlers it posted, so the caller sees the screen after
        // they have finished.
        ShadowLooper.idleMainLooper()
    }

    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Taps the row or cell that shows [label] (the clickable view around the label). */
    fun tapRow(a: Activity, label: String) {
        val found = ArrayList<View>()
        // findViewsWithText matches any text containing label, ignoring case. The next line keeps
        // only a TextView whose whole text equals label.
        a.window.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
        var v: View = found.first { (it as? TextView)?.text?.toString() == label }
        // Climbs parents until one is clickable. A label with no clickable ancestor fails with a
        // cast error once the climb passes the view root.
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** The sign-in stand-in's account database. */
    private val accountsFile get() = File(app.filesDir, "standin/auth/accounts.json")

    /** The codes of the mails or SMS of [kind] that the sign-in stand-in sent to [to], oldest first. */
    fun outbox(kind: String, to: String): List<String> {
        // A database with no outbox array yields an empty list. A missing file throws from
        // readText.
        val out = JSONObject(accountsFile.readText()).optJSONArray("outbox")
            ?: return emptyList()
        // Entries keep file order, so last() in smsCode gets the most recent code.
        return (0 until out.length()).map { out.getJSONObject(it) }
            .filter { it.getString("kind") == kind && it.getString("to") == to }.map { it.getString("code") }
    }

    /** The user opens the link of the verification mail sent to [email]: the sign-in stand-in marks the address verified. */
    fun openVerificationMail(email: String) {
        // An address that was never sent a verification mail cannot be marked verified.
        check(outbox("verify_email", email).isNotEmpty())
        val db = JSONObject(accountsFile.readText())
        val accounts = db.getJSONArray("accounts")
        (0 until accounts.length()).map { accounts.getJSONObject(it) }.single { it.getString("email") == email }.put("verified", true)
        // The whole database is rewritten, including every other account it holds.
        accountsFile.writeText(db.toString())
    }

    /** A new account, signed in, whose owner has opened the verification mail. */
    fun verifiedAccount(email: String): String {
        TestApp.signIn(email, "Site-2026!")
        val user = FirebaseAuth.getInstance().currentUser!!
        // The mail must be sent before openVerificationMail, whose check needs it to be in the
        // outbox already.
        user.sendEmailVerification()
        openVerificationMail(email)
        return user.uid
    }

    /** A document of the signed-in account: users/{uid}/[path]. */
    fun myDoc(path: String): DocumentReference = FirebaseFirestore.getInstance().collection("users")
        .document(FirebaseAuth.getInstance().currentUser!!.uid).collection(path.substringBefore('/'))
        .document(path.substringAfter('/'))

    /** A JPEG photo, as the camera app leaves one. */
    fun jpeg(name: String, color: Int): File {
        // 480 by 320 pixels with a white circle of radius 90 at the centre (240, 160), so the
        // circle fits within the 320 height.
        val bmp = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply { drawColor(color); drawCircle(240f, 160f, 90f, Paint().apply { this.color = Color.WHITE }) }
        // Written to the cache directory at quality 90. Reusing a name overwrites the earlier
        // photo.
        return File(app.cacheDir, "$name.jpg").apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
    }

    /** Answers the camera screen that [a] asked for with [photo]; returns what [a] asked for. */
    fun answerCamera(a: Activity, photo: File): Intent {
        // Pops the next started intent without skipping other packages, so the very next start
        // must be the camera request, or check fails.
        val asked = shadowOf(app).nextStartedActivity
        check(asked.component?.className == CameraActivity::class.java.name) { "no camera asked for: $asked" }
        // The answer is RESULT_OK with only the photo's path, in the extra the camera screen
        // itself uses.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, Intent().putExtra(CameraActivity.EXTRA_PHOTO_PATH, photo.path))
        ShadowLooper.idleMainLooper()
        return asked
    }

    /** Sends the SMS code to the number typed on [a] and types the code the phone received. */
    fun smsCode(a: Activity, send: Int, codeField: Int, number: String) {
        click(a, send)
        // The code is looked up under the normalised number, which is the address the outbox
        // records. last() takes the newest when several codes were sent.
        type(a, codeField, outbox("sms", PhoneVerifyRules.normalise(number)).last())
    }

    /** On the gate's policy screen: ticks the box, accepts and hands the answer back. */
    fun acceptPolicy(policy: Activity) {
        click(policy, R.id.cbPolicyGateAccept)
        click(policy, R.id.btnPolicyAccept)
        // The gate is found through latest, so it must have been opened earlier in this test.
        returnResult(latest(AccountGateActivity::class.java), policy)
    }

    /**
     * On the gate's registration form: details, a national ID with its photo, a selfie, the
     * phone confirmed by its SMS code; saves and hands the answer back.
     */
    fun register(reg: Activity, phone: String) {
        type(reg, R.id.etRegName, "Omar Haddad")
        click(reg, R.id.rbRegSexMale)
        type(reg, R.id.etRegNationalId, "A7731542")
        // An expiry three years from today keeps the ID valid whatever day the test runs.
        type(reg, R.id.etRegIdExpiry, LocalDate.now().plusYears(3).toString())
        click(reg, R.id.btnIdPhotoTake)
        // Each take button starts a camera request that answerCamera answers at once, so every
        // answer must directly follow its own button.
        answerCamera(reg, jpeg("id-card", Color.BLUE))
        click(reg, R.id.btnSelfieTake)
        answerCamera(reg, jpeg("selfie", Color.rgb(200, 150, 120)))
        type(reg, R.id.etRegPhone, phone)
        smsCode(reg, R.id.btnPhoneSendCode, R.id.etRegPhoneCode, phone)
        click(reg, R.id.btnPhoneConfirmCode)
        type(reg, R.id.etRegProfession, "HSE Officer")
        type(reg, R.id.etRegCity, "Jeddah")
        type(reg, R.id.etRegCountry, "Saudi Arabia")
        click(reg, R.id.btnRegSave)
        // Saving finishes the form, which lets its result be handed to the gate.
        returnResult(latest(AccountGateActivity::class.java), reg)
    }

    /** From the launcher through the account gate: email verified, policy accepted, registered. */
    fun throughAccountGate(email: String, phone: String) {
        verifiedAccount(email)
        // reach opens every screen the launcher leads to until the policy screen shows.
        acceptPolicy(reach(open(TestApp.launcher()), PolicyActivity::class.java))
        // The cast relies on the gate starting the registration form right after it receives the
        // policy result.
        register(nextScreen() as RegistrationActivity, phone)
    }

    /** The admin approves this phone once it has asked (DeviceService.setDeviceState's write, from the admin's phone). */
    fun approveWhenAsked() {
        // The device document lives under the signed-in user, at devices/ plus this device's id.
        val mine = myDoc("devices/" + DeviceService.deviceId(app))
        // The approval is written only after the app's own pending state shows up, in the order
        // the app asks and the admin answers.
        until { mine.get().result.getString("state") == DeviceGate.STATE_PENDING }
        // merge keeps the document's other fields and sets only state and decidedAt.
        mine.set(mapOf("state" to DeviceGate.STATE_ACTIVE, "decidedAt" to System.currentTimeMillis()), SetOptions.merge())
    }

    /** Unlocks the lock screen with an enrolled biometric and returns the home it opens. */
    fun unlock(lock: Activity): MainActivity {
        check(lock is LockActivity)
        // Succeeds the prompt the lock screen showed. The idle lets its callback run and start the
        // home screen.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        ShadowLooper.idleMainLooper()
        return nextScreen() as MainActivity
    }

    /** A new account from the launcher to the home screen: every gate passed the app's own way. */
    fun enterHome(email: String, phone: String = "+966 55 123 4567"): MainActivity {
        throughAccountGate(email, phone)
        approveWhenAsked()
        // reach passes over any screens shown between device approval and the lock screen.
        return unlock(reach(nextScreen(), LockActivity::class.java))
    }
}
