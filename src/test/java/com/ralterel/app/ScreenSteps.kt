/*
 * Shared Robolectric steps for screen tests: waiting on background work while pumping the main
 * looper, reading and tapping the latest dialog, tapping shown text, and reading the screens an
 * activity or the app started. Every tapping step idles the main looper afterwards, so posted work
 * has run before the caller's next assertion.
 */
package com.ralterel.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** What the home and app job tests share besides [TestApp]: waiting, dialogs and started screens. */
object ScreenSteps {
    /** Idles the main looper until [done] holds (work runs on the app's own threads meanwhile). */
    fun waitFor(what: String, seconds: Int = 20, done: () -> Boolean) {
        // The condition is checked after each idle, so at least one idle always runs; once the
        // deadline passes, [what] becomes the failure message.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError(what)
    }

    /** The home screen on the seeded demo store. */
    fun demoHome(): MainActivity {
        DemoMode.setOn(TestApp.app, true)
        return TestApp.follow(TestApp.launcher()) as MainActivity
    }

    /**
     * Throws if no dialog has been shown yet or if the latest one is not an AlertDialog.
     */
    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    fun dialogText(d: AlertDialog = dialog()): List<String> = TestApp.visibleText(d.window!!.decorView)

    /** Taps item [index] of the latest list dialog. */
    fun pick(index: Int) {
        // The index counts the dialog's list items from zero.
        shadowOf(dialog()).clickOnItem(index)
        ShadowLooper.idleMainLooper()
    }

    /**
     * [which] is one of the dialog's BUTTON_ constants, such as BUTTON_POSITIVE.
     */
    fun button(which: Int, d: AlertDialog = dialog()) {
        d.getButton(which).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Walks depth first in child order, so indexes into the result follow the layout order.
     */
    fun edits(root: View): List<EditText> = when (root) {
        is EditText -> listOf(root)
        is ViewGroup -> (0 until root.childCount).flatMap { edits(root.getChildAt(it)) }
        else -> emptyList()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** The screen [a] started last, checked to be [cls]. */
    fun started(a: Activity, cls: Class<*>): Intent {
        // Each call takes the next started intent off the shadow's queue, so a second call looks
        // at a later start; if nothing was started, the class check fails.
        val i = shadowOf(a).nextStartedActivity
        assertEquals(cls.name, i?.component?.className)
        return i
    }

    /** Taps the shown [text] where a user would: on it or on the row or tile that holds it. */
    fun tapOn(a: Activity, text: String) = tapIn(a.window.decorView, text)

    fun tapIn(root: View, text: String) {
        val found = ArrayList<View>()
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        fun target(v: View): View? {
            var t: View? = v
            // Climbs to the nearest view that has a click listener, the way a tap on a label
            // inside a row lands on the row.
            while (t != null && !t.hasOnClickListeners()) t = t.parent as? View
            return t
        }
        // The text search also returns views whose text only contains [text], so only shown views
        // whose whole text equals it are kept; with no tappable match, firstNotNullOf throws.
        found.filter { it.isShown && (it as? android.widget.TextView)?.text?.toString() == text }
            .firstNotNullOf { target(it) }.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** The started screens of class [cls] among those the app started since the last look. */
    fun startedAmong(cls: Class<*>): Intent? {
        var i = shadowOf(TestApp.app).nextStartedActivity
        // Started intents of other classes are taken off the queue and dropped; the result is null
        // when none of class [cls] is left.
        while (i != null && i.component?.className != cls.name) i = shadowOf(TestApp.app).nextStartedActivity
        return i
    }

    fun click(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }
}
