/*
 * Robolectric tests that drive two flows through the real UI, on the demo project. The man-hours
 * screen is opened from the Home KPI card, and a format is attached on the guided finish screen.
 * Dialogs are filled and confirmed with the helpers below, then the results are checked both in
 * the App store and in the displayed text. `store` and `project` are re-read on every access, so
 * each assertion sees the current saved state. Every click idles the main looper so that posted
 * work runs before the next check, and an HTTP server is started before each test and stopped
 * after it.
 */
package com.ralterel.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * The man-hours jobs on the demo project, from the Home KPI card, and the
 * category mapping of an attached format, from the guided finish screen.
 */
@RunWith(RobolectricTestRunner::class)
class ManhoursJobsTest {
    private val app get() = TestApp.app
    private val store get() = App.store(app)
    /**
     * `single()` throws unless the store holds exactly one project, so every test relies on the
     * demo data having one.
     */
    private val project get() = store.projects.single()
    /**
     * Read once per test instance, so every date a test types or expects is counted from the same
     * day.
     */
    private val today = LocalDate.parse(Dates.today())

    private lateinit var server: HttpServer

    @Before fun start() { server = TestApp.startServer() }

    @After fun reset() = TestApp.stopServer(server)

    /**
     * Depth-first and in child order, which keeps the field order that `fill` indexes by. A view
     * that matches `cls` is returned without looking inside it.
     */
    private fun <T : View> all(v: View, cls: Class<T>): List<T> = when {
        cls.isInstance(v) -> listOf(cls.cast(v)!!)
        v is ViewGroup -> (0 until v.childCount).flatMap { all(v.getChildAt(it), cls) }
        else -> emptyList()
    }

    /**
     * Since `isInstance` also matches subclasses, buttons and edit fields are collected here as
     * well.
     */
    private fun texts(v: View) = all(v, TextView::class.java).map { it.text.toString() }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun click(v: View) {
        // The looper must be idled afterwards, or dialogs and refreshes posted by the click would
        // not exist yet when the test inspects them.
        v.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Opens the latest dialog's inputs, types [values] into them (null leaves one as it is) and saves. */
    private fun fill(vararg values: String?): List<String> {
        // `values[i]` goes into the i-th field in layout order; passing more values than there are
        // fields throws out of bounds. The returned pre-filled texts let tests check the defaults,
        // e.g. `["24", "10", "", ""]` for the manpower dialog.
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val edits = all(shadowOf(d).view, EditText::class.java)
        val before = edits.map { it.text.toString() }
        values.forEachIndexed { i, v -> if (v != null) edits[i].setText(v) }
        click(d.getButton(AlertDialog.BUTTON_POSITIVE))
        return before
    }

    private fun confirm() = click((ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE))

    /** The man-hours screen, from the Home KPI card on the demo project. */
    private fun manhours(): Activity {
        // Demo mode must be on before launch, so that Home shows the demo project and its KPI
        // card.
        DemoMode.setOn(app, true)
        val home = TestApp.follow(TestApp.launcher())
        click(home.findViewById(R.id.kpiCard))
        return TestApp.next()!!.also { assertEquals(ManhoursActivity::class.java, it.javaClass) }
    }

    @Test fun manpowerDayIsLoggedCarriedForwardAndTodayIsSet() {
        val mh = manhours()
        val day = today.minusDays(6)
        click(mh.findViewById(R.id.btnAddEntry))
        // Worked number: 30 people × 9 h plus 4 × 2 gives 270 + 8 = 278, checked both in the store
        // and as the "= 278" row.
        fill(day.toString(), "30", "9", "4", "2")
        val logged = store.manpowerOf(project.id).single { it.date == day.toString() }
        assertEquals(30 * 9 + 4 * 2.0, logged.manhours, 0.0)
        assertTrue("= 278" in texts(mh.findViewById(R.id.listEntries)))
        // The working days up to the demo's first logged day are carried from it; Friday is rest.
        val carried = (5 downTo 3).map { today.minusDays(it.toLong()) }.filter { it.dayOfWeek != DayOfWeek.FRIDAY }
        // The source is normalised before it is compared, so only the auto-carried rows are picked
        // out, whatever the spelling of their stored source.
        val auto = store.manpowerOf(project.id).filter { ManhoursAuto.normalise(it.source) == "AUTO" }
        // Sorted, because the store's order is not what is being checked; this yields two or three
        // dates, depending on whether a Friday falls 3 to 5 days back.
        assertEquals(carried.map { it.toString() }, auto.map { it.date }.sorted())
        assertTrue(auto.all { it.headcount == 30 && it.hoursPerDay == 9.0 && !it.hasOt })

        click(mh.findViewById(R.id.btnChangeManpower))
        // Only the first field is given, so the other pre-filled values are saved unchanged.
        assertEquals(listOf("24", "10", "", ""), fill("26"))
        assertEquals(26, Manhours.entryOn(store.manpowerOf(project.id), today.toString())!!.headcount)
        assertEquals("26", text(mh, R.id.mhCardCount))
        // The 260 term equals 26 × 10, today's entry after the change, and each carried day adds
        // 30 × 9 = 270.
        val total = 12_000 + 278 + carried.size * 270 + 2 * 240 + 260
        assertEquals(Manhours.fmt(total.toDouble()), text(mh, R.id.mhTotal))
    }

    @Test fun manpowerDialogsRefuseAWrongEntry() {
        val mh = manhours()
        val before = store.manpowerOf(project.id).map { it.toMap() }
        val day = today.minusDays(10).toString()
        // These are, in turn, a fractional headcount, zero hours, an impossible date, a blank
        // second overtime field, and a non-numeric overtime value. Any fields not given keep their
        // pre-filled text.
        for (wrong in listOf(arrayOf(day, "2.5", "10"), arrayOf(day, "20", "0"), arrayOf("2025-02-30", "20", "10"),
            arrayOf(day, "20", "10", "3", ""), arrayOf(day, "20", "10", "3x", "2"))) {
            click(mh.findViewById(R.id.btnAddEntry))
            fill(*wrong)
            assertEquals(app.getString(R.string.invalid_entry_toast), ShadowToast.getTextOfLatestToast())
        }
        // Comparing `toMap()` snapshots shows that none of the refused entries wrote or altered a
        // row.
        assertEquals(before, store.manpowerOf(project.id).map { it.toMap() })
    }

    @Test fun openingHoursAreSetThenTheLogIsReset() {
        val mh = manhours()
        click(mh.findViewById(R.id.btnEditPrev))
        // A day/month/year date is refused, and the demo's opening of 12,000 is left as it was.
        fill("150000", "31/01/2024", "Handover from the JV")
        assertEquals(app.getString(R.string.invalid_entry_toast), ShadowToast.getTextOfLatestToast())
        assertEquals(12_000.0, project.previousSafeHours, 0.0)

        click(mh.findViewById(R.id.btnEditPrev))
        // The returned pre-fill proves the dialog shows the current opening before it is edited.
        assertEquals("12000", fill("150000", "2024-01-31", "Handover from the JV")[0])
        assertEquals(listOf(150_000.0, "2024-01-31", "Handover from the JV"),
            listOf(project.previousSafeHours, project.previousSafeAsOf, project.previousSafeNote))
        assertEquals("150,000", text(mh, R.id.mhPrevHours))
        // The safe count rises by exactly the opening's change: 12,720 − 12,000 = 720 logged
        // hours, so 150,000 + 720 gives 150,720.
        assertEquals("150,720", text(mh, R.id.mhSafe))
        assertEquals("Handover from the JV", text(mh, R.id.mhPrevNote))

        click(mh.findViewById(R.id.btnResetManpower))
        // Reset asks first; nothing is cleared until the dialog's positive button is pressed.
        confirm()
        assertTrue(store.manpowerOf(project.id).isEmpty())
        assertEquals(0.0, project.previousSafeHours, 0.0)
        assertEquals("0", text(mh, R.id.mhTotal))
        // With the log emptied, the empty-list placeholder must show.
        assertEquals(View.VISIBLE, mh.findViewById<View>(R.id.tvEntriesEmpty).visibility)
        assertEquals(app.getString(R.string.mh_reset_manpower_done), ShadowToast.getTextOfLatestToast())
    }

    @Test fun ltiRestartsTheSafeCountAndCanBeRemoved() {
        val mh = manhours()
        assertEquals("12,720", text(mh, R.id.mhSafe))
        click(mh.findViewById(R.id.btnRecordLti))
        // Free text is refused with the date-specific toast rather than the generic invalid-entry
        // one.
        fill("yesterday", "Hand caught in rebar")
        assertEquals(app.getString(R.string.invalid_date_toast), ShadowToast.getTextOfLatestToast())
        assertTrue(store.ltiEventsOf(project.id).isEmpty())

        click(mh.findViewById(R.id.btnRecordLti))
        fill(today.minusDays(1).toString(), "Hand caught in rebar")
        val lti = store.ltiEventsOf(project.id).single()
        assertEquals("Hand caught in rebar", lti.note)
        // The injury was yesterday, so the days counter reads 1.
        assertEquals("1", text(mh, R.id.mhDays))
        // Hours on and before the injury day no longer count; the opening (as of today) stays.
        assertEquals("12,240", text(mh, R.id.mhSafe))

        // Each recorded LTI gets a card in `ltiList`, and tapping a card asks to remove that
        // event.
        val card = mh.findViewById<ViewGroup>(R.id.ltiList).getChildAt(0)
        assertTrue(app.getString(R.string.mh_lti_row_title, lti.date) in texts(card))
        click(card)
        confirm()
        assertTrue(store.ltiEventsOf(project.id).isEmpty())
        assertEquals("12,720", text(mh, R.id.mhSafe))
        // With no LTI left, the days field shows a message instead of a number.
        assertEquals(app.getString(R.string.mh_no_lti), text(mh, R.id.mhDays))
    }

    // ─── 17. category mapping of an attached format ───────────────────────

    /** A one-sheet workbook: a [header] row (a register's by default), then one row per category. */
    private fun register(vararg categories: String, header: List<String> = listOf("Element", "Observation", "Status")): ByteArray {
        // Inline-string cells keep each value in the sheet itself, so the package needs no
        // shared-strings part.
        fun c(ref: String, t: String) = "<c r=\"$ref\" t=\"inlineStr\"><is><t>$t</t></is></c>"
        // Header columns are lettered from 'A' onwards, so this only holds up to 26 columns; the
        // categories go into column A from row 2 down.
        val rows = listOf("<row r=\"1\">" + header.mapIndexed { i, h -> c("${'A' + i}1", h) }.joinToString("") + "</row>") +
            categories.mapIndexed { i, cat -> "<row r=\"${i + 2}\">${c("A${i + 2}", cat)}</row>" }
        val ns = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\""
        // A linked map keeps the zip entries in the order listed here.
        return DocFixtures.zip(linkedMapOf(
            "[Content_Types].xml" to "<?xml version=\"1.0\"?><Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\"/>",
            "xl/workbook.xml" to "<?xml version=\"1.0\"?><workbook $ns xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">" +
                "<sheets><sheet name=\"Register\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>",
            "xl/_rels/workbook.xml.rels" to "<?xml version=\"1.0\"?><Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">" +
                "<Relationship Id=\"rId1\" Target=\"worksheets/sheet1.xml\"/></Relationships>",
            "xl/worksheets/sheet1.xml" to "<?xml version=\"1.0\"?><worksheet $ns><sheetData>${rows.joinToString("")}</sheetData></worksheet>",
        ))
    }

    /** Attaches [bytes] as [name] on the guided finish screen, the way its file picker hands it back. */
    private fun attach(finish: Activity, name: String, bytes: ByteArray) {
        click(finish.findViewById(R.id.btnAttachFormat))
        // This is the picker launch the click just started; its intent is needed to route the fake
        // result back.
        val pick = shadowOf(finish).nextStartedActivityForResult
        val f = File(app.cacheDir, name).apply { writeBytes(bytes) }
        shadowOf(finish).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        val end = System.currentTimeMillis() + 20_000
        // The dialog is not necessarily showing right after the result is delivered, so this polls
        // every 20 ms, for up to 20 s. If it times out, the loop ends silently and the next
        // assertion fails.
        while (ShadowAlertDialog.getLatestAlertDialog()?.isShowing != true && System.currentTimeMillis() < end) {
            Thread.sleep(20); ShadowLooper.idleMainLooper()
        }
    }

    @Test fun attachedFormatsCategoriesAreMatchedToElements() {
        DemoMode.setOn(app, true)
        val finish = TestApp.follow(Intent(app, GuidedFinishActivity::class.java)
            .putExtra(GuidedFinishActivity.EXTRA_PROJECT_ID, project.id))
        // Without a Status column, the sheet is refused and no binding is stored.
        attach(finish, "notes.xlsx", register("Fall Protection", header = listOf("Element", "Observation")))
        val refused = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(app.getString(R.string.set_format_not_attached), shadowOf(refused).title)
        assertEquals(null, store.bindingFor(project.id))
        // Dismissing matters: the next `attach` waits for the latest dialog to be showing, and it
        // would stop at once on this one.
        refused.dismiss()

        attach(finish, "site-checklist.xlsx", register("Fall Protection", "Canteen hygiene", "Visitor induction"))
        // The categories are bound in sheet order, and the header row is left out.
        assertEquals(listOf("Fall Protection", "Canteen hygiene", "Visitor induction"), store.bindingFor(project.id)!!.categories)
        confirm()   // "Match categories"
        val mapping = TestApp.next()!!
        assertEquals(MappingActivity::class.java, mapping.javaClass)
        val pickers = all(mapping.window.decorView, Spinner::class.java)
        // A category spelled exactly like an element is matched at once; the others start unused.
        assertEquals(listOf("Fall Protection", "— Unused —", "— Unused —"), pickers.map { it.selectedItem })
        val welfare = Vocab.ELEMENTS.single { it.startsWith("Welfare") }
        // The offset of one skips the leading "— Unused —" entry that comes before the element
        // list.
        pickers[1].setSelection(Vocab.ELEMENTS.indexOf(welfare) + 1)
        TestApp.tap(mapping, "SAVE MAPPING")
        // An unused category is saved as an empty string rather than being left out.
        assertEquals(mapOf("Fall Protection" to "Fall Protection", "Canteen hygiene" to welfare, "Visitor induction" to ""),
            store.bindingFor(project.id)!!.mappings)
        assertEquals(welfare, TemplateMapFactory.effectiveElement("Canteen hygiene", store.bindingFor(project.id)!!.mappings))
        assertTrue(mapping.isFinishing)
    }

    @Test fun aProjectDeletedElsewhereClosesTheScreen() {
        val mh = manhours() as ManhoursActivity
        // The project is removed and saved outside the screen, and `refresh()` is called directly,
        // so the screen has to notice that its project is gone and finish.
        store.projects.clear(); store.save()
        mh.refresh()
        assertTrue(mh.isFinishing)
    }
}
