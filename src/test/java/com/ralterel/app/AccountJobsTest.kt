package com.ralterel.app

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.firebase.auth.FirebaseAuth
import com.ralterel.app.AccountSteps.click
import com.ralterel.app.AccountSteps.nextScreen
import com.ralterel.app.AccountSteps.reach
import com.ralterel.app.AccountSteps.text
import com.ralterel.app.AccountSteps.type
import com.ralterel.app.AccountSteps.until
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

/**
 * The account jobs from the launcher on: the gates a session passes (email, policy, registration,
 * device, app lock), an admin block, phone re-verification, the device limit, the laptop link and
 * sign-out, on the sign-in, Firestore and camera stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountJobsTest {
    private lateinit var server: HttpServer
    private val app get() = TestApp.app

    @Before fun start() {
        server = TestApp.startServer()
        AccountSteps.freshProcess()
    }

    @After fun stop() {
        AccountSteps.closeAll()
        TestApp.stopServer(server)
    }

    private fun deviceRecord(id: String, state: String) = DeviceGate.DeviceRecord(id, state = state,
        model = "Pixel 7", email = AuthService.currentEmail()!!, firstSeen = 1_700_000_000_000, lastSeen = 1_700_000_000_000)

    @Test fun coldStartRoutesThroughTheGatesToHome() {
        val home = AccountSteps.enterHome("omar.haddad@example.com")
        assertFalse(home.isFinishing)
        assertTrue(AccountSession.gatePassed && LockState.unlocked)

        // The next cold start of the same account: the gate, then the app lock, then home.
        AccountSteps.freshProcess()
        assertTrue(AccountSteps.open(TestApp.launcher()).isFinishing)
        assertEquals(AccountGateActivity::class.java, nextScreen().javaClass)
        assertEquals(MainActivity::class.java, nextScreen().javaClass)
        assertFalse(AccountSteps.unlock(nextScreen()).isFinishing)
    }

    @Test fun accountGateAsksForTheEmailThenThePolicyThenRegistration() {
        TestApp.signIn("new.starter@example.com", "Starter-1")
        val verify = reach(AccountSteps.open(TestApp.launcher()), VerifyEmailActivity::class.java)
        click(verify, R.id.btnVerifyDone)
        assertEquals(app.getString(R.string.verify_not_yet), text(verify, R.id.tvVerifyNote))
        click(verify, R.id.btnVerifyResend)
        assertEquals(app.getString(R.string.verify_resent), text(verify, R.id.tvVerifyNote))
        AccountSteps.openVerificationMail("new.starter@example.com")
        click(verify, R.id.btnVerifyDone)
        AccountSteps.returnResult(AccountSteps.latest(AccountGateActivity::class.java), verify)

        val policy = nextScreen() as PolicyActivity
        assertEquals(View.VISIBLE, policy.findViewById<View>(R.id.btnPolicyAccept).visibility)
        click(policy, R.id.btnPolicyAccept)
        assertFalse(policy.isFinishing)
        assertEquals(app.getString(R.string.reg_need_policy), ShadowToast.getTextOfLatestToast())
        AccountSteps.acceptPolicy(policy)
        val profile = App.store(app).profile
        assertEquals("1.3", profile.policyVersion)
        assertEquals("new.starter@example.com", profile.email)

        assertEquals(RegistrationActivity::class.java, nextScreen().javaClass)
        assertFalse(AccountSession.gatePassed)
    }

    @Test fun accountServiceReportsTheBlockFromTheAccessDocument() {
        val uid = AccountSteps.verifiedAccount("blocked.user@example.com")
        // The owner's tools block the account in its access document.
        AccountSteps.myDoc("access/state").set(mapOf("blocked" to true, "reason" to "Shared credentials"))
        val blocked = reach(AccountSteps.open(TestApp.launcher()), BlockedActivity::class.java)
        assertEquals(app.getString(R.string.blocked_reason, "Shared credentials"), text(blocked, R.id.tvBlockedReason))
        assertEquals("Shared credentials", BlockCache.confirmedBlockReason(app, uid))
        assertFalse(AccountSession.gatePassed)

        // Lifted: "Check again" runs the gate afresh, which now moves on to the policy.
        AccountSteps.myDoc("access/state").set(mapOf("blocked" to false, "reason" to ""))
        click(blocked, R.id.btnBlockedCheck)
        reach(nextScreen(), PolicyActivity::class.java)
        assertEquals(null, BlockCache.confirmedBlockReason(app, uid))
    }

    @Test fun adminBlockDuringASessionEndsItAtTheNextHomeCheck() {
        val home = AccountSteps.enterHome("night.shift@example.com")
        AccountSteps.myDoc("access/state").set(mapOf("blocked" to true, "reason" to "Under review"))
        // Within five minutes of the gate Home does not look again.
        val again = AccountSteps.open(TestApp.launcher())
        ShadowLooper.idleMainLooper()
        assertEquals(null, AccountSteps.startedScreen())
        assertFalse(home.isFinishing)

        // Five minutes on, Home's resume reads the access document and ends the session.
        AccountSession.lastBlockCheckAt -= AccountSession.BLOCK_RECHECK_MS
        val later = AccountSteps.open(TestApp.launcher())
        val blocked = nextScreen()
        assertEquals(BlockedActivity::class.java, blocked.javaClass)
        assertTrue(later.isFinishing)
        assertFalse(again.isFinishing)
        assertEquals(app.getString(R.string.blocked_reason, "Under review"), text(blocked, R.id.tvBlockedReason))
        assertTrue(AccountSession.knownBlocked)
    }

    @Test fun registrationSavesDetailsPhotosAndTheVerifiedPhone() {
        AccountSteps.verifiedAccount("reg.check@example.com")
        AccountSteps.acceptPolicy(reach(AccountSteps.open(TestApp.launcher()), PolicyActivity::class.java))
        val reg = nextScreen() as RegistrationActivity
        assertEquals("reg.check@example.com", reg.findViewById<android.widget.EditText>(R.id.etRegEmail).text.toString())

        type(reg, R.id.etRegName, "Lena Ortiz")
        click(reg, R.id.rbRegSexFemale)
        type(reg, R.id.etRegNationalId, "12")
        click(reg, R.id.btnRegSave)
        assertEquals(app.getString(R.string.reg_err_national_id_format), text(reg, R.id.tvRegStatus))
        type(reg, R.id.etRegNationalId, "P4471902")
        type(reg, R.id.etRegIdExpiry, LocalDate.now().plusYears(2).toString())
        click(reg, R.id.btnIdPhotoTake)
        val asked = AccountSteps.answerCamera(reg, AccountSteps.jpeg("id-card", Color.BLUE))
        assertFalse(asked.getBooleanExtra(CameraActivity.EXTRA_FRONT, true))
        click(reg, R.id.btnSelfieTake)
        assertTrue(AccountSteps.answerCamera(reg, AccountSteps.jpeg("selfie", Color.GREEN)).getBooleanExtra(CameraActivity.EXTRA_FRONT, false))
        assertEquals(View.VISIBLE, reg.findViewById<View>(R.id.ivRegSelfie).visibility)

        type(reg, R.id.etRegPhone, "0551234567")
        click(reg, R.id.btnPhoneSendCode)
        assertEquals(app.getString(R.string.reg_phone_bad_number), text(reg, R.id.tvPhoneVerifyState))
        type(reg, R.id.etRegPhone, "+966 50 765 4321")
        click(reg, R.id.btnRegSave)
        assertEquals(app.getString(R.string.reg_phone_need), text(reg, R.id.tvRegStatus))
        AccountSteps.smsCode(reg, R.id.btnPhoneSendCode, R.id.etRegPhoneCode, "+966 50 765 4321")
        click(reg, R.id.btnPhoneConfirmCode)
        assertEquals(app.getString(R.string.reg_phone_verified), text(reg, R.id.tvPhoneVerifyState))
        click(reg, R.id.btnRegSave)
        assertTrue(text(reg, R.id.tvRegStatus).startsWith("Still missing: "))
        assertFalse(reg.isFinishing)
        type(reg, R.id.etRegProfession, "Safety Engineer")
        type(reg, R.id.etRegCity, "Dammam")
        type(reg, R.id.etRegCountry, "Saudi Arabia")
        click(reg, R.id.btnRegSave)

        assertTrue(reg.isFinishing)
        val p = App.store(app).profile
        assertTrue(RegistrationCheck.isComplete(p))
        assertEquals(listOf("Lena Ortiz", "Female", "P4471902", "+966 50 765 4321"), listOf(p.fullName, p.sex, p.nationalId, p.phone))
        assertTrue(p.idPhotoJpeg.isNotBlank() && p.selfieJpeg.isNotBlank())
        assertEquals("+966507654321", AccountService.linkedPhone())
    }

    @Test fun passportMrzGivesItsNumberCountryAndExpiry() {
        val number = "A1234567<"
        val line2 = number + Mrz.checkDigit(number) + "SAU" + "900115" + Mrz.checkDigit("900115") + "F" +
            "300614" + Mrz.checkDigit("300614") + "<".repeat(14) + "00"
        // OCR reads some filler as « or ‹, and spaces in between.
        val read = "P<SAUORTIZ<<LENA".padEnd(44, '<') + "\n" + line2.take(28) + "«".repeat(7) + " " + "‹".repeat(7) + "00"
        assertEquals(ScannedDoc("A1234567", "2030-06-14", "SAU", Countries.byIso3("SAU")!!.name), Mrz.parse(read))
    }

    /** An ID card's expiry is still read when the app runs in Arabic (native digits by default). */
    @Test fun idCardExpiryIsReadInArabic() {
        val saved = java.util.Locale.getDefault()
        java.util.Locale.setDefault(java.util.Locale("ar", "SA"))
        try {
            assertEquals("2031-03-05", IdScanText.parse("ID 1234567890 Expiry 05/03/2031", "2026-01-01")?.expiryIso)
        } finally { java.util.Locale.setDefault(saved) }
    }

    @Test fun phoneIsVerifiedAgainFromTheProfile() {
        val home = AccountSteps.enterHome("phone.again@example.com", "+971 50 111 2233")
        val before = App.store(app).profile.phoneVerifiedAt
        home.findViewById<View>(R.id.avatarBox).performClick()
        val profile = nextScreen() as ProfileActivity
        click(profile, R.id.btnProfileReverify)
        val rv = nextScreen() as ReverifyPhoneActivity
        assertEquals("+971501112233", text(rv, R.id.tvReverifyNumber))

        fun sendCode() {
            click(rv, R.id.btnReverifySend)
            (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
        }
        sendCode()
        assertEquals(View.VISIBLE, rv.findViewById<View>(R.id.reverifyCodeBox).visibility)
        // A wrong code: the old number was already unlinked and a new code is offered.
        type(rv, R.id.etReverifyCode, "000000")
        click(rv, R.id.btnReverifyConfirm)
        until { text(rv, R.id.tvReverifyState).startsWith(app.getString(R.string.reverify_link_failed_after_unlink)) }
        assertEquals(app.getString(R.string.reverify_send_new_code), text(rv, R.id.btnReverifySend))
        assertEquals(null, AccountService.linkedPhone())

        sendCode()
        type(rv, R.id.etReverifyCode, AccountSteps.outbox("sms", "+971501112233").last())
        click(rv, R.id.btnReverifyConfirm)
        until { rv.findViewById<View>(R.id.reverifyCodeBox).visibility == View.GONE }
        assertEquals("+971501112233", AccountService.linkedPhone())
        assertTrue(App.store(app).profile.phoneVerifiedAt > before)
    }

    @Test fun newPhoneWaitsForAnAdminsApprovalThenEnters() {
        AccountSteps.verifiedAccount("second.phone@example.com")
        // The account's first phone was approved earlier.
        AccountSteps.myDoc("devices/first-phone").set(deviceRecord("first-phone", DeviceGate.STATE_ACTIVE).toMap())
        AccountSteps.acceptPolicy(reach(AccountSteps.open(TestApp.launcher()), PolicyActivity::class.java))
        AccountSteps.register(nextScreen(), "+966 55 222 3344")

        val wait = nextScreen() as DeviceBlockedActivity
        assertEquals(View.VISIBLE, wait.findViewById<View>(R.id.btnDeviceRequest).visibility)
        click(wait, R.id.btnDeviceRequest)
        until { wait.findViewById<View>(R.id.tvDeviceNote).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.device_request_sent), text(wait, R.id.tvDeviceNote))
        click(wait, R.id.btnDeviceCheck)
        until { ShadowToast.getTextOfLatestToast() == app.getString(R.string.device_not_approved_yet) }

        // An admin allows the phone with the app's own admin call.
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        var saved = false
        DeviceService.setDeviceState(uid, DeviceService.deviceId(app), DeviceGate.STATE_ACTIVE) { ok, _ -> saved = ok }
        until { saved }
        click(wait, R.id.btnDeviceCheck)
        val home = AccountSteps.unlock(reach(nextScreen(), LockActivity::class.java))
        assertTrue(AccountSession.gatePassed)

        // Removed later by the admin: the next check from Home, five minutes on, stops it again.
        DeviceService.setDeviceState(uid, DeviceService.deviceId(app), DeviceGate.STATE_REMOVED) { ok, _ -> saved = !ok }
        until { !saved }
        DeviceSession.lastCheckAt -= DeviceSession.RECHECK_THROTTLE_MS
        AccountSteps.open(TestApp.launcher())
        assertEquals(DeviceBlockedActivity::class.java, nextScreen().javaClass)
        assertFalse(home.isFinishing)
    }

    @Test fun phoneBeyondTheLimitCannotAskAndSignsOut() {
        AccountSteps.verifiedAccount("third.phone@example.com")
        AccountSteps.myDoc("devices/phone-a").set(deviceRecord("phone-a", DeviceGate.STATE_ACTIVE).toMap())
        AccountSteps.myDoc("devices/phone-b").set(deviceRecord("phone-b", DeviceGate.STATE_ACTIVE).toMap())
        AccountSteps.acceptPolicy(reach(AccountSteps.open(TestApp.launcher()), PolicyActivity::class.java))
        AccountSteps.register(nextScreen(), "+966 55 333 4455")
        val full = nextScreen() as DeviceBlockedActivity
        assertEquals(View.GONE, full.findViewById<View>(R.id.btnDeviceRequest).visibility)
        assertEquals(DeviceGate.STATE_PENDING, AccountSteps.myDoc("devices/" + DeviceService.deviceId(app)).get().result.getString("state"))

        click(full, R.id.btnDeviceSignOut)
        assertEquals(SignInActivity::class.java, nextScreen().javaClass)
        assertTrue(AuthService.needsSignIn())
        assertFalse(AccountSession.gatePassed)
    }

    @Test fun devicesPageIsForAdminsOnly() {
        // AuthGate names no admin here, so a signed-in account is not one.
        TestApp.signIn("not.admin@example.com", "NotAdmin-1")
        val panel = AccountSteps.open(Intent(app, MenuPanelActivity::class.java))
        val rows = TestApp.visibleText(panel)
        assertTrue(app.getString(R.string.menu_sign_out) in rows)
        assertFalse(app.getString(R.string.menu_devices) in rows)
        assertTrue(AccountSteps.open(Intent(app, DeviceAdminActivity::class.java)).isFinishing)
    }

    @Test fun laptopLinkFromSettingsStopsAtTheMissingCamera() {
        // Android starts the manifest's ML Kit init provider with the process; Robolectric starts no provider.
        Robolectric.setupContentProvider(MlKitInitProvider::class.java, "com.ralterel.app.mlkitinitprovider")
        val home = AccountSteps.enterHome("laptop.user@example.com")
        click(home, R.id.navSettings)
        val settings = nextScreen()
        assertEquals(SettingsActivity::class.java, settings.javaClass)
        TestApp.tap(settings, app.getString(R.string.lay_link_a_laptop))
        val link = nextScreen() as LinkLaptopActivity
        // Camera refused: the scanner can't run.
        link.onRequestPermissionsResult(42, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.link_camera_needed), ShadowToast.getTextOfLatestToast())
        assertTrue(link.isFinishing)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        TestApp.tap(settings, app.getString(R.string.lay_link_a_laptop))
        val again = nextScreen()
        assertEquals("Could not start the camera", ShadowToast.getTextOfLatestToast())
        assertEquals(app.getString(R.string.link_laptop_scan_hint), text(again, R.id.tvLinkStatus))
    }

    @Test fun lockScreenUnlocksWithABiometricAndLocksAgainAfterFiveMinutes() {
        AccountSteps.throughAccountGate("lock.user@example.com", "+966 55 444 5566")
        AccountSteps.approveWhenAsked()
        val lock = reach(nextScreen(), LockActivity::class.java)
        ShadowBiometricPrompt.failCurrentSessionOnce()
        ShadowLooper.idleMainLooper()
        assertEquals(app.getString(R.string.lock_not_recognised), text(lock, R.id.tvLockStatus))
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Cancelled by user")
        ShadowLooper.idleMainLooper()
        assertEquals("Cancelled by user", text(lock, R.id.tvLockStatus))
        assertFalse(LockState.unlocked)
        click(lock, R.id.btnScan)
        AccountSteps.unlock(lock)
        assertTrue(LockState.unlocked)

        // Five minutes in the background: Home sends the session to the lock again.
        LockState.onBackground(System.currentTimeMillis() - AppLock.RELOCK_AFTER_MS)
        assertTrue(LockState.onForeground(System.currentTimeMillis()))
        assertTrue(AccountSteps.open(TestApp.launcher()).isFinishing)
        val home = AccountSteps.unlock(nextScreen())

        // Switched off in Settings, the lock stays away after the same time.
        click(home, R.id.navSettings)
        TestApp.tap(nextScreen(), app.getString(R.string.settings_app_lock))
        assertEquals(false, App.biometricLockPref(app))
        LockState.onBackground(System.currentTimeMillis() - AppLock.RELOCK_AFTER_MS)
        LockState.onForeground(System.currentTimeMillis())
        assertFalse(AccountSteps.open(TestApp.launcher()).isFinishing)
        assertEquals(null, AccountSteps.startedScreen())
    }

    @Test fun signOutFromTheMenuPanelEndsTheSession() {
        val home = AccountSteps.enterHome("sign.out@example.com")
        // The edge handle opens the quick panel; its "All" cell opens the menu page.
        val handle = ArrayList<View>().also {
            home.window.decorView.findViewsWithText(it, app.getString(R.string.chip_all), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        }.single()
        val t = SystemClock.uptimeMillis()
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 4f, 40f, 0))
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 4f, 40f, 0))
        AccountSteps.tapRow(home, app.getString(R.string.chip_all))
        val panel = nextScreen()
        assertEquals(MenuPanelActivity::class.java, panel.javaClass)
        assertTrue("sign.out@example.com" in TestApp.visibleText(panel))
        AccountSteps.tapRow(panel, app.getString(R.string.menu_sign_out))
        assertEquals(SignInActivity::class.java, nextScreen().javaClass)
        assertTrue(panel.isFinishing)
        assertTrue(AuthService.needsSignIn())
        assertFalse(AccountSession.gatePassed)
        assertTrue(AccountSteps.open(TestApp.launcher()).isFinishing)
        assertEquals(SignInActivity::class.java, nextScreen().javaClass)
    }

    @Test fun aNumberEditedAfterTheCodeWasSentIsNotTakenAsVerified() {
        AccountSteps.verifiedAccount("reg.edit@example.com")
        AccountSteps.acceptPolicy(reach(AccountSteps.open(TestApp.launcher()), PolicyActivity::class.java))
        val reg = nextScreen() as RegistrationActivity
        type(reg, R.id.etRegPhone, "+966 50 765 4321")
        AccountSteps.smsCode(reg, R.id.btnPhoneSendCode, R.id.etRegPhoneCode, "+966 50 765 4321")
        type(reg, R.id.etRegPhone, "+966 50 000 1111")
        click(reg, R.id.btnPhoneConfirmCode)
        assertEquals("+966507654321", text(reg, R.id.etRegPhone))
    }
}
