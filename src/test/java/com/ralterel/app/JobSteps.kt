/*
 * Shared Robolectric helpers for the job tests. The view helpers find shown text, click the
 * nearest clickable view, read the texts of views and adapter rows, and answer the latest dialog.
 * Each interaction idles the main looper, so any work a click posts runs before the test reads the
 * screen. MediaShelf is registered under the MediaStore authority. It records each insert's
 * relative path and display name, and backs the entry with a temp file that the shadow resolver
 * serves as the write stream. Two small functions start ML Kit and clear FileProvider's static
 * cache between tests.
 */
package com.ralterel.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import java.io.File
import java.io.FileOutputStream
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/** Steps the planner, knowledge and tools-register job tests share beside [TestApp]. */
object JobSteps {

    /** Clicks the shown view whose text is [text], or its nearest clickable parent (a tile, a menu row). */
    fun tapTile(a: Activity, text: String) {
        // findViewsWithText matches case-insensitive substrings, so the next line keeps only exact
        // matches.
        val found = ArrayList<View>()
        a.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        // Fails with NoSuchElementException when no shown view has exactly this text. It also
        // expects every match to be a TextView.
        var v: View = found.first { it.isShown && (it as TextView).text.toString() == text }
        // Climbs parents until one is clickable, for example from a label up to its tile. If no
        // ancestor is clickable, the cast fails at the root.
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        // Runs whatever the click posted, such as starting an activity or showing a dialog.
        ShadowLooper.idleMainLooper()
    }

    /** The texts a view shows, also for list rows the list has not laid out. */
    fun texts(v: View): List<String> = when {
        // Invisible and gone views are skipped together with their whole subtree.
        v.visibility != View.VISIBLE -> emptyList()
        // Depth-first, so texts come back in child order.
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        // Blank texts are left out.
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }

    /** Row [i] of [list], bound by its adapter. */
    fun row(list: ListView, i: Int): View = list.adapter.getView(i, null, list)

    /**
     * Every row is built through the adapter, so rows that are scrolled off or not yet laid out
     * are still read.
     */
    fun rowTexts(list: ListView): List<String> = (0 until list.adapter.count).flatMap { texts(row(list, it)) }

    /** Waits (up to a minute) for a worker thread's answer to land on the screen. */
    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /** Types [text] into the shown dialog's field and presses its positive button. */
    fun answerDialog(text: String) {
        (shadowOf(dialog()).view as EditText).setText(text)
        // The EditText must be the dialog's custom view, otherwise the cast fails.
        press(AlertDialog.BUTTON_POSITIVE)
    }

    fun press(which: Int) {
        // Acts on the most recent dialog, so the button belongs to whatever dialog was shown last.
        dialog().getButton(which).performClick()
        ShadowLooper.idleMainLooper()
    }

    fun pickItem(i: Int) {
        // clickOnItem picks row i of a list dialog, such as the rename/delete menu, and the looper
        // is then idled so the choice takes effect.
        shadowOf(dialog()).clickOnItem(i)
        ShadowLooper.idleMainLooper()
    }
}

/**
 * The phone's media store, which this host lacks: what the app saves into Pictures and Download,
 * by (folder, name), with the bytes written.
 */
class MediaShelf : ContentProvider() {
    /**
     * Maps each generated entry Uri to its (relative path, display name) pair and its backing
     * file, keeping insertion order.
     */
    private val files = LinkedHashMap<Uri, Pair<Pair<String, String>, File>>()

    /** (folder, name) of everything saved, in order. */
    val saved get() = files.values.map { it.first }

    /**
     * Returns the first file saved under that folder and name, and throws if there is none.
     */
    fun bytes(folder: String, name: String): ByteArray = files.values.first { it.first == folder to name }.second.readBytes()

    /**
     * Returning true reports a successful start, with no setup needed.
     */
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Ids are 1-based counts appended to the insert Uri, so the third insert gets ".../3".
        val id = Uri.withAppendedPath(uri, (files.size + 1).toString())
        // The caller must pass values that include the relative path and display name; null values
        // fail at the `!!`.
        val where = values!!.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) to values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
        // Each entry gets its own temp file in the cache folder, where the written bytes land.
        val file = File.createTempFile("media", null, context!!.cacheDir)
        files[id] = where to file
        // The app writes through the resolver's stream for the new entry.
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(id) { FileOutputStream(file) }
        // The returned Uri is the same key the output stream supplier was registered under.
        return id
    }
    /**
     * Queries return no cursor, and update and delete change nothing, so the shelf only records
     * inserts.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0

    companion object {
        /**
         * Registers the provider with the resolver under the MediaStore authority, so the app's
         * inserts into media Uris reach this instance.
         */
        fun install(): MediaShelf = Robolectric.setupContentProvider(MediaShelf::class.java, MediaStore.AUTHORITY)
    }
}

/** Starts ML Kit, as its init provider in the manifest does when the app starts on a device. */
fun startMlKit() {
    // Must run before any ML Kit client is created in a test.
    MlKitContext.initializeIfNeeded(TestApp.app)
}

/**
 * Forgets the file provider's folders of an earlier test: it keeps them in a static map, while
 * each test here has a data folder of its own (a device has one).
 */
fun freshFileProvider() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}
