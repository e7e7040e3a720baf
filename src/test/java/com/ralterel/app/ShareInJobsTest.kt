package com.ralterel.app

import android.content.Intent
import android.net.Uri
import android.widget.EditText
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import com.ralterel.app.ObsDocSteps.click
import com.ralterel.app.ObsDocSteps.toasted

/** What other apps share in: a photo that starts a guided capture, and scorecards and Word formats. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareInJobsTest {
    private lateinit var server: HttpServer
    private val app get() = TestApp.app
    private val store get() = App.store(app)

    @Before fun standIns() { server = TestApp.startServer(); ObsDocSteps.setUp(); DemoMode.setOn(app, true) }

    @After fun stop() = TestApp.stopServer(server)

    /** A shared file: the other app's content uri, readable with [bytes]. */
    private fun shared(name: String, bytes: ByteArray): Uri = Uri.parse("content://com.example.files/${Uri.encode(name)}").also {
        shadowOf(app.contentResolver).registerInputStream(it, ByteArrayInputStream(bytes))
    }

    /** A Weekly Scorecard workbook: two rows, the first with its element photo anchored in column D. */
    private fun scorecard(photo: ByteArray) = ObsDocSteps.scorecardXlsx(listOf(
        listOf("1", "barricades/signage", "Missing barricade at the trench", "", "Yes", "Site Eng", "Corrective Action Required", "", "Open", "N/A"),
        listOf("2", "Electrical Safety", "Damaged cable reel", "", "No", "N/A", "Reel replaced", "", "Closed", "2026-03-12"),
    ), photo)

    private fun shareDocs(vararg uris: Uri): ShareDocActivity {
        val a = TestApp.follow(Intent(Intent.ACTION_SEND_MULTIPLE).setClass(app, ShareDocActivity::class.java)
            .setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(*uris))) as ShareDocActivity
        TestApp.waitFor { a.isFinishing }
        return a
    }

    @Test fun sharedPhotoOpensTheGuidedCaptureWithIt() {
        val photo = ObsDocSteps.jpeg("from-chat.jpg").readBytes()
        val home = TestApp.follow(Intent(Intent.ACTION_SEND).setClass(app, ShareActivity::class.java)
            .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared("IMG-2041.jpg", photo)))
        assertEquals(MainActivity::class.java, home.javaClass)
        // Home hands the shared photo on to the guided capture.
        val shown = TestApp.next()!!
        assertEquals(GuidedActivity::class.java, shown.javaClass)
        // The guided screen took the photo out of the inbox, so Home won't offer it again.
        assertNull(SharedPhotoInbox.peek(app))
        shown.findViewById<EditText>(R.id.etGuidedObservation).setText("Worker on the roof edge without a harness")
        click(shown, R.id.btnGuidedNext)
        val o = store.observations.single { it.observationText.startsWith("Worker on the roof") }
        assertTrue(store.photoFile(o.photoRel).length() > 0)

        // Anything but an image is refused.
        val refused = TestApp.follow(Intent(Intent.ACTION_SEND).setClass(app, ShareActivity::class.java)
            .setType("text/plain").putExtra(Intent.EXTRA_STREAM, shared("notes.txt", "x".toByteArray())))
        assertEquals(ShareActivity::class.java, refused.javaClass)
        assertTrue(toasted(app.getString(R.string.could_not_read_photo)))
    }

    @Test fun sharedScorecardAndWordFormatAreFiled() {
        val photo = ObsDocSteps.jpeg("row1.jpg").readBytes()
        val word = DocFixtures.docx(DocFixtures.p("Site induction form"))
        // Built once: the zip's entry times would make a second build another file.
        val card = scorecard(photo)
        val xlsx = shared("Weekly Scorecard W12.xlsx", card)
        val docx = shared("Induction Form.docx", word)
        val txt = shared("notes.txt", "not a scorecard".toByteArray())
        shareDocs(xlsx, docx, txt)

        val book = store.obsFolders.single { it.name == "Weekly Scorecard W12" }
        val rows = store.observations.filter { it.folderId == book.id }.sortedBy { it.itemNo }
        assertEquals(listOf("Barricades/Signage", "Electrical Safety"), rows.map { it.element })
        assertEquals(listOf("Open", "Closed"), rows.map { it.status })
        assertEquals("2026-03-12", rows[1].closedDate)
        assertTrue(store.photoFile(rows[0].photoRel).readBytes().contentEquals(photo))
        assertEquals(listOf("Weekly Scorecard W12.xlsx", "Induction Form.docx"), MediaProbe.names("Download/Safety Observer/reports"))
        assertTrue(MediaProbe.file("Induction Form.docx").readBytes().contentEquals(word))
        assertTrue(toasted(app.getString(R.string.share_book_saved, "Weekly Scorecard W12", 2)))
        assertTrue(toasted(app.getString(R.string.reg_import_skipped, "notes.txt: only Excel scorecards can be imported")))

        // The same files again: the scorecard is not imported twice, the Word copy is still on the phone.
        shareDocs(shared("Weekly Scorecard W12.xlsx", card), shared("Induction Form.docx", word))
        assertEquals(2, store.observations.count { it.folderId == book.id })
        assertTrue(toasted(app.getString(R.string.reg_import_skipped,
            "Weekly Scorecard W12.xlsx (already imported); Induction Form.docx (already saved)")))
        // Another form under a name already used is kept beside the first.
        shareDocs(shared("Induction Form.docx", DocFixtures.docx(DocFixtures.p("Visitor induction"))))
        assertEquals("Induction Form_2.docx", MediaProbe.names("Download").last())
        assertEquals(listOf("Induction Form.docx", "Induction Form_2.docx"), store.importedFiles.map { it.fileName }.filter { it.endsWith(".docx") })
    }
}
