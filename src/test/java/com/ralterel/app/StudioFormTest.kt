/*
 * Exercises StudioFormActivity end to end, with its AI calls answered by StandInServer on a local
 * port. Each test starts from a fresh store holding one active project. It opens the form through
 * an AppMenu row, a built intent or a record's edit action, presses a button, and polls the main
 * looper until the generate button is enabled again. It then checks the record added to
 * store.reports and the zip entries of its file. The last two tests call PhotoCatalog's parsing
 * and numbering directly, without the form.
 */
package com.ralterel.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.ralterel.app.standin.StandInServer
import com.sun.net.httpserver.HttpServer
import java.io.File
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * The studio form's jobs, opened the way the app opens it (menu rows, the record's edit action),
 * with the AI answered by the local stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StudioFormTest {

    private val ctx: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpServer
    private lateinit var project: Project
    /**
     * This getter calls App.store(ctx) on each access, so after App.resetStore it returns the
     * current store, not a stale one.
     */
    private val store get() = App.store(ctx)

    @Before fun start() {
        // Port 0 lets the system pick a free port. The server's base URL is then published through
        // the ApiHosts property so the app's requests reach it.
        server = StandInServer.start(0)
        System.setProperty(ApiHosts.PROPERTY, StandInServer.baseOf(server))
        AuthService.ensureInit(ctx)
        AccountSession.knownBlocked = false
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("officer@site.example", "secret-1")
        // The store is reset before the project is added, so each test sees only this one project
        // and no reports from earlier tests.
        App.resetStore()
        project = Project(name = "North Yard", contractor = "Acme Build", destinationLocation = "Gate 3")
        store.projects.add(project)
        store.save()
        // The form files its output under the active project, so the project must be set before
        // any form opens.
        App.setActiveProjectId(ctx, project.id)
    }

    @After fun stop() {
        // The property is cleared so later tests do not send requests to a server that has
        // stopped. stop(0) returns without waiting for open exchanges.
        System.clearProperty(ApiHosts.PROPERTY)
        server.stop(0)
    }

    /** The form a menu row of [AppMenu] opens. */
    private fun fromMenu(itemId: Int): StudioFormActivity {
        // A bare Activity serves as the host AppMenu.handle starts from. The handle call must
        // return true, and the intent it fired is read back with nextStartedActivity.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(AppMenu.handle(host, itemId))
        return form(shadowOf(host).nextStartedActivity)
    }

    private fun form(intent: Intent): StudioFormActivity {
        // Fails if the menu row or action opened a screen other than the form.
        assertEquals(StudioFormActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(StudioFormActivity::class.java, intent).setup().get()
    }

    /** Clicks [button] and waits until the run has handed its result to the screen. */
    private fun run(a: StudioFormActivity, button: Int = R.id.btnFormGenerate): String {
        a.findViewById<Button>(button).performClick()
        return waitRun(a)
    }

    private fun waitRun(a: StudioFormActivity): String {
        // Sleeps 20 ms and then idles the main looper so posted results are delivered. It stops
        // once the generate button is enabled again or after 60 s. The status text is returned in
        // both cases, so a timeout appears as a failed assertion later in the test.
        val end = System.currentTimeMillis() + 60_000
        do {
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        } while (!a.findViewById<Button>(R.id.btnFormGenerate).isEnabled && System.currentTimeMillis() < end)
        return a.findViewById<TextView>(R.id.tvFormStatus).text.toString()
    }

    private fun describe(a: StudioFormActivity, text: String) = a.findViewById<EditText>(R.id.etFormDescription).setText(text)

    /**
     * The keys are zip entry names. word/document.xml marks a Word file, xl/workbook.xml a
     * workbook and ppt/presentation.xml a slide deck.
     */
    private fun partsOf(r: GeneratedReport) = OverflowMeasure.unzipParts(store.reportFile(r).readBytes())

    @Test fun drillReportFromTheMenuIsFilledIntoItsTemplateAndFiled() {
        val a = fromMenu(AppMenu.ID_DRILL)
        describe(a, "Fire drill at Gate 3: the whole crew evacuated to the assembly point.")
        run(a)
        // single() fails unless exactly one report was filed.
        val r = store.reports.single()
        assertEquals(HouseFormats.K_DRILL, r.docType)
        assertEquals("Emergency Drill", r.folderName)
        assertEquals(StudioLibraries.REPORT, StudioLibraries.libraryOf(r))
        assertTrue(partsOf(r).containsKey("word/document.xml"))
        // The stored content JSON must parse and name DRILL as its format.
        assertEquals("DRILL", HouseJson.parse(r.contentJson)?.formatId)
    }

    @Test fun monthlyPlanIsReviewedThenFilledAndPutIntoThePlanner() {
        val a = form(Intent(ctx, StudioFormActivity::class.java)
            .putExtra("form_studio", "report").putExtra("form_category_id", ReportCatalog.ID_MONTHLY_PLANNER))
        a.findViewById<EditText>(R.id.etFormDescription).setText("Toolbox talks every week and one fire drill.")
        run(a)
        // No file yet: the plan goes to its review first.
        assertTrue(store.reports.isEmpty())
        val review = shadowOf(a).nextStartedActivity
        assertEquals(PlanReviewActivity::class.java.name, review.component?.className)
        // The year and month are read from the review intent, with 0 when absent, so the planner
        // check below can compare against them.
        val year = review.getIntExtra(PlanReviewActivity.EXTRA_YEAR, 0)
        val month = review.getIntExtra(PlanReviewActivity.EXTRA_MONTH, 0)
        // Simulates the review screen returning OK with a map of Int keys to activity titles, and
        // with Word chosen as the output format.
        shadowOf(a).receiveResult(review, Activity.RESULT_OK, Intent()
            .putExtra(PlanReviewActivity.EXTRA_ACTIVITIES, PlanReviewLogic.encodeMap(mapOf(2 to "Toolbox talk", 9 to "Fire drill")))
            .putExtra(PlanReviewActivity.EXTRA_FORMAT, PlanReviewActivity.FORMAT_WORD))
        // Returning the review result resumes the run, so the test waits on the form a second
        // time.
        waitRun(a)
        val r = store.reports.single()
        assertEquals(HouseFormats.K_MONTHLY, r.docType)
        assertTrue(r.fileName.endsWith(".docx"))
        assertEquals(setOf("Toolbox talk", "Fire drill"), store.plans.filter { it.sourceReportId == r.id }.map { it.title }.toSet())
        // Each plan's date must parse and fall in the reviewed year and month. A date that does
        // not parse gives null, which fails the == true test.
        assertTrue(store.plans.all { PlanLogic.parseDate(it.date)?.let { d -> d.year == year && d.monthValue == month } == true })
    }

    @Test fun quickJsaRowGeneratesTheDocumentIntoTheDocumentLibrary() {
        // This row opens the form with the sf_quick_jsa text already in the description.
        val a = fromMenu(AppMenu.ID_DOC_BASE + 1)
        val description = a.findViewById<EditText>(R.id.etFormDescription)
        assertEquals(ctx.getString(R.string.sf_quick_jsa), description.text.toString())
        // append keeps that prefilled text and adds the task after it.
        description.append("lifting steel beams with a mobile crane")
        run(a)
        val r = store.reports.single()
        assertEquals("JSA", r.docType)
        assertEquals(StudioLibraries.DOCUMENT, StudioLibraries.libraryOf(r))
        assertEquals(StudioFiling.documentFolderName("JSA"), r.folderName)
        // The document reference starts with the JSA type followed by a dash.
        assertTrue(r.docRef.startsWith("JSA-"))
        // A JSA is made as a workbook unless another output is chosen.
        assertTrue(partsOf(r).containsKey("xl/workbook.xml"))
        assertNotNull(DocJson.genDocumentFromJson(r.contentJson))
    }

    @Test fun magicToolRefusesAFillThatDropsTheInstructionsNumbers() {
        val a = form(Intent(ctx, StudioFormActivity::class.java)
            .putExtra("form_studio", "document").putExtra("form_category_id", DocTypes.UNIVERSAL))
        // An attached company format, as the support picker returns it.
        val sample = File(ctx.filesDir, "company.docx").apply { writeBytes(ctx.assets.open("hf_witness.docx").readBytes()) }
        // setFormat is reached by reflection with access checks turned off, and it is passed the
        // file's path and its display name.
        a.javaClass.getDeclaredMethod("setFormat", String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(a, sample.absolutePath, "company.docx")
        describe(a, "Write a method statement for 12 m of trench dug by 2 excavators.")
        val status = run(a)
        // The status is the assertion message, so a failure prints it. The run must report the
        // [G4] refusal and file nothing.
        assertTrue(status, status.contains("[G4]"))
        assertTrue(store.reports.isEmpty())
    }

    @Test fun presentationFollowUpRevisesTheSavedDeck() {
        val a = fromMenu(AppMenu.ID_PRESENTATIONS)
        describe(a, "Heat stress awareness for the crew")
        run(a)
        val r = store.reports.single()
        assertEquals(DocTypes.PRESENTATION, r.docType)
        val before = store.reportFile(r).readBytes()
        assertTrue(partsOf(r).containsKey("ppt/presentation.xml"))
        a.findViewById<EditText>(R.id.etFormFollowUp).setText("make the title bigger")
        // Follow-up text goes to the revise button instead of generate.
        run(a, R.id.btnFormRevise)
        // Revising keeps a single record rather than adding a second one.
        assertEquals(1, store.reports.size)
        // The file's bytes must differ from the first deck's bytes, which shows the file was
        // rewritten.
        assertFalse(before.contentEquals(store.reportFile(r).readBytes()))
    }

    @Test fun weeklyReportIsMadeAgainInPlaceFromItsRecord() {
        // One observation exists before the first run, so the first report counts 1.
        store.addObservation(Observation(projectId = project.id, observationText = "Blocked exit at the gate"))
        val a = form(Intent(ctx, StudioFormActivity::class.java)
            .putExtra("form_studio", "report").putExtra("form_category_id", ReportCatalog.ID_WEEKLY_HSE))
        run(a)
        val r = store.reports.single()
        assertEquals(ReportTypes.WEEKLY_HSE, r.reportType)
        assertEquals(1, r.totalCount)
        store.addObservation(Observation(projectId = project.id, observationText = "Missing guard rail"))
        // The record's edit action re-opens the form on it.
        ReportRecordActions.edit(a, store, r) {}
        val again = form(shadowOf(a).nextStartedActivity)
        run(again)
        // Regenerating keeps the same record id and adds no new record.
        assertEquals(listOf(r.id), store.reports.map { it.id })
        // The count rises to 2 because the rerun picks up the observation added after the first
        // report.
        assertEquals(2, store.reports.single().totalCount)
    }

    @Test fun photoCatalogReadsALoneReplyObject() {
        val one = PhotoCatalog.parseVisionEntries("{\"kind\": \"tool\", \"name\": \"Claw hammer\", \"attributes\": [\"steel\", \"wood\"]}", 1)
        assertEquals("Claw hammer", one.single().name)
        // Entries wrapped in a photos array are read in the order they appear.
        val wrapped = PhotoCatalog.parseVisionEntries("{\"photos\": [{\"name\": \"Saw\"}, {\"name\": \"Drill\"}]}", 2)
        assertEquals(listOf("Saw", "Drill"), wrapped.map { it.name })
    }

    @Test fun photoCatalogCodesRunOnAcrossPartsOfOnePrefix() {
        // Each style's last argument is its index, which the groups below refer to.
        val styles = listOf("Bob", "Pixie", "Crop").mapIndexed { i, n -> CatalogStyle("women", n, "hairstyle", "", "", "", emptyList(), emptyList(), "", "", "", false, i) }
        // Both parts use the same Women title, with groups pointing at styles 0 and 1, then at
        // style 2.
        val fm = CatalogFrontMatter("T", "", "", "", listOf(CatalogPart("Women", listOf(CatalogGroup("Short", listOf(0, 1)))),
            CatalogPart("Women", listOf(CatalogGroup("Long", listOf(2))))), emptyList(), "")
        // The codes run W01 to W03 across both parts instead of starting again at the second part.
        assertEquals(listOf("W01", "W02", "W03"), PhotoCatalog.buildCatalogModel(emptyList(), styles, fm, "hairstyle").entries.map { it.code })
    }
}
