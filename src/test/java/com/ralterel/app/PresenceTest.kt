/*
 * Checks that the presence lifecycle writes the online state to Firestore as screens start and
 * stop. Activity callbacks are called by hand on bare activities. The test then polls the user's
 * status document until it first shows online, then offline with time added up. Before starting,
 * it clears a process-wide screen counter by reflection and ends any open session, because other
 * tests can leave both behind.
 */
package com.ralterel.app

import android.app.Activity
import android.app.Application
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The online status that the activity lifecycle keeps in users/{uid}/status/state. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PresenceTest {

    private val ctx: Application = RuntimeEnvironment.getApplication()

    /** The status document once [done] holds for it, read off the main thread like the app does. */
    private fun stateWhen(uid: String, done: (Map<String, Any>) -> Boolean): Map<String, Any> {
        // The document polled is users/{uid}/status/state.
        val ref = FirebaseFirestore.getInstance().collection("users").document(uid).collection("status").document("state")
        // The document is polled up to 50 times, 100 ms apart, for about five seconds in all.
        repeat(50) {
            val data = ref.get().result.data
            // Null data means the document does not exist yet, so polling goes on.
            if (data != null && done(data)) return data
            Thread.sleep(100)
        }
        throw AssertionError("status/state never reached the expected state")
    }

    @Test fun foregroundMarksOnlineAndBackgroundAddsTheSession() {
        AuthService.ensureInit(ctx)
        // Screens and a session other tests left open count process-wide; this test starts from none.
        PresenceLifecycle::class.java.getDeclaredField("startedCount").apply { isAccessible = true }.setInt(null, 0)
        Presence.sessionEnd(ctx)
        // The app starts signed out on its sign-in screen; the session opens with the screen after it.
        FirebaseAuth.getInstance().signOut()
        val signIn = Robolectric.buildActivity(Activity::class.java).get()
        // The sign-in screen is started while signed out.
        PresenceLifecycle.onActivityStarted(signIn)
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("officer@site.example", "secret-1").result.user!!.uid
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        // The new screen starts before the old one stops, as in a real screen change, so the count
        // of started screens never falls to zero in between.
        PresenceLifecycle.onActivityStarted(activity)
        PresenceLifecycle.onActivityStopped(signIn)
        assertEquals(true, stateWhen(uid) { it["online"] == true }["online"])
        // Waiting more than a second makes sure at least one whole online second is added up.
        Thread.sleep(1_100)
        PresenceLifecycle.onActivityStopped(activity)
        val end = stateWhen(uid) { it["online"] == false }
        // The total is stored as a Long.
        assertTrue((end["totalOnlineSeconds"] as Long) >= 1L)
    }
}
