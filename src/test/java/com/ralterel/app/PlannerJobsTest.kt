package com.ralterel.app

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/** The planner's jobs, from the home screen's Planner tile on the demo store. */
@RunWith(RobolectricTestRunner::class)
class PlannerJobsTest {
    private lateinit var server: HttpServer
    private val app get() = TestApp.app
    private val store get() = App.store(app)

    @Before fun start() {
        server = TestApp.startServer()
        DemoMode.setOn(app, true)
    }

    @After fun stop() = TestApp.stopServer(server)

    /** Clicks the view showing [text], or its nearest clickable parent (a home tile). */
    private fun tapTile(a: Activity, text: String) {
        val found = ArrayList<View>()
        a.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        var v: View = found.first { it.isShown && (it as TextView).text.toString() == text }
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun planner(): PlannerActivity {
        val home = TestApp.follow(TestApp.launcher())
        tapTile(home, app.getString(R.string.plan_title))
        return TestApp.next() as PlannerActivity
    }

    /** The texts a list row shows (rows the list has not laid out are bound here). */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }

    private fun rowTexts(a: Activity): List<String> {
        val list = a.findViewById<ListView>(R.id.listPlans)
        return (0 until list.adapter.count).flatMap { texts(list.adapter.getView(it, null, list)) }
    }

    private fun dialogButton(which: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Waits for a worker thread's answer to land on the screen. */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!what() && System.currentTimeMillis() < end) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
    }

    /** A monthly plan made on the studio form and passed through its review, as the app makes one. */
    private fun monthlyPlan(): GeneratedReport {
        val form = Robolectric.buildActivity(StudioFormActivity::class.java, Intent(app, StudioFormActivity::class.java)
            .putExtra("form_studio", "report").putExtra("form_category_id", ReportCatalog.ID_MONTHLY_PLANNER)).setup().get()
        form.findViewById<EditText>(R.id.etFormDescription).setText("Toolbox talks every week and one fire drill.")
        form.findViewById<Button>(R.id.btnFormGenerate).performClick()
        waitFor { form.findViewById<Button>(R.id.btnFormGenerate).isEnabled }
        val review = shadowOf(form).nextStartedActivity
        shadowOf(form).receiveResult(review, Activity.RESULT_OK, Intent()
            .putExtra(PlanReviewActivity.EXTRA_ACTIVITIES, PlanReviewLogic.encodeMap(mapOf(3 to "Site Inspection", 9 to "Fire Drill", 16 to "Toolbox Meeting")))
            .putExtra(PlanReviewActivity.EXTRA_FORMAT, PlanReviewActivity.FORMAT_WORD))
        waitFor { form.findViewById<Button>(R.id.btnFormGenerate).isEnabled }
        return store.reports.single { it.docType == HouseFormats.K_MONTHLY }
    }

    @Test fun importsAMonthlyPlanThroughTheAi() {
        DemoMode.setOn(app, false)
        TestApp.signIn("officer@site.example", "secret-1")
        val project = Project(name = "North Yard")
        store.projects.add(project)
        store.save()
        App.setActiveProjectId(app, project.id)
        val empty = TestApp.follow(Intent(app, PlannerActivity::class.java))
        empty.findViewById<View>(R.id.btnImportPlan).performClick()
        assertEquals(app.getString(R.string.plan_import_none), empty.findViewById<TextView>(R.id.tvImportStatus).text.toString())

        val report = monthlyPlan()
        val planner = TestApp.follow(Intent(app, PlannerActivity::class.java))
        planner.findViewById<View>(R.id.btnImportPlan).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val import = TestApp.next() as PlanImportActivity
        val button = import.findViewById<Button>(R.id.btnImportDo)
        waitFor { button.isEnabled }
        // The AI read the calendar: each activity on its day, typed by its title.
        val list = import.findViewById<ListView>(R.id.listImport)
        val proposed = (0 until list.adapter.count).map { list.adapter.getItem(it) as ProposedPlanItem }
        val month = PlanImportLogic.findMonthYear(DocxText.extract(store.reportFile(report).readBytes())!!)!!
        val day = { d: Int -> LocalDate.of(month.first, month.second, d).toString() }
        assertEquals(listOf("Site Inspection" to day(3), "Fire Drill" to day(9), "Toolbox Meeting" to day(16)),
            proposed.take(3).map { it.title to it.date })
        assertEquals(listOf("inspection", "drill", "meeting"), proposed.take(3).map { it.type })
        // Untick everything: nothing to import.
        proposed.indices.forEach { shadowOf(list).performItemClick(it) }
        button.performClick()
        assertEquals(app.getString(R.string.plan_import_none_selected), import.findViewById<TextView>(R.id.tvImportStatus).text.toString())
        // Tick the two wanted ones.
        shadowOf(list).performItemClick(0)
        shadowOf(list).performItemClick(1)
        button.performClick()
        val added = store.plans.filter { it.notes == app.getString(R.string.plan_import_note, report.title) }
        assertEquals(listOf("Site Inspection", "Fire Drill"), added.map { it.title })
        assertTrue(added.all { it.projectId == project.id })
        val result = shadowOf(import).resultIntent
        assertEquals(2, result.getIntExtra(PlanImportActivity.EXTRA_IMPORTED, 0))
        shadowOf(planner).receiveResult(import.intent, Activity.RESULT_OK, result)
        assertEquals(app.getString(R.string.plan_import_done, 2), planner.findViewById<TextView>(R.id.tvImportStatus).text.toString())
    }

    @Test fun plannerAddsEditsCompletesAndDeletesItems() {
        val planner = planner()
        // The submission checks are added on opening.
        assertTrue(store.plans.any { SubmissionChecks.isCheck(it) })
        planner.findViewById<View>(R.id.btnAddPlan).performClick()
        val edit = TestApp.next() as PlanEditActivity
        // No title: nothing is saved.
        val before = store.plans.size
        edit.findViewById<View>(R.id.btnSave).performClick()
        assertEquals(app.getString(R.string.plan_need_title), edit.findViewById<TextView>(R.id.tvEditStatus).text.toString())
        assertEquals(before, store.plans.size)
        edit.findViewById<EditText>(R.id.etTitle).setText("Scaffold inspection, block B")
        TestApp.tap(edit, "🔍 " + app.getString(R.string.plan_type_inspection))
        TestApp.tap(edit, app.getString(R.string.plan_repeat_weekly))
        edit.findViewById<View>(R.id.btnSave).performClick()
        assertTrue(edit.isFinishing)
        val saved = store.plans.single { it.title == "Scaffold inspection, block B" }
        assertEquals("inspection", saved.type)
        assertEquals("weekly", saved.repeat)
        assertEquals(LocalDate.now().toString(), saved.date)
        assertEquals(store.projects.single().id, saved.projectId)

        val again = TestApp.follow(Intent(app, PlannerActivity::class.java))
        val rows = rowTexts(again)
        assertTrue(rows.toString(), rows.contains(app.getString(R.string.plan_sec_today)))
        assertTrue(rows.any { it.endsWith("Scaffold inspection, block B") })
        // Done on a weekly item moves it a week on.
        val list = again.findViewById<ListView>(R.id.listPlans)
        fun pos() = (0 until list.adapter.count).first {
            texts(list.adapter.getView(it, null, list)).any { t -> t.endsWith("block B") }
        }
        list.adapter.getView(pos(), null, list).findViewById<Button>(R.id.btnDone).performClick()
        assertEquals(LocalDate.now().plusWeeks(1).toString(), store.plans.single { it.id == saved.id }.date)
        assertTrue(rowTexts(again).contains(app.getString(R.string.plan_sec_week)))

        // The row opens the item for editing; Delete asks, then removes it.
        shadowOf(list).performItemClick(pos())
        val edit2 = TestApp.next() as PlanEditActivity
        assertEquals(app.getString(R.string.plan_edit_edit), edit2.findViewById<TextView>(R.id.tvEditTitle).text.toString())
        edit2.findViewById<View>(R.id.btnDeletePlan).performClick()
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        assertFalse(store.plans.any { it.id == saved.id })
    }
}
