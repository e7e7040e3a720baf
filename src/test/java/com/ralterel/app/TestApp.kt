package com.ralterel.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.ralterel.app.standin.StandInServer
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * What the job tests share: the stand-in server for the outside hosts, opening screens the way the
 * app hands them on, and reading and tapping what a screen shows.
 */
object TestApp {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Starts the stand-in server on a free port and points the app's hosts at it. */
    fun startServer(): HttpServer = StandInServer.start(0).also {
        // Port 0 lets the system choose a port; the property carries the base address the server
        // actually got.
        System.setProperty(ApiHosts.PROPERTY, StandInServer.baseOf(it))
    }

    fun stopServer(server: HttpServer) {
        System.clearProperty(ApiHosts.PROPERTY)
        server.stop(0)
        App.resetStore()
    }

    /** The launcher's intent, as the home screen sends it. */
    /** Lets the main looper run until [done] holds, a minute at most (the app's background work hands its results back there). */
    fun waitFor(done: () -> Boolean) {
        // On timeout it returns without failing, so the caller's own assertion reports what didn't
        // happen.
        val end = System.currentTimeMillis() + 60_000
        // Each pass sleeps 20 ms for background threads, then runs whatever they posted to the
        // main looper.
        while (!done() && System.currentTimeMillis() < end) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
    }

    fun launcher(): Intent = Intent(app, MainActivity::class.java)
        .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    /** Signs in on the sign-in stand-in, creating the account on first use. */
    fun signIn(email: String, password: String) {
        AuthService.ensureInit(app)
        val auth = FirebaseAuth.getInstance()
        // The stand-in's tasks are complete when they are returned.
        if (!auth.signInWithEmailAndPassword(email, password).isSuccessful)
            auth.createUserWithEmailAndPassword(email, password).result
    }

    /** Opens [intent] and follows the app's screens it hands on to; returns the one left showing. */
    fun follow(intent: Intent): Activity {
        var next: Intent? = intent
        var shown: Activity? = null
        // At most six screens are followed, so two screens that start each other can't loop
        // forever.
        repeat(6) {
            // Only the app's own screens are followed (a permission prompt is not).
            val i = next?.takeIf { it.component?.packageName == app.packageName } ?: return shown!!
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(i.component!!.className) as Class<Activity>
            // As on a device, a screen that finishes in onCreate is never started or resumed.
            val c = Robolectric.buildActivity(cls, i).create()
            if (!c.get().isFinishing) c.start().postCreate(null).resume().visible()
            ShadowLooper.idleMainLooper()
            shown = c.get()
            // Whatever the screen just shown has started becomes the next one to follow.
            next = shadowOf(app).nextStartedActivity
        }
        return shown!!
    }

    /** Follows the screen the app started last, if any. */
    fun next(): Activity? = shadowOf(app).nextStartedActivity?.let { follow(it) }

    /**
     * Walks depth first, in child order. A hidden view hides its whole subtree, and blank texts
     * are left out.
     */
    fun visibleText(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { visibleText(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }

    fun visibleText(a: Activity): List<String> = visibleText(a.window.decorView)

    /** Taps the shown view whose text is exactly [text]. */
    fun tap(a: Activity, text: String) {
        val found = ArrayList<View>()
        // findViewsWithText matches every view that contains the text, ignoring case, so the exact
        // match is picked from those. first throws if no such view is shown.
        a.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        found.first { it.isShown && (it as? TextView)?.text?.toString() == text }.performClick()
        ShadowLooper.idleMainLooper()
    }
}
