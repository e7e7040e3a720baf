/*
 * Shared helpers for the Robolectric observation and document tests. They make JPEG photos in the
 * app cache, build minimal xlsx workbooks, answer the camera or picker request a screen started,
 * and tap items in the latest AlertDialog or in ListView rows. Each action ends with idle so the
 * main looper runs whatever the tap posted before the test asserts. MediaProbe takes the place of
 * the MediaStore provider: setUp must install it before each test, and MediaProbe.saved then lists
 * every file the app wrote to Downloads or Pictures, in order.
 */
package com.ralterel.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * What the observation and document job tests share: photos as the camera would hand them back,
 * answering a screen's camera or picker request, choosing in the app's dialogs and list rows.
 */
object ObsDocSteps {
    private val app get() = TestApp.app

    /** A [w]×[h] JPEG in the cache: a dark ground with a light page on it when [page]. */
    fun jpeg(name: String, w: Int = 320, h: Int = 240, page: Boolean = false): File {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.rgb(60, 70, 80))
        // A page photo is a white rectangle covering the middle 60% × 70% of the frame; otherwise
        // the photo is an orange circle whose radius is a quarter of the height.
        if (page) c.drawRect(w * 0.2f, h * 0.15f, w * 0.8f, h * 0.85f, Paint().apply { color = Color.WHITE })
        else c.drawCircle(w / 2f, h / 2f, h / 4f, Paint().apply { color = Color.rgb(240, 160, 40) })
        // The name is taken as given, so a second call with the same name overwrites the first
        // file.
        val f = File(app.cacheDir, name)
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return f
    }

    /**
     * Before each test: the phone's media store ([MediaProbe]), and FileProvider's roots read
     * afresh (it keeps them in a static cache, and each test's app has its own data directory).
     */
    fun setUp() {
        MediaProbe.install()
        // The FileProvider class caches its roots in a static field named sCache. The reflection
        // clears it so that URIs resolve against the current test's data directory rather than a
        // previous test's.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
            .apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /**
     * Runs every task queued on the main looper. The steps below call it after each tap, so posted
     * UI updates are visible to the next assertion.
     */
    fun idle() = ShadowLooper.idleMainLooper()

    /**
     * A Weekly Scorecard workbook: the header row, then [rows] (columns A–J), with [photo]
     * anchored as the first row's element photo (column D) when given.
     */
    fun scorecardXlsx(rows: List<List<String>>, photo: ByteArray? = null,
                      header: List<String> = listOf("Item", "Elements", "Observation Summary", "Photo", "Further Action",
                          "Responsible", "Corrective Action", "CA Photo", "Status", "Closed Date")): ByteArray {
        // Row r of the header-plus-rows list becomes sheet row r + 1, and column c becomes the
        // letter 'A' + c. For example, the third cell of the first data row is C2. This only holds
        // for up to 26 columns, A to Z.
        val sheet = (listOf(header) + rows).withIndex().joinToString("") { (r, cells) ->
            "<row r=\"${r + 1}\">" + cells.withIndex().joinToString("") { (c, v) ->
                "<c r=\"${'A' + c}${r + 1}\" t=\"inlineStr\"><is><t>$v</t></is></c>" } + "</row>"
        }
        val parts = linkedMapOf<String, Any>("xl/worksheets/sheet1.xml" to "<worksheet><sheetData>$sheet</sheetData></worksheet>")
        // The drawing anchors the picture from zero-based column 3, row 1 to column 4, row 1,
        // which is cell D2: the first data row's Photo column. The two rels files link sheet to
        // drawing and drawing to image.
        if (photo != null) parts += linkedMapOf(
            "xl/worksheets/_rels/sheet1.xml.rels" to "<Relationships><Relationship Id=\"rId1\" " +
                "Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing\" Target=\"../drawings/drawing1.xml\"/></Relationships>",
            "xl/drawings/drawing1.xml" to "<xdr:wsDr><xdr:twoCellAnchor><xdr:from><xdr:col>3</xdr:col><xdr:colOff>0</xdr:colOff><xdr:row>1</xdr:row>" +
                "<xdr:rowOff>0</xdr:rowOff></xdr:from><xdr:to><xdr:col>4</xdr:col><xdr:colOff>0</xdr:colOff><xdr:row>1</xdr:row><xdr:rowOff>0</xdr:rowOff></xdr:to>" +
                "<xdr:pic><xdr:blipFill><a:blip r:embed=\"rId1\"/></xdr:blipFill></xdr:pic></xdr:twoCellAnchor></xdr:wsDr>",
            "xl/drawings/_rels/drawing1.xml.rels" to "<Relationships><Relationship Id=\"rId1\" Target=\"../media/image1.jpeg\"/></Relationships>",
            "xl/media/image1.jpeg" to photo)
        // The map is a linkedMapOf, so the entries are zipped in the order they were added.
        return DocFixtures.zip(parts)
    }

    /** Waits (worker threads post back to the main looper) until [done] holds, at most 60 s. */
    fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); idle() }

    /** The request [a] started last, checked to open [cls]. */
    fun started(cls: Class<*>): Intent {
        // Takes the next activity started on the application, which removes it from the shadow's
        // queue. The assertion then fails if nothing was started or a different screen opened.
        val i = shadowOf(app).nextStartedActivity
        assertEquals(cls.name, i?.component?.className)
        return i
    }

    /** Answers the system camera screen that [a] opened with [photo], as CameraActivity does. */
    fun answerCamera(a: Activity, photo: File) {
        // The result carries only the file path in EXTRA_PHOTO_PATH, so the screen must read the
        // photo from that path.
        shadowOf(a).receiveResult(started(CameraActivity::class.java), Activity.RESULT_OK,
            Intent().putExtra(CameraActivity.EXTRA_PHOTO_PATH, photo.absolutePath))
        idle()
    }

    /** Answers the last request [a] sent to another app with [data]. */
    fun answer(a: Activity, data: Intent) {
        // The request is not checked against any class, so this fits whichever external app the
        // screen launched, such as a speech recogniser or the gallery.
        shadowOf(a).receiveResult(shadowOf(app).nextStartedActivity, Activity.RESULT_OK, data)
        idle()
    }

    /**
     * Returns the most recently shown AlertDialog. Every dialog step below acts on it, so a newer
     * dialog replaces the target.
     */
    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /** Taps the row of the latest list dialog that reads [label]. */
    fun choose(label: String) {
        val d = dialog()
        val items = shadowOf(d).items.map { it.toString() }
        // If the label is missing, the check fails with a message listing the dialog's actual
        // items, not with an index of -1.
        shadowOf(d).clickOnItem(items.indexOf(label).also { check(it >= 0) { "$label not in $items" } })
        idle()
    }

    /** Types [text] into the latest dialog's own field and presses its positive button. */
    fun typeAndOk(text: String) {
        // The dialog's custom view must itself be the text field, because the cast in the next
        // line fails otherwise.
        val d = dialog()
        (shadowOf(d).view as TextView).text = text
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Presses the confirming button of the latest dialog, as the delete confirmations require.
     */
    fun positive() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }

    /**
     * Returns null when no toast has been shown in this test.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Whether a toast with exactly [text] was shown. */
    fun toasted(text: String): Boolean = ShadowToast.showedToast(text)

    /** The texts of [v] and its children that are not gone, attached or not. */
    fun texts(v: View): List<String> = when {
        // Only GONE views are pruned, so INVISIBLE views still contribute their text.
        v.visibility == View.GONE -> emptyList()
        // Descends depth-first, so texts appear in child order.
        v is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    /** Position of the list row whose text views show [text] (a part of it). */
    fun rowOf(lv: ListView, text: String): Int = (0 until lv.adapter.count).first { pos ->
        texts(lv.adapter.getView(pos, null, lv)).any { text in it }
    }

    fun tapRow(lv: ListView, text: String) {
        val pos = rowOf(lv, text)
        // The click goes through the list's item-click listener with a freshly built row view,
        // position and id, just as a real tap would.
        lv.performItemClick(lv.adapter.getView(pos, null, lv), pos, lv.adapter.getItemId(pos)); idle()
    }

    fun longPressRow(lv: ListView, text: String) {
        // ListView has no helper for long presses, so the registered long-click listener is called
        // directly. The cast fails if the screen never set one.
        val pos = rowOf(lv, text)
        (lv.onItemLongClickListener as AdapterView.OnItemLongClickListener)
            .onItemLongClick(lv, lv.adapter.getView(pos, null, lv), pos, lv.adapter.getItemId(pos)); idle()
    }
}

/**
 * The phone's shared media store (Downloads, Pictures) as the tests see it: keeps each file the
 * app saves there under its folder and name.
 */
class MediaProbe : ContentProvider() {
    /**
     * One file the app wrote: its relative path as the folder, its display name, and the backing
     * file in the cache.
     */
    class Saved(val folder: String, val name: String, val file: File)

    companion object {
        /**
         * Shared by the whole process. install clears it, so each test starts with an empty list.
         */
        val saved = ArrayList<Saved>()

        fun install() {
            saved.clear()
            // The provider is registered under the MediaStore authority, so the app's own insert
            // and openFile calls through its ContentResolver reach this object.
            val probe = MediaProbe().apply { attachInfo(TestApp.app, android.content.pm.ProviderInfo().apply { authority = MediaStore.AUTHORITY }) }
            org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, probe)
        }

        /** Names saved under [folder] (e.g. "Download", "Pictures"), in order. */
        fun names(folder: String) = saved.filter { it.folder.startsWith(folder) }.map { it.name }

        /**
         * Throws NoSuchElementException when no file has this name. With duplicates, it returns
         * the newest.
         */
        fun file(name: String) = saved.last { it.name == name }.file
    }

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "file"
        // The index prefix keeps two saves with the same display name from sharing a file. For
        // example, the third save of a.zip lands at media/2-a.zip.
        val f = File(context!!.cacheDir, "media/${saved.size}-$name").apply { parentFile!!.mkdirs(); createNewFile() }
        saved += Saved(values?.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: "", name, f)
        // The returned URI ends in the save's index, which openFile parses back to find the file.
        return Uri.withAppendedPath(uri, "${saved.size - 1}")
    }

    /**
     * A URI whose last segment is not a saved index throws, either NumberFormatException or
     * IndexOutOfBoundsException.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(saved[uri.lastPathSegment!!.toInt()].file, ParcelFileDescriptor.parseMode(mode))

    /**
     * update reports one row changed without storing anything. delete removes nothing.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    /** The saved rows named by the selection's one argument, with their folder. */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
        android.database.MatrixCursor(arrayOf(MediaStore.MediaColumns.RELATIVE_PATH)).apply {
            // Only the first selection argument is used, compared for equality with the saved
            // name. The selection text itself is ignored.
            saved.filter { it.name == a?.firstOrNull() }.forEach { addRow(arrayOf(it.folder)) }
        }
    override fun getType(uri: Uri): String? = null
}
