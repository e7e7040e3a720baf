/*
 * Drives the tools and equipment register through Robolectric screens and checks what each job
 * leaves behind. Each test starts a local HTTP server, turns demo mode on, installs a MediaShelf
 * that records every saved file as a (folder, name) pair, then seeds records straight into a
 * ToolStore under filesDir and opens screens from the launcher or a direct Intent. Views are found
 * by their visible text: press taps buttons, field takes the EditText after a caption and findList
 * digs out the first ListView. Results are read back through the store, the MediaShelf record,
 * started intents and the latest toast.
 */
package com.ralterel.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The tools and equipment register's jobs, from the home screen's Tools tile on the demo store. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ToolsJobsTest {
    private val app get() = TestApp.app
    /**
     * A getter, so each access builds a new ToolStore over filesDir; the test never shares an
     * instance with the screens it drives.
     */
    private val tools get() = ToolStore(app.filesDir)
    /**
     * Fixed once per test instance, so seeded items and expected sticker folders use the same day.
     */
    private val today = todayIso()

    private lateinit var media: MediaShelf
    private lateinit var server: HttpServer

    /**
     * Setup order matters for hub(): MediaShelf must be installed before any screen saves a
     * sticker, or saved() would miss them.
     */
    @Before fun demo() {
        server = TestApp.startServer()
        DemoMode.setOn(app, true)
        media = MediaShelf.install()
        startMlKit()
        freshFileProvider()
    }

    @After fun reset() = TestApp.stopServer(server)

    private fun hub(): ToolListActivity {
        val home = TestApp.follow(TestApp.launcher())
        JobSteps.tapTile(home, app.getString(R.string.tool_title))
        val hub = TestApp.next() as ToolListActivity
        // Its dated stickers are made in the background: let that finish within this test.
        TestApp.waitFor { saved().size >= tools.load().size }
        return hub
    }

    /** Taps the shown button whose text is, or ends with, [label]. */
    private fun press(a: Activity, label: String) {
        // The label can be a suffix, so a call with "Barcode Records (4)" still matches a button
        // whose text has an icon in front of it.
        val found = ArrayList<View>()
        a.window.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
        // Only a shown Button counts; a caption or hidden button with the same text is skipped,
        // and no match throws NoSuchElementException.
        found.first { it is Button && it.isShown && it.text.endsWith(label) }.performClick()
        // Runs work the click posted to the main looper so its toast, dialog or started activity
        // is visible to the next assertion.
        ShadowLooper.idleMainLooper()
    }

    /** The field under caption [label] on a screen built with ToolUi. */
    private fun field(a: Activity, label: String): EditText {
        val found = ArrayList<View>()
        a.window.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
        // Exact text equality, so a caption that merely contains the label, or a field already
        // holding it, is not taken for it.
        val caption = found.first { (it as TextView).text.toString() == label }
        val parent = caption.parent as ViewGroup
        // Relies on the ToolUi layout placing the EditText directly after its caption in the same
        // parent; any other view there fails the cast.
        return parent.getChildAt(parent.indexOfChild(caption) + 1) as EditText
    }

    /** What went to the phone's pictures and downloads: (folder, file name). */
    private fun saved() = media.saved

    private fun jpeg(): ByteArray {
        // A 320×240 solid-colour JPEG at quality 90, used both as the camera's capture and as a
        // stored item photo.
        val bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 120, 40)) }
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    /**
     * Saved to the store at once through upsert with model "M-1"; the date defaults to today and
     * can be empty for an undated item.
     */
    private fun item(code: String, name: String, category: String, date: String = today) =
        ToolItem(code = code, name = name, category = category, createdDate = date, model = "M-1").also { tools.upsert(it) }

    /**
     * Opens the detail screen straight from its code extra, skipping the hub and the scanner.
     */
    private fun detail(code: String) =
        TestApp.follow(Intent(app, ToolDetailActivity::class.java).putExtra(ToolDetailActivity.EXTRA_CODE, code)) as ToolDetailActivity

    /**
     * Goes through the same formatDisplayDate step as the stickers, so the expected folder name
     * follows the display format rather than the ISO date.
     */
    private fun stickerFolder(date: String = today) = ToolBarcodeBitmap.stickerFolderFor(formatDisplayDate(date))

    @Test fun hubCountsTheRecordsAndExportsTheirDatedStickers() {
        item("PCT/TOOLS/001", "Angle grinder", "TOOL")
        item("PCT/EQUIPMENT/001", "Generator", "EQUIPMENT", "2026-11-02")
        val hub = hub()
        val texts = TestApp.visibleText(hub)
        assertTrue(texts.contains("\uD83D\uDCC1 ${app.getString(R.string.tool_barcode_records)} (2)"))
        assertTrue(texts.contains("\uD83D\uDCC1 ${app.getString(R.string.tool_barcode_stickers)} (2)"))
        // Two records on two dates give two stickers in two separate dated folders, each named
        // after its item.
        assertEquals(setOf(stickerFolder() to "Angle grinder.png", stickerFolder("2026-11-02") to "Generator.png"), saved().toSet())
        press(hub, app.getString(R.string.tool_scan))
        assertEquals(ToolScanActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        press(hub, app.getString(R.string.tool_generate))
        assertEquals(ToolGenerateActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test fun labelSettingsNameTheCompanyCodeAndProject() {
        val hub = hub()
        press(hub, app.getString(R.string.tool_label_settings))
        // The settings dialog's view is a LinearLayout whose first child edits the company code
        // and second the project name.
        val box = shadowOf(JobSteps.dialog()).view as LinearLayout
        (box.getChildAt(0) as EditText).setText("acme-co 2")
        (box.getChildAt(1) as EditText).setText("   ")
        JobSteps.press(AlertDialog.BUTTON_POSITIVE)
        // "acme-co 2" is stored as "ACMECO2": upper-cased, with the hyphen and space dropped.
        assertEquals("ACMECO2", ToolSettings.companyCode(app))
        // A blank project field leaves the demo store's project name in place.
        assertEquals("DEMO-SITE-PROJECT", ToolSettings.projectName(app))
        press(hub, app.getString(R.string.tool_label_settings))
        (shadowOf(JobSteps.dialog()).view as LinearLayout).getChildAt(1).let { (it as EditText).setText("North Yard") }
        JobSteps.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("North Yard", ToolSettings.projectName(app))
        // The next serial is under the new code.
        press(hub, app.getString(R.string.tool_generate))
        val gen = TestApp.next()!!
        press(gen, app.getString(R.string.tool_enter_manually))
        // The serial restarts at 001 under the new company code.
        assertTrue(TestApp.visibleText(gen).contains(app.getString(R.string.tool_field_code) + ": ACMECO2/TOOLS/001"))
    }

    @Test fun nameplatePhotoIsReadThenTheItemGeneratedWithItsLabel() {
        val hub = hub()
        press(hub, app.getString(R.string.tool_generate))
        val gen = TestApp.next() as ToolGenerateActivity
        // The camera writes its photo into the file the app hands it.
        press(gen, app.getString(R.string.tool_take_photo))
        val camera = shadowOf(gen).nextStartedActivity
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The photo must be in this cache file before the result arrives, since the screen reads
        // the capture from there rather than from the returned Intent.
        java.io.File(app.cacheDir, "generate/capture.jpg").writeBytes(jpeg())
        shadowOf(gen).receiveResult(camera, Activity.RESULT_OK, Intent())
        // On-device OCR never answers on this host: the screen waits on the nameplate.
        assertEquals(listOf(app.getString(R.string.tool_reading_label)), TestApp.visibleText(gen))

        // The same job typed in by hand.
        val again = TestApp.follow(Intent(app, ToolGenerateActivity::class.java))
        press(again, app.getString(R.string.tool_enter_manually))
        press(again, app.getString(R.string.tool_generate_barcode))
        // Generating with an empty name is refused with a toast and nothing is stored.
        assertEquals(app.getString(R.string.tool_name_required), ShadowToast.getTextOfLatestToast())
        field(again, app.getString(R.string.tool_field_name)).setText("Diesel generator 20 kVA")
        field(again, app.getString(R.string.tool_field_model)).setText("DG-20K")
        field(again, app.getString(R.string.tool_field_defect)).setText("Cracked fuel cap")
        ArrayList<View>().also { again.window.decorView.findViewsWithText(it, app.getString(R.string.tool_type_equipment), View.FIND_VIEWS_WITH_TEXT) }
            .first { it is RadioButton }.performClick()
        // Choosing Equipment changes the proposed code from the TOOLS series to PCT/EQUIPMENT/001,
        // with PCT as the demo company code.
        assertTrue(TestApp.visibleText(again).contains(app.getString(R.string.tool_field_code) + ": PCT/EQUIPMENT/001"))
        press(again, app.getString(R.string.tool_generate_barcode))
        // Takes the second choice in the design dialog, which the next assertion shows is stored
        // as the "square" design.
        JobSteps.pickItem(1)
        // The generated item is filed under the code the form showed before saving.
        val made = tools.findByCode("PCT/EQUIPMENT/001")!!
        assertEquals(listOf("Diesel generator 20 kVA", "DG-20K", "EQUIPMENT", "square", "Cracked fuel cap", today),
            listOf(made.name, made.model, made.category, made.labelDesign, made.defect, made.createdDate))
        assertTrue(saved().contains(stickerFolder() to "Diesel generator 20 kVA.png"))
        assertEquals(app.getString(R.string.tool_barcode_saved), ShadowToast.getTextOfLatestToast())
        val shown = TestApp.next() as ToolDetailActivity
        assertEquals("PCT/EQUIPMENT/001", shown.intent.getStringExtra(ToolDetailActivity.EXTRA_CODE))
    }

    /** What the generate screen fills in from a nameplate's OCR text (the OCR itself never answers here). */
    @Test fun nameplateTextGivesTheModelAndTheName() {
        // With a "MODEL:" line the model is the value up to the comma, and the suggested name is
        // the line carrying that model.
        val labelled = NameplateParse.parse("DeWALT\nDCD771 Cordless Drill Driver\nMODEL: DCD771, 18V\nWARNING: read the manual")
        assertEquals("DCD771", labelled.model)
        assertEquals("DCD771 Cordless Drill Driver", labelled.nameSuggestion)
        // No label: the first token like a designation that is no measurement.
        val bare = NameplateParse.parse("Bosch GBH 2-26\n230V 50Hz\nRotary hammer GBH2-26 800W")
        // "230V" and "50Hz" are passed over as measurements, and the joined "GBH2-26" wins over
        // the spaced "GBH 2-26" on the first line.
        assertEquals("GBH2-26", bare.model)
        assertEquals("Rotary hammer GBH2-26 800W", bare.nameSuggestion)
        // Blank text gives an empty model, a null second field and an empty name rather than
        // failing.
        assertEquals(NameplateResult("", null, ""), NameplateParse.parse("  "))
        // A word that only begins like a label is no label.
        assertEquals("TP-40", NameplateParse.parse("Typhoon pump TP-40").model)
    }

    @Test fun scanOpensAKnownItemOrAddsTheUnknownCode() {
        item("PCT/TOOLS/001", "Angle grinder", "TOOL")
        val hub = hub()
        press(hub, app.getString(R.string.tool_scan))
        val scan = TestApp.next() as ToolScanActivity
        // The camera is asked for; refused, the screen says why and closes.
        val asked = shadowOf(scan).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        scan.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.tool_camera_needed), ShadowToast.getTextOfLatestToast())
        assertTrue(scan.isFinishing)

        // Allowed: this host has no camera, which the screen reports.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // With the permission granted the screen still opens but toasts that the camera could not
        // start, since Robolectric has none.
        val live = TestApp.follow(Intent(app, ToolScanActivity::class.java))
        assertEquals("Could not start the camera", ShadowToast.getTextOfLatestToast())
        // What the screen does with a code the scanner reads.
        val onCode = ToolScanActivity::class.java.getDeclaredMethod("onCode", String::class.java).apply { isAccessible = true }
        onCode.invoke(live, "PCT/TOOLS/001")
        val known = shadowOf(app).nextStartedActivity
        assertEquals(ToolDetailActivity::class.java.name, known.component?.className)
        // The detail screen gets the code under the plain "code" key.
        assertEquals("PCT/TOOLS/001", known.getStringExtra("code"))
        assertTrue(live.isFinishing)
        val other = TestApp.follow(Intent(app, ToolScanActivity::class.java))
        // An unknown code is not an error: it toasts and opens the add form with that code preset.
        onCode.invoke(other, "XYZ-0042")
        assertEquals(app.getString(R.string.tool_code_not_found), ShadowToast.getTextOfLatestToast())
        val add = shadowOf(app).nextStartedActivity
        assertEquals(ToolFormActivity::class.java.name, add.component?.className)
        assertEquals("XYZ-0042", add.getStringExtra(ToolFormActivity.EXTRA_PRESET_CODE))
    }

    @Test fun itemIsAddedByHandAndEdited() {
        // An unknown code that can't be printed is refused.
        val bad = TestApp.follow(Intent(app, ToolFormActivity::class.java).putExtra(ToolFormActivity.EXTRA_PRESET_CODE, "Drill\u00E9"))
        field(bad, app.getString(R.string.tool_field_name)).setText("Hammer drill")
        press(bad, app.getString(R.string.tool_save))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.tool_code_invalid)))
        // A refused save leaves the register empty.
        assertTrue(tools.load().isEmpty())

        val form = TestApp.follow(Intent(app, ToolFormActivity::class.java).putExtra(ToolFormActivity.EXTRA_PRESET_CODE, "XYZ-0042"))
        assertEquals("XYZ-0042", field(form, app.getString(R.string.tool_field_code)).text.toString())
        field(form, app.getString(R.string.tool_field_name)).setText("Hammer drill")
        field(form, app.getString(R.string.tool_field_location)).setText("Store 2")
        field(form, app.getString(R.string.tool_field_assigned)).setText("R. Khan")
        press(form, app.getString(R.string.tool_save))
        val added = tools.findByCode("XYZ-0042")!!
        // Category defaults to TOOL and the creation date to today when the form does not set
        // them.
        assertEquals(listOf("Hammer drill", "TOOL", "Store 2", "R. Khan", today), listOf(added.name, added.category, added.location, added.assignedTo, added.createdDate))
        val shown = TestApp.next() as ToolDetailActivity
        // Detail → Edit: the code stays, the fields change.
        press(shown, app.getString(R.string.tool_edit))
        val edit = TestApp.next() as ToolFormActivity
        // On edit the code field is disabled, since the code is the record's key.
        assertFalse(field(edit, app.getString(R.string.tool_field_code)).isEnabled)
        field(edit, app.getString(R.string.tool_field_location)).setText("Site cabin")
        press(edit, app.getString(R.string.tool_save))
        assertEquals("Site cabin", tools.findByCode("XYZ-0042")!!.location)
        // Still one record: saving an edit replaces the item instead of adding a second.
        assertEquals(1, tools.load().size)
    }

    @Test fun detailSwitchesLabelsSharesRegeneratesAndDeletes() {
        item("PCT/TOOLS/001", "Angle grinder", "TOOL")
        tools.savePhoto("PCT/TOOLS/001", jpeg())
        val d = detail("PCT/TOOLS/001")
        press(d, app.getString(R.string.tool_design_square))
        // The design switch is written to the store at once, with no separate save.
        assertEquals("square", tools.findByCode("PCT/TOOLS/001")!!.labelDesign)
        // Share: the label and the photo, through the file provider.
        press(d, app.getString(R.string.tool_share_label))
        val chooser = shadowOf(app).nextStartedActivity
        // The share button starts a chooser, and the real send Intent travels inside it as
        // EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        val uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        assertEquals(listOf("com.ralterel.app.fileprovider"), uris.map { it.authority }.distinct())
        // Two streams, the label and the stored photo, both served by the app's file provider.
        assertEquals(2, uris.size)
        press(d, app.getString(R.string.tool_download_label))
        assertEquals(app.getString(R.string.tool_downloaded), ShadowToast.getTextOfLatestToast())
        // The label goes to today's sticker folder; the photo goes to Pictures/GearBox with a
        // "_photo" suffix on the item name.
        assertTrue(saved().containsAll(listOf(stickerFolder() to "Angle grinder.png", "Pictures/GearBox" to "Angle grinder_photo.jpg")))
        press(d, app.getString(R.string.tool_print_label))
        // Regenerate: a new code, the old one retired with its photo carried over.
        press(d, app.getString(R.string.tool_regenerate_barcode))
        JobSteps.press(AlertDialog.BUTTON_POSITIVE)
        assertNull(tools.findByCode("PCT/TOOLS/001"))
        assertTrue("PCT/TOOLS/001" in tools.retiredCodes())
        val fresh = tools.load().single()
        // The replacement takes the next serial in the same series: 001 is retired, so the new
        // code is 002.
        assertEquals("PCT/TOOLS/002", fresh.code)
        assertNotNull(tools.photoBytes(fresh.code))
        val reopened = TestApp.next() as ToolDetailActivity
        assertEquals("PCT/TOOLS/002", reopened.intent.getStringExtra(ToolDetailActivity.EXTRA_CODE))
        // Delete: gone, and its code is never handed out again.
        press(reopened, app.getString(R.string.tool_delete))
        JobSteps.press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(tools.load().isEmpty())
        // With 001 retired and 002 deleted the register is empty, yet the next serial is 003, so
        // neither used code is given out again.
        assertEquals("PCT/TOOLS/003", tools.nextSerial("PCT", "TOOL"))
    }

    @Test fun reportPageIsSharedAndDownloaded() {
        item("PCT/EQUIPMENT/002", "Welding set", "EQUIPMENT")
        val d = detail("PCT/EQUIPMENT/002")
        press(d, app.getString(R.string.tool_report))
        val report = TestApp.next() as ToolReportActivity
        // The report page is the first child of the first child of the content root's first child,
        // an ImageView.
        val page = (report.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup)
            .getChildAt(0).let { (it as ViewGroup).getChildAt(0) as ImageView }
        // The report page is rendered 1400 px wide.
        assertEquals(1400, page.drawable.intrinsicWidth)
        press(report, app.getString(R.string.tool_share_report))
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        press(report, app.getString(R.string.tool_download_report))
        assertEquals(app.getString(R.string.tool_report_saved), ShadowToast.getTextOfLatestToast())
        // The report is saved as a PNG beside item photos, named with a "_report" suffix.
        assertTrue(saved().contains("Pictures/GearBox" to "Welding set_report.png"))
        // Long-pressing the page offers the same download.
        page.performLongClick()
        assertEquals(app.getString(R.string.tool_report_title), shadowOf(JobSteps.dialog()).title.toString())
    }

    @Test fun recordsAreBrowsedByDateThenType() {
        item("PCT/TOOLS/001", "Angle grinder", "TOOL")
        item("PCT/EQUIPMENT/001", "Generator", "EQUIPMENT")
        item("PCT/EQUIPMENT/002", "Air compressor", "EQUIPMENT")
        item("PCT/TOOLS/002", "Torque wrench", "TOOL", "2026-11-02")
        val hub = hub()
        press(hub, "${app.getString(R.string.tool_barcode_records)} (4)")
        val folders = TestApp.next()!!
        val dates = folders.window.decorView.findViewById<ViewGroup>(android.R.id.content).let { findList(it) }
        // Dates come today first, each with its item count: three items today, one on the later
        // date.
        assertEquals(listOf("${formatDisplayDate(today)} (3)", "02-Nov-2026 (1)"), JobSteps.rowTexts(dates))
        shadowOf(dates).performItemClick(0)
        val date = TestApp.next()!!
        val types = findList(date.window.decorView as ViewGroup)
        // Inside a date, Tools come before Equipment, each with its count for that day.
        assertEquals(listOf("📁 ${app.getString(R.string.tool_folder_tools)} (1)", "📁 ${app.getString(R.string.tool_folder_equipment)} (2)"),
            JobSteps.rowTexts(types))
        shadowOf(types).performItemClick(1)
        val equipment = TestApp.next() as ToolTypeActivity
        val items = findList(equipment.window.decorView as ViewGroup)
        // Items are listed by name, so "Air compressor" (002) comes before "Generator" (001)
        // whatever their codes.
        assertEquals(listOf("Air compressor — PCT/EQUIPMENT/002", "Generator — PCT/EQUIPMENT/001"), JobSteps.rowTexts(items))
        shadowOf(items).performItemClick(1)
        assertEquals("PCT/EQUIPMENT/001", (TestApp.next() as ToolDetailActivity).intent.getStringExtra(ToolDetailActivity.EXTRA_CODE))
    }

    /**
     * Depth-first over the children; the first ListView found wins.
     */
    private fun findList(v: ViewGroup): ListView = (0 until v.childCount).map { v.getChildAt(it) }.firstNotNullOf {
        // runCatching turns the NoSuchElementException from a subtree without a list into null so
        // the search moves on; at the top level no list at all still throws.
        it as? ListView ?: (it as? ViewGroup)?.let { g -> runCatching { findList(g) }.getOrNull() }
    }

    @Test fun datedStickersAreBrowsedDownloadedAndPrinted() {
        item("PCT/TOOLS/001", "Angle grinder", "TOOL")
        item("PCT/TOOLS/002", "Torque wrench", "TOOL", "")
        val hub = hub()
        press(hub, "${app.getString(R.string.tool_barcode_stickers)} (2)")
        val folders = TestApp.next()!!
        val dates = findList(folders.window.decorView as ViewGroup)
        // An item with an empty date is grouped under the no-date label, listed after the dated
        // folder.
        assertEquals(listOf("${formatDisplayDate(today)} (1)", "${app.getString(R.string.tool_no_date)} (1)"), JobSteps.rowTexts(dates))
        shadowOf(dates).performItemClick(1)
        val list = findList(TestApp.next()!!.window.decorView as ViewGroup)
        // Sticker rows read "name — category", not the code as in the records list.
        assertEquals(listOf("Torque wrench — TOOL"), JobSteps.rowTexts(list))
        shadowOf(list).performItemClick(0)
        val sticker = TestApp.next() as ToolStickerActivity
        press(sticker, app.getString(R.string.tool_download_label))
        assertEquals(app.getString(R.string.tool_downloaded), ShadowToast.getTextOfLatestToast())
        // Undated stickers download into the folder built from the no-date label.
        assertTrue(saved().contains(ToolBarcodeBitmap.stickerFolderFor(app.getString(R.string.tool_no_date)) to "Torque wrench.png"))
        press(sticker, app.getString(R.string.tool_print_label))
    }

    /** The register's own JSON file: odd characters survive, a bad record is dropped, a cut file reads as empty. */
    @Test fun registerFileKeepsOddTextAndSurvivesDamage() {
        // Quotes, braces, a comma, a backslash, a newline and a tab must all survive the JSON
        // write and read.
        val odd = ToolItem(code = "PCT/TOOLS/001", name = "Drill \"big\" {2}, \\ bit", notes = "line 1\nline 2\tend")
        tools.upsert(odd)
        tools.upsert(ToolItem(code = "PCT/TOOLS/002", name = "Saw"))
        assertEquals(listOf(odd, ToolItem(code = "PCT/TOOLS/002", name = "Saw")), tools.load())
        val file = java.io.File(app.filesDir, "tools_equipment.json")
        // Turning one record's name into the number 7 drops only that record; the other still
        // loads.
        file.writeText(file.readText().replace("\"name\":\"Saw\"", "\"name\":7"))
        assertEquals(listOf(odd), tools.load())
        // Cutting the last three characters leaves unparsable JSON, and load then returns an empty
        // list instead of throwing.
        file.writeText(file.readText().dropLast(3))
        assertTrue(tools.load().isEmpty())
    }
}
