package com.ralterel.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.ralterel.app.ObsDocSteps.answerCamera
import com.ralterel.app.ObsDocSteps.choose
import com.ralterel.app.ObsDocSteps.click
import com.ralterel.app.ObsDocSteps.jpeg
import com.ralterel.app.ObsDocSteps.toasted

/**
 * The documents box: the hub's two doors, scanning a page, a page photo to Word text, the PDF and
 * image editor and its text to a new document.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class DocumentsJobsTest {
    private lateinit var server: HttpServer
    private val app get() = TestApp.app
    private val store get() = App.store(app)

    @Before fun standIns() { server = TestApp.startServer(); ObsDocSteps.setUp(); DemoMode.setOn(app, true) }

    @After fun stop() = TestApp.stopServer(server)

    /** The screen a menu row opens, from the demo home. */
    private fun fromMenu(id: Int): Activity {
        val home = TestApp.follow(TestApp.launcher())
        assertTrue(AppMenu.handle(home, id))
        return TestApp.next()!!
    }

    /** Lays the screen out and draws it, as the display would. */
    private fun draw(a: Activity) {
        val root = a.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, root.width, root.height)
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
    }

    /** The first stamp, tapped onto the middle of the page the editor shows. */
    private fun stampMiddle(ed: Activity) {
        click(ed, R.id.btnPdfStamp)
        choose(PdfEdit.STAMPS[0])
        draw(ed)
        val page = ed.findViewById<FrameLayout>(R.id.pdfPageHost).getChildAt(0)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val t = SystemClock.uptimeMillis()
            page.dispatchTouchEvent(MotionEvent.obtain(t, t, action, page.width / 2f, page.height / 2f, 0))
        }
    }

    private fun picked(name: String, bytes: ByteArray): Intent = Intent().setData(
        Uri.parse("content://com.example.files/${Uri.encode(name)}").also {
            shadowOf(app.contentResolver).registerInputStream(it, ByteArrayInputStream(bytes))
        })

    private fun docFolder(id: String) = store.reports.filter { it.folderId == id }

    @Test fun hubDoorsOpenThePdfEditorAndTheScanner() {
        val hub = fromMenu(AppMenu.ID_DOCS_BOX) as DocumentsHubActivity
        click(hub, R.id.btnDocPdfEditor)
        assertEquals(PdfEditorActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        click(hub, R.id.btnDocScan)
        assertEquals(ScanActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test fun scannedPageIsFoundStraightenedAndSavedInBlackAndWhite() {
        val scan = fromMenu(AppMenu.ID_SCANNER) as ScanActivity
        click(scan, R.id.btnScanQLow)
        assertEquals(ScanQuality.LOW, ScanActivity.qualityOf(app))
        click(scan, R.id.btnScanTake)
        answerCamera(scan, jpeg("page.jpg", 3200, 2400, page = true))
        val adjust = TestApp.next() as ScanAdjustActivity
        val corners = adjust.findViewById<FrameLayout>(R.id.scanAdjustHost).getChildAt(0) as ScanAdjustActivity.CornerView
        TestApp.waitFor { corners.corners.size == 4 }
        // The page was found where it lies in the photo (a fifth in from the sides).
        assertEquals(0.2f, corners.corners[0].x, 0.03f)
        assertEquals(0.85f, corners.corners[2].y, 0.03f)

        click(adjust, R.id.btnScanBw)
        click(adjust, R.id.btnScanSaveImage)
        // The saved page's dialog shows once the save has handed its result back to the screen.
        TestApp.waitFor { org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null }
        val saved = docFolder("scanned-documents").single()
        assertEquals("Scan-${Dates.today()}.jpg", saved.fileName)
        val page = BitmapFactory.decodeFile(store.reportFile(saved).path)
        // The low tier caps the long edge; the page alone is kept, in grey.
        assertEquals(1200, maxOf(page.width, page.height))
        assertEquals(page.width.toFloat() / page.height, 1920f / 1680f, 0.05f)
        val c = page.getPixel(page.width / 2, page.height / 2)
        assertTrue(Integer.toHexString(c), Color.red(c) > 200 && Math.abs(Color.red(c) - Color.green(c)) <= 2 && Math.abs(Color.green(c) - Color.blue(c)) <= 2)
        ObsDocSteps.positive()
        assertTrue(adjust.isFinishing)
    }

    @Test fun unreadablePhotoLeavesNothingToSave() {
        val bad = java.io.File(app.cacheDir, "broken.jpg").apply { writeText("not an image") }
        val adjust = TestApp.follow(Intent(app, ScanAdjustActivity::class.java)
            .putExtra(ScanAdjustActivity.EXTRA_PHOTO_PATH, bad.path)) as ScanAdjustActivity
        TestApp.waitFor { toasted(app.getString(R.string.pdf_no_file)) }
        click(adjust, R.id.btnScanSavePdf)
        TestApp.waitFor { toasted(app.getString(R.string.report_failed, "no page")) }
        assertTrue(docFolder("scanned-documents").isEmpty())
    }

    @Test fun handwritingPhotoIsReadThenSavedAsWordInTheChosenFont() {
        val scan = fromMenu(AppMenu.ID_SCANNER) as ScanActivity
        click(scan, R.id.btnScanHandwriting)
        choose(app.getString(R.string.scan_take))
        answerCamera(scan, jpeg("notes.jpg", 800, 600, page = true))
        val hw = TestApp.next() as HandwritingTextActivity
        // The page is shown and handed to the on-device text recogniser (ML Kit), which reads
        // nothing on this host; the worker then corrects or types the text.
        TestApp.waitFor { hw.findViewById<ImageView>(R.id.ivHwPage).drawable != null }
        assertTrue(hw.findViewById<TextView>(R.id.tvHwStatus).text.toString() in
            listOf(app.getString(R.string.hw_reading), app.getString(R.string.hw_failed)))

        click(hw, R.id.btnHwSave)
        assertTrue(toasted(app.getString(R.string.hw_empty)))
        hw.findViewById<EditText>(R.id.etHwText).setText("Toolbox talk 12 March\nTopic: working at height")
        TestApp.tap(hw, "Georgia")
        click(hw, R.id.btnHwSave)
        TestApp.waitFor { hw.isFinishing }
        val saved = docFolder("scanned-documents").single()
        assertEquals(HandwritingDocx.fileName(Dates.today()), saved.fileName)
        val xml = DocFixtures.part(store.reportFile(saved).readBytes(), "word/document.xml")
        assertTrue(DocFixtures.texts(xml).containsAll(listOf("Toolbox talk 12 March", "Topic: working at height")))
        assertTrue(xml.contains("w:ascii=\"Georgia\""))
    }

    @Test fun editorMarksMergedPagesAndSavesThemAsWord() {
        val ed = fromMenu(AppMenu.ID_PDF_EDITOR) as PdfEditorActivity
        click(ed, R.id.btnPdfText)
        assertTrue(toasted(app.getString(R.string.pdf_no_file)))

        click(ed, R.id.btnPdfOpen)
        ObsDocSteps.answer(ed, picked("site plan.jpg", jpeg("plan.jpg", 800, 600).readBytes()))
        click(ed, R.id.btnPdfMerge)
        ObsDocSteps.answer(ed, picked("permit.jpg", jpeg("permit.jpg", 600, 800).readBytes()))
        assertEquals(app.getString(R.string.pdf_page_n, 1, 2), ed.findViewById<TextView>(R.id.tvPdfPage).text.toString())

        // A stamp tapped onto the middle of page 1, then page 2 turned a quarter.
        stampMiddle(ed)
        click(ed, R.id.btnPdfPages)
        choose(app.getString(R.string.pdf_page_n, 2, 2))
        choose(app.getString(R.string.pdf_rotate))

        click(ed, R.id.btnPdfSaveAs)
        choose(app.getString(R.string.out_word))
        shadowOf(ObsDocSteps.dialog()).clickOnItem(0); ObsDocSteps.idle()
        TestApp.waitFor { store.reports.any { it.fileName.endsWith(".docx") } }
        val docx = OverflowMeasure.unzipParts(store.reportFile(store.reports.single()).readBytes())
        val images = docx.keys.filter { it.startsWith("word/media/") }.sorted()
            .map { BitmapFactory.decodeByteArray(docx.getValue(it), 0, docx.getValue(it).size) }
        assertEquals(2, images.size)
        // Page 1 carries the red stamp from its middle rightwards; page 2 (portrait) now lies landscape.
        assertTrue(redAround(images[0], images[0].width / 2, images[0].height / 2) > 50)
        assertTrue(images[1].width > images[1].height)
        // The output is named after the file picked last.
        assertEquals("permit-edited.docx", store.reports.single().fileName)
    }

    @Test fun pageTextIsEditedIntoANewDocument() {
        val ed = fromMenu(AppMenu.ID_PDF_EDITOR) as PdfEditorActivity
        click(ed, R.id.btnPdfOpen)
        ObsDocSteps.answer(ed, picked("inspection.jpg", jpeg("insp.jpg", 800, 600, page = true).readBytes()))
        // An image has no text layer: its page goes to the on-device recogniser (ML Kit), which
        // never answers on this host. Its text goes on to the editor the same way.
        click(ed, R.id.btnPdfEditText)
        assertTrue(toasted(app.getString(R.string.pdf_edit_reading)))
        ed.openTextEditor("Inspection notes\n\nGuard rail missing on level 3.")
        val te = TestApp.next() as PdfTextEditActivity
        val box = te.findViewById<EditText>(R.id.etPdfEditText)
        assertEquals("Inspection notes\n\nGuard rail missing on level 3.", box.text.toString())

        box.setText("   ")
        click(te, R.id.btnPdfMakeDoc)
        assertTrue(toasted(app.getString(R.string.pdf_edit_empty)))
        box.setText("Inspection notes\n\nGuard rail fitted on level 3.")
        click(te, R.id.btnPdfMakeDoc)
        choose(app.getString(R.string.out_word))
        val folder = shadowOf(ObsDocSteps.dialog()).items[0].toString()
        shadowOf(ObsDocSteps.dialog()).clickOnItem(0); ObsDocSteps.idle()
        TestApp.waitFor { te.isFinishing }
        val saved = store.reports.single()
        assertEquals("inspection text.docx", saved.fileName)
        assertTrue(folder, saved.folderName.isNotBlank())
        val xml = DocFixtures.part(store.reportFile(saved).readBytes(), "word/document.xml")
        assertTrue(DocFixtures.texts(xml).contains("Guard rail fitted on level 3."))
    }

    private fun redAround(b: Bitmap, cx: Int, cy: Int) = (cx - 12 until minOf(b.width, cx + 200)).sumOf { x ->
        (maxOf(0, cy - 60) until minOf(b.height, cy + 12)).count { y ->
            val c = b.getPixel(x, y); Color.red(c) > 150 && Color.green(c) < 100 && Color.blue(c) < 100 } }

    @Test fun deletingAPageTakesItsMarksAlongAndExcelIsNotMade() {
        val ed = fromMenu(AppMenu.ID_PDF_EDITOR) as PdfEditorActivity
        click(ed, R.id.btnPdfOpen)
        ObsDocSteps.answer(ed, picked("site plan.jpg", jpeg("plan.jpg", 800, 600).readBytes()))
        click(ed, R.id.btnPdfMerge)
        ObsDocSteps.answer(ed, picked("permit.jpg", jpeg("permit.jpg", 600, 800).readBytes()))
        click(ed, R.id.btnPdfNext)
        stampMiddle(ed)
        click(ed, R.id.btnPdfPages)
        choose(app.getString(R.string.pdf_page_n, 1, 2))
        choose(app.getString(R.string.pdf_delete_page))
        assertEquals(app.getString(R.string.pdf_page_n, 1, 1), ed.findViewById<TextView>(R.id.tvPdfPage).text.toString())

        click(ed, R.id.btnPdfSaveAs)
        choose(app.getString(R.string.out_excel))
        assertTrue(toasted(app.getString(R.string.pdf_saveas_excel_reason)))
        click(ed, R.id.btnPdfSaveAs)
        choose(app.getString(R.string.out_jpg))
        shadowOf(ObsDocSteps.dialog()).clickOnItem(0); ObsDocSteps.idle()
        TestApp.waitFor { store.reports.isNotEmpty() }
        val saved = store.reports.single()
        assertEquals("permit-p1.jpg", saved.fileName)
        val jpg = BitmapFactory.decodeFile(store.reportFile(saved).path)
        // The permit page is left, with the stamp that was put on it.
        assertTrue(jpg.height > jpg.width)
        assertTrue(redAround(jpg, jpg.width / 2, jpg.height / 2) > 50)
    }

    @Test fun damagedPdfIsReportedAndTheEditorStaysUsable() {
        val ed = fromMenu(AppMenu.ID_PDF_EDITOR) as PdfEditorActivity
        click(ed, R.id.btnPdfOpen)
        ObsDocSteps.answer(ed, picked("drawing.pdf", "%PDF-1.4\ncut short".toByteArray()))
        assertTrue(toasted(app.getString(R.string.pdf_no_file)))
        assertEquals("", ed.findViewById<TextView>(R.id.tvPdfPage).text.toString())
        click(ed, R.id.btnPdfOpen)
        ObsDocSteps.answer(ed, picked("site plan.jpg", jpeg("plan.jpg", 800, 600).readBytes()))
        assertEquals(app.getString(R.string.pdf_page_n, 1, 1), ed.findViewById<TextView>(R.id.tvPdfPage).text.toString())
    }

    /** The editor with the landscape site plan as page 1 and the portrait permit as page 2. */
    private fun planAndPermit(): PdfEditorActivity {
        val ed = fromMenu(AppMenu.ID_PDF_EDITOR) as PdfEditorActivity
        click(ed, R.id.btnPdfOpen)
        ObsDocSteps.answer(ed, picked("site plan.jpg", jpeg("plan.jpg", 800, 600).readBytes()))
        click(ed, R.id.btnPdfMerge)
        ObsDocSteps.answer(ed, picked("permit.jpg", jpeg("permit.jpg", 600, 800).readBytes()))
        return ed
    }

    /** The pages saved as JPG into the first folder offered, in page order. */
    private fun savedJpgs(ed: Activity): List<Bitmap> {
        click(ed, R.id.btnPdfSaveAs)
        choose(app.getString(R.string.out_jpg))
        shadowOf(ObsDocSteps.dialog()).clickOnItem(0); ObsDocSteps.idle()
        TestApp.waitFor { store.reports.isNotEmpty() }
        return store.reports.sortedBy { it.fileName }.map { BitmapFactory.decodeFile(store.reportFile(it).path) }
    }

    @Test fun movedPageTakesItsMarksAlong() {
        val ed = planAndPermit()
        stampMiddle(ed)
        click(ed, R.id.btnPdfPages)
        choose(app.getString(R.string.pdf_page_n, 1, 2))
        choose(app.getString(R.string.pdf_move_down))
        val (permit, plan) = savedJpgs(ed)
        assertTrue(permit.height > permit.width && plan.width > plan.height)
        assertEquals(0, redAround(permit, permit.width / 2, permit.height / 2))
        assertTrue(redAround(plan, plan.width / 2, plan.height / 2) > 50)
    }

    @Test fun extractedPageKeepsItsMarks() {
        val ed = planAndPermit()
        click(ed, R.id.btnPdfNext)
        stampMiddle(ed)
        click(ed, R.id.btnPdfPages)
        choose(app.getString(R.string.pdf_page_n, 2, 2))
        choose(app.getString(R.string.pdf_extract))
        val permit = savedJpgs(ed).single()
        assertTrue(permit.height > permit.width)
        assertTrue(redAround(permit, permit.width / 2, permit.height / 2) > 50)
    }
}
