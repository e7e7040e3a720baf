/*
 * Drives the sign-in screen and the account-creation screen against a local test server, and reads
 * the outcome from the status line, the auth service and the next screen started. A test that
 * needs an existing account makes it by signing in once and then signing out. Wrong credentials,
 * unknown addresses and refused Google tokens all end in the same status text, and the session
 * stays signed out in each case.
 */
package com.ralterel.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.ralterel.app.AccountSteps.click
import com.ralterel.app.AccountSteps.type
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The sign-in screen's jobs: email sign-in, Google, a forgotten password, a new account. */
@RunWith(RobolectricTestRunner::class)
class SignInJobsTest {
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

    private fun status(a: Activity) = a.findViewById<TextView>(R.id.tvStatus).text.toString()

    /** The launcher, signed out, hands on to sign-in. */
    private fun signInScreen(): Activity {
        // When signed out, the launcher finishes at once, and the sign-in screen is the next
        // screen it starts.
        assertTrue(AccountSteps.open(TestApp.launcher()).isFinishing)
        return AccountSteps.nextScreen().also { assertEquals(SignInActivity::class.java, it.javaClass) }
    }

    @Test fun emailSignInPassesToTheAccountGate() {
        // Creates the account on the test server, then signs out so that the sign-in screen opens.
        TestApp.signIn("site.officer@example.com", "Safety-2026")
        AuthService.signOut()
        val s = signInScreen()
        click(s, R.id.btnEmailSignIn)
        assertEquals(app.getString(R.string.signin_need_fields), status(s))
        // The email has spaces at both ends and is left that way for the later correct attempt,
        // whose success shows that the email is trimmed.
        type(s, R.id.etEmail, " site.officer@example.com ")
        // The last digit differs from the stored password.
        type(s, R.id.etPassword, "Safety-2025")
        click(s, R.id.btnEmailSignIn)
        assertEquals("The email or password is incorrect.", status(s))
        // A failed attempt leaves the session signed out.
        assertTrue(AuthService.needsSignIn())

        type(s, R.id.etPassword, "Safety-2026")
        click(s, R.id.btnEmailSignIn)
        assertEquals("site.officer@example.com", AuthService.currentEmail())
        // A successful sign-in also lifts the app lock.
        assertTrue(LockState.unlocked)
        // Home sends the session to the account gate, which asks for the verified email.
        AccountSteps.reach(AccountSteps.nextScreen(), VerifyEmailActivity::class.java)
    }

    @Test fun googleSignInEndsOnTheStandInsRefusal() {
        val s = signInScreen()
        TestApp.tap(s, app.getString(R.string.lay_sign_in_with_google))
        // Waits until the chooser's start is queued before taking it off the queue.
        AccountSteps.until { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        assertTrue(chooser.component!!.className.endsWith("SignInHubActivity"))
        // The Google button stays disabled while the chooser is open, so a second tap cannot start
        // another chooser.
        assertFalse(s.findViewById<View>(R.id.btnGoogle).isEnabled)

        // Back out of the account chooser.
        shadowOf(s).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        ShadowLooper.idleMainLooper()
        // Backing out sets this status and enables the button again.
        assertEquals("Google sign-in didn't complete. Try again, or use email and password.", status(s))
        assertTrue(s.findViewById<View>(R.id.btnGoogle).isEnabled)

        // An account picked with an ID token (zaa: the library's own factory for the chooser's
        // answer); the sign-in stand-in can't check Google credentials and refuses it.
        TestApp.tap(s, app.getString(R.string.lay_sign_in_with_google))
        AccountSteps.until { shadowOf(app).peekNextStartedActivity() != null }
        val again = shadowOf(app).nextStartedActivity
        // The token expires one hour from now, counted in seconds.
        val picked = GoogleSignInAccount.zaa("1071", "id-token-1071", "g.user@example.com", "G User", "G", "User",
            null, System.currentTimeMillis() / 1000 + 3600, "obf-1071", emptySet<Scope>())
        // The extras carry the account and a success status under the keys the sign-in library
        // reads from the chooser's result.
        shadowOf(s).receiveResult(again, Activity.RESULT_OK,
            Intent().putExtra("googleSignInAccount", picked).putExtra("googleSignInStatus", Status.RESULT_SUCCESS))
        ShadowLooper.idleMainLooper()
        // The refusal reads the same as a wrong password, and the screen stays open for another
        // try.
        assertEquals("The email or password is incorrect.", status(s))
        assertTrue(AuthService.needsSignIn())
        assertFalse(s.isFinishing)
    }

    @Test fun forgottenPasswordSendsTheResetMail() {
        TestApp.signIn("planner@example.com", "Planner-77")
        AuthService.signOut()
        val s = signInScreen()
        TestApp.tap(s, app.getString(R.string.lay_forgot_password))
        // With no email entered, the reset is refused at once.
        assertEquals(app.getString(R.string.signin_reset_need_email), status(s))
        type(s, R.id.etEmail, "nobody@example.com")
        TestApp.tap(s, app.getString(R.string.lay_forgot_password))
        // An unknown address gets the same status as a wrong password.
        assertEquals("The email or password is incorrect.", status(s))
        type(s, R.id.etEmail, "planner@example.com")
        TestApp.tap(s, app.getString(R.string.lay_forgot_password))
        assertEquals(app.getString(R.string.signin_reset_sent, "planner@example.com"), status(s))
        // Exactly one reset mail for the known address reaches the server's outbox, and sending it
        // signs no one in.
        assertEquals(1, AccountSteps.outbox("reset_password", "planner@example.com").size)
        assertTrue(AuthService.needsSignIn())
    }

    @Test fun createAccountWithThePolicyLeadsToEmailVerification() {
        val s = signInScreen()
        TestApp.tap(s, app.getString(R.string.lay_create_account))
        val c = AccountSteps.nextScreen()
        assertEquals(CreateAccountActivity::class.java, c.javaClass)

        // The policy link opens the policy to read only.
        TestApp.tap(c, app.getString(R.string.lay_read_the_privacy_policy))
        val policy = AccountSteps.nextScreen()
        assertTrue(TestApp.visibleText(policy).any { "Account & Acceptable-Use Policy" in it })
        // Opened from the link, the policy screen shows the policy with its accept button hidden.
        assertEquals(View.GONE, policy.findViewById<View>(R.id.btnPolicyAccept).visibility)
        TestApp.tap(policy, app.getString(R.string.lay_close))
        assertTrue(policy.isFinishing)

        type(c, R.id.etName, "Dana Reyes")
        type(c, R.id.etEmail, "dana.reyes@example.com")
        type(c, R.id.etPassword, "12345")
        click(c, R.id.btnCreate)
        // With the policy unchecked, this status comes first, even though the five-digit password
        // is also refused.
        assertEquals(app.getString(R.string.create_need_policy), status(c))
        click(c, R.id.cbCreatePolicy)
        click(c, R.id.btnCreate)
        // With the policy checked, the short password gives the need-fields status.
        assertEquals(app.getString(R.string.create_need_fields), status(c))
        type(c, R.id.etPassword, "Reyes-2026")
        click(c, R.id.btnCreate)

        assertEquals("dana.reyes@example.com", AuthService.currentEmail())
        assertEquals(1, AccountSteps.outbox("verify_email", "dana.reyes@example.com").size)
        // Before the account gate runs, the accepted policy version waits as the pending policy.
        assertEquals("1.3", App.pendingPolicy(app)?.first)
        // Home → the account gate, which records the accepted policy and asks for the verified email.
        val verify = AccountSteps.reach(AccountSteps.nextScreen(), VerifyEmailActivity::class.java)
        // After the gate, the same version is recorded on the profile.
        assertEquals("1.3", App.store(app).profile.policyVersion)
        assertTrue(TestApp.visibleText(verify).any { "dana.reyes@example.com" in it })
    }
}
