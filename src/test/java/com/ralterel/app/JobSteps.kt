package com.ralterel.app

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/** Steps the planner, knowledge and tools-register job tests share beside [TestApp]. */
object JobSteps {

    /** Clicks the shown view whose text is [text], or its nearest clickable parent (a tile, a menu row). */
    fun tapTile(a: Activity, text: String) {
        val found = ArrayList<View>()
        a.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        var v: View = found.first { it.isShown && (it as TextView).text.toString() == text }
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** The texts a view shows, also for list rows the list has not laid out. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }

    /** Row [i] of [list], bound by its adapter. */
    fun row(list: ListView, i: Int): View = list.adapter.getView(i, null, list)

    fun rowTexts(list: ListView): List<String> = (0 until list.adapter.count).flatMap { texts(row(list, it)) }

    /** Waits (up to a minute) for a worker thread's answer to land on the screen. */
    fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!what() && System.currentTimeMillis() < end) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
    }

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /** Types [text] into the shown dialog's field and presses its positive button. */
    fun answerDialog(text: String) {
        (shadowOf(dialog()).view as EditText).setText(text)
        press(AlertDialog.BUTTON_POSITIVE)
    }

    fun press(which: Int) {
        dialog().getButton(which).performClick()
        ShadowLooper.idleMainLooper()
    }

    fun pickItem(i: Int) {
        shadowOf(dialog()).clickOnItem(i)
        ShadowLooper.idleMainLooper()
    }
}
