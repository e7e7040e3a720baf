/*
 * Drives the planner's screens under Robolectric the way a user would: it taps tiles, buttons,
 * list rows and dialogs, then reads the outcome from the shared store, the alarm manager and the
 * notification manager. Before each test a local HTTP server starts and demo mode is switched on.
 * The server is stopped after each test. Two tests call the reply parser and the reminder
 * scheduler directly instead. monthlyPlan first produces a real monthly plan through the studio
 * form and its review, because the import test needs one to read.
 */
package com.ralterel.app

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.time.LocalDate
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowLooper

/** The planner's jobs, from the home screen's Planner tile on the demo store. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlannerJobsTest {
    /**
     * A fresh server is started for each test in start and stopped in stop.
     */
    private lateinit var server: HttpServer
    /**
     * These are getters, so each use reads TestApp and App again rather than holding a value from
     * construction.
     */
    private val app get() = TestApp.app
    private val store get() = App.store(app)

    @Before fun start() {
        server = TestApp.startServer()
        // Every test starts in demo mode. The AI import test switches it off for itself.
        DemoMode.setOn(app, true)
    }

    @After fun stop() = TestApp.stopServer(server)

    /**
     * Reaches the planner as a user does: launch the app, follow to home, tap the tile by its
     * label, and take the activity that was started next.
     */
    private fun planner(): PlannerActivity {
        val home = TestApp.follow(TestApp.launcher())
        JobSteps.tapTile(home, app.getString(R.string.plan_title))
        return TestApp.next() as PlannerActivity
    }

    private fun rowTexts(a: Activity) = JobSteps.rowTexts(a.findViewById(R.id.listPlans))

    /** A monthly plan made on the studio form and passed through its review, as the app makes one. */
    private fun monthlyPlan(): GeneratedReport {
        // The form is opened on the report studio with the monthly planner category, as the home
        // flow would open it.
        val form = Robolectric.buildActivity(StudioFormActivity::class.java, Intent(app, StudioFormActivity::class.java)
            .putExtra("form_studio", "report").putExtra("form_category_id", ReportCatalog.ID_MONTHLY_PLANNER)).setup().get()
        form.findViewById<EditText>(R.id.etFormDescription).setText("Toolbox talks every week and one fire drill.")
        form.findViewById<Button>(R.id.btnFormGenerate).performClick()
        // The generate button stays disabled while generation runs, so the test waits until it is
        // enabled again.
        TestApp.waitFor { form.findViewById<Button>(R.id.btnFormGenerate).isEnabled }
        // The review screen the form started is answered by hand with three fixed days and Word
        // format, as PlanReviewActivity would hand them back.
        val review = shadowOf(form).nextStartedActivity
        shadowOf(form).receiveResult(review, Activity.RESULT_OK, Intent()
            .putExtra(PlanReviewActivity.EXTRA_ACTIVITIES, PlanReviewLogic.encodeMap(mapOf(3 to "Site Inspection", 9 to "Fire Drill", 16 to "Toolbox Meeting")))
            .putExtra(PlanReviewActivity.EXTRA_FORMAT, PlanReviewActivity.FORMAT_WORD))
        // Handing the review back starts a second run, which makes the document, so the test waits
        // again.
        TestApp.waitFor { form.findViewById<Button>(R.id.btnFormGenerate).isEnabled }
        // single fails the test unless exactly one monthly report was stored.
        return store.reports.single { it.docType == HouseFormats.K_MONTHLY }
    }

    @Test fun importsAMonthlyPlanThroughTheAi() {
        // The import needs a signed-in account and an active project, so demo mode is switched off
        // here.
        DemoMode.setOn(app, false)
        TestApp.signIn("officer@site.example", "secret-1")
        val project = Project(name = "North Yard")
        store.projects.add(project)
        store.save()
        App.setActiveProjectId(app, project.id)
        val empty = TestApp.follow(Intent(app, PlannerActivity::class.java))
        // No monthly plan exists yet, so the import reports that there is nothing to import.
        empty.findViewById<View>(R.id.btnImportPlan).performClick()
        assertEquals(app.getString(R.string.plan_import_none), empty.findViewById<TextView>(R.id.tvImportStatus).text.toString())

        val report = monthlyPlan()
        val planner = TestApp.follow(Intent(app, PlannerActivity::class.java))
        planner.findViewById<View>(R.id.btnImportPlan).performClick()
        // Chooses the first report in the picker dialog.
        JobSteps.pickItem(0)
        val import = TestApp.next() as PlanImportActivity
        val button = import.findViewById<Button>(R.id.btnImportDo)
        // The import button is only enabled once the AI's reply has been read.
        TestApp.waitFor { button.isEnabled }
        // The AI read the calendar: each activity on its day, typed by its title.
        val list = import.findViewById<ListView>(R.id.listImport)
        val proposed = (0 until list.adapter.count).map { list.adapter.getItem(it) as ProposedPlanItem }
        // The month and year are read back from the stored Word file, so the expected dates follow
        // whatever month the plan was made for.
        val month = PlanImportLogic.findMonthYear(DocxText.extract(store.reportFile(report).readBytes())!!)!!
        val day = { d: Int -> LocalDate.of(month.first, month.second, d).toString() }
        assertEquals(listOf("Site Inspection" to day(3), "Fire Drill" to day(9), "Toolbox Meeting" to day(16)),
            proposed.take(3).map { it.title to it.date })
        // Each type comes from the activity's title: inspection, drill and meeting.
        assertEquals(listOf("inspection", "drill", "meeting"), proposed.take(3).map { it.type })
        // Untick everything: nothing to import.
        proposed.indices.forEach { shadowOf(list).performItemClick(it) }
        button.performClick()
        assertEquals(app.getString(R.string.plan_import_none_selected), import.findViewById<TextView>(R.id.tvImportStatus).text.toString())
        // Tick the two wanted ones.
        shadowOf(list).performItemClick(0)
        shadowOf(list).performItemClick(1)
        button.performClick()
        // Imported items are found by the note that names their source report.
        val added = store.plans.filter { it.notes == app.getString(R.string.plan_import_note, report.title) }
        assertEquals(listOf("Site Inspection", "Fire Drill"), added.map { it.title })
        assertTrue(added.all { it.projectId == project.id })
        // Robolectric does not deliver the result itself, so it is passed to the planner by hand.
        val result = shadowOf(import).resultIntent
        assertEquals(2, result.getIntExtra(PlanImportActivity.EXTRA_IMPORTED, 0))
        shadowOf(planner).receiveResult(import.intent, Activity.RESULT_OK, result)
        assertEquals(app.getString(R.string.plan_import_done, 2), planner.findViewById<TextView>(R.id.tvImportStatus).text.toString())
    }

    @Test fun plannerAddsEditsCompletesAndDeletesItems() {
        val planner = planner()
        planner.findViewById<View>(R.id.btnAddPlan).performClick()
        val edit = TestApp.next() as PlanEditActivity
        // No title: nothing is saved.
        val before = store.plans.size
        edit.findViewById<View>(R.id.btnSave).performClick()
        assertEquals(app.getString(R.string.plan_need_title), edit.findViewById<TextView>(R.id.tvEditStatus).text.toString())
        assertEquals(before, store.plans.size)
        edit.findViewById<EditText>(R.id.etTitle).setText("Scaffold inspection, block B")
        // The type choice is found by its label with its emoji in front.
        TestApp.tap(edit, "🔍 " + app.getString(R.string.plan_type_inspection))
        TestApp.tap(edit, app.getString(R.string.plan_repeat_weekly))
        edit.findViewById<View>(R.id.btnSave).performClick()
        assertTrue(edit.isFinishing)
        val saved = store.plans.single { it.title == "Scaffold inspection, block B" }
        assertEquals("inspection", saved.type)
        assertEquals("weekly", saved.repeat)
        // No date or project was picked, so the item takes today and the store's only project.
        assertEquals(LocalDate.now().toString(), saved.date)
        assertEquals(store.projects.single().id, saved.projectId)

        // The planner is opened again so that its list is built from the store with the new item.
        val again = TestApp.follow(Intent(app, PlannerActivity::class.java))
        val rows = rowTexts(again)
        assertTrue(rows.toString(), rows.contains(app.getString(R.string.plan_sec_today)))
        assertTrue(rows.any { it.endsWith("Scaffold inspection, block B") })
        // Done on a weekly item moves it a week on.
        val list = again.findViewById<ListView>(R.id.listPlans)
        // pos searches again on every call, because marking the item Done moves its row to another
        // section.
        fun pos() = (0 until list.adapter.count).first {
            JobSteps.texts(JobSteps.row(list, it)).any { t -> t.endsWith("block B") }
        }
        // getView builds the row so the test can reach that row's Done button.
        list.adapter.getView(pos(), null, list).findViewById<Button>(R.id.btnDone).performClick()
        assertEquals(LocalDate.now().plusWeeks(1).toString(), store.plans.single { it.id == saved.id }.date)
        assertTrue(rowTexts(again).contains(app.getString(R.string.plan_sec_week)))

        // The row opens the item for editing; Delete asks, then removes it.
        shadowOf(list).performItemClick(pos())
        val edit2 = TestApp.next() as PlanEditActivity
        assertEquals(app.getString(R.string.plan_edit_edit), edit2.findViewById<TextView>(R.id.tvEditTitle).text.toString())
        edit2.findViewById<View>(R.id.btnDeletePlan).performClick()
        // Confirms the delete dialog; only then is the item gone from the store.
        JobSteps.press(AlertDialog.BUTTON_POSITIVE)
        assertFalse(store.plans.any { it.id == saved.id })
    }

    @Test fun reminderIsArmedAtItsLeadAndRingsThroughTheReceiver() {
        val planner = planner()
        // The shadow lets the test see every notification that was posted.
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Notifications not allowed: the banner says so and the test alert is refused.
        assertEquals(app.getString(R.string.plan_alerts_off), planner.findViewById<TextView>(R.id.tvAlertStatus).text.toString())
        planner.findViewById<View>(R.id.btnTestAlert).performClick()
        assertEquals(app.getString(R.string.plan_test_blocked), ShadowToast.getTextOfLatestToast())
        assertTrue(nm.allNotifications.isEmpty())
        // Permission is granted only after the refused test alert, so the rest of the test can
        // notify.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        // A plan four days out, reminded two days before at its time.
        planner.findViewById<View>(R.id.btnAddPlan).performClick()
        val edit = TestApp.next() as PlanEditActivity
        edit.findViewById<EditText>(R.id.etTitle).setText("Crane lift plan review")
        val due = LocalDate.now().plusDays(4)
        edit.findViewById<View>(R.id.btnDate).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePicker months count from zero, hence the minus one.
            updateDate(due.year, due.monthValue - 1, due.dayOfMonth)
            getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        }
        // Chooses a lead of two days before the due date.
        TestApp.tap(edit, app.getString(R.string.plan_remind_2))
        edit.findViewById<View>(R.id.btnSave).performClick()
        val plan = store.plans.single { it.title == "Crane lift plan review" }
        assertEquals(due.toString(), plan.date)
        val alarms = shadowOf(edit.getSystemService(AlarmManager::class.java))
        // The plan's alarm is the single one whose pending intent carries this plan's id.
        val planAlarm = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.getStringExtra(PlanReminder.EXTRA_PLAN_ID) == plan.id }
        // No time was picked, so the trigger is 09:00 local time two days before the due date.
        assertEquals(due.minusDays(2).atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), planAlarm.triggerAtTime)
        // The alarm reaches the receiver the manifest registers, which shows the reminder.
        alarms.fireAlarm(planAlarm)
        // Runs the main looper so the receiver handles the fired alarm before the test looks for a
        // notification.
        ShadowLooper.idleMainLooper()
        // No type was chosen, so the title carries the emoji for "other". The notification's id is
        // the plan id's hashCode.
        assertEquals(PlanTypes.emoji("other") + " Crane lift plan review",
            nm.getNotification(plan.id.hashCode()).extras.getString("android.title"))
    }

    @Test fun deletedSubmissionCheckIsNotAddedAgain() {
        // Opened by itself, the planner adds the due submission checks.
        val planner = TestApp.follow(Intent(app, PlannerActivity::class.java))
        // There are two checks for each rule.
        val checks = store.plans.filter { SubmissionChecks.isCheck(it) }
        assertEquals(SubmissionChecks.RULES.size * 2, checks.size)
        val list = planner.findViewById<ListView>(R.id.listPlans)
        // Finds the row whose text ends with the first check's title.
        val pos = (0 until list.adapter.count).first { JobSteps.texts(JobSteps.row(list, it)).any { t -> t.endsWith(checks[0].title) } }
        shadowOf(list).performItemClick(pos)
        (TestApp.next() as PlanEditActivity).findViewById<View>(R.id.btnDeletePlan).performClick()
        JobSteps.press(AlertDialog.BUTTON_POSITIVE)
        // The set difference leaves the ids of checks that are no longer stored.
        val deleted = checks.map { it.id } - store.plans.map { it.id }.toSet()
        assertEquals(1, deleted.size)
        // Opening the planner again does not bring it back.
        TestApp.follow(Intent(app, PlannerActivity::class.java))
        // Reopening the planner adds the checks again, except the one that was deleted.
        assertEquals(checks.size - 1, store.plans.count { SubmissionChecks.isCheck(it) })
        assertFalse(store.plans.any { it.id == deleted[0] })
    }

    @Test fun monthPlanIsReviewedEditedAndHandedBack() {
        // As the studio form hands a generated month over (March 2027: the 5th is a Friday).
        val review = TestApp.follow(Intent(app, PlanReviewActivity::class.java)
            .putExtra(PlanReviewActivity.EXTRA_ACTIVITIES, PlanReviewLogic.encodeMap(mapOf(2 to "Toolbox talk", 9 to "Fire drill\nHousekeeping walk")))
            .putExtra(PlanReviewActivity.EXTRA_FORMAT, PlanReviewActivity.FORMAT_WORD)
            .putExtra(PlanReviewActivity.EXTRA_MONTH_LABEL, "March 2027")
            .putExtra(PlanReviewActivity.EXTRA_MONTH, 3).putExtra(PlanReviewActivity.EXTRA_YEAR, 2027))
        val list = review.findViewById<ListView>(R.id.listReview)
        fun row(i: Int) = JobSteps.row(list, i)
        // The 9th holds two lines, which become two rows, so the review shows three rows.
        assertEquals(3, list.adapter.count)
        assertEquals("Tuesday, 9 March 2027", row(1).findViewById<TextView>(R.id.tvReviewDate).text.toString())
        // Edit the wording of the first.
        shadowOf(list).performItemClick(0)
        JobSteps.answerDialog("Toolbox talk: working at height")
        // Moving onto a Friday is refused; the 10th is taken.
        row(2).findViewById<Button>(R.id.btnReviewMove).performClick()
        // Days are listed from the 1st at index 0, so index 4 is the 5th, a Friday, and the move
        // is refused.
        JobSteps.pickItem(4)
        assertEquals(app.getString(R.string.plan_review_friday), review.findViewById<TextView>(R.id.tvReviewNote).text.toString())
        row(2).findViewById<Button>(R.id.btnReviewMove).performClick()
        // Index 9 is the 10th, which is accepted.
        JobSteps.pickItem(9)
        // Delete the drill, add an audit on the 22nd, pick PowerPoint.
        row(1).findViewById<Button>(R.id.btnReviewDelete).performClick()
        review.findViewById<View>(R.id.btnReviewAdd).performClick()
        // Index 21 is the 22nd.
        JobSteps.pickItem(21)
        JobSteps.answerDialog("Monthly audit")
        review.findViewById<View>(R.id.btnReviewPpt).performClick()
        review.findViewById<View>(R.id.btnReviewProceed).performClick()

        assertTrue(review.isFinishing)
        val result = shadowOf(review).resultIntent
        // The 9th is gone: the drill was deleted and the walk moved to the 10th.
        assertEquals(mapOf(2 to "Toolbox talk: working at height", 10 to "Housekeeping walk", 22 to "Monthly audit"),
            PlanReviewLogic.decodeMap(result.getStringExtra(PlanReviewActivity.EXTRA_ACTIVITIES)!!))
        assertEquals(PlanReviewActivity.FORMAT_PPT, result.getStringExtra(PlanReviewActivity.EXTRA_FORMAT))
    }

    /** How the import reads the AI's reply: each line kept in the plan's month, or estimated on its 1st. */
    @Test fun importReplyKeepsItsMonthAndDropsRepeats() {
        // The intro line is skipped, and fields may come in any order. The lowercase "fire drill"
        // repeats a kept item and is dropped. An April date, or a "-" date, is moved to the 1st of
        // March and marked estimated. An unknown type becomes "other", and a line with a blank
        // title is dropped.
        val reply = """
            Here are the activities:
            ITEM: Scaffold Inspection | DATE: 2027-03-04 | TYPE: inspection
            ITEM: Fire Drill | TYPE: drill | DATE: 2027-03-09
            ITEM: fire drill | DATE: 2027-03-09 | TYPE: drill
            ITEM: Monthly Report | DATE: 2027-04-02 | TYPE: report_prepare
            ITEM: Kick-off | DATE: - | TYPE: celebration
            ITEM:  | DATE: 2027-03-05
        """.trimIndent()
        // Items are ordered by date. With "today" set to 5 March, every date before it is marked
        // passed, and the 9th is not.
        assertEquals(listOf(
            ProposedPlanItem("Monthly Report", "2027-03-01", "report_prepare", estimated = true, passed = true),
            ProposedPlanItem("Kick-off", "2027-03-01", "other", estimated = true, passed = true),
            ProposedPlanItem("Scaffold Inspection", "2027-03-04", "inspection", estimated = false, passed = true),
            ProposedPlanItem("Fire Drill", "2027-03-09", "drill", estimated = false, passed = false),
        ), PlanImportAi.parseItems(reply, 2027, 3, LocalDate.of(2027, 3, 5)))
    }

    /** A reminder whose lead has already passed rings at 08:00 on the plan's day instead. */
    @Test fun reminderWithALeadAlreadyPassedRingsOnTheMorningOfItsDay() {
        // A three-day lead on tomorrow's plan fell two days ago, so the reminder must ring at
        // 08:00 tomorrow instead.
        val tomorrow = LocalDate.now().plusDays(1)
        val plan = PlanItem(title = "Permit audit", date = tomorrow.toString(), time = "10:00", remindDays = 3)
        store.upsertPlan(plan)
        // Scheduling is rebuilt from the store, which now holds the plan.
        PlanReminder.reschedule(app)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .single { shadowOf(it.operation).savedIntent.getStringExtra(PlanReminder.EXTRA_PLAN_ID) == plan.id }
        assertEquals(tomorrow.atTime(8, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), alarm.triggerAtTime)
    }
}
