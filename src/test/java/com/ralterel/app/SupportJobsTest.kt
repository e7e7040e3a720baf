package com.ralterel.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import com.ralterel.app.ObsDocSteps.choose
import com.ralterel.app.ObsDocSteps.click
import com.ralterel.app.ObsDocSteps.toasted

/** The support cabinet of reference and format files, and picking a stored format for a report. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SupportJobsTest {
    private lateinit var server: HttpServer
    private val app get() = TestApp.app
    /**
     * Fetched on each use rather than kept, so it follows App.resetStore between tests.
     */
    private val store get() = App.store(app)

    @Before fun standIns() { server = TestApp.startServer(); ObsDocSteps.setUp() }

    @After fun stop() = TestApp.stopServer(server)

    /**
     * Builds a content URI for each name, with Uri.encode escaping spaces. With no bytes, nothing
     * is registered behind the URI, so reading it fails, as it would for a file that can't be
     * opened.
     */
    private fun uri(name: String, bytes: ByteArray?): Uri = Uri.parse("content://com.example.files/${Uri.encode(name)}").also {
        if (bytes != null) shadowOf(app.contentResolver).registerInputStream(it, ByteArrayInputStream(bytes))
    }

    /** The row menu of the file named [name] in a support folder. */
    private fun fileMenu(a: Activity, name: String) {
        // The row view for the named position is built straight from the adapter, and its arrow is
        // clicked to open that file's menu dialog.
        val lv = a.findViewById<ListView>(R.id.listSupFiles)
        lv.adapter.getView(ObsDocSteps.rowOf(lv, name), null, lv).findViewById<View>(R.id.tvDocArrow).performClick()
        ObsDocSteps.idle()
    }

    @Test fun cabinetFolderTakesFilesRenamesAndMovesThem() {
        DemoMode.setOn(app, true)
        val home = TestApp.follow(TestApp.launcher())
        assertTrue(AppMenu.handle(home, AppMenu.ID_SUPPORT))
        val hub = TestApp.next() as SupportHubActivity
        click(hub, R.id.btnSupCreateFolder)
        // A blank name adds no folder: afterwards only General is listed.
        ObsDocSteps.typeAndOk(" ")
        assertEquals(listOf("General"), store.supportFolders.map { it.name })
        click(hub, R.id.btnSupCreateFolder)
        ObsDocSteps.typeAndOk("Client formats")
        // The colour picker follows at once.
        shadowOf(ObsDocSteps.dialog()).clickOnItem(2); ObsDocSteps.idle()
        ObsDocSteps.tapRow(hub.findViewById(R.id.listSupFolders), "Client formats")
        val folder = TestApp.next() as SupportFolderActivity
        assertEquals("Client formats", folder.findViewById<TextView>(R.id.tvSupFolderTitle).text.toString())

        click(folder, R.id.btnSupAddFile)
        // Three files arrive in one result, the way a multi-select picker returns them through
        // ClipData. The third one has no readable stream.
        val clip = ClipData.newRawUri("", uri("method.txt", "Lifting plan\n\nUse tag lines.".toByteArray()))
        clip.addItem(ClipData.Item(uri("crane.jpg", ObsDocSteps.jpeg("crane.jpg").readBytes())))
        clip.addItem(ClipData.Item(uri("gone.docx", null)))
        ObsDocSteps.answer(folder, Intent().apply { clipData = clip })
        // The import runs in the background: first the two readable files are stored, then a
        // dialog names the one that failed.
        TestApp.waitFor { store.supportFiles.size == 2 }
        TestApp.waitFor { shadowOf(ObsDocSteps.dialog()).message?.contains("gone.docx") == true }
        val here = store.supportFolders.single { it.name == "Client formats" }.id
        // The readable files land in the folder that was open, under their original names.
        assertEquals(setOf("method.txt", "crane.jpg"), SupportStore.filesIn(store, here).map { it.name }.toSet())

        fileMenu(folder, "method.txt")
        choose(app.getString(R.string.sup_rename_file))
        ObsDocSteps.typeAndOk("Lifting method.txt")
        // Stored names are made safe: spaces become underscores.
        assertEquals(setOf("Lifting_method.txt", "crane.jpg"), SupportStore.filesIn(store, here).map { it.name }.toSet())
        fileMenu(folder, "crane.jpg")
        choose(app.getString(R.string.sup_move_file))
        choose("General")
        // General's id is the fixed string general, so its files can be listed without searching
        // the folder list.
        assertEquals(listOf("crane.jpg"), SupportStore.filesIn(store, "general").map { it.name })
        // The move also carries the stored bytes over to the new place, not only the record.
        assertTrue(SupportStore.fileOf(store, store.supportFiles.single { it.name == "crane.jpg" }).exists())
    }

    @Test fun studioFormAttachesTheBestFittingStoredFormat() {
        TestApp.signIn("officer@site.example", "secret-1")
        AccountSession.knownBlocked = false
        val p = Project(name = "North Yard")
        store.projects.add(p); store.save(); App.setActiveProjectId(app, p.id)
        val general = SupportStore.generalFolder(store).id
        // Three candidates: a spreadsheet whose name doesn't match the form, a fillable Word file,
        // and a PDF. The Word file and the PDF are both named for the form's target.
        SupportStore.addFile(store, general, "Crane lift plan.xlsx", DocFixtures.zip(mapOf("xl/workbook.xml" to "<workbook/>")))
        SupportStore.addFile(store, general, "JSA template.docx", DocFixtures.docx(DocFixtures.p("Job Safety Analysis")))
        SupportStore.addFile(store, general, "JSA scan.pdf", "%PDF-1.4".toByteArray())

        val host = org.robolectric.Robolectric.buildActivity(Activity::class.java).setup().get()
        // The menu entry one past ID_DOC_BASE opens the studio form that the picker then shows as
        // JSA.
        assertTrue(AppMenu.handle(host, AppMenu.ID_DOC_BASE + 1))
        val form = TestApp.next() as StudioFormActivity
        click(form, R.id.btnFormAttachFormat)
        val request = shadowOf(app).nextStartedActivity
        val pick = TestApp.follow(request) as SupportPickActivity
        assertEquals("JSA", pick.findViewById<TextView>(R.id.tvSupPickTarget).text.toString())
        // The best match is found in the background. The Use button appears once it is ready, with
        // the Word file suggested over the spreadsheet and the PDF.
        TestApp.waitFor { pick.findViewById<View>(R.id.btnSupUse).visibility == View.VISIBLE }
        assertEquals("JSA_template.docx", pick.findViewById<TextView>(R.id.tvSupSuggestName).text.toString())

        // A PDF can't be filled: it is refused and the picker stays.
        ObsDocSteps.tapRow(pick.findViewById(R.id.listSupPick), "JSA_scan.pdf")
        assertTrue(toasted(app.getString(R.string.sup_cannot_fill)))
        click(pick, R.id.btnSupUse)
        assertTrue(pick.isFinishing)
        // Robolectric does not pass a finished screen's result back by itself, so the picker's
        // result code and intent are handed to the form by hand.
        shadowOf(form).receiveResult(request, shadowOf(pick).resultCode, shadowOf(pick).resultIntent)
        ObsDocSteps.idle()
        assertEquals(app.getString(R.string.sf_format_attached, "JSA_template.docx"),
            form.findViewById<TextView>(R.id.tvFormFormat).text.toString())
    }

    @Test fun deletingAFolderMovesItsFilesIntoGeneralUnderFreeNames() {
        val general = SupportStore.generalFolder(store).id
        val old = SupportStore.createFolder(store, "Old formats")
        SupportStore.addFile(store, general, "notes.txt", "general notes".toByteArray())
        // Both folders hold a file with the same name, so moving the files on deletion must give
        // one of them another name.
        SupportStore.addFile(store, old.id, "notes.txt", "old notes".toByteArray())
        val hub = TestApp.follow(Intent(app, SupportHubActivity::class.java)) as SupportHubActivity
        val lv = hub.findViewById<ListView>(R.id.listSupFolders)
        // General is built in: it can only be given a colour.
        ObsDocSteps.longPressRow(lv, "General")
        // The built-in folder's long-press menu has a single entry.
        assertEquals(listOf(app.getString(R.string.change_colour)), shadowOf(ObsDocSteps.dialog()).items.map { it.toString() })
        ObsDocSteps.longPressRow(lv, "Old formats")
        choose(app.getString(R.string.uf_delete_folder))
        ObsDocSteps.positive()
        assertEquals(listOf("General"), store.supportFolders.map { it.name })
        val moved = SupportStore.filesIn(store, general)
        // Two distinct names, together with both contents below, show that neither file overwrote
        // the other.
        assertEquals(2, moved.map { it.name }.toSet().size)
        assertEquals(setOf("general notes", "old notes"), moved.map { SupportStore.fileOf(store, it).readText() }.toSet())
    }
}
