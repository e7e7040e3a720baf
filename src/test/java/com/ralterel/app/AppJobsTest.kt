/*
 * Drives the app's account, sync, activity-log, about, AI, keep-alive, reminder, appearance,
 * navigation, recolour, module, project and meeting-list jobs end to end, starting each from a
 * screen or a menu row. Before each test a fresh local server is started through TestApp and the
 * shared blocked flag is cleared; after each test the current server is stopped. Small helpers
 * read back what the app wrote: uid, userDoc and inStorage check Firestore and Storage, jpeg
 * writes a test image, menu opens the menu page, and offMain runs blocking AI calls on a worker
 * thread. The tests act through TestApp and ScreenSteps, then assert on the local store, cloud
 * documents, started intents, notifications and scheduled alarms.
 */
package com.ralterel.app

import android.app.Activity
import android.app.AlarmManager
import android.app.Instrumentation
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDate
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The account, sync, AI, reminder, appearance and navigation jobs (A.md 17–30), each from the
 * screen or menu row that opens it, on the sign-in, Firestore and Storage stand-ins and the
 * local stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class AppJobsTest {
    /**
     * This is a var because ownTokenDraftsACloseoutAndNoNetworkSaysSo stops the server and starts
     * a new one, and stop() must shut whichever server is current.
     */
    private lateinit var server: HttpServer
    /**
     * app and store are getters, not stored values, so after App.resetStore() each read returns
     * the new store instance instead of the old one.
     */
    private val app get() = TestApp.app
    private val store get() = App.store(app)
    private val email = "site.officer@example.com"
    private val password = "Safety-2026"

    @Before fun standIns() {
        server = TestApp.startServer()
        AccountSession.knownBlocked = false
    }

    @After fun stop() = TestApp.stopServer(server)

    /**
     * The !! requires a signed-in user, so this may only be called after TestApp.signIn.
     */
    private fun uid() = FirebaseAuth.getInstance().currentUser!!.uid

    private fun userDoc(uid: String) = FirebaseFirestore.getInstance().collection("users").document(uid)

    /**
     * Treats a successful metadata lookup as proof that the object exists; the task's state is
     * read at once, with no wait.
     */
    private fun inStorage(path: String) = FirebaseStorage.getInstance().reference.child(path).metadata.isSuccessful

    private fun jpeg(name: String): File {
        val img = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        // Red rises with x and green with y: for example, pixel (63, 47) gives red 252 and green
        // 235. The image is therefore not uniform, which makes the byte comparison after a restore
        // meaningful.
        for (x in 0 until 64) for (y in 0 until 48) img.setRGB(x, y, (x * 4 shl 16) or (y * 5 shl 8))
        // Each image gets the caller's file name in cacheDir, so one test can hold several
        // distinct images.
        return File(app.cacheDir, name).also { ImageIO.write(img, "jpg", it) }
    }

    /** The menu page, as the edge panel's "All" opens it. */
    private fun menu(): Activity = TestApp.follow(Intent(app, MenuPanelActivity::class.java))

    /** Runs [block] off the main thread, as the screens run the AI client. */
    private fun <T> offMain(block: () -> T): T {
        var out: T? = null
        Thread { out = block() }.apply { start(); join() }
        @Suppress("UNCHECKED_CAST") return out as T
    }

    // ---- 17: delete my account ----

    @Test fun deleteMyAccountAsksThePasswordAndErasesCloudAndDevice() {
        TestApp.signIn(email, password)
        val uid = uid()
        // Seeds the account's cloud data: an access state that is not blocked, one observation,
        // one photo in Storage, and a local project. This gives the deletion something to erase on
        // both the cloud and the device.
        userDoc(uid).collection("access").document("state").set(mapOf("blocked" to false))
        userDoc(uid).collection("observations").document("o1").set(mapOf("updatedAt" to 1L))
        FirebaseStorage.getInstance().reference.child("users/$uid/photos/a.jpg")
            .putFile(android.net.Uri.fromFile(jpeg("a.jpg")))
        store.addProject(Project(name = "North Yard"))
        val profile = TestApp.follow(Intent(app, ProfileActivity::class.java))
        // Taps delete, confirms, types the password into the dialog's only EditText, and confirms
        // again; single() fails if the dialog has anything other than exactly one text field.
        fun deleteWith(pw: String) {
            TestApp.tap(profile, app.getString(R.string.profile_delete))
            ScreenSteps.button(DialogInterface.BUTTON_POSITIVE)
            ScreenSteps.edits(ScreenSteps.dialog().window!!.decorView).single().setText(pw)
            ScreenSteps.button(DialogInterface.BUTTON_POSITIVE)
        }
        // A wrong password is refused and nothing is erased.
        deleteWith("not-the-password")
        // The failure text appears, and the observation is still in the cloud afterwards, which
        // shows that a wrong password erases nothing.
        ScreenSteps.waitFor("no failure shown") { ScreenSteps.dialogText().contains(app.getString(R.string.profile_delete_failed)) }
        assertTrue(userDoc(uid).collection("observations").get().result.documents.isNotEmpty())
        // Closes the failure dialog, so the next deleteWith acts on a new dialog rather than this
        // one.
        ScreenSteps.dialog().dismiss()

        deleteWith(password)
        // The profile screen finishing marks the end of the deletion; the sign-in screen must be
        // the one started next.
        ScreenSteps.waitFor("the account was never deleted") { profile.isFinishing }
        ScreenSteps.started(profile, SignInActivity::class.java)
        assertNull(FirebaseAuth.getInstance().currentUser)
        // Signing in with the same credentials now fails, which shows that the auth account itself
        // was removed, not only the session.
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password).isSuccessful)
        // What the Firestore and Storage stand-ins keep for the account is gone.
        for (service in listOf("firestore", "storage"))
            // Any file under the per-service directories in filesDir whose path contains the uid
            // counts as leftover account data, so the list must be empty.
            assertEquals(emptyList<File>(), File(app.filesDir, "standin/$service").walk().filter { it.isFile && uid in it.path }.toList())
        assertTrue(store.projects.isEmpty())
    }

    // ---- 18: activity log ----

    @Test fun signedInWorkIsLoggedForTheOwner() {
        TestApp.signIn(email, password)
        val p = Project(name = "North Yard").also { store.addProject(it) }
        store.addObservation(Observation(projectId = p.id, observationText = "Unguarded edge", status = "Closed"))
        val log = userDoc(uid()).collection("activity")
        // Activity is logged asynchronously, so the test polls until both the created and the
        // closed events could have landed.
        ScreenSteps.waitFor("no activity logged") { log.get().result.documents.size >= 2 }
        val types = log.get().result.documents.map { it.getString("type") }
        assertTrue(types.toString(), types.containsAll(listOf(ActivityEvents.OBSERVATION_CREATED, ActivityEvents.OBSERVATION_CLOSED)))
    }

    // ---- 19: about ----

    @Test fun aboutFromTheMenuShowsTheVersionAndTheAccount() {
        val signedOut = TestApp.follow(Intent(app, AboutActivity::class.java))
        // While signed out, the account line is hidden entirely, not just left blank.
        assertEquals(View.GONE, signedOut.findViewById<View>(R.id.tvAboutAccount).visibility)
        TestApp.signIn(email, password)
        val m = menu()
        ScreenSteps.tapOn(m, app.getString(R.string.menu_about))
        val about = TestApp.follow(ScreenSteps.started(m, AboutActivity::class.java))
        // The expected text is built from the same string resource, so only the inserted version
        // values are compared.
        assertEquals(app.getString(R.string.about_version, "3.3.117", 202),
            about.findViewById<TextView>(R.id.tvAboutVersion).text.toString())
        assertEquals(app.getString(R.string.about_account, email), about.findViewById<TextView>(R.id.tvAboutAccount).text.toString())
    }

    // ---- 20: sync now, restore onto a new device ----

    @Test fun syncPushesASavedObservationAndRestoresItIntoAnEmptyStore() {
        val before = menu()
        assertEquals(app.getString(R.string.sync_status_signed_out), before.findViewById<TextView>(R.id.tvMenuSync).text.toString())
        TestApp.signIn(email, password)
        val uid = uid()
        val p = Project(name = "North Yard", contractor = "Acme Build").also { store.addProject(it) }
        val photo = jpeg("finding.jpg")
        val rel = "photos/finding.jpg"
        // The photo is copied to the store's path for rel so that sync finds a local file to
        // upload; mkdirs() creates the photos directory if it is missing.
        photo.copyTo(store.photoFile(rel).apply { parentFile!!.mkdirs() })
        val o = Observation(projectId = p.id, observationText = "Cable across the walkway", photoRel = rel)
        store.addObservation(o)

        val m = menu()
        ScreenSteps.tapOn(m, app.getString(R.string.menu_sync_now))
        assertEquals(app.getString(R.string.menu_sync_started), ScreenSteps.toast())
        val cloud = userDoc(uid).collection("observations").document(o.id)
        // The test waits until the document exists, the photo is at its mirrored Storage path, and
        // the sync service has stopped, so nothing is still in flight.
        ScreenSteps.waitFor("the observation never reached the cloud") {
            cloud.get().result.exists() && inStorage("users/$uid/photos/finding.jpg") && !SyncService.isRunning()
        }
        assertEquals("Cable across the walkway", cloud.get().result.getString("observationText"))
        // The menu refreshes its sync status on resume, and only then shows the last-synced line.
        Instrumentation().callActivityOnResume(m)
        assertTrue(m.findViewById<TextView>(R.id.tvMenuSync).text.startsWith("Last synced"))

        // A new device: the same account, an empty store.
        store.dir.deleteRecursively()
        App.resetStore()
        assertTrue(store.observations.isEmpty())
        ScreenSteps.tapOn(menu(), app.getString(R.string.menu_sync_now))
        // A restore is triggered by the same sync-now row, and the test waits for the observation,
        // its photo file and an idle service.
        ScreenSteps.waitFor("nothing was restored") { store.observations.any { it.id == o.id } && store.photoFile(rel).exists() && !SyncService.isRunning() }
        assertEquals("North Yard", store.projects.single().name)
        assertEquals("Cable across the walkway", store.observations.single().observationText)
        // A byte-for-byte match shows the photo came back unchanged through Storage.
        assertArrayEquals(photo.readBytes(), store.photoFile(rel).readBytes())
    }

    // ---- 21: profile photo, picked and removed on the profile screen ----

    @Test fun profilePhotoPickedOnProfileGoesUpAndRemovingItDeletesTheCloudCopy() {
        TestApp.signIn(email, password)
        val remote = "users/${uid()}/profile/photo.jpg"
        val profile = TestApp.follow(Intent(app, ProfileActivity::class.java))
        ScreenSteps.click(profile, R.id.btnProfilePhoto)
        // Choosing index 1 in the chooser must lead to a GET_CONTENT request, which the next line
        // checks.
        ScreenSteps.pick(1)
        val pick = shadowOf(profile).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // Returns the JPEG's file URI as if a picker had chosen it.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(jpeg("me.jpg"))))
        // Runs the queued result handling so that the profile is updated before the assertions.
        ShadowLooper.idleMainLooper()
        assertEquals("profile/photo.jpg", store.profile.photoRel)
        ScreenSteps.waitFor("the photo never went up") { inStorage(remote) }
        ScreenSteps.click(profile, R.id.btnProfilePhotoRemove)
        // Removal clears photoRel locally at once, while the cloud deletion is awaited separately.
        assertEquals("", store.profile.photoRel)
        ScreenSteps.waitFor("the cloud copy was never deleted") { !inStorage(remote) }
    }

    // ---- 22: AI drafting with the user's own token; no network ----

    @Test fun ownTokenDraftsACloseoutAndNoNetworkSaysSo() {
        val ai = AiClient("r8_own_token")
        val r = offMain { ai.draftCloseout(jpeg("before.jpg"), jpeg("after.jpg"), "Cable across the walkway") }
        assertTrue((r as AiClient.Result.Ok).value.correctiveAction.isNotBlank())
        // With the server stopped the host is unreachable, and the client must report a connection
        // failure rather than throwing.
        server.stop(0)
        val down = offMain { ai.draftObservation(jpeg("site.jpg")) }
        assertTrue((down as AiClient.Result.Err).message.startsWith("Could not reach the AI service"))
        // A new server is started so that @After has a live server to stop.
        server = TestApp.startServer()
    }

    // ---- 23: keep-alive while generating ----

    @Test fun generationRunsUnderTheKeepAliveService() {
        TestApp.signIn(email, password)
        val p = Project(name = "North Yard").also { store.addProject(it) }
        // The drill form needs an active project to generate into.
        App.setActiveProjectId(app, p.id)
        // A bare activity hosts the menu action, and the intent it starts is then read back.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppMenu.handle(host, AppMenu.ID_DRILL)
        val form = TestApp.follow(shadowOf(host).nextStartedActivity) as StudioFormActivity
        form.findViewById<EditText>(R.id.etFormDescription).setText("Fire drill at Gate 3: all evacuated in four minutes.")
        form.findViewById<Button>(R.id.btnFormGenerate).performClick()
        // Right after the click, the in-flight marker in filesDir names a report and the
        // keep-alive service has been started.
        assertEquals("report", GenerationKeepAlive.readInFlightType(form.filesDir))
        assertEquals(GenerationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // The generate button is enabled again when generation ends, and after that the service
        // must be stopped and the marker cleared.
        ScreenSteps.waitFor("the generation never ended", 60) { form.findViewById<Button>(R.id.btnFormGenerate).isEnabled }
        assertEquals(GenerationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertNull(GenerationKeepAlive.readInFlightType(form.filesDir))
        // The service itself: a foreground notification that says what runs.
        val service = Robolectric.buildService(GenerationService::class.java).create().startCommand(0, 1).get()
        val n = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.docgen_generating), shadowOf(n).contentText)
        assertEquals(GenerationService.NOTIF_ID, shadowOf(service).lastForegroundNotificationId)
    }

    // ---- 24: reminders, sweep and test ping ----

    @Test fun planRemindersFireAndOpenThePlanner() {
        // Without this permission, the posted notifications would not be recorded.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val p = Project(name = "North Yard").also { store.addProject(it) }
        val tomorrow = LocalDate.now().plusDays(1)
        // One plan is due tomorrow and one plan on the same day is already done; only the first
        // should get a reminder.
        val due = PlanItem(projectId = p.id, type = "inspection", title = "Scaffold inspection", date = tomorrow.toString(), time = "09:00")
        val done = PlanItem(projectId = p.id, title = "Old toolbox talk", date = tomorrow.toString(), done = true)
        store.upsertPlan(due); store.upsertPlan(done)
        val planner = TestApp.follow(Intent(app, PlannerActivity::class.java))
        // The test ping: one notification now, one alarm a minute out.
        ScreenSteps.click(planner, R.id.btnTestAlert)
        val nm = shadowOf(planner.getSystemService(NotificationManager::class.java))
        assertTrue(nm.allNotifications.any { shadowOf(it).contentTitle.toString().contains(app.getString(R.string.plan_test_title)) })
        val am = shadowOf(planner.getSystemService(AlarmManager::class.java))
        val actions = am.scheduledAlarms.map { shadowOf(it.operation).savedIntent.action }
        // The test ping also schedules an alarm whose action is ACTION_TEST.
        assertTrue(actions.contains(PlanReminder.ACTION_TEST))

        // Firing: the due plan's reminder names it; a done one stays quiet; the sweep re-arms itself.
        PlanReminder.reschedule(app)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // single() fails if the due plan has either no alarm or several alarms.
        val remind = alarms.single { shadowOf(it.operation).savedIntent.getStringExtra(PlanReminder.EXTRA_PLAN_ID) == due.id }
        assertTrue(alarms.none { shadowOf(it.operation).savedIntent.getStringExtra(PlanReminder.EXTRA_PLAN_ID) == done.id })
        val receiver = PlanAlarmReceiver()
        receiver.onReceive(app, shadowOf(remind.operation).savedIntent)
        // The done plan's intent is delivered directly, to check that the receiver itself also
        // stays silent for it.
        receiver.onReceive(app, Intent(PlanReminder.ACTION_PLAN).putExtra(PlanReminder.EXTRA_PLAN_ID, done.id))
        val appNm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val shown = appNm.allNotifications.map { shadowOf(it).contentTitle.toString() }
        assertTrue(shown.toString(), shown.any { it.contains("Scaffold inspection") })
        assertFalse(shown.any { it.contains("Old toolbox talk") })
        // Tapping the reminder must open the planner.
        val tap = appNm.allNotifications.first { shadowOf(it).contentTitle.toString().contains("Scaffold inspection") }.contentIntent
        assertEquals(PlannerActivity::class.java.name, shadowOf(tap).savedIntent.component!!.className)
        // The 08:00 sweep counts what is coming up and arms the next one.
        val sweeps = { shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .count { shadowOf(it.operation).savedIntent.action == PlanReminder.ACTION_SWEEP } }
        // The planner's own submission reminders fall due on set weekdays; only this test's plans are counted.
        store.plans.filter { SubmissionChecks.isCheck(it) }.forEach { store.deletePlan(it.id) }
        receiver.onReceive(app, Intent(PlanReminder.ACTION_SWEEP))
        val sweep = appNm.allNotifications.single { shadowOf(it).contentTitle.toString().contains(app.getString(R.string.plan_sweep_title)) }
        // With the done plan excluded and the checks removed, only the due plan counts as coming
        // up.
        assertTrue(shadowOf(sweep).contentText.toString().startsWith("1 coming up"))
        // Exactly one sweep alarm remains, so firing the sweep re-armed it without adding a
        // duplicate.
        assertEquals(1, sweeps())
    }

    // ---- 25: language, interface preset, dark mode ----

    @Test fun languageAndInterfaceComeFromHomeAndDarkModeFromSettings() {
        val home = ScreenSteps.demoHome()
        ScreenSteps.click(home, R.id.btnLang)
        // Arabic is chosen by its position in the language list.
        ScreenSteps.pick(I18n.LANGS.indexOf("ar"))
        // Home finishes and a new MainActivity is started so the new language takes effect.
        assertTrue(home.isFinishing)
        val arabic = TestApp.follow(ScreenSteps.started(home, MainActivity::class.java)) as MainActivity
        // The button label shows the chosen language code in upper case.
        assertEquals("\uD83C\uDF10 AR", arabic.findViewById<TextView>(R.id.btnLang).text.toString())
        // Both the resource configuration and the window's view tree must switch to right-to-left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, arabic.resources.configuration.layoutDirection)
        assertEquals(View.LAYOUT_DIRECTION_RTL, arabic.window.decorView.layoutDirection)

        ScreenSteps.click(arabic, R.id.btnTheme)
        ScreenSteps.tapIn(ScreenSteps.dialog().window!!.decorView, app.getString(R.string.iface_emerald))
        assertEquals("emerald", App.uiSettings(app).iface)
        // The launcher is relaunched so the header is built with the newly chosen preset.
        val emerald = TestApp.follow(TestApp.launcher())
        assertTrue((emerald.findViewById<View>(R.id.headerBand).background as GradientDrawable).colors!!.contains(0xFF065F46.toInt()))

        val settings = TestApp.follow(Intent(app, SettingsActivity::class.java))
        ScreenSteps.tapOn(settings, app.getString(R.string.settings_background_label))
        // The second option of the background choice selects dark mode.
        ScreenSteps.pick(1)
        assertEquals("dark", App.uiSettings(app).bgMode)
        val dark = TestApp.follow(Intent(app, MainActivity::class.java))
        // Only the night bits of uiMode are compared, since the other bits may differ.
        assertEquals(android.content.res.Configuration.UI_MODE_NIGHT_YES,
            dark.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK)
    }

    // ---- 26: navigation ----

    @Test fun bottomBarEdgePanelMenuAndBack() {
        val home = ScreenSteps.demoHome()
        // Bottom bar: another tab root, brought forward rather than stacked.
        ScreenSteps.click(home, R.id.navReports)
        val reports = ScreenSteps.started(home, ReportStudioActivity::class.java)
        // CLEAR_TOP brings an existing tab instance forward instead of stacking a new copy.
        assertTrue(reports.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        // Edge handle: a tap opens the panel, "All" the menu page.
        val found = ArrayList<View>()
        // Views whose content description matches are collected, and the handle is the first match
        // that is not an ImageView.
        home.window.decorView.findViewsWithText(found, app.getString(R.string.chip_all), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        val handle = found.first { it !is android.widget.ImageView }
        // A down event followed by an up event 10 ms later at the same point is read as a tap, not
        // a drag.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1f, 1f, 0))
        // Runs the main looper so the panel opens before "All" is tapped.
        ShadowLooper.idleMainLooper()
        ScreenSteps.tapOn(home, app.getString(R.string.chip_all))
        val menu = TestApp.follow(ScreenSteps.started(home, MenuPanelActivity::class.java))
        // A menu row opens its screen: the lux meter, which belongs under Site tools.
        ScreenSteps.tapOn(menu, app.getString(R.string.menu_lux_meter))
        val lux = TestApp.follow(ScreenSteps.started(menu, LuxActivity::class.java)) as BaseActivity
        // Back from it goes up to its parent, which was never opened: the parent is put in.
        lux.onBackPressedDispatcher.onBackPressed()
        assertTrue(lux.isFinishing)
        // The parent screen was never opened, so going back must start it.
        ScreenSteps.started(lux, SiteToolsActivity::class.java)
    }

    // ---- 27: recolour ----

    @Test fun longPressRecoloursADoorAndTheChoiceStays() {
        val hub = TestApp.follow(Intent(app, DocumentsHubActivity::class.java))
        val door = hub.findViewById<Button>(R.id.btnDocPdfEditor)
        // A long press opens the colour chooser for this button.
        door.performLongClick()
        ShadowLooper.idleMainLooper()
        // A name's index in COLOR_NAMES is also the index of its colour in PALETTE.
        val teal = CircleUi.COLOR_NAMES.indexOf("Teal")
        ScreenSteps.pick(teal)
        assertEquals(FolderColors.PALETTE[teal], (door.background as GradientDrawable).color!!.defaultColor)
        // A newly opened hub shows the same colour, which shows the choice was saved, not just
        // painted on the button.
        val again = TestApp.follow(Intent(app, DocumentsHubActivity::class.java))
        assertEquals(FolderColors.PALETTE[teal],
            (again.findViewById<Button>(R.id.btnDocPdfEditor).background as GradientDrawable).color!!.defaultColor)
    }

    // ---- 28: module placeholder ----

    @Test fun documentItemWithoutATemplateOpensTheModulePage() {
        val m = menu()
        ScreenSteps.tapOn(m, app.getString(R.string.doc_tbt))
        val module = TestApp.follow(ScreenSteps.started(m, ModuleActivity::class.java))
        assertEquals(app.getString(R.string.doc_tbt), module.findViewById<TextView>(R.id.modTitle).text.toString())
        assertEquals(app.getString(R.string.blurb_doc_item, app.getString(R.string.doc_tbt)),
            module.findViewById<TextView>(R.id.modBlurb).text.toString())
        ScreenSteps.click(module, R.id.modAction)
        ScreenSteps.started(module, SettingsActivity::class.java)
    }

    // ---- 29: create or edit a project ----

    @Test fun projectsAreCreatedFromHomeAndSwitched() {
        // Demo mode with an emptied store gives a home screen with no project.
        DemoMode.setOn(app, true)
        store.projects.clear(); store.observations.clear(); store.save()
        val home = TestApp.follow(TestApp.launcher()) as MainActivity
        ScreenSteps.click(home, R.id.btnOpenObs)
        // Opening observations without a project shows a toast and opens the project form.
        assertEquals(app.getString(R.string.create_project_first), ScreenSteps.toast())
        val form = TestApp.follow(ScreenSteps.started(home, ProjectEditActivity::class.java))
        ScreenSteps.click(form, R.id.btnSaveProject)
        // Saving with no name is refused and nothing is stored.
        assertEquals("Project Name is required", ScreenSteps.toast())
        assertTrue(store.projects.isEmpty())
        form.findViewById<EditText>(R.id.etName).setText("North Yard")
        form.findViewById<EditText>(R.id.etContractor).setText("Acme Build")
        form.findViewById<EditText>(R.id.etSiteLocation).setText("Gate 3, Jubail")
        ScreenSteps.click(form, R.id.btnSaveProject)
        val p = store.projects.single()
        // The saved project becomes the active one, and the site-location field is stored as
        // location.
        assertEquals(p.id, App.activeProjectId(app))
        assertEquals("Gate 3, Jubail", p.location)
        // Home refreshes its header on resume, showing the name and contractor joined by " · ".
        Instrumentation().callActivityOnResume(home)
        assertEquals("North Yard · Acme Build", home.findViewById<TextView>(R.id.tvProjectName).text.toString())
        // With a project active the button still makes a new one, and Switch project offers both.
        ScreenSteps.click(home, R.id.btnNewProject)
        val second = TestApp.follow(ScreenSteps.started(home, ProjectEditActivity::class.java))
        // The new-project form opens empty, not filled with the active project's values.
        assertEquals("", second.findViewById<EditText>(R.id.etName).text.toString())
        second.findViewById<EditText>(R.id.etName).setText("South Quay")
        ScreenSteps.click(second, R.id.btnSaveProject)
        // Projects are listed in the order they were created.
        assertEquals(listOf("North Yard", "South Quay"), store.projects.map { it.name })
        ScreenSteps.click(home, R.id.btnSwitchProject)
        // Choosing entry 0 makes the first project active.
        JobSteps.pickItem(0)
        assertEquals(p.id, App.activeProjectId(app))
    }

    @Test fun sharedPhotoWithNoProjectGoesThroughTheProjectFormIntoTheGuidedReport() {
        DemoMode.setOn(app, true)
        store.projects.clear(); store.observations.clear(); store.save()
        val shared = jpeg("shared.jpg")
        TestApp.follow(Intent(app, ShareActivity::class.java).setAction(Intent.ACTION_SEND)
            .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(shared)))
        // The guided report finds no project and hands on to the project form.
        val form = TestApp.follow(ScreenSteps.startedAmong(GuidedActivity::class.java)!!)
        assertEquals(ProjectEditActivity::class.java, form.javaClass)
        form.findViewById<EditText>(R.id.etName).setText("North Yard")
        ScreenSteps.click(form, R.id.btnSaveProject)
        // After saving, the guided report is started again, carrying the new project's id and the
        // SCORECARD output type.
        val next = ScreenSteps.started(form, GuidedActivity::class.java)
        assertEquals(store.projects.single().id, next.getStringExtra(GuidedActivity.EXTRA_PROJECT_ID))
        assertEquals("SCORECARD", next.getStringExtra(GuidedActivity.EXTRA_OUTPUT_TYPE))
    }

    // ---- 30: meetings list ----

    @Test fun companionListsMeetingsNewestFirstAndOpensThem() {
        val p = Project(name = "North Yard").also { store.addProject(it) }
        val older = Meeting(projectId = p.id, title = "Kick-off", date = "2026-01-05", time = "09:00", kind = "client")
        // The newer meeting has no project and one open action point.
        val newer = Meeting(title = "Weekly HSE", date = "2026-01-12", time = "08:30",
            points = mutableListOf(MeetingPoint(text = "Barriers at gate 3", isAction = true, owner = "Sam")))
        store.upsertMeeting(older); store.upsertMeeting(newer)
        val comp = TestApp.follow(Intent(app, CompanionActivity::class.java))
        val list = comp.findViewById<android.widget.ListView>(R.id.listMeetings)
        // The ListView only creates its row views after measure and layout; before that,
        // childCount is 0.
        list.measure(0, 0); list.layout(0, 0, 400, 800)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        // Rows are ordered by date with the newest first.
        assertEquals(listOf("Weekly HSE", "Kick-off"), rows.map { it.findViewById<TextView>(R.id.tvTitle).text.toString() })
        val meta = rows[1].findViewById<TextView>(R.id.tvMeta).text.toString()
        // The meta line is the date and time, then the kind, then the project name, joined by " ·
        // ".
        assertTrue(meta, meta.startsWith("2026-01-05 09:00 · ${app.getString(R.string.comp_kind_client)} · North Yard"))
        assertTrue(rows[0].findViewById<TextView>(R.id.tvMeta).text.contains(app.getString(R.string.comp_open_actions, 1)))
        list.performItemClick(rows[1], 1, 1L)
        // Clicking a row opens that meeting by its id.
        assertEquals(older.id, ScreenSteps.started(comp, MeetingActivity::class.java).getStringExtra("meeting_id"))
        ScreenSteps.click(comp, R.id.btnNewMeeting)
        // A new meeting is opened with no id.
        assertNull(ScreenSteps.started(comp, MeetingActivity::class.java).getStringExtra("meeting_id"))
        // The empty-state label stays hidden while there are meetings to show.
        assertEquals(View.GONE, comp.findViewById<View>(R.id.tvEmpty).visibility)
    }
}
