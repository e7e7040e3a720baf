/*
 * Drives the home screen under Robolectric with native graphics on a fixed 400x800dp screen, with
 * no real device involved. Each test seeds the store, mostly by turning demo mode on, then opens
 * Home through TestApp or ScreenSteps. It then checks the views, the saved store, the started
 * intents, dialogs, toasts, alarms and permission requests. A local HTTP server is started before
 * every test and stopped after it, so the weather and geocoding calls get answers without reaching
 * the network. The store getter calls App.store each time, so it follows whatever store App
 * currently holds, including after App.resetStore().
 */
package com.ralterel.app

import android.Manifest
import android.app.AlarmManager
import android.app.Instrumentation
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The home screen's features, each from the home the launcher opens
 * on the demo store, with the outside hosts answered by the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class HomeJobsTest {
    /**
     * Set in standIns before each test and handed back to TestApp in stop, so every test gets its
     * own server.
     */
    private lateinit var server: HttpServer
    /**
     * Computed on each read rather than cached, like store below.
     */
    private val app get() = TestApp.app
    private val store get() = App.store(app)

    @Before fun standIns() { server = TestApp.startServer() }

    @After fun stop() = TestApp.stopServer(server)

    /**
     * Reads the view's text as a String; an id with no view in the activity makes the test throw
     * instead of comparing against an empty string.
     */
    private fun text(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * single() fails the test unless the store reached after switching demo mode on holds exactly
     * one project, which is what the tests below assume.
     */
    private fun demoProject(): Project { DemoMode.setOn(app, true); return store.projects.single() }

    /** Pauses and resumes [a], as coming back to Home from another screen does. */
    private fun comeBack(a: MainActivity) {
        // Pausing and then resuming runs the activity's resume path again, which is where Home
        // re-reads its data; idling the main looper lets posted work finish before the asserts.
        Instrumentation().callActivityOnPause(a); Instrumentation().callActivityOnResume(a)
        ShadowLooper.idleMainLooper()
    }

    @Test fun headerShowsTheProfileAndOpensIt() {
        demoProject()
        // The photo is written under the store's profile directory, and photoRel below must name
        // that same file for the avatar image to load.
        val photo = File(store.profileDir(), "photo.jpg")
        // Any decodable image is enough here: a blank 40x40 bitmap compressed to JPEG at quality
        // 90.
        android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888)
            .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, photo.outputStream())
        store.saveProfile(store.profile.apply {
            fullName = "Amina Yusuf"; designation = "HSE Officer"; company = "Acme Build"; photoRel = "profile/photo.jpg"
        })
        // With demo mode on, following the launcher intent ends on MainActivity.
        val home = TestApp.follow(TestApp.launcher()) as MainActivity
        assertEquals("Amina Yusuf", text(home, R.id.tvAvatarName))
        assertEquals("HSE Officer", text(home, R.id.tvAvatarDesignation))
        assertEquals("Acme Build", text(home, R.id.tvAvatarCompany))
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.ivAvatar).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.tvAvatarInitials).visibility)
        // Without the photo the initials stand in.
        photo.delete()
        comeBack(home)
        // The initials come from the first letter of each of the two words in the saved full name,
        // shown once the image is gone after the resume.
        assertEquals("AY", text(home, R.id.tvAvatarInitials))
        ScreenSteps.click(home, R.id.avatarBox)
        ScreenSteps.started(home, ProfileActivity::class.java)
    }

    @Test fun clockTogglesAndOpensTheSunAndWeatherPages() {
        val home = ScreenSteps.demoHome()
        // The default clock is 12-hour with seconds and an AM/PM suffix.
        assertTrue(text(home, R.id.tvHomeClock).matches(Regex("\\d\\d:\\d\\d:\\d\\d [AP]M")))
        // One tap switches the clock to 24-hour, relabels the button and stores the choice, which
        // App.clock24h then reports.
        ScreenSteps.click(home, R.id.btnClockFormat)
        assertEquals("(24H)", text(home, R.id.btnClockFormat))
        assertTrue(text(home, R.id.tvHomeClock).matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
        assertTrue(App.clock24h(app))
        // The date labels and the info line: date · place.
        assertEquals(HomeDetails.fullDate(System.currentTimeMillis()), text(home, R.id.tvHomeDate))
        // The actual text is passed as the failure message, so a mismatch shows what the line
        // held.
        assertTrue(text(home, R.id.tvInfoLine), text(home, R.id.tvInfoLine).contains("Demo location"))
        // The clock row opens Google's sunrise page, the info line its weather page (Custom Tabs).
        ScreenSteps.click(home, R.id.homeClockRow)
        // nextStartedActivity takes the intent off the shadow's queue, so the next call sees the
        // intent started after it.
        val sun = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sun.action)
        assertTrue(sun.dataString!!, sun.dataString!!.contains("sunrise"))
        ScreenSteps.click(home, R.id.tvInfoLine)
        assertTrue(shadowOf(home).nextStartedActivity.dataString!!.contains("weather"))
    }

    @Test fun weatherStripFetchesTheSiteWeatherAndSwitchesUnits() {
        // The stand-in's geocoder knows no place names, only coordinates typed as the site.
        demoProject().location = "24.7136, 46.6753"
        // The new location must be saved before Home opens, because Home reads the project from
        // the store.
        store.save()
        val home = ScreenSteps.demoHome()
        // The temperature cell shows its placeholder until a reading arrives, so the test waits
        // for it to change.
        ScreenSteps.waitFor("no weather reading") { text(home, R.id.wxTempValue) != "\u2014" }
        val p = store.projects.single()
        // The site's place was geocoded once and kept with the project.
        assertTrue(p.geoLat != null && p.geoLng != null)
        assertEquals("SITE LOCATION", text(home, R.id.wxLocTitle))
        assertEquals(SiteLocation.formatCoords(p.geoLat!!, p.geoLng!!), text(home, R.id.wxLocSub))
        // After a successful fetch the reading is cached app-wide, and the asserts below build
        // their expected text from it.
        val w = App.weatherCache(app)!!
        // The cached reading holds off another fetch for the same place.
        assertFalse(WeatherPolicy.shouldFetch(System.currentTimeMillis(), w, p.geoLat!!, p.geoLng!!))
        assertEquals(TempUnit.bothLine(w.tempC, false), text(home, R.id.wxTempValue))
        assertTrue(text(home, R.id.wxDetailValue).contains("km/h"))
        // The sun cell stacks sunrise over sunset on two lines, each behind its arrow.
        assertEquals("\u2191 ${w.sunrise}\n\u2193 ${w.sunset}", text(home, R.id.wxSunValue))
        assertTrue(text(home, R.id.tvInfoLine).contains("\u00B0"))
        // Tapping the unit switches the reading to Fahrenheit and saves that choice; the unit
        // label then shows the other unit, Celsius.
        ScreenSteps.click(home, R.id.wxTempUnit)
        assertTrue(App.tempFahrenheit(app))
        assertEquals(TempUnit.bothLine(w.tempC, true), text(home, R.id.wxTempValue))
        assertEquals("\u00B0C", text(home, R.id.wxTempUnit))
        // The coordinates open Google Maps on them.
        ScreenSteps.click(home, R.id.wxLocBox)
        assertTrue(shadowOf(home).nextStartedActivity.dataString!!.contains("maps"))
    }

    @Test fun liveLocationWinsOverTheSite() {
        // Without the fine location grant, Home stays on the site location and registers no
        // listener.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val home = ScreenSteps.demoHome()
        assertEquals("SITE LOCATION", text(home, R.id.wxLocTitle))
        val lm = home.getSystemService(LocationManager::class.java)
        // The simulated fix reaches every registered listener, and the idle below lets Home apply
        // it.
        shadowOf(lm).simulateLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 24.7136; longitude = 46.6753; time = System.currentTimeMillis() })
        ShadowLooper.idleMainLooper()
        assertEquals("LIVE LOCATION", text(home, R.id.wxLocTitle))
        assertEquals(SiteLocation.formatCoords(24.7136, 46.6753), text(home, R.id.wxLocSub))
        // A reading fetched for the fix is cached with source "live", which is how the test tells
        // it apart from the site reading.
        ScreenSteps.waitFor("no weather for the live fix") { App.weatherCache(app)?.source == "live" }
        // Leaving Home stops the updates.
        Instrumentation().callActivityOnPause(home)
        // An empty listener list proves the pause unregistered Home from the location manager.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty())
    }

    @Test fun customSloganRunsInTheMarquee() {
        demoProject()
        // addCustomSlogan returns null when it does not add the slogan, and the !! turns that into
        // a test failure.
        val mine = store.addCustomSlogan("Harness on above two metres")!!
        // The toggle writes the choice to the app's preferences; Home reads it when it builds the
        // marquee.
        SafetySlogans.toggle(App.prefs(app), mine.id, store.customSloganPairs())
        val home = ScreenSteps.demoHome()
        val v = home.findViewById<TextView>(R.id.tvSafetySlogan)
        // The slogan is framed by the same marker on both sides.
        assertEquals("\u2726 Harness on above two metres \u2726", v.text.toString())
        // An Android TextView only scrolls its marquee while it is selected, so isSelected shows
        // the marquee is running.
        assertTrue(v.isSelected)
    }

    @Test fun manhoursCardShowsTheTotalsAndItsDialogs() {
        val home = ScreenSteps.demoHome()
        // Opening 12,000 plus three days of 24 workers at 10 hours.
        assertEquals("12,720", text(home, R.id.tvSafeHours))
        assertEquals("24", text(home, R.id.tvManpower))
        // Today alone: 24 workers at 10 hours gives 240.
        assertEquals("240", text(home, R.id.tvTodayManhours))
        ScreenSteps.click(home, R.id.tvManpower)
        // The headcount dialog sums the logged days: 3 days and 720 manhours, matching the total
        // above.
        assertTrue(ScreenSteps.dialogText().contains(app.getString(R.string.home_mp_total, 3, "720")))
        ScreenSteps.click(home, R.id.tvTodayManhours)
        assertTrue(ScreenSteps.dialogText().contains(app.getString(R.string.home_today_workers, 24)))
        ScreenSteps.click(home, R.id.kpiCard)
        ScreenSteps.started(home, ManhoursActivity::class.java)
    }

    @Test fun todaysManpowerIsCarriedOverFromTheLastDay() {
        val p = demoProject()
        val today = Dates.today()
        // Removing today's entry leaves Home to fill today from the last logged day when it opens.
        store.manpowerOf(p.id).first { it.date == today }.let { store.deleteManpower(it.id) }
        val home = ScreenSteps.demoHome()
        // Friday is the weekly rest day, which is never carried.
        val carried = LocalDate.parse(today).dayOfWeek != java.time.DayOfWeek.FRIDAY
        // On the rest day no entry is carried, and the headcount shows a dash.
        assertEquals(if (carried) "24" else "–", text(home, R.id.tvManpower))
        // Exactly one entry dated today, with 24 workers, must exist after carrying; on the rest
        // day there must be none.
        assertEquals(if (carried) listOf(24) else emptyList(), store.manpowerOf(p.id).filter { it.date == today }.map { it.headcount })
    }

    @Test fun calendarStepsMonthsAndLogsADay() {
        val home = ScreenSteps.demoHome()
        val now = LocalDate.now()
        assertEquals(HomeSecondSlide.monthTitle(now.year, now.monthValue), text(home, R.id.calMonthLabel))
        // Next, then Previous twice: a net step of one month back from the current one.
        ScreenSteps.click(home, R.id.btnCalNext)
        val next = now.plusMonths(1)
        assertEquals(HomeSecondSlide.monthTitle(next.year, next.monthValue), text(home, R.id.calMonthLabel))
        ScreenSteps.click(home, R.id.btnCalPrev)
        ScreenSteps.click(home, R.id.btnCalPrev)
        val prev = now.minusMonths(1)
        assertEquals(HomeSecondSlide.monthTitle(prev.year, prev.monthValue), text(home, R.id.calMonthLabel))
        // Day 1 of that month has no entry: the dialog logs a new one.
        val grid = home.findViewById<GridLayout>(R.id.calGrid)
        // The first cell reading "1" in grid order is taken as day 1 of the shown month.
        val day1 = (0 until grid.childCount).map { grid.getChildAt(it) as TextView }.first { it.text == "1" }
        day1.performClick()
        ShadowLooper.idleMainLooper()
        // The dialog's edit fields are, in order, the date, the workers and the hours; the date is
        // filled in from the tapped cell.
        val fields = ScreenSteps.edits(ScreenSteps.dialog().window!!.decorView)
        assertEquals(prev.withDayOfMonth(1).toString(), fields[0].text.toString())
        fields[1].setText("18")
        fields[2].setText("9")
        ScreenSteps.button(DialogInterface.BUTTON_POSITIVE)
        val e = store.manpowerOf(store.projects.single().id).single { it.date == prev.withDayOfMonth(1).toString() }
        // Manhours are workers times hours: 18 × 9 = 162.
        assertEquals(18 * 9.0, e.manhours, 0.0)
    }

    @Test fun observationStatsCountOverdueAndRingTheBell() {
        val p = demoProject()
        // The fresh demo data has nothing overdue, so the bell's dot is hidden.
        assertEquals(View.GONE, ScreenSteps.demoHome().findViewById<View>(R.id.bellDot).visibility)
        App.resetStore()
        // A target date three days in the past makes this observation overdue as soon as it is
        // added.
        store.addObservation(Observation(projectId = p.id, itemNo = 3, targetDate = LocalDate.now().minusDays(3).toString(),
            observationText = "Missing guard rail on the second floor slab edge"))
        val home = ScreenSteps.demoHome()
        // Open counts the overdue one too.
        assertEquals(listOf("2", "1", "1"), listOf(R.id.tvOpen, R.id.tvOverdue, R.id.tvClosed).map { text(home, it) })
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.bellDot).visibility)
        // One closed out of three is 1 × 100 / 3, which is 33 when rounded down, so the rate line
        // gets 33 and 3.
        assertEquals(app.getString(R.string.closed_out_rate, 33, 3), text(home, R.id.tvCompliance))
        val weights = listOf(R.id.segOpen, R.id.segClosed, R.id.segOverdue)
            .map { (home.findViewById<View>(it).layoutParams as LinearLayout.LayoutParams).weight }
        // Each count is above zero, so each bar segment gets a positive layout weight.
        assertTrue(weights.all { it > 0f })
    }

    @Test fun planCardListsTheWeekOverdueInRedAndAsksForNotificationsOnce() {
        val p = demoProject()
        // The first day of this week's window, or today when the window starts today.
        val first = PlanLogic.weekWindow(LocalDate.now()).first
        // A plan dated on the window's first day is certain to fall inside this week's list.
        store.upsertPlan(PlanItem(projectId = p.id, type = "inspection", title = "Scaffold inspection", date = first.toString()))
        val home = ScreenSteps.demoHome()
        val lines = home.findViewById<LinearLayout>(R.id.planCardLines)
        val rows = (0 until lines.childCount).map { lines.getChildAt(it) as TextView }
        // At most four, the earliest first.
        assertTrue(rows.size in 1..4)
        assertTrue(rows[0].text.contains("Scaffold inspection"))
        // The overdue colour is only checked when that first day is already in the past; when the
        // window starts today the plan is not overdue.
        if (first.isBefore(LocalDate.now())) assertEquals(0xFFB3261E.toInt(), rows[0].currentTextColor)
        // Opening Home asks for the notification permission, and that single permission is the
        // whole request.
        val asked = shadowOf(home).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions.single())
        comeBack(home)
        // The same request object after a resume shows Home did not ask a second time.
        assertSame(asked, shadowOf(home).lastRequestedPermission)
        ScreenSteps.click(home, R.id.planCard)
        ScreenSteps.started(home, PlannerActivity::class.java)
    }

    @Test fun tilesOpenTheirScreens() {
        val home = ScreenSteps.demoHome()
        val expected = mapOf(
            R.string.menu_observations to ObsListActivity::class.java,
            R.string.studio_document_title to DocumentStudioActivity::class.java,
            R.string.studio_report_title to ReportStudioActivity::class.java,
            R.string.tile_documents_box to DocumentsHubActivity::class.java,
            R.string.sup_title to SupportHubActivity::class.java,
            R.string.knowledge_corner_title to KnowledgeCornerActivity::class.java,
            R.string.plan_title to PlannerActivity::class.java,
            R.string.comp_title to CompanionActivity::class.java,
            R.string.tile_calculators to CalcListActivity::class.java,
            R.string.site_tools to SiteToolsActivity::class.java,
            R.string.tool_title to ToolListActivity::class.java,
        )
        // Each tile is found by its visible label, and started consumes the intent it fires, so
        // every pass checks a fresh start.
        for ((label, screen) in expected) {
            ScreenSteps.tapOn(home, app.getString(label))
            ScreenSteps.started(home, screen)
        }
    }

    @Test fun quickButtonsOpenTheFormsAndSwitchTheProject() {
        demoProject()
        val other = Project(name = "East Pier", contractor = "Harbour Works")
        store.addProject(other)
        val home = ScreenSteps.demoHome()
        ScreenSteps.click(home, R.id.btnOpenObs)
        ScreenSteps.started(home, ObsEditActivity::class.java)
        ScreenSteps.click(home, R.id.linkViewAll)
        ScreenSteps.started(home, ObsListActivity::class.java)
        ScreenSteps.click(home, R.id.btnSwitchProject)
        // The switcher lists projects in store order, so the new project's index in the store is
        // its row in the dialog.
        ScreenSteps.pick(store.projects.indexOf(other))
        assertEquals(other.id, App.activeProjectId(app))
        // The project line joins the name and the contractor with a middle dot.
        assertEquals("East Pier · Harbour Works", text(home, R.id.tvProjectName))
        // The switched-to project has no observations, so the recent list holds only the
        // empty-list message.
        assertEquals(app.getString(R.string.recent_empty), TestApp.visibleText(home.findViewById<View>(R.id.recentList)).single())
    }

    @Test fun recentListShowsTheThreeNewestAndOpensOne() {
        val p = demoProject()
        val base = System.currentTimeMillis()
        // Each one is created one second later than the one before, so the third is the newest of
        // all.
        val newest = (1..3).map { i ->
            Observation(projectId = p.id, itemNo = 10 + i, createdAt = base + i * 1000L, risk = "High Risk",
                observationText = "Finding number $i at the loading bay").also { store.addObservation(it) }
        }
        val home = ScreenSteps.demoHome()
        val list = home.findViewById<LinearLayout>(R.id.recentList)
        assertEquals(3, list.childCount)
        // The newest observation comes first in the list.
        assertEquals("Finding number 3 at the loading bay",
            list.getChildAt(0).findViewById<TextView>(R.id.tvRecentTitle).text.toString())
        assertEquals(app.getString(R.string.pill_open), list.getChildAt(0).findViewById<TextView>(R.id.tvRecentPill).text.toString())
        // The pinned colour is the bar colour shown for a High Risk observation.
        assertEquals(0xFFE8590C.toInt(), (list.getChildAt(0).findViewById<View>(R.id.barRecent).background as ColorDrawable).color)
        list.getChildAt(2).performClick()
        // The third row is the oldest of the three, i.e. the first one created, and its id travels
        // as the obs_id extra.
        assertEquals(newest[0].id, ScreenSteps.started(home, ObsDetailActivity::class.java).getStringExtra("obs_id"))
    }

    @Test fun searchFindsObservationsAndSectionsAndOpensThem() {
        val home = ScreenSteps.demoHome()
        val box = home.findViewById<EditText>(R.id.etSearch)
        // Typing runs the search, and the idle lets the results replace the home content.
        box.setText("housekeeping")
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, home.findViewById<View>(R.id.homeContent).visibility)
        val results = home.findViewById<LinearLayout>(R.id.searchResults)
        val obs = store.observations.single { it.observationText.contains("housekeeping") }
        val shown = TestApp.visibleText(results)
        // The observations group header is listed above the matching observation.
        assertTrue(shown.indexOf(app.getString(R.string.search_group_observations)) < shown.indexOf(obs.observationText))
        ScreenSteps.tapOn(home, obs.observationText)
        assertEquals(obs.id, ScreenSteps.started(home, ObsDetailActivity::class.java).getStringExtra("obs_id"))
        box.setText("calculators")
        ShadowLooper.idleMainLooper()
        ScreenSteps.tapOn(home, app.getString(R.string.tile_calculators))
        ScreenSteps.started(home, CalcListActivity::class.java)
        // A query that matches nothing leaves only the no-results line.
        box.setText("zzqx")
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(app.getString(R.string.search_no_results)), TestApp.visibleText(results))
        // Clearing the search brings the home content back and hides the results panel.
        ScreenSteps.click(home, R.id.btnClearSearch)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.homeContent).visibility)
        assertEquals(View.GONE, results.visibility)
    }

    @Test fun demoBannerSaysAiIsOffAndExitsToSignIn() {
        val home = ScreenSteps.demoHome()
        // In demo mode the hint line says no AI token is present.
        assertEquals(app.getString(R.string.hint_no_token), text(home, R.id.tvHint))
        TestApp.tap(home, app.getString(R.string.demo_banner))
        ScreenSteps.button(DialogInterface.BUTTON_POSITIVE)
        // Confirming turns demo mode off, closes Home and opens sign-in.
        assertFalse(DemoMode.isOn(app))
        assertTrue(home.isFinishing)
        ScreenSteps.started(home, SignInActivity::class.java)
        // The real store is untouched by the demo.
        assertTrue(store.projects.isEmpty())
    }

    @Test fun damagedStoreIsRecoveredFromItsBackupWithANotice() {
        val p = demoProject()
        // Reset so that the next Home reads the store from its files on disk.
        App.resetStore()
        val dir = File(app.filesDir, DemoMode.storeDirName())
        // A good copy is kept as data.json.bak, then data.json is overwritten with text that does
        // not parse.
        File(dir, "data.json").copyTo(File(dir, "data.json.bak"), overwrite = true)
        File(dir, "data.json").writeText("{ not json")
        val home = ScreenSteps.demoHome()
        // Loading falls back to the backup and says so in a toast.
        assertEquals(app.getString(R.string.store_recovered_backup), ScreenSteps.toast())
        assertEquals(p.name, store.projects.single().name)
        // The damaged file is kept aside.
        assertTrue(dir.list()!!.any { it.startsWith("data.json.corrupt-") })
        assertTrue(text(home, R.id.tvProjectName).startsWith(p.name))
    }

    @Test fun photoSharedIntoTheAppOpensTheGuidedReport() {
        demoProject()
        // The image bytes are never decoded; they only have to match byte for byte after the app
        // copies them.
        val shared = File(app.cacheDir, "site.jpg").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        // The share screen hands the shared stream on to Home, which opens the guided report with
        // a path to its own copy.
        val home = TestApp.follow(Intent(app, ShareActivity::class.java).setAction(Intent.ACTION_SEND)
            .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)))
        assertEquals(MainActivity::class.java, home.javaClass)
        // startedAmong finds the guided screen among the started intents, and follow then opens
        // it.
        val guided = TestApp.follow(ScreenSteps.startedAmong(GuidedActivity::class.java)!!)
        val path = guided.intent.getStringExtra("shared_photo_path")!!
        assertTrue(File(path).readBytes().contentEquals(shared.readBytes()))
    }

    @Test fun everyResumeAddsTheDueChecksAndArmsTheReminders() {
        demoProject()
        val home = ScreenSteps.demoHome()
        // The day's submission reminders are in the planner.
        assertTrue(store.plans.isNotEmpty())
        val alarms = shadowOf(home.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // One alarm per open plan that is still to remind, plus the daily sweep.
        assertTrue(alarms.any { shadowOf(it.operation).savedIntent.action == PlanReminder.ACTION_SWEEP })
    }
}
