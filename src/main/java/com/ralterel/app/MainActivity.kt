/*
 * Runs the home screen. onCreate first passes the sign-in, account and app-lock gates (demo mode
 * skips all three), then builds a home whose tiles, calendar cells and search rows are made in
 * code. If the build or a later refresh throws, it switches to a simpler fallback layout and sets
 * fallbackMode, which every home-only path then checks. onResume drives refresh(), which repaints
 * everything from the store and the active project, and starts a one-second main-looper tick for
 * the clock and slogan. Location, geocoding, weather and report building run on plain threads and
 * post back through runOnUiThread; finished reports are copied to the Library and shared through a
 * FileProvider URI.
 */
package com.ralterel.app

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Home screen. The v1.2 home is built defensively: if it cannot be built or
 * refreshed, the activity switches to the plain fallback layout instead.
 */
class MainActivity : BaseActivity() {

    /**
     * Assigned by buildTiles to the small alert dot on a tile whose incDot flag is set;
     * refreshHome shows it when the active project has any overdue observation and hides it
     * otherwise, including when there is no project.
     */
    private var incidentsDot: View? = null

    // Year/month of the slide-2 calendar page. -1 until the first bind.
    private var calYear = -1
    /**
     * bindCalendar seeds both fields from LocalDate.now() on its first call. calMonth then holds
     * monthValue, 1 for January through 12 for December. The prev/next buttons replace the pair
     * with the result of HomeSecondSlide, so rolling over a year boundary is left to that helper.
     */
    private var calMonth = -1
    // True once the home runs on the fallback layout.
    private var fallbackMode = false
    // Local epoch-day the bottom slogan was last shown for, so the clock tick
    // only re-picks it when the day rolls over. MIN = never shown.
    private var sloganDayShown = Long.MIN_VALUE

    // Live-location state (see startLiveLocation). liveLocality and the
    // geocoded coordinates are written by the reverse-geocode thread.
    private var liveListening = false
    /**
     * Latest fix written on the main thread by onLiveLocation. weatherFetchOnce prefers it over
     * the project's stored site coordinates, and renderWeatherStrip passes it to
     * SiteLocation.effectivePlace.
     */
    private var liveLat: Double? = null
    private var liveLng: Double? = null
    /**
     * The point that liveLocality was resolved for. onLiveLocation measures each new fix against
     * it to decide whether the place name is stale. It stays null until a geocode returns a
     * non-blank name.
     */
    private var geocodedLat: Double? = null
    private var geocodedLng: Double? = null
    /**
     * Blank until the first successful reverse geocode. renderInfoLine passes null instead of a
     * blank string, and a blank value always forces a new geocode on the next fix.
     */
    private var liveLocality = ""

    // Set while a geocode / weather thread is running; cleared in its finally.
    private val geocodeBusy = AtomicBoolean(false)
    /**
     * maybeFetchWeather claims this flag with compareAndSet(false, true). A call made while a
     * fetch is running returns at once instead of queueing, and the worker's finally block
     * releases the flag even when the fetch throws.
     */
    private val weatherBusy = AtomicBoolean(false)

    /**
     * Bound to the main looper, so clockTick repaints views on the UI thread with no extra
     * posting.
     */
    private val clockHandler = Handler(Looper.getMainLooper())
    /**
     * Repaints and then reposts itself 1,000 ms later, which gives an endless chain. onResume
     * removes any pending tick before posting a new one, so at most one chain runs; onPause
     * removes it so nothing ticks while the home is hidden.
     */
    private val clockTick = object : Runnable {
        override fun run() {
            paintClock()
            clockHandler.postDelayed(this, 1_000L)
        }
    }

    // Live user location for the site weather.
    private val liveListener = object : LocationListener {
        // Registered from onResume on the main thread without an explicit Looper, so fixes arrive
        // on the main looper. Each fix from GPS or network is handled the same way.
        override fun onLocationChanged(loc: Location) {
            onLiveLocation(loc.latitude, loc.longitude)
        }
        @Deprecated("Deprecated in API 29; implemented for minSdk 26")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
        // Provider on/off changes are ignored. A disabled provider just stops sending fixes, and
        // the last liveLat/liveLng stay in use.
        override fun onProviderEnabled(provider: String) = Unit
        override fun onProviderDisabled(provider: String) = Unit
    }

    // Ask for the notification permission at most once per process.
    private var notifAskedThisProcess = false
    /**
     * Request code passed with the POST_NOTIFICATIONS request made in onResume.
     */
    private val REQ_NOTIF_MAIN = 78

    /** The store could not be opened — say so plainly and name the error. */
    private fun storeFailed(e: Exception) {
        Log.e("RalteRel", "Store failed to open", e)
        // The error is logged on every call, but the dialog appears at most once per activity
        // instance. Several store reads in one refresh therefore produce one dialog, not a stack
        // of them.
        if (storeErrorShown) return
        storeErrorShown = true
        AlertDialog.Builder(this)
            .setTitle(R.string.store_error_title)
            .setMessage(getString(R.string.store_error_body, e.javaClass.simpleName, e.message ?: "no details"))
            .setPositiveButton(R.string.ok, null)
            .show()
    }
    /**
     * Per instance: a fresh MainActivity, such as the one started after a language change, can
     * show the dialog again.
     */
    private var storeErrorShown = false

    /** Asks before leaving demo mode; leaving returns to sign-in. */
    private fun confirmExitDemo() {
        // Leaving demo mode needs an explicit yes; cancel leaves the flag and the screen as they
        // are.
        AlertDialog.Builder(this)
            .setTitle(R.string.demo_exit_title)
            .setMessage(R.string.demo_exit_body)
            .setPositiveButton(R.string.demo_exit_yes) { _, _ ->
                DemoMode.setOn(this, false)
                // CLEAR_TASK with NEW_TASK empties the back stack, so Back from sign-in cannot
                // return to the demo home; finish() ends this instance as well.
                startActivity(Intent(this, SignInActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
                finish()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** The active project, or null (after reporting it) when the store can't be read. */
    private fun activeProjectOrNull(): Project? =
        try { App.activeProject(this) } catch (e: Exception) { storeFailed(e); null }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Everything below runs on each creation, including after a language switch restarts the
        // activity.
        super.onCreate(savedInstanceState)

        // Tell the user once when the store had to be restored from its backup.
        try {
            val s = App.store(this)
            // The flag is cleared on the store object before the toast is shown, so the notice
            // appears once for that recovered store, not on every onCreate.
            if (s.recoveredFromBackup) {
                s.recoveredFromBackup = false
                Toast.makeText(this, R.string.store_recovered_backup, Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            // A store failure here is only reported. The gates still run, and if the home then
            // fails to build, the catch further down opens the fallback.
            storeFailed(e)
        }

        // Sign-in gate. Demo mode skips all gates.
        AuthService.ensureInit(this)
        // Read once and reused by all three gates. In demo mode the home opens even without a
        // signed-in user, an account or an unlock.
        val demo = DemoMode.isOn(this)
        // Each gate starts its own screen, finishes this activity and returns, so no layout is set
        // and no home is built behind the gate screen.
        if (!demo && AuthService.needsSignIn()) {
            startActivity(Intent(this, SignInActivity::class.java))
            finish()
            return
        }

        // Account gate.
        if (!demo && !AccountSession.gatePassed) {
            startActivity(Intent(this, AccountGateActivity::class.java))
            finish()
            return
        }

        // App lock: gated on the effective lock flag and biometric availability.
        val ready = BiometricService.isReady(this)
        // AppLock.shouldGate receives the effective lock flag, a fixed true, biometric readiness,
        // the LockState unlocked flag and the time spent in the background measured at this
        // moment; its decision alone picks the lock screen.
        if (!demo && AppLock.shouldGate(
                App.biometricLockEffective(this, ready), true, ready,
                LockState.unlocked, LockState.backgroundMs(System.currentTimeMillis()),
            )
        ) {
            startActivity(Intent(this, LockActivity::class.java))
            finish()
            return
        }

        // The inflate, the home wiring and the shared-photo check share one try. A throw from any
        // of them, even after the layout is partly wired, replaces the screen with the fallback.
        try {
            setContentView(R.layout.activity_main)
            wireHome()
            // A photo shared into the app opens the guided flow.
            SharedPhotoInbox.peek(this)?.let { path ->
                startActivity(
                    Intent(this, GuidedActivity::class.java)
                        .putExtra("shared_photo_path", path)
                )
            }
        } catch (e: Exception) {
            // The v1.2 home could not be built. Do NOT let that take the app
            // down — open the safe fallback home instead.
            Log.e("RalteRel", "v1.2 home failed to build — fallback home", e)
            // showFallback sets fallbackMode, so the onResume that follows routes refresh() to
            // refreshFallback instead of the home paint.
            showFallback()
        }
    }

    /** The user's own slogans; empty when the store can't be read. */
    private fun sloganCustoms(): List<Pair<String, String>> =
        runCatching { App.store(this).customSloganPairs() }.getOrDefault(emptyList())

    /**
     * Picks the slogan for today from the preference pool plus the user's own pairs and records
     * which local day it was shown for, so the per-second check in repaintSloganIfDayRolled does
     * nothing until local midnight.
     */
    private fun paintSlogan() {
        findViewById<TextView?>(R.id.tvSafetySlogan)?.let { v ->
            v.text = SafetySlogans.forToday(App.prefs(this), sloganCustoms())
            v.isSelected = true   // start the marquee scroll (see HomeDetails.styleSlogan)
            HomeDetails.styleSlogan(v)
        }
        // The day is taken in the device's current zone. Changing the zone can move the day
        // boundary, and the next tick then re-picks.
        sloganDayShown = SafetySlogans.localEpochDay(
            System.currentTimeMillis(), ZoneId.systemDefault()
        )
    }

    /** Repaints the bottom slogan only when the local day has rolled over since it was last shown. */
    private fun repaintSloganIfDayRolled() {
        // resumeRepaint returns a pair of the new epoch day and the slogan text, or null when the
        // recorded day is still current. On null the view and sloganDayShown are left untouched.
        val picked = SafetySlogans.resumeRepaint(
            sloganDayShown,
            SafetySlogans.pool(App.prefs(this), sloganCustoms()),
            System.currentTimeMillis(), ZoneId.systemDefault()
        ) ?: return
        findViewById<TextView?>(R.id.tvSafetySlogan)?.let {
            it.text = picked.second
            it.isSelected = true   // restart the marquee with the new line
            HomeDetails.styleSlogan(it)
        }
        // Storing the new day stops the following ticks from repainting the same day again.
        sloganDayShown = picked.first
    }

    /**
     * Runs every second from clockTick and also from the 12h/24h toggle. The header clock is
     * formatted by HomeDetails, while the weather strip builds its own pattern: at 14:05, "HH:mm"
     * gives 14:05 and "hh:mm a" gives 02:05 plus the locale's PM marker.
     */
    private fun paintClock() {
        findViewById<TextView?>(R.id.tvHomeClock)?.text =
            HomeDetails.formatClock(System.currentTimeMillis(), App.clock24h(this))
        // Site-weather clock.
        val wxPattern = if (App.clock24h(this)) "HH:mm" else "hh:mm a"
        // A new SimpleDateFormat is made on each call, so no formatter is shared between calls.
        // The default locale decides the AM/PM text.
        findViewById<TextView?>(R.id.wxClockValue)?.text =
            SimpleDateFormat(wxPattern, Locale.getDefault()).format(Date())
        HomeDetails.paintDateLabels(this)
        // Because the slogan check runs on the clock tick, a home left open across midnight picks
        // the next day's slogan within about a second.
        repaintSloganIfDayRolled()
    }

    override fun onResume() {
        super.onResume()
        // Catches a day change that happened while the activity was paused, before the tick starts
        // again.
        repaintSloganIfDayRolled()
        // Removing before posting keeps a single tick chain even if onPause did not run in
        // between.
        clockHandler.removeCallbacks(clockTick)
        clockHandler.post(clockTick)
        // The submission-check gate runs inside runCatching, so a store that cannot be opened does
        // not stop the rest of onResume.
        runCatching { SubmissionChecksGate.ensure(this, App.store(this)) }
        // Repaints the home, or the fallback, from the current store. This is how edits made on
        // other screens appear after returning here.
        refresh()
        AccountService.recheckBlocked(this)
        DeviceService.recheckIfDue(this)
        SyncService.kick(this)
        PlanReminder.reschedule(this)
        // Ask for notifications once per process, and only when there are plans.
        if (!notifAskedThisProcess && !PlanReminder.notificationsAllowed(this)
            && runCatching { App.store(this).plans.isNotEmpty() }.getOrDefault(false)
        ) {
            // Set before the request because the system permission dialog pauses and resumes this
            // activity; without the flag that resume would ask again in a loop. The ask only
            // happens while the store holds at least one plan.
            notifAskedThisProcess = true
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIF_MAIN
            )
        }
        // Site weather: live location only if permission is already held.
        startLiveLocation()
        // startLiveLocation may already have started a fetch from a last-known fix; weatherBusy
        // then makes this second call return at once.
        maybeFetchWeather()
        ReturnToFolder.consumeIfReturning(this, null)
    }

    /**
     * Location updates and the tick stop before super.onPause, so no update or tick is delivered
     * to a paused home.
     */
    override fun onPause() {
        // The clock tick and live location only run while the home is visible.
        clockHandler.removeCallbacks(clockTick)
        // Unregisters the listener so GPS and network updates are not held while the home is
        // hidden.
        stopLiveLocation()
        super.onPause()
    }

    /**
     * Internal, so other classes in the module can ask the home to repaint. In fallback mode only
     * the fallback is painted.
     */
    internal fun refresh() {
        if (fallbackMode) { refreshFallback(); return }
        // The home paint and the search are independent; a search failure
        // must not take down the home.
        try {
            // The search sits in an inner try, so a search error is only logged; an error in
            // refreshHome itself goes to the outer catch.
            refreshHome()
            try { updateSearch() }
            catch (e: Exception) { Log.e("RalteRel", "Search refresh failed", e) }
        } catch (e: Exception) {
            // A refresh failure switches this instance to the fallback for the rest of its life,
            // because nothing sets fallbackMode back to false.
            Log.e("RalteRel", "v1.2 home failed to refresh — fallback home", e)
            // showFallback alone would leave the fallback's labels unfilled, so they are painted
            // straight away.
            showFallback(); refreshFallback()
        }
    }

    /**
     * Converts dp to pixels and truncates. At a density of 2.75, dp(9) is 24 (24.75 cut down) and
     * dp(1) is 2. Below a density of 1, dp(1) becomes 0, which is why the language pill's stroke
     * width is clamped.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    // ===== v1.2 home =====
    private fun wireHome() {
        // Demo mode: label it so nobody mistakes it for real data.
        if (DemoMode.isOn(this)) {
            // Never show demo with no project selected: adopt the first one.
            val s = App.store(this)
            // This call is not wrapped. A store failure here throws out of wireHome, and
            // onCreate's catch then opens the fallback.
            if (App.activeProject(this) == null) {
                // With no projects at all, the active project stays null and the home shows its
                // no-project state under the demo banner.
                s.projects.firstOrNull()?.let { App.setActiveProjectId(this, it.id) }
            }
            // The padding values are raw pixels, not dp(), so the banner's padding varies with
            // screen density.
            val banner = TextView(this).apply {
                text = getString(R.string.demo_banner); setTextColor(0xFFFFFFFF.toInt())
                setBackgroundColor(getColor(R.color.brand_green)); textSize = 13f
                gravity = Gravity.CENTER; setPadding(24, 14, 24, 14)
                setOnClickListener { confirmExitDemo() } // tap → Exit demo mode
            }
            // Inserted at index 0 of homeRoot, above everything else. The params -1 and -2 are
            // MATCH_PARENT width and WRAP_CONTENT height.
            findViewById<LinearLayout>(R.id.homeRoot).addView(
                banner, 0, ViewGroup.LayoutParams(-1, -2)
            )
        }

        // Re-tint the header chrome with the interface palette.
        val palette = ThemeManager.palette(this)
        // The header band and its text follow the palette, and refresh() does not repaint them. A
        // palette change reaches this screen the next time wireHome runs, on a new instance.
        applyInterfaceChrome(palette)
        findViewById<TextView>(R.id.tvProjectName).setTextColor(palette.onPrimarySub)
        findViewById<TextView>(R.id.tvInfoLine).setTextColor(palette.onPrimarySub)
        findViewById<TextView>(R.id.tvManpower).setTextColor(palette.primary)
        findViewById<TextView>(R.id.tvEditSlide).setTextColor(palette.primary)
        findViewById<TextView>(R.id.linkViewAll).setTextColor(palette.primary)
        findViewById<TextView>(R.id.tvSafeLabel).setTextColor(palette.primary)
        BottomNav.attach(this, 0)
        EdgeBar.attach(this)

        // Language switcher: globe + the current language code.
        findViewById<TextView>(R.id.btnLang).let {
            // The stored code is shown in upper case, so "en" reads "EN" after the globe.
            it.text = "\uD83C\uDF10 " + App.uiSettings(this).lang.uppercase()
            it.setOnClickListener { showLanguagePicker() }
        }

        // Header avatar: a ring in the header colour, initials on a primary circle.
        val avatarBox = findViewById<View>(R.id.avatarBox)
        // The avatar ring is drawn in the header text colour, so it stays visible on both light
        // and dark headers.
        avatarBox.background = ThemeManager.ring(this, palette.onHeader, 2)
        findViewById<TextView>(R.id.tvAvatarInitials).apply {
            setTextColor(0xFFFFFFFF.toInt())
            background = ThemeManager.circle(this@MainActivity, palette.primary)
        }
        // One listener is shared by the avatar circle and the column beside it, so a tap on either
        // opens the profile.
        val openProfile = View.OnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
        }
        avatarBox.setOnClickListener(openProfile)
        findViewById<View>(R.id.avatarCol).setOnClickListener(openProfile)

        // Hero actions
        findViewById<Button>(R.id.btnOpenObs).setOnClickListener { newObservation() }
        findViewById<Button>(R.id.btnNewProject).setOnClickListener {
            // An empty id opens a blank form instead of the active project.
            startActivity(Intent(this, ProjectEditActivity::class.java).putExtra(ProjectEditActivity.EXTRA_PROJECT_ID, ""))
        }
        // Shows the project picker; a pick sets the active id and repaints through refresh().
        findViewById<Button>(R.id.btnSwitchProject).setOnClickListener { switchProject() }

        // Bottom nav
        findViewById<View>(R.id.navStandards).setOnClickListener { openStandards() }
        // Home in the bottom bar repaints this screen instead of starting another copy of it.
        findViewById<View>(R.id.navHome).setOnClickListener { refresh() }

        // Info-strip cards
        findViewById<View>(R.id.kpiCard).setOnClickListener { openManhours() }
        // The plan card opens the planner whether or not a project is active.
        findViewById<View>(R.id.planCard).setOnClickListener {
            startActivity(Intent(this, PlannerActivity::class.java))
        }
        wireSecondSlide()

        findViewById<TextView>(R.id.linkViewAll).setOnClickListener { openRegister() }

        // The tile grid is cleared and rebuilt each time it is called, so calling it again never
        // duplicates tiles.
        buildTiles()
        buildSiteToolTiles()
        // HomeDetails wires its own parts of the home against this activity after the tiles exist.
        HomeDetails.wireHomeDetails(this)
        // Wired last, so the text watcher only fires once the panels it toggles are in place.
        wireSearch()
    }

    // ===== Header-bar destinations =====

    private fun openManhours() {
        // activeProjectOrNull reports a store failure itself, so this branch only has to tell the
        // user that no project exists.
        if (activeProjectOrNull() == null) { Toast.makeText(this, R.string.create_project_first, Toast.LENGTH_LONG).show() }
        else { startActivity(Intent(this, ManhoursActivity::class.java)) }
    }

    /**
     * Reads a boolean resource, so its value follows the resource qualifiers of the current
     * configuration. Wide layouts use longer LTI labels and larger calendar text.
     */
    private fun isWideHome() = resources.getBoolean(R.bool.is_wide)

    /** Slide-2 taps: the manpower tabs open Manhours, report status opens the
     *  register, Today opens the day dialog, and the calendar steps months. */
    private fun wireSecondSlide() {
        // All four manpower tabs lead to the same Manhours screen.
        findViewById<View>(R.id.tabCumulative).setOnClickListener { openManhours() }
        findViewById<View>(R.id.tabManpower).setOnClickListener { openManhours() }
        findViewById<View>(R.id.tabLti).setOnClickListener { openManhours() }
        findViewById<View>(R.id.tabEdit).setOnClickListener { openManhours() }

        findViewById<View>(R.id.tabReportStatus).setOnClickListener { openRegister() }

        // return@setOnClickListener leaves only this click handler when there is no active
        // project.
        findViewById<View>(R.id.tabToday).setOnClickListener {
            val pid = activeProjectOrNull()?.id ?: run {
                Toast.makeText(this, R.string.create_project_first, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            val s = App.store(this)
            // The dialog calls refresh() after it saves, so the manpower figures and calendar
            // update at once.
            ManpowerUi.showTodayDialog(this, s, pid) { refresh() }
        }

        // Calendar month stepping.
        findViewById<View>(R.id.btnCalPrev).setOnClickListener {
            // The pair from HomeSecondSlide replaces both fields before the redraw, so month and
            // year never disagree while the grid is being rebuilt.
            val (y, m) = HomeSecondSlide.prevMonth(calYear, calMonth)
            calYear = y; calMonth = m; bindCalendar()
        }
        findViewById<View>(R.id.btnCalNext).setOnClickListener {
            val (y, m) = HomeSecondSlide.nextMonth(calYear, calMonth)
            calYear = y; calMonth = m; bindCalendar()
        }
    }

    // Calendar cells are built in code with equal-weight specs so the columns fill the card.
    private fun cellLayoutParams() = GridLayout.LayoutParams(
        GridLayout.spec(GridLayout.UNDEFINED, 1, 1f),
        GridLayout.spec(GridLayout.UNDEFINED, 1, 1f)
    )

    /** Renders the current calendar page: today in orange, Fridays in pink. */
    private fun bindCalendar() {
        // Read on every bind, so a page left open past midnight moves the today highlight on the
        // next refresh.
        val today = LocalDate.now()
        // Only the first call jumps to the current month. Later binds keep whatever month the user
        // stepped to.
        if (calYear < 0) { calYear = today.year; calMonth = today.monthValue }
        // Without a grid in this layout the labels are not touched either, and the method just
        // returns.
        val grid = findViewById<GridLayout?>(R.id.calGrid) ?: return
        findViewById<TextView>(R.id.calMonthLabel).text =
            HomeSecondSlide.monthTitle(calYear, calMonth)
        // The grid is cleared and refilled with the weekday header row first and then the day
        // cells, each with an equal-weight spec so the columns split the card evenly.
        grid.removeAllViews()
        HomeSecondSlide.weekdayHeaders().forEach { letter ->
            grid.addView(TextView(this).apply {
                text = letter
                gravity = Gravity.CENTER
                setTextColor(getColor(R.color.text_secondary))
                textSize = 7f
                typeface = Typeface.DEFAULT_BOLD
                layoutParams = cellLayoutParams()
            })
        }
        HomeSecondSlide.monthGrid(calYear, calMonth, today).forEach { cell ->
            val tv = TextView(this).apply {
                // Days outside the month are still added, as blank cells, so the following days
                // stay under the right weekday column.
                text = if (cell.inMonth) cell.day.toString() else ""
                gravity = Gravity.CENTER
                textSize = if (isWideHome()) 8f else 6f
                setPadding(0, dp(1), 0, dp(1))
                layoutParams = cellLayoutParams()
            }
            when {
                !cell.inMonth -> tv.setTextColor(getColor(R.color.text_secondary))
                cell.isToday -> {
                    tv.setTextColor(0xFFFFFFFF.toInt())
                    tv.typeface = Typeface.DEFAULT_BOLD
                    tv.background = GradientDrawable().apply {
                        setColor(getColor(R.color.safety_orange))
                        cornerRadius = dp(8).toFloat()
                    }
                }
                cell.isFriday -> {
                    tv.setTextColor(getColor(R.color.friday_pink))
                    tv.typeface = Typeface.DEFAULT_BOLD
                }
                else -> tv.setTextColor(getColor(R.color.text_primary))
            }
            // Only days of the shown month open an entry. The cell's date string is what
            // openDayEntry compares against stored entries.
            if (cell.inMonth) tv.setOnClickListener { openDayEntry(cell.date) }
            grid.addView(tv)
        }
    }

    /** Day-cell tap: that date's manpower entry, or a new one when none exists. */
    private fun openDayEntry(date: String) {
        // No active project means no entry can be stored, so the tap only shows a toast.
        val pid = activeProjectOrNull()?.id ?: run {
            Toast.makeText(this, R.string.create_project_first, Toast.LENGTH_LONG).show()
            return
        }
        val s = App.store(this)
        // The entry is matched by exact date string. When none matches, null is passed and the
        // dialog starts a new entry for that date.
        val existing = s.manpowerOf(pid).firstOrNull { it.date == date }
        ManpowerUi.showEntryDialog(this, s, pid, existing, date) { refresh() }
    }

    /** Status bar segments weighted by the open / closed / overdue shares. */
    private fun paintStatusBar(open: Int, closed: Int, overdue: Int) {
        // Each share becomes a LinearLayout weight, so the three segments split the bar in
        // proportion to what statusShares returns.
        val (wo, wc, wd) = HomeSecondSlide.statusShares(open, closed, overdue)
        paintSeg(R.id.segOpen, wo, R.color.status_open)
        paintSeg(R.id.segClosed, wc, R.color.status_closed)
        paintSeg(R.id.segOverdue, wd, R.color.critical_red)
    }

    /**
     * Silently does nothing when the segment view is absent from the current layout.
     */
    private fun paintSeg(id: Int, weight: Float, colorRes: Int) {
        val v = findViewById<View?>(id) ?: return
        v.setBackgroundColor(getColor(colorRes))
        // The segment must be a child of a LinearLayout. The cast throws otherwise, and refresh()
        // then turns that into the fallback home.
        val lp = v.layoutParams as LinearLayout.LayoutParams
        lp.weight = weight
        // Assigning layoutParams again is what makes the view re-measure with the new weight;
        // changing the weight field alone would not relayout it.
        v.layoutParams = lp
    }

    // ===== Flows =====

    private fun newObservation() {
        // With no project, the user is sent straight to the project editor after the toast. Unlike
        // the New Project button, no id extra is passed here.
        if (activeProjectOrNull() == null) {
            Toast.makeText(this, R.string.create_project_first, Toast.LENGTH_LONG).show()
            startActivity(Intent(this, ProjectEditActivity::class.java))
        } else startActivity(Intent(this, ObsEditActivity::class.java))
    }

    /**
     * The register is tied to the active project, so it only opens when one exists.
     */
    private fun openRegister() {
        if (activeProjectOrNull() == null) { Toast.makeText(this, R.string.create_project_first, Toast.LENGTH_LONG).show() }
        else startActivity(Intent(this, ObsListActivity::class.java))
    }

    private fun showLanguagePicker() {
        val settings = App.uiSettings(this)
        val langs = I18n.LANGS
        // indexOf gives -1 when the saved language is not in LANGS. coerceAtLeast(0) then
        // pre-checks the first language instead of leaving nothing checked.
        val names = langs.map { I18n.langName(it) }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.set_lang_label)
            .setSingleChoiceItems(names, langs.indexOf(settings.lang).coerceAtLeast(0)) { dialog, which ->
                val chosen = langs[which]
                dialog.dismiss()
                // Picking the current language just closes the dialog with no restart.
                if (chosen != settings.lang) {
                    // The setting is saved before the restart, so the new activity reads the new
                    // language.
                    App.setUiSettings(this, settings.copy(lang = chosen))
                    // Clearing the task rebuilds every screen, so none keeps strings in the old
                    // language.
                    startActivity(Intent(this, MainActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
                    finish()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * A missing STANDARDS entry gives null, which openHouseDest ignores.
     */
    private fun openStandards() { openHouseDest(HouseRoutes.TILE_DEST["STANDARDS"]) }

    /** Copies a generated report into the report Library and records it with the
     *  counts of the observations it was built from. A failure is only logged. */
    private fun librarySave(
        project: Project, srcFile: File, reportType: String, formatName: String,
        ext: String, from: List<Observation> = App.store(this).observationsOf(project.id),
    ) {
        // Called on the UI thread after a report has been built. Any error inside is logged and
        // never reaches the user or stops the share that follows.
        try {
            val s = App.store(this)
            // The Library name combines the report type, project name, a timestamp from the
            // current time and the extension.
            val disp = ReportFiles.displayName(reportType, project.name, ReportFiles.stampOf(System.currentTimeMillis()), ext)
            // The cache file is copied into the store's folder for this report type under the
            // display name. The record keeps the copy's actual file name.
            val savedFile = ReportFiles.copyInto(srcFile, s.reportDirFor(reportType), disp)
            // countsOf returns total, open and closed in that order. The default list is all of
            // the project's observations, but generateFormat passes only the tagged inputs, so the
            // counts match what that report contains.
            val (total, open, closed) = FinishLogic.countsOf(from)
            s.addReport(
                GeneratedReport(
                    projectId = project.id, reportType = reportType, formatName = formatName,
                    fileName = savedFile.name, openCount = open, closedCount = closed, totalCount = total,
                )
            )
        } catch (e: Exception) {
            // The share already succeeded — log so the failure is findable.
            Log.e("RalteRel", "Library save failed", e)
        }
    }

    /**
     * Section and Hub carry data and are matched by type; the other destinations are single
     * objects matched by equality. null, or any destination not listed, does nothing.
     */
    private fun openHouseDest(dest: HouseRoutes.Dest?) {
        when (dest) {
            is HouseRoutes.Dest.Section -> startActivity(Intent(this, StudioFormActivity::class.java).putExtra("form_studio", "report").putExtra("form_category_id", dest.formatId))
            is HouseRoutes.Dest.Hub -> startActivity(Intent(this, ReportStudioActivity::class.java))
            HouseRoutes.Dest.HouseHub -> startActivity(Intent(this, DocumentStudioActivity::class.java))
            HouseRoutes.Dest.CvBuilder -> startActivity(Intent(this, CvActivity::class.java))
            HouseRoutes.Dest.Standards -> startActivity(Intent(this, StandardsActivity::class.java))
            HouseRoutes.Dest.Presentations -> startActivity(Intent(this, StudioFormActivity::class.java)
                .putExtra("form_studio", "report")
                .putExtra("form_category_id", "PRESENTATIONS"))
            else -> {}
        }
    }

    // Opens a side-panel module through the shared AppMenu.
    private fun openModule(title: String, blurb: String, settingsAction: Boolean = false) =
        AppMenu.openModule(this, title, blurb, settingsAction)

    /** Re-tint the header band (a gradient for some interfaces) + header text + the
     *  language button. Re-set on every paint so a theme switch recolours live. */
    private fun applyInterfaceChrome(palette: Palette) {
        // Four named interfaces get a fixed two- or three-colour gradient; every other value,
        // including an unknown one, uses the palette's plain header colour.
        val iface = App.uiSettings(this).iface
        val band = findViewById<View>(R.id.headerBand)
        when (iface) {
            "emerald" -> band.background = interfaceGradient(0xFF065F46.toInt(), 0xFF059669.toInt())
            "sunset" -> band.background = interfaceGradient(0xFFC2410C.toInt(), 0xFFEA580C.toInt(), 0xFFDB2777.toInt())
            "ocean" -> band.background = interfaceGradient(0xFF0B3D66.toInt(), 0xFF0E7490.toInt())
            "royal" -> band.background = interfaceGradient(0xFF3730A3.toInt(), 0xFF6D28D9.toInt(), 0xFF4F46E5.toInt())
            else    -> band.setBackgroundColor(palette.headerBg)
        }
        // These lookups are nullable, so a layout that lacks one of these views is skipped instead
        // of crashing.
        findViewById<TextView?>(R.id.tvAppTitle)?.setTextColor(palette.onHeader)
        findViewById<TextView?>(R.id.tvAvatarName)?.setTextColor(palette.onHeader)
        findViewById<TextView?>(R.id.tvAvatarDesignation)?.setTextColor(palette.onPrimarySub)
        findViewById<TextView?>(R.id.tvAvatarCompany)?.setTextColor(palette.onPrimarySub)
        // The bell is tinted only if the view really is an ImageView; anything else is left as it
        // is.
        val bell = findViewById<View?>(R.id.ivBell) as? ImageView
        bell?.setColorFilter(palette.onHeader)
        findViewById<TextView?>(R.id.btnLang)?.apply {
            setTextColor(palette.onHeader)
            // Header-coloured pill stroke so it shows on light and dark headers.
            background = GradientDrawable().apply {
                // The fill is fully transparent, so only the stroke outlines the button.
                setColor(0x00000000); cornerRadius = dp(20).toFloat()
                // dp(1) can round down to 0 on low-density screens, so the stroke is kept at least
                // one pixel wide.
                setStroke(dp(1).coerceAtLeast(1), palette.onHeader)
            }
            setPadding(dp(10), dp(3), dp(10), dp(3))
        }
    }

    /**
     * The colours are spread evenly from left to right, whether two or three are given.
     */
    private fun interfaceGradient(vararg colors: Int) =
        GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors)

    /**
     * Builds the home tile grid in code: two tiles per row, with a wide tile
     * (Observations) taking a whole row.
     */
    private fun buildTiles() {
        // Clears and refills the tile grid, so a repeat call gives the same set of tiles.
        val grid = findViewById<GridLayout>(R.id.gridTiles)
        grid.removeAllViews()
        grid.columnCount = 2
        // Local to this method. ask, incDot, wide and obsSub choose the layout and the corner
        // marker for each tile, and onClick is the tile's action.
        data class Tile(
            val icon: Int, val name: String, val sub: String,
            val ask: Boolean = false, val incDot: Boolean = false, val wide: Boolean = false,
            val obsSub: Boolean = false,
            val onClick: () -> Unit,
        )
        // Order matters: the wide tile goes first and takes row 0, then the other tiles fill two
        // per row.
        val tiles = listOf(
            Tile(R.drawable.art_observations, getString(R.string.menu_observations), "",
                wide = true, onClick = { openRegister() }),
            Tile(R.drawable.art_documents, getString(R.string.studio_document_title), getString(R.string.studio_document_sub),
                onClick = { startActivity(Intent(this, DocumentStudioActivity::class.java)) }),
            Tile(R.drawable.art_reports, getString(R.string.studio_report_title), getString(R.string.studio_report_sub),
                onClick = { startActivity(Intent(this, ReportStudioActivity::class.java)) }),
            Tile(R.drawable.art_doc_green, getString(R.string.tile_documents_box),
                getString(R.string.tile_documents_box_sub),
                onClick = { startActivity(Intent(this, DocumentsHubActivity::class.java)) }),
            Tile(R.drawable.art_doc_orange, getString(R.string.sup_title),
                getString(R.string.sup_sub),
                onClick = { startActivity(Intent(this, SupportHubActivity::class.java)) }),
            Tile(R.drawable.art_standards, getString(R.string.knowledge_corner_title),
                getString(R.string.knowledge_corner_sub),
                onClick = { startActivity(Intent(this, KnowledgeCornerActivity::class.java)) }),
            Tile(R.drawable.art_assistant, getString(R.string.plan_title),
                getString(R.string.plan_tile_sub),
                onClick = { startActivity(Intent(this, PlannerActivity::class.java)) }),
            Tile(R.drawable.art_companion, getString(R.string.comp_title),
                getString(R.string.comp_tile_sub),
                onClick = { startActivity(Intent(this, CompanionActivity::class.java)) }),
            Tile(R.drawable.art_calculators, getString(R.string.tile_calculators),
                getString(R.string.tile_calculators_sub),
                onClick = { startActivity(Intent(this, CalcListActivity::class.java)) }),
        )
        // Tracks the next free cell while tiles are placed.
        var col = 0
        var row = 0
        for (t in tiles) {
            val card = FrameLayout(this).apply {
                background = getDrawable(R.drawable.bg_tile)
                isClickable = true; isFocusable = true; setOnClickListener { t.onClick() }
            }
            val inner = LinearLayout(this).apply {
                // A wide tile puts its icon and text side by side; a regular tile stacks them
                // vertically.
                orientation = if (t.wide) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
                gravity = if (t.wide) Gravity.CENTER_VERTICAL else Gravity.CENTER_HORIZONTAL
                // Padding is left, top, right, bottom: 10/9/10/9 dp for a wide tile and 6/12/6/12
                // dp otherwise.
                setPadding(if (t.wide) dp(10) else dp(6), if (t.wide) dp(9) else dp(12), if (t.wide) dp(10) else dp(6), if (t.wide) dp(9) else dp(12))
            }
            inner.addView(ImageView(this).apply {
                setImageResource(t.icon)
                // The wide tile uses a smaller 44 dp icon because its text sits beside the icon,
                // not under it.
                layoutParams = if (t.wide) LinearLayout.LayoutParams(dp(44), dp(44))
                               else LinearLayout.LayoutParams(dp(54), dp(54))
            })
            // Text stack: beside the icon on the wide tile, centred below it otherwise.
            val text = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // Zero width with weight 1 makes the text take all the space left beside the icon,
                // so long labels wrap before reaching the chevron.
                if (t.wide) layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                            .apply { marginStart = dp(9) }
                else {
                    gravity = Gravity.CENTER_HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        .apply { topMargin = dp(6) }
                }
            }
            text.addView(TextView(this).apply {
                this.text = t.name
                if (!t.wide) { textAlignment = View.TEXT_ALIGNMENT_CENTER; gravity = Gravity.CENTER }
                textSize = 14f; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                setTextColor(getColor(R.color.text_primary))
            })
            val subView = TextView(this).apply {
                this.text = t.sub
                if (!t.wide) { textAlignment = View.TEXT_ALIGNMENT_CENTER; gravity = Gravity.CENTER }
                textSize = 10f; setTextColor(getColor(R.color.text_secondary))
            }
            text.addView(subView)
            inner.addView(text)
            card.addView(inner)
            // Corner affordances: ASK badge, chevron on the wide tile, alert dot.
            if (t.ask) {
                val badge = TextView(this).apply {
                    this.text = getString(R.string.ask_badge); textSize = 9f
                    typeface = Typeface.DEFAULT_BOLD; setTextColor(0xFF44640A.toInt())
                    background = getDrawable(R.drawable.bg_badge_lime)
                    setPadding(dp(6), dp(2), dp(6), dp(2))
                }
                card.addView(badge, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END
                ).apply { topMargin = dp(8); marginEnd = dp(8) })
            } else if (t.wide) {
                card.addView(ImageView(this).apply {
                    setImageResource(R.drawable.ic_chev)
                }, FrameLayout.LayoutParams(
                    dp(16), dp(16), Gravity.CENTER_VERTICAL or Gravity.END
                ).apply { marginEnd = dp(12) })
            } else if (t.incDot) {
                val dot = View(this).apply {
                    background = getDrawable(R.drawable.bg_dot_orange); visibility = View.GONE
                }
                // Only the last tile with incDot is kept in the field, so refreshHome toggles that
                // one dot.
                incidentsDot = dot
                card.addView(dot, FrameLayout.LayoutParams(dp(8), dp(8), Gravity.TOP or Gravity.END)
                    .apply { topMargin = dp(9); marginEnd = dp(9) })
            }
            // Keeps the sub-label of the observations summary tile so refreshHome can rewrite it
            // without searching the grid again.
            if (t.obsSub) obsTileSub = subView
            // Zero width with weight 1f and FILL makes each column take an equal share of the grid
            // width.
            val lp = GridLayout.LayoutParams().apply {
                height = ViewGroup.LayoutParams.WRAP_CONTENT; width = 0; setMargins(dp(4), dp(4), dp(4), dp(4))
                // A wide tile spans both columns from column 0 of its row.
                if (t.wide) { columnSpec = GridLayout.spec(0, 2, GridLayout.FILL, 1f); rowSpec = GridLayout.spec(row) }
                else { columnSpec = GridLayout.spec(col, 1, GridLayout.FILL, 1f); rowSpec = GridLayout.spec(row) }
            }
            grid.addView(card, lp)
            // Placement trace: the wide tile takes row 0 and resets to row 1, col 0. The eight
            // regular tiles then fill rows 1 to 4, two per row, moving to the next row each time
            // col reaches 2.
            if (t.wide) { row++; col = 0 } else { if (++col == 2) { row++; col = 0 } }
        }
    }

    /**
     * Written by buildTiles and read by refreshHome; stays null when no tile is flagged for it,
     * and the safe calls then do nothing.
     */
    private var obsTileSub: TextView? = null

    /** One Site Tools grid cell. [art] is full-colour tile art (no tint). */
    private class ToolTile(
        @DrawableRes val art: Int,
        val name: String, val sub: String, val onClick: () -> Unit,
    )

    /** Builds the Site Tools 2-up grid (Site Tools + Measuring Devices). */
    private fun buildSiteToolTiles() {
        /**
         * Rebuilt from scratch like the main tile grid.
         */
        val grid = findViewById<GridLayout>(R.id.gridSiteTools)
        grid.removeAllViews()
        grid.columnCount = 2
        /**
         * The two tools fill row 0, side by side.
         */
        val tiles = listOf(
            ToolTile(R.drawable.art_wind, getString(R.string.site_tools),
                getString(R.string.site_tools_sub), { startActivity(Intent(this, SiteToolsActivity::class.java)) }),
            ToolTile(R.drawable.art_devices, getString(R.string.tool_title),
                getString(R.string.tool_row_sub), { startActivity(Intent(this, ToolListActivity::class.java)) }),
        )
        var col = 0
        var row = 0
        for (t in tiles) {
            val card = FrameLayout(this).apply {
                background = getDrawable(R.drawable.bg_tile)
                isClickable = true; isFocusable = true; setOnClickListener { t.onClick() }
            }
            val inner = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(6), dp(12), dp(6), dp(12))
            }
            inner.addView(ImageView(this).apply {
                setImageResource(t.art)
                layoutParams = LinearLayout.LayoutParams(dp(54), dp(54))
            })
            val nameView = TextView(this).apply {
                text = t.name; textAlignment = View.TEXT_ALIGNMENT_CENTER; gravity = Gravity.CENTER
                textSize = 14f; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                setTextColor(getColor(R.color.text_primary))
            }
            val subView = TextView(this).apply {
                text = t.sub; textAlignment = View.TEXT_ALIGNMENT_CENTER; gravity = Gravity.CENTER
                textSize = 10f; setTextColor(getColor(R.color.text_secondary))
            }
            val stack = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = dp(6) }
            }
            stack.addView(nameView)
            stack.addView(subView)
            inner.addView(stack)
            card.addView(inner)
            val lp = GridLayout.LayoutParams().apply {
                height = ViewGroup.LayoutParams.WRAP_CONTENT; width = 0; setMargins(dp(4), dp(4), dp(4), dp(4))
                columnSpec = GridLayout.spec(col, 1, GridLayout.FILL, 1f)
                rowSpec = GridLayout.spec(row)
            }
            grid.addView(card, lp)
            // Moves to a new row after every second tile.
            if (++col == 2) { row++; col = 0 }
        }
    }

    // ===== Home search =====

    private var searchLogged = false   // one usage event per session, not per keystroke

    /** Wire the home search box and its clear button. */
    private fun wireSearch() {
        // The search is optional per layout: with no search box nothing is wired.
        val input = findViewById<EditText?>(R.id.etSearch) ?: return
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(cs: CharSequence?, a: Int, b: Int, c: Int) {}
            // Runs the full search on every change of the text, including deletions.
            override fun onTextChanged(cs: CharSequence?, a: Int, b: Int, c: Int) {
                // Log once that search was used (not what was searched).
                if (!searchLogged && !cs.isNullOrBlank()) {
                    searchLogged = true
                    AccountService.log(this@MainActivity, "search_used")
                }
                updateSearch()
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        findViewById<View?>(R.id.btnClearSearch)?.setOnClickListener {
            // Clearing the box goes through the watcher, so the home is restored by the same path
            // as deleting the text by hand.
            input.setText("")   // fires the watcher, which resets the list
        }
    }

    /** Stable key → destination label for every quick-search section. Built at
     *  search time so labels follow the active language. */
    private fun searchSectionNames(): Map<String, String> = buildMap {
        // Built fresh on every search, so labels follow the current language. Several keys share
        // one label, for example reports, report_studio and house_formats.
        put("observations", getString(R.string.menu_observations))
        put("inspections", getString(R.string.tile_inspections))
        put("incidents", getString(R.string.tile_incidents))
        put("drills", getString(R.string.tile_drills))
        put("campaigns", getString(R.string.tile_campaigns))
        put("presentations", getString(R.string.tile_presentations))
        put("documents", getString(R.string.studio_document_title))
        put("reports", getString(R.string.studio_report_title))
        put("report_studio", getString(R.string.studio_report_title))
        put("document_studio", getString(R.string.studio_document_title))
        put("document_vault", getString(R.string.studio_vault_title))
        put("generate_reports", getString(R.string.gen_reports_title))
        put("report_library", getString(R.string.lib_title))
        put("documents_box", getString(R.string.docbox_title))
        put("supporting_attachments", getString(R.string.sup_title))
        put("pdf_editor", getString(R.string.doc_open_pdf_editor))
        put("scanner", getString(R.string.doc_scan))
        put("knowledge_corner", getString(R.string.knowledge_corner_title))
        put("crane_rigging", getString(R.string.know_crane_title))
        put("fire_watch", getString(R.string.know_fire_title))
        put("confined_space", getString(R.string.know_confined_title))
        put("scaffold_books", getString(R.string.know_books_btn))
        put("weekly_hse_report", getString(R.string.folder_weekly_hse))
        put("monthly_stats_report", getString(R.string.folder_monthly_stats))
        put("monthly_planner", getString(R.string.folder_monthly_planner))
        put("scaffolding", getString(R.string.tile_scaffolding))
        put("standards", getString(R.string.tile_standards))
        put("calculators", getString(R.string.tile_calculators))
        put("site_tools", getString(R.string.site_tools))
        put("cv_builder", getString(R.string.search_dest_cv))
        put("profile", getString(R.string.profile_title))
        put("manhours", getString(R.string.menu_manhours_log))
        put("docgen", getString(R.string.search_dest_docgen))
        put("settings", getString(R.string.menu_settings))
        put("guided", getString(R.string.menu_guided))
        put("investigation", getString(R.string.menu_investigation))
        put("house_formats", getString(R.string.studio_report_title))
        put("planner", getString(R.string.plan_title))
        put("companion", getString(R.string.comp_title))
        put("wind", getString(R.string.menu_live_wind))
        put("lux", getString(R.string.menu_lux_meter))
        put("scaffold_height", getString(R.string.menu_scaffold_height))
        put("excavation_depth", getString(R.string.menu_excavation_depth))
        put("scaffold_check", getString(R.string.menu_scaffold_check))
        put("noise", getString(R.string.menu_noise_meter))
        put("lifting_calculator", getString(R.string.menu_lifting_calculator))
        put("about", getString(R.string.menu_about))
        // Document-type keys come from HomeSearch.docKey. If a generated key matched a fixed key
        // above, buildMap keeps the later value.
        put(HomeSearch.docKey("RAMS"), getString(R.string.doc_rams))
        put(HomeSearch.docKey("JSA"), getString(R.string.doc_jsa))
        put(HomeSearch.docKey("TBT"), getString(R.string.doc_tbt))
        put(HomeSearch.docKey("Plans"), getString(R.string.doc_plans))
        put(HomeSearch.docKey("Procedures"), getString(R.string.doc_procedures))
        put(HomeSearch.docKey("Inductions"), getString(R.string.doc_inductions))
        put(HomeSearch.docKey("Trainings"), getString(R.string.doc_trainings))
        // A format that HouseFormats cannot find by id is listed under its raw id.
        for (id in HouseRoutes.MENU_FORMAT_IDS) {
            put(HomeSearch.hfKey(id), HouseFormats.byId(id)?.title ?: id)
        }
    }

    /** Type label on a report/document row. CV documents use the CV Builder's label. */
    private fun searchTypeLabel(r: GeneratedReport): String = when {
        // CV documents use the CV Builder label. Other document types take their label from
        // DocTypes, and any report type besides DOCUMENT, LEADERSHIP and PDF is labelled as a
        // scorecard.
        r.reportType == "DOCUMENT" -> if (r.docType == "CV") getString(R.string.search_dest_cv) else DocTypes.info(r.docType).label
        r.reportType == "LEADERSHIP" -> getString(R.string.rt_leadership)
        r.reportType == "PDF" -> getString(R.string.pdf_register_label)
        else -> getString(R.string.rt_scorecard)
    }

    /** Runs the home search and shows the hits in place of the home content.
     *  An empty query shows the home normally. */
    private fun updateSearch() {
        // The fallback layout has no search views, so the search is skipped there.
        if (fallbackMode) return
        val input = findViewById<EditText?>(R.id.etSearch) ?: return
        val panel = findViewById<LinearLayout?>(R.id.searchResults) ?: return
        val main = findViewById<View?>(R.id.homeContent) ?: return
        val q = input.text?.toString().orEmpty()
        // The clear button appears for any non-empty text, but whitespace-only text still counts
        // as blank below. Typing two spaces shows the clear button while the home stays visible.
        findViewById<View?>(R.id.btnClearSearch)?.visibility = if (q.isEmpty()) View.GONE else View.VISIBLE
        if (q.isBlank()) {
            panel.visibility = View.GONE
            main.visibility = View.VISIBLE
            return
        }
        // Reports are split into non-document and document lists, and project names are looked up
        // through a map built once per search, not once per hit.
        val hits = try {
            val s = App.store(this)
            val projectNames = s.projects.associate { it.id to it.name }
            HomeSearch.search(
                q, searchSectionNames(),
                s.reports.filter { it.reportType != "DOCUMENT" },
                s.reports.filter { it.reportType == "DOCUMENT" },
                s.observations,
                { pid -> projectNames[pid].orEmpty() },
                { r -> searchTypeLabel(r) }
            )
        } catch (e: Exception) {
            // A failed search shows the no-results message and still hides the home, so the screen
            // reflects the query instead of jumping back to the home content.
            Log.e("RalteRel", "Home search failed", e)
            emptyList()
        }
        renderSearchHits(panel, hits)
        // The result panel and the home content are never shown at the same time.
        panel.visibility = View.VISIBLE
        main.visibility = View.GONE
    }

    /** Paint the grouped result list into the search panel. */
    private fun renderSearchHits(panel: LinearLayout, hits: List<HomeSearch.Hit>) {
        // The panel is cleared on each query, so results never pile up between keystrokes.
        panel.removeAllViews()
        if (hits.isEmpty()) {
            panel.addView(TextView(this).apply {
                text = getString(R.string.search_no_results)
                setTextColor(getColor(R.color.text_secondary)); textSize = 13f
                setPadding(dp(4), dp(10), dp(4), dp(10))
            })
            return
        }
        // A header is written whenever the group changes from one hit to the next. Hits must
        // arrive grouped; a group that reappears later in the list gets a second header.
        var lastGroup = ""
        for (hit in hits) {
            if (hit.group != lastGroup) {
                lastGroup = hit.group
                panel.addView(TextView(this).apply {
                    // Any group name besides the three known ones is headed as sections.
                    text = when (hit.group) {
                        "OBSERVATIONS" -> getString(R.string.search_group_observations)
                        "REPORTS" -> getString(R.string.search_group_reports)
                        "DOCUMENTS" -> getString(R.string.search_group_documents)
                        else -> getString(R.string.search_group_sections)
                    }
                    letterSpacing = 0.14f
                    setTextColor(getColor(R.color.text_secondary)); textSize = 11f
                    typeface = Typeface.DEFAULT_BOLD
                    setPadding(dp(4), dp(12), dp(4), dp(6))
                })
            }
            panel.addView(searchRow(hit))
        }
    }

    /** One tappable row: title + dim context beneath. */
    private fun searchRow(hit: HomeSearch.Hit): View {
        // Every row uses the tile background and opens its hit when tapped.
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = getDrawable(R.drawable.bg_tile)
            isClickable = true; isFocusable = true
            setPadding(dp(12), dp(9), dp(12), dp(9))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(6) }
            setOnClickListener { openSearchHit(hit) }
        }
        row.addView(TextView(this).apply {
            text = hit.title
            textSize = 14f; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setTextColor(getColor(R.color.text_primary))
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END
        })
        // The context line is left out when blank, so single-line rows have no empty gap.
        if (hit.sub.isNotBlank()) {
            row.addView(TextView(this).apply {
                text = hit.sub; textSize = 11f
                setTextColor(getColor(R.color.text_secondary))
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            })
        }
        return row
    }

    /** Open what a hit points at. Report/document hits resolve the id against
     *  the store; documents open in the in-app viewer, reports in their viewer
     *  app; anything deleted since is skipped. */
    private fun openSearchHit(hit: HomeSearch.Hit) {
        // Only SECTIONS, OBSERVATIONS, REPORTS and DOCUMENTS are handled; a hit from any other
        // group does nothing when tapped.
        when (hit.group) {
            "SECTIONS" -> openSection(hit.key)
            "OBSERVATIONS" -> startActivity(
                Intent(this, ObsDetailActivity::class.java)
                    .putExtra("obs_id", hit.key)
            )
            "REPORTS", "DOCUMENTS" -> {
                // A store failure is reported and the tap is dropped.
                val s = try { App.store(this) } catch (e: Exception) { storeFailed(e); return }
                // A hit whose record has been deleted since the search ran is ignored without a
                // message.
                val r = s.reports.firstOrNull { it.id == hit.key } ?: return
                if (r.reportType == "DOCUMENT") {
                    startActivity(Intent(this, DocumentViewerActivity::class.java)
                        .putExtra("docview_report_id", r.id))
                } else {
                    // A non-document report opens from its stored file; when the file is gone the
                    // user gets a failure toast instead.
                    val f = s.reportFile(r)
                    if (f.exists()) ReportActions.open(this, f)
                    else Toast.makeText(this, getString(R.string.report_failed, "file missing"), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * The section string chooses which part of the knowledge screen opens.
     */
    private fun openKnowledge(section: String) {
        startActivity(
            Intent(this, KnowledgeActivity::class.java)
                .putExtra("knowledge_section", section)
        )
    }

    /** Open a quick-search section by its stable key. */
    private fun openSection(key: String) {
        // A key with no matching section, or a section without a target, returns at once. Activity
        // targets match on their own key, and a key not listed below does nothing.
        when (val t = HomeSearch.SECTIONS.firstOrNull { it.key == key }?.target ?: return) {
            is HomeSearch.Target.House -> openHouseDest(HouseRoutes.TILE_DEST[t.tileKey])
            is HomeSearch.Target.Folder -> startActivity(
                Intent(this, ReportFolderActivity::class.java)
                    .putExtra("folder_type", t.reportType)
            )
            is HomeSearch.Target.Activity -> when (t.key) {
                "pdf_editor" -> startActivity(Intent(this, PdfEditorActivity::class.java))
                "confined_space" -> openKnowledge("confined")
                "docgen" -> startActivity(
                    Intent(this, StudioFormActivity::class.java)
                        .putExtra("form_studio", "document")
                        .putExtra("form_category_id", "GENERAL")
                )
                "scaffold_books" -> openKnowledge("scaffolding")
                "document_studio" -> startActivity(Intent(this, DocumentStudioActivity::class.java))
                "scaffolding" -> startActivity(Intent(this, ScaffoldActivity::class.java))
                "calculators" -> startActivity(Intent(this, CalcListActivity::class.java))
                "report_studio" -> startActivity(Intent(this, ReportStudioActivity::class.java))
                "profile" -> startActivity(Intent(this, ProfileActivity::class.java))
                "fire_watch" -> openKnowledge("fire")
                "knowledge_corner" -> startActivity(Intent(this, KnowledgeCornerActivity::class.java))
                "site_tools" -> startActivity(Intent(this, SiteToolsActivity::class.java))
                "report_library" -> startActivity(Intent(this, ReportLibraryActivity::class.java))
                "generate_reports" -> startActivity(
                    Intent(this, StudioFormActivity::class.java)
                        .putExtra("form_studio", "report")
                )
                "reports" -> startActivity(Intent(this, ReportStudioActivity::class.java))
                "settings" -> startActivity(Intent(this, SettingsActivity::class.java))
                "crane_rigging" -> openKnowledge("crane")
                "documents_box" -> startActivity(Intent(this, DocumentsHubActivity::class.java))
                "cv_builder" -> openHouseDest(HouseRoutes.MENU_CV)
                "document_vault" -> startActivity(Intent(this, DocumentVaultActivity::class.java))
                "scanner" -> startActivity(Intent(this, ScanActivity::class.java))
            }
            // Register and Manhours are single objects, so they are matched by equality rather
            // than by type, and they keep the active-project check of openRegister and
            // openManhours.
            HomeSearch.Target.Register -> openRegister()
            HomeSearch.Target.Manhours -> openManhours()
            is HomeSearch.Target.Panel -> AppMenu.handle(this, t.panelId)
            else -> {}
        }
    }

    /**
     * Matches the exact risk strings. Any other value, including a blank one, gets the third
     * colour.
     */
    private fun riskColor(r: String): Int = when (r) {
        "High Risk" -> 0xFFE8590C.toInt()
        "Medium Risk" -> 0xFFE8A100.toInt()
        else -> 0xFF2E8B57.toInt()
    }

    /**
     * Repaint the header identity from the profile. Called every refresh so a
     * save on the Profile screen shows here on the next resume.
     */
    private fun updateAvatar() {
        // Both avatar views must exist; otherwise the header is left untouched.
        val img = findViewById<ImageView?>(R.id.ivAvatar) ?: return
        val initials = findViewById<TextView?>(R.id.tvAvatarInitials) ?: return
        // A store failure gives a null profile, which leads to the glyph avatar and, without an
        // email, a hidden name stack.
        val profile = try { App.store(this).profile } catch (e: Exception) { null }

        // A blank photo path, a missing file or a failure while making the thumbnail all give
        // null, and the initials are shown instead.
        val avatar = profile?.photoRel?.takeIf { it.isNotBlank() }
            ?.let { rel ->
                try {
                    App.store(this).photoFile(rel).takeIf { it.exists() }?.let { PhotoUtil.thumb(it) }
                } catch (e: Exception) { null }
            }

        // No portrait → initials monogram, or a person glyph when there is no name.
        val name = profile?.fullName.orEmpty()
        // The photo and the initials are mutually exclusive; one is always GONE.
        if (avatar != null) {
            img.setImageBitmap(PhotoUtil.circleCrop(avatar))
            img.visibility = View.VISIBLE
            initials.visibility = View.GONE
        } else {
            img.setImageBitmap(null)
            img.visibility = View.GONE
            initials.visibility = View.VISIBLE
            // When no initials can be made from the name, the fixed glyph string is shown instead.
            initials.text = ProfileBits.initials(name).ifBlank { "\uD83D\uDC64" }
        }

        // Name → designation → company stack beside the avatar; all hidden when
        // there is no name line.
        val nameTv = findViewById<TextView?>(R.id.tvAvatarName) ?: return
        // If any of the four stack views is missing, the stack keeps whatever it showed before.
        val desTv = findViewById<TextView?>(R.id.tvAvatarDesignation) ?: return
        val coTv = findViewById<TextView?>(R.id.tvAvatarCompany) ?: return
        val logoSlot = findViewById<ImageView?>(R.id.ivAvatarCompany) ?: return
        // The name line falls back to the signed-in email (ProfileBits.headerName).
        val authEmail = try { AuthService.currentEmail() } catch (e: Exception) { null }
        // Whether the stack shows is decided by this line after the email fallback, not by the
        // profile name alone.
        val nameLine = ProfileBits.headerName(name, authEmail)
        val desLine = profile?.designation?.trim().orEmpty()
        val coLine = ProfileBits.headerCompany(profile?.company.orEmpty())
        // The company logo (logoRel); a missing file leaves no bitmap.
        val logoBmp = profile?.logoRel?.takeIf { it.isNotBlank() }
            ?.let { rel ->
                try {
                    App.store(this).photoFile(rel).takeIf { it.exists() }?.let { PhotoUtil.thumb(it) }
                } catch (e: Exception) { null }
            }
        // With no name line, the designation and company are hidden too, even if they are filled
        // in.
        if (nameLine.isBlank()) {
            nameTv.visibility = View.GONE; desTv.visibility = View.GONE
            coTv.visibility = View.GONE
            logoSlot.visibility = View.GONE
        } else {
            nameTv.text = nameLine; nameTv.visibility = View.VISIBLE
            // Designation is shown only when it is non-blank after trimming.
            desTv.text = desLine; desTv.visibility = if (desLine.isBlank()) View.GONE else View.VISIBLE
            // Company slot: LOGO, else NAME, else HIDDEN (ProfileBits.headerCompanySlot).
            when (ProfileBits.headerCompanySlot(logoBmp != null, coLine)) {
                // A logo bitmap wins over the company name; the slot choice itself comes from
                // ProfileBits.headerCompanySlot.
                ProfileBits.HeaderCompanySlot.LOGO -> {
                    logoSlot.setImageBitmap(logoBmp); logoSlot.visibility = View.VISIBLE
                    coTv.visibility = View.GONE
                }
                ProfileBits.HeaderCompanySlot.NAME -> {
                    logoSlot.setImageBitmap(null); logoSlot.visibility = View.GONE
                    coTv.text = coLine; coTv.visibility = View.VISIBLE
                }
                ProfileBits.HeaderCompanySlot.HIDDEN -> {
                    logoSlot.setImageBitmap(null); logoSlot.visibility = View.GONE
                    coTv.visibility = View.GONE
                }
            }
        }
    }

    // ===== Context strip: info line + site weather =====

    /** Paints the header info line (date, place, weather) and then the weather strip. */
    fun renderInfoLine() {
        // Public and safe to call from worker callbacks once posted to the UI thread; in fallback
        // mode it does nothing because the views are absent.
        if (fallbackMode) return
        val line = findViewById<TextView?>(R.id.tvInfoLine) ?: return
        // Project and weather failures become null, so the line still paints with what is
        // available.
        val project = try { App.activeProject(this) } catch (e: Exception) { null }
        val weather = try { App.weatherCache(this) } catch (e: Exception) { null }
        // A blank live locality is passed as null, so HomeInfo can fall back to the project's own
        // location text.
        line.text = HomeInfo.build(
            HomeInfo.dateText(System.currentTimeMillis()),
            project?.location.orEmpty(),
            liveLocality.ifBlank { null },
            weather,
            HomeDetails.tempPrimaryF(App.prefs(this))
        )
        val style = App.infoStyle(this)
        // "White" text on a light header would vanish: use the palette's sub colour.
        if (ThemeManager.isLight(ThemeManager.palette(this).headerBg) && style.colorKey == "white") {
            line.setTextColor(ThemeManager.palette(this).onPrimarySub)
        } else {
            line.setTextColor(InfoStyle.argbFor(style.colorKey))
        }
        // A null typeface keeps the current font family and changes only bold or normal.
        line.setTypeface(null, if (style.bold) Typeface.BOLD else Typeface.NORMAL)
        // The info line and the weather strip always repaint together.
        renderWeatherStrip()
    }

    /** Paints the site-weather strip: place, clock, temperature, conditions and sun times. */
    private fun renderWeatherStrip() {
        // Nothing is painted unless the strip exists in the current layout.
        val strip = findViewById<View?>(R.id.weatherStrip) ?: return
        val project = try { App.activeProject(this) } catch (e: Exception) { null }
        val weather = try { App.weatherCache(this) } catch (e: Exception) { null }
        val tempF = App.tempFahrenheit(this)
        val clock24 = App.clock24h(this)
        // effectivePlace chooses between the project site and the live fix and reports which one
        // through place.live; the title, coordinates and links below all follow that choice.
        val place = SiteLocation.effectivePlace(
            project?.location?.trim().orEmpty(),
            project?.geoLat, project?.geoLng,
            liveLocality.trim(), liveLat, liveLng
        )
        val name = place.name
        val lat = place.lat
        val lng = place.lng

        val locBox = findViewById<View?>(R.id.wxLocBox)
        val locTitle = findViewById<TextView?>(R.id.wxLocTitle)
        val locValue = findViewById<TextView?>(R.id.wxLocValue)
        val locSub = findViewById<TextView?>(R.id.wxLocSub)
        locBox?.visibility = View.VISIBLE
        // SITE LOCATION needs a named, non-live place. A live place, or a place with no name, is
        // titled LIVE LOCATION.
        val isSite = !place.live && name.isNotBlank()
        locTitle?.text = if (isSite) "SITE LOCATION" else "LIVE LOCATION"
        locValue?.text = if (name.isNotBlank()) "\uD83D\uDCCD $name" else "\u2014"
        // Coordinates show only when both are known; otherwise a dash placeholder is shown.
        locSub?.text = if (lat != null && lng != null) SiteLocation.formatCoords(lat, lng) else "\u2014"
        // The map link is attached only when a maps URL can be built; otherwise the listener is
        // cleared, so an old link from an earlier paint does not survive.
        if (SiteLocation.mapsEmbedUrlFor(name, lat, lng) != null) {
            locBox?.setOnClickListener {
                GoogleTabs.open(this, GoogleTabs.Page.MAP, name, lat, lng, ShowMap(lat, lng, this, name))
            }
        } else locBox?.setOnClickListener(null)

        // 12h / 24h toggle.
        val clockToggle = findViewById<TextView?>(R.id.wxClockToggle)
        clockToggle?.text = if (clock24) "(24H)" else "(12H)"
        // The toggle flips the saved preference and repaints both clocks at once instead of
        // waiting for the next tick.
        clockToggle?.setOnClickListener {
            App.setClock24h(this, !App.clock24h(this))
            paintClock()
            renderWeatherStrip()
        }
        // Fixed US locale: two-digit day, English month abbreviation and four-digit year, whatever
        // the device language.
        findViewById<TextView?>(R.id.wxClockDateValue)?.text =
            SimpleDateFormat("dd MMM yyyy", Locale.US).format(Date())

        // TempUnit.bothLine builds the reading from the cached Celsius value and the unit
        // preference; with no cache a dash is shown.
        findViewById<TextView?>(R.id.wxTempValue)?.text =
            if (weather != null) TempUnit.bothLine(weather.tempC, tempF) else "\u2014"
        val unit = findViewById<TextView?>(R.id.wxTempUnit)
        unit?.text = if (tempF) "\u00B0C" else "\u00B0F"
        // Tapping flips the saved unit preference and repaints only the strip.
        unit?.setOnClickListener {
            App.setTempFahrenheit(this, !App.tempFahrenheit(this))
            renderWeatherStrip()
        }
        val tempBox = findViewById<View?>(R.id.wxTempBox)
        // The temperature box and the detail box open the same weather page and share the same URL
        // check.
        if (SiteLocation.weatherUrlFor(name, lat, lng) != null) {
            tempBox?.setOnClickListener {
                GoogleTabs.open(this, GoogleTabs.Page.WEATHER, name, lat, lng) { renderWeatherStrip() }
            }
        } else tempBox?.setOnClickListener(null)

        val detailValue = findViewById<TextView?>(R.id.wxDetailValue)
        val detailIcon = findViewById<TextView?>(R.id.wxDetailIcon)
        if (weather != null) {
            detailIcon?.text = WeatherCondition.icon(weather.conditionCode)
            val max = weather.tempMaxC
            val min = weather.tempMinC
            // Both values must exist. Math.round rounds half up, so a high of 31.6 and a low of
            // 24.4 read as H32° · L24°.
            val range = if (max != null && min != null)
                "H${Math.round(max)}\u00B0 \u00B7 L${Math.round(min)}\u00B0" else "\u2014"
            // Wind speed is rounded the same way, 12.5 km/h showing as 13; the direction becomes a
            // compass point only when degrees are present.
            val dir = weather.windDirDeg
            detailValue?.text = "${WeatherCondition.text(weather.conditionCode)}\n$range\n" +
                "${Math.round(weather.windKmh)} km/h " + (if (dir != null) WeatherParse.compass(dir) else "\u2014")
        } else {
            // With no cached weather, a fixed icon string and a dash replace the detail text.
            detailIcon?.text = "\uD83C\uDF24\uFE0F"
            detailValue?.text = "\u2014"
        }
        val detailBox = findViewById<View?>(R.id.wxDetailBox)
        if (SiteLocation.weatherUrlFor(name, lat, lng) != null) {
            detailBox?.setOnClickListener {
                GoogleTabs.open(this, GoogleTabs.Page.WEATHER, name, lat, lng) { renderWeatherStrip() }
            }
        } else detailBox?.setOnClickListener(null)

        val sunrise = weather?.sunrise
        val sunset = weather?.sunset
        // Sun times are shown only when both are present, as an up line and a down line.
        findViewById<TextView?>(R.id.wxSunValue)?.text =
            if (sunrise != null && sunset != null) "\u2191 $sunrise\n\u2193 $sunset" else "\u2014"
        // The sun box links only when a sun-times URL can be built, and clears any old listener
        // otherwise.
        val sunBox = findViewById<View?>(R.id.wxSunBox)
        if (SiteLocation.sunTimesUrlFor(name, lat, lng) != null) {
            sunBox?.setOnClickListener {
                GoogleTabs.open(this, GoogleTabs.Page.SUN, name, lat, lng) { renderWeatherStrip() }
            }
        } else sunBox?.setOnClickListener(null)

        // The strip is made visible only after every part has been painted.
        strip.visibility = View.VISIBLE
    }

    /**
     * Either permission is enough; coarse alone still lets the network provider deliver fixes.
     */
    private fun hasLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    /** Listens to GPS and network updates (when permission is held) and uses
     *  each provider's last known fix straight away. */
    private fun startLiveLocation() {
        // Guards against double registration, since onResume and other callers may ask again while
        // updates are already running.
        if (fallbackMode || liveListening) return
        if (!hasLocationPermission()) return
        val lm = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        var any = false
        // Both providers are tried independently; an exception from one, such as a provider
        // missing on the device, is swallowed so the other is still registered.
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            try {
                // Updates come no faster than every 30 s and only after moving 25 m.
                lm.requestLocationUpdates(provider, 30_000L, 25f, liveListener)
                any = true
            } catch (t: Throwable) { }
            try {
                // The last known fix of each provider is used at once. When both have one, the
                // network fix is applied last, because it comes second in the loop.
                lm.getLastKnownLocation(provider)?.let {
                    onLiveLocation(it.latitude, it.longitude)
                }
            } catch (t: Throwable) { }
        }
        // Stays false when no provider could be registered, so the next onResume tries again.
        liveListening = any
    }

    private fun stopLiveLocation() {
        if (!liveListening) return
        // The flag is cleared before unregistering, so a second call returns early even if
        // removeUpdates throws.
        liveListening = false
        try {
            (getSystemService(Context.LOCATION_SERVICE) as? LocationManager)
                ?.removeUpdates(liveListener)
        } catch (t: Throwable) { }
    }

    /** A new live fix: repaint, re-geocode when there is no place name yet or the
     *  fix moved 200 m or more from the geocoded point, and check the weather. */
    private fun onLiveLocation(lat: Double, lng: Double) {
        // The coordinates are stored and painted first; the place name may follow later from the
        // geocode thread.
        liveLat = lat; liveLng = lng
        renderInfoLine()
        val gLat = geocodedLat
        val gLng = geocodedLng
        // Re-geocodes when there is no name yet, no geocoded point, or the fix is 200 m or more
        // from the point the name belongs to. A fix 150 m away keeps the old name; one 250 m away
        // asks again.
        val needGeocode = liveLocality.isBlank() ||
            gLat == null || gLng == null ||
            WeatherPolicy.distanceM(gLat, gLng, lat, lng) >= 200.0
        if (needGeocode) reverseGeocode(lat, lng)
        // Every fix asks for weather, but weatherBusy and WeatherPolicy.shouldFetch decide whether
        // a request is actually made.
        maybeFetchWeather()
    }

    /** Locality name for the live coordinates via Android's Geocoder. Any
     *  failure leaves the current name in place. */
    private fun reverseGeocode(lat: Double, lng: Double) {
        // Only one geocode runs at a time. A fix that arrives meanwhile is dropped, and because
        // the geocoded point is unchanged, a later fix will try again.
        if (!geocodeBusy.compareAndSet(false, true)) return
        Thread {
            try {
                // Geocoder.getFromLocation blocks while it looks up the address, which is why this
                // runs on its own thread. Its failures become a blank name.
                val name = try {
                    @Suppress("DEPRECATION")
                    val addr = Geocoder(this, Locale.US)
                        .getFromLocation(lat, lng, 1)?.firstOrNull()
                    // HomeInfo.localityOf chooses the name from the locality, sub-admin area and
                    // admin area of the first address.
                    HomeInfo.localityOf(addr?.locality, addr?.subAdminArea, addr?.adminArea)
                } catch (t: Throwable) { "" }
                // A blank result keeps the old name and the old geocoded point, so the next
                // qualifying fix retries.
                if (name.isNotBlank()) {
                    liveLocality = name
                    geocodedLat = lat; geocodedLng = lng
                    // Views can only be touched on the UI thread, so the repaint is posted there.
                    runOnUiThread { renderInfoLine() }
                }
            } finally { geocodeBusy.set(false) }
        }.start()
    }

    /** Runs one weather fetch on a worker thread unless one is already running. */
    private fun maybeFetchWeather() {
        // No weather is fetched for the fallback home, since it has no strip to show it.
        if (fallbackMode) return
        if (!weatherBusy.compareAndSet(false, true)) return
        Thread {
            // finally releases the flag even when the fetch throws, so later calls can start a new
            // fetch.
            try { weatherFetchOnce() } finally { weatherBusy.set(false) }
        }.start()
    }

    /** Fetches weather for the live fix, else for the project site (geocoding
     *  and saving the site's coordinates once), when WeatherPolicy says it is due. */
    private fun weatherFetchOnce() {
        // Runs on the weather thread. The live fix wins, then the active project's site; with
        // neither, nothing is fetched.
        val active = try { App.activeProject(this) } catch (e: Exception) { null }
        val fixLat = liveLat
        val fixLng = liveLng
        val lat: Double?; val lng: Double?; val source: String
        // The live coordinates are copied into locals first, so both values used below come from
        // the same read even if a new fix arrives.
        if (fixLat != null && fixLng != null) {
            lat = fixLat; lng = fixLng; source = "live"
        } else if (active != null) {
            // A site without coordinates is geocoded from its location text. The result is written
            // onto the project and saved, so later fetches skip the geocode.
            if (active.geoLat == null || active.geoLng == null) {
                val loc = active.location.trim()
                if (loc.isNotBlank()) WeatherApi.geocode(loc)?.let { (gLat, gLng) ->
                    active.geoLat = gLat; active.geoLng = gLng
                    // A failed save is ignored; the coordinates still sit on the in-memory project
                    // for this session.
                    runCatching { App.store(this).save() }
                }
            }
            lat = active.geoLat; lng = active.geoLng; source = "site"
        } else { lat = null; lng = null; source = "site" }
        if (lat == null || lng == null) return  // no site coords, no live fix: nothing to fetch
        val cached = try { App.weatherCache(this) } catch (e: Exception) { null }
        // WeatherPolicy compares the cache with the time and the coordinates; when it says no, the
        // cached reading stays as it is.
        if (!WeatherPolicy.shouldFetch(
                System.currentTimeMillis(), cached, lat, lng)) return
        // A failed current-weather call leaves the cache and the screen unchanged.
        WeatherApi.fetchCurrent(lat, lng, source)?.let { current ->
            // A second call adds today's high/low, condition, wind direction and
            // sun times; without it the current reading is kept as is.
            val reading = WeatherApi.fetchDetails(lat, lng)?.let { d ->
                current.copy(tempMaxC = d.tempMaxC, tempMinC = d.tempMinC,
                             conditionCode = d.conditionCode, windDirDeg = d.windDirDeg,
                             sunrise = d.sunrise, sunset = d.sunset)
            } ?: current
            // A cache write failure is ignored, and the repaint below still runs.
            try { App.setWeatherCache(this, reading) } catch (e: Exception) { }
            // Repaints the info line and the strip on the UI thread.
            runOnUiThread { renderInfoLine() }
        }
    }

    /** The plan card: up to four of this week's plan items, overdue ones in red. */
    private fun refreshPlanCard() {
        // The card is always made visible; an empty week shows a message instead of hiding the
        // card.
        val card = findViewById<View?>(R.id.planCard) ?: return
        val lines = findViewById<LinearLayout?>(R.id.planCardLines) ?: return
        // Not wrapped: a store failure here goes up to refresh(), which switches to the fallback.
        val s = App.store(this)
        val today = LocalDate.now()
        card.visibility = View.VISIBLE
        lines.removeAllViews()
        val items = s.plans
        // PlanLogic chooses this week's items from all plans, and at most four are shown.
        val rows = PlanLogic.weekCardItems(items, today)
        if (rows.isEmpty()) {
            lines.addView(TextView(this).apply {
                text = getString(R.string.plan_card_week_empty)
                textSize = 13f
                setTextColor(getColor(R.color.text_secondary))
                setPadding(0, dp(3), 0, dp(3))
            })
        } else {
            for (item in rows.take(4)) {
                // A null effective date makes the row neither overdue nor today, so it is drawn
                // plain.
                val eff = PlanLogic.effectiveDate(item, today)
                val overdue = eff?.isBefore(today) == true
                val isToday = eff?.isEqual(today) == true
                lines.addView(TextView(this).apply {
                    // The row is the type emoji, title and date, plus the time only when one is
                    // set.
                    text = "${PlanTypes.emoji(item.type)}  ${item.title} · ${item.date}" +
                        if (item.time.isNotBlank()) " ${item.time}" else ""
                    textSize = 13f
                    // Overdue rows are red and bold; today's rows are bold in the normal text
                    // colour.
                    setTextColor(if (overdue) 0xFFB3261E.toInt()
                    else getColor(R.color.text_primary))
                    if (overdue || isToday) typeface = Typeface.DEFAULT_BOLD
                    setPadding(0, dp(3), 0, dp(3))
                })
            }
        }
    }

    private fun refreshHome() {
        // The slogan is repainted on every refresh, which also resets the recorded day.
        paintSlogan()
        updateAvatar()
        // Sync the profile photos from the cloud; repaint the avatar when they land.
        ProfilePhotoSync.syncFromCloud(this) {
            // The sync callback is posted to the UI thread, so the second avatar paint touches
            // views there whichever thread the callback comes from.
            runOnUiThread { updateAvatar() }
        }
        // The info line and the plan card do not depend on the active project being readable.
        renderInfoLine()
        refreshPlanCard()
        // Keeps the month the user stepped to and only refreshes highlights and cells.
        bindCalendar()
        // A store failure has already been reported here and shows the same placeholders as having
        // no project.
        val project = activeProjectOrNull()

        val tvProject = findViewById<TextView>(R.id.tvProjectName)
        // Today as the value the store and Manhours helpers compare against.
        val today = Dates.today()

        // No project: every figure gets a placeholder, the alerts are hidden and the recent list
        // is empty; then the method returns before anything else reads the store.
        if (project == null) {
            tvProject.text = getString(R.string.no_project_yet)
            findViewById<TextView>(R.id.tvSafeHours).text = "0"
            findViewById<TextView>(R.id.tvManpower).text = "–"
            findViewById<TextView>(R.id.tvOpen).text = "0"
            findViewById<TextView>(R.id.tvOverdue).text = "0"
            findViewById<TextView>(R.id.tvClosed).text = "0"
            findViewById<TextView>(R.id.tvLtiPill).text =
                if (isWideHome()) getString(R.string.without_lti) else getString(R.string.home_slide_lti_short)
            findViewById<TextView>(R.id.tvTodayManhours).text = "–"
            paintStatusBar(0, 0, 0)
            findViewById<TextView?>(R.id.tvCompliance)?.text = getString(R.string.log_manpower_start)
            findViewById<View>(R.id.bellDot).visibility = View.GONE
            incidentsDot?.visibility = View.GONE
            obsTileSub?.text = getString(R.string.no_projects_yet)
            // A null store makes fillRecent skip photo lookups.
            fillRecent(emptyList(), null)
            findViewById<TextView>(R.id.tvHint).text = getString(R.string.hint_no_token_first)
            return
        }

        val s = App.store(this)
        // Blank parts are dropped, so a project with no contractor shows only its name, and a
        // fully blank pair falls back to the unnamed label.
        val name = listOf(project.name, project.contractor).filter { it.isNotBlank() }.joinToString(" · ")
        tvProject.text = name.ifBlank { getString(R.string.unnamed_project) }

        // Manhours: carry today's entry forward when auto-carry is on, then total.
        s.applyAutoCarry(project.id, today, App.manhoursAutoOn(this))
        // Read after the auto-carry step, so a carried-forward entry for today is already counted.
        val entries = s.manpowerOf(project.id)
        val lti = s.ltiEventsOf(project.id)
        // Cumulative safe hours are worked out from the project, its manpower entries and its LTI
        // events.
        findViewById<TextView>(R.id.tvSafeHours).text =
            Manhours.fmt(Manhours.cumulativeSafe(project, entries, lti))

        // The estimate note appears only for a positive day count.
        val estimatedDays = Manhours.estimatedDays(project, entries, lti)
        findViewById<TextView>(R.id.tvSafeEst).apply {
            if (estimatedDays > 0) {
                text = getString(R.string.mh_estimated_note, estimatedDays)
                visibility = View.VISIBLE
            } else visibility = View.GONE
        }
        // LTI pill: days since the last LTI, or "without LTI".
        findViewById<TextView>(R.id.tvLtiPill).apply {
            // null means no LTI is recorded, which is shown as "without LTI" in the closed colour;
            // a day count uses the high-risk colour.
            val d = Manhours.daysSinceLti(lti, today)
            if (d == null) {
                text = if (isWideHome()) getString(R.string.without_lti) else getString(R.string.home_slide_lti_short)
                setTextColor(getColor(R.color.status_closed))
            } else {
                text = if (isWideHome()) getString(R.string.lti_free_days, d)
                       else getString(R.string.home_slide_lti_days_short, d)
                setTextColor(getColor(R.color.risk_high))
            }
        }
        // Manpower today: no entry shows "–", not zero.
        findViewById<TextView>(R.id.tvManpower).text =
            Manhours.manpowerOn(entries, today)?.toString() ?: "–"
        // Today's man-hours use "–" when there is no entry, like the manpower count.
        val todayEntry = Manhours.entryOn(entries, today)
        findViewById<TextView>(R.id.tvTodayManhours).text =
            todayEntry?.let { Manhours.fmt(it.manhours) } ?: "–"
        // Re-wired on each refresh so the taps act on the current active project.
        HomeDetails.wireManpowerTaps(this, s, project.id)

        // counts returns open, closed and overdue in that order, unlike FinishLogic.countsOf,
        // which starts with the total.
        val (open, closed, overdue) = s.counts(project.id, today)
        findViewById<TextView>(R.id.tvOpen).text = open.toString()
        findViewById<TextView>(R.id.tvOverdue).text = overdue.toString()
        findViewById<TextView>(R.id.tvClosed).text = closed.toString()
        paintStatusBar(open, closed, overdue)

        // The bell dot and the tile dot both follow the overdue count alone.
        findViewById<View>(R.id.bellDot).visibility = if (overdue > 0) View.VISIBLE else View.GONE
        incidentsDot?.visibility = if (overdue > 0) View.VISIBLE else View.GONE

        // Closed-out rate and the register summary for the observations tile.
        val observations = s.observationsOf(project.id)
        val total = observations.size
        // The closed count comes from counts while the total is the observation list size. Seven
        // closed of nine gives Math.round(77.8), which is 78.
        findViewById<TextView?>(R.id.tvCompliance)?.text = if (total == 0)
            getString(R.string.no_obs_logged)
        else getString(R.string.closed_out_rate, Math.round(closed * 100.0 / total), total)
        obsTileSub?.text = if (total == 0) getString(R.string.register_empty)
        else getString(R.string.tile_open_overdue, open, overdue)

        // Recent = the 3 newest observations.
        fillRecent(observations.sortedByDescending { it.createdAt }.take(3), s)
        // The hint depends only on whether the AI is usable, not on the project.
        findViewById<TextView>(R.id.tvHint).text =
            if (!App.aiUsable(this)) getString(R.string.hint_no_token) else getString(R.string.hint_ai_ready)
    }

    /** Fill the on-home "Recent Observations" list; each row opens the observation. */
    private fun fillRecent(latest: List<Observation>, s: Store?) {
        // The list is rebuilt on every call.
        val list = findViewById<LinearLayout>(R.id.recentList)
        list.removeAllViews()
        if (latest.isEmpty()) {
            list.addView(TextView(this).apply {
                text = getString(R.string.recent_empty)
                setTextColor(getColor(R.color.text_secondary))
                textSize = 12f
                setPadding(dp(4), dp(2), dp(4), dp(6))
            })
            return
        }
        for (o in latest) {
            // Inflated without attaching, so the row can be added with explicit margins below.
            val row = layoutInflater.inflate(R.layout.item_recent, list, false)
            // The side bar colour comes from the exact risk string, as in riskColor.
            row.findViewById<View>(R.id.barRecent).setBackgroundColor(riskColor(o.risk))
            // The observation's own photo when it has one, else the padded placeholder icon.
            val thumb = row.findViewById<ImageView>(R.id.ivRecentThumb)
            // A null store (the no-project path) or an empty photo path skips the file lookup; a
            // path whose file is missing also falls back to the placeholder.
            val photo = s?.takeIf { o.photoRel.isNotEmpty() }?.photoFile(o.photoRel)
            if (photo != null && photo.exists()) {
                thumb.setImageBitmap(PhotoUtil.thumb(photo))
            } else {
                thumb.setImageResource(R.drawable.ic_photo)
                // Only the placeholder is padded. Rows are inflated fresh each time, so the
                // padding never carries over to a photo.
                thumb.setPadding(dp(8), dp(8), dp(8), dp(8))
            }
            // Line breaks are flattened for the one-line title; a blank text falls back to the
            // element name.
            val text = o.observationText.replace('\n', ' ').trim()
            row.findViewById<TextView>(R.id.tvRecentTitle).text = text.ifBlank { o.element }
            row.findViewById<TextView>(R.id.tvRecentMeta).text =
                "${o.element} · ${Dates.stampOf(o.createdAt)}"
            val pill = row.findViewById<TextView>(R.id.tvRecentPill)
            // Overdue is checked first, so an overdue observation shows the overdue pill whatever
            // its status string; only the exact status "Closed" gets the closed pill.
            when {
                o.isOverdue(Dates.today()) -> {
                    pill.text = getString(R.string.pill_overdue)
                    pill.background = getDrawable(R.drawable.bg_pill_overdue)
                    pill.setTextColor(getColor(R.color.critical_red))
                }
                o.status == "Closed" -> {
                    pill.text = getString(R.string.pill_closed)
                    pill.background = getDrawable(R.drawable.bg_pill_closed)
                    pill.setTextColor(getColor(R.color.status_closed))
                }
                else -> {
                    pill.text = getString(R.string.pill_open)
                    pill.background = getDrawable(R.drawable.bg_pill_open)
                    pill.setTextColor(getColor(R.color.status_open))
                }
            }
            // Each row opens that observation's detail screen by id.
            row.setOnClickListener {
                startActivity(Intent(this, ObsDetailActivity::class.java)
                    .putExtra("obs_id", o.id))
            }
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            lp.bottomMargin = dp(6)
            list.addView(row, lp)
        }
    }

    // ===== Safe fallback home =====

    private fun showFallback() {
        // The flag is set before the layout changes, so any home-only path that runs afterwards
        // returns early instead of looking for missing views.
        fallbackMode = true
        setContentView(R.layout.activity_main_fallback)
        // An empty id opens a blank project form, as on the home.
        findViewById<Button>(R.id.btnNewProject).setOnClickListener {
            startActivity(Intent(this, ProjectEditActivity::class.java).putExtra(ProjectEditActivity.EXTRA_PROJECT_ID, "")) }
        findViewById<Button>(R.id.btnSwitchProject).setOnClickListener { switchProject() }
        findViewById<Button>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java)) }
        findViewById<Button>(R.id.btnNewObs).setOnClickListener { newObservation() }
        findViewById<Button>(R.id.btnRegister).setOnClickListener { openRegister() }
        // Report building is reachable from the fallback through reportDialog.
        findViewById<Button>(R.id.btnReport).setOnClickListener { reportDialog() }
    }

    /**
     * Paints the fallback labels; activeProjectOrNull reports a store failure itself.
     */
    private fun refreshFallback() {
        val project = activeProjectOrNull()
        val tvName = findViewById<TextView>(R.id.tvProjectName)
        val tvSub = findViewById<TextView>(R.id.tvProjectSub)
        val tvHint = findViewById<TextView>(R.id.tvHint)

        if (project == null) {
            tvName.text = getString(R.string.fb_fallback_note)
            tvSub.text = getString(R.string.fb_fallback_sub)
            // With no project, each chip shows its label above a dash.
            findViewById<TextView>(R.id.tvOpen).text = getString(R.string.chip_open) + "\n–"
            findViewById<TextView>(R.id.tvClosed).text = getString(R.string.chip_closed) + "\n–"
            findViewById<TextView>(R.id.tvOverdue).text = getString(R.string.chip_overdue) + "\n–"
            tvHint.text = getString(R.string.hint_no_token_first)
            return
        }

        tvName.text = project.name.ifBlank { getString(R.string.unnamed_project) }
        // Blank parts are dropped before the contractor and destination location are joined.
        tvSub.text = listOf(project.contractor, project.destinationLocation)
            .filter { it.isNotBlank() }.joinToString("  •  ")

        // On a store failure the chips keep their previous text and the hint is not updated.
        val (open, closed, overdue) = try { App.store(this).counts(project.id, Dates.today()) } catch (e: Exception) { storeFailed(e); return }
        findViewById<TextView>(R.id.tvOpen).text = getString(R.string.chip_open) + "\n" + open
        findViewById<TextView>(R.id.tvClosed).text = getString(R.string.chip_closed) + "\n" + closed
        findViewById<TextView>(R.id.tvOverdue).text = getString(R.string.chip_overdue) + "\n" + overdue
        tvHint.text = if (!App.aiUsable(this)) getString(R.string.hint_no_token) else getString(R.string.hint_ai_ready)
    }

    /**
     * A store failure is reported and no dialog opens.
     */
    private fun switchProject() {
        val s = try { App.store(this) } catch (e: Exception) { storeFailed(e); return }
        // Nothing to switch to when there are no projects; a short toast says so.
        if (s.projects.isEmpty()) { Toast.makeText(this, R.string.no_projects_yet, Toast.LENGTH_SHORT).show(); return }
        // Blank project names show the unnamed label so the list has no empty rows.
        val names = s.projects.map { p -> p.name.ifBlank { getString(R.string.unnamed_project) } }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.switch_project_title)
            .setItems(names) { _, idx -> App.setActiveProjectId(this, s.projects[idx].id); refresh() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Offers the attached-format report and the PDF register for the active project.
     */
    private fun reportDialog() {
        val project = activeProjectOrNull() ?: run { Toast.makeText(this, R.string.create_project_first, Toast.LENGTH_LONG).show(); return }
        // The first choice is labelled from the binding: no format, a Word file or, for any other
        // kind, an Excel file.
        val binding = App.store(this).bindingFor(project.id)
        val formatLabel = when {
            binding == null -> getString(R.string.set_format_none_attached)
            binding.kind == "docx" -> getString(R.string.format_word_label, binding.fileName)
            else -> getString(R.string.format_excel_label, binding.fileName)
        }
        // Index 0 is the format report and index 1 the PDF. The format choice is offered even with
        // none attached, and shareFormatChecked then shows the no-format toast.
        val choices = arrayOf(formatLabel, getString(R.string.pdf_register_label))
        AlertDialog.Builder(this)
            .setTitle(R.string.generate_report)
            .setItems(choices) { _, which ->
                if (which == 0) shareFormat(project) else sharePdf(project)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // ===== Format report (TemplateReport / DocxReport) =====

    /** Returns (template bytes, binding) for the project's attached format, or null. */
    private fun activeTemplate(s: Store, project: Project): Pair<ByteArray, TemplateBinding>? {
        // Both a binding and its stored file are needed; either one missing gives null. The whole
        // file is read into memory, and the callers shown run this on worker threads.
        val binding = s.bindingFor(project.id) ?: return null
        val file = s.boundTemplateFile(project.id) ?: return null
        return file.readBytes() to binding
    }

    /**
     * Runs on the UI thread and only passes the request on when there is something to report.
     */
    private fun shareFormat(project: Project) {
        val s = App.store(this)
        val obs = s.observationsOf(project.id)
        // A project with no observations stops here with a toast.
        if (obs.isEmpty()) { Toast.makeText(this, R.string.no_obs_to_report, Toast.LENGTH_LONG).show(); return }

        // A format only reports observations carrying its tag (scorecard or
        // leadership); stop early when there are none.
        val binding = s.bindingFor(project.id)
        // With no binding the kind defaults to "xlsx", and ReportTypes maps the kind to the report
        // type whose tag is required.
        val reportType = ReportTypes.typeForKind(binding?.kind ?: "xlsx")
        // Only tagged observations count. If none carry the tag, the toast names the missing tag
        // and nothing is built.
        if (FinishLogic.inputsFor(obs, reportType).isEmpty()) {
            val tag = if (reportType == "LEADERSHIP")
                getString(R.string.tag_leadership) else getString(R.string.tag_scorecard)
            Toast.makeText(this, getString(R.string.gen_no_tagged, tag), Toast.LENGTH_LONG).show()
            return
        }

        // ReportActions may ask for confirmation first; it then continues itself.
        if (ReportActions.confirmOtherStream(this, s, project, reportType,
                { shareFormatChecked(project) }, {})) { return }
        // Reached only when confirmOtherStream did not take over the flow.
        shareFormatChecked(project)
    }

    /** Checks the attached format against the observations, listing any that
     *  would be left out before generating. */
    private fun shareFormatChecked(project: Project) {
        // Re-reads the store because this may run later, from the confirmation's continuation.
        val s = App.store(this)
        val obs = s.observations.filter { it.projectId == project.id }
        // The binding is checked again here, since this path can be reached straight from the
        // report dialog.
        if (s.bindingFor(project.id) == null) {
            Toast.makeText(this, R.string.set_format_none_attached, Toast.LENGTH_LONG).show(); return
        }
        // The check runs on a worker thread, so the toast shows at once while it works.
        Toast.makeText(this, R.string.checking_format, Toast.LENGTH_SHORT).show()
        Thread {
            // If the template file has gone, the thread ends quietly and the user sees only the
            // checking toast.
            val (template, binding) = activeTemplate(s, project) ?: return@Thread
            // The engine call is guarded here so a failure reaches the UI as a result.
            val result = runCatching {
                // Word formats report observations they could not match; spreadsheet formats
                // report exclusions through the binding's mappings. Both give a list of
                // observations that would be left out.
                if (binding.kind == "docx") DocxReport.unmatched(template, obs)
                else TemplateReport.exclusions(template, obs, binding.mappings)
            }
            // The result is handled on the UI thread, where dialogs and toasts can be shown.
            runOnUiThread {
                result.fold(
                    onSuccess = { excluded ->
                        if (excluded.isEmpty()) generateFormat(project, template, binding)
                        else {
                            // Each excluded observation becomes a bullet line with its item number
                            // and element.
                            val details = excluded.joinToString("\n") { o ->
                                "• ${o.itemNo}: ${o.element}"
                            }
                            AlertDialog.Builder(this)
                                .setTitle(R.string.excl_title)
                                .setMessage(getString(R.string.excl_body, excluded.size, details))
                                .setPositiveButton(R.string.generate_anyway) { _, _ -> generateFormat(project, template, binding) }
                                .setNegativeButton(R.string.cancel, null)
                                .show()
                        }
                    },
                    onFailure = { e ->
                        Toast.makeText(this, getString(R.string.report_failed, e.message ?: ""), Toast.LENGTH_LONG).show()
                    }
                )
            }
        }.start()
    }

    /** Builds the Word/Excel report from the attached format, saves it to the Library and shares it. */
    private fun generateFormat(project: Project, template: ByteArray, binding: TemplateBinding) {
        // Runs on the UI thread and fixes the tagged inputs before the worker starts.
        val s = App.store(this)
        val reportType = ReportTypes.typeForKind(binding.kind)
        // The same tagged subset feeds the report and librarySave, so the Library counts match the
        // file.
        val entries = FinishLogic.inputsFor(s.observationsOf(project.id), reportType)
        Toast.makeText(this, R.string.building_report, Toast.LENGTH_SHORT).show()
        // Building runs off the UI thread; the file and its MIME type come back through the
        // result.
        Thread {
            val result = runCatching {
                // Reports are written under the app cache first; librarySave copies the kept
                // version into the store.
                val dir = File(cacheDir, "reports").apply { mkdirs() }
                if (binding.kind == "docx") {
                    val r = DocxReport.build(template, project, entries, Dates.today())
                    // error() throws inside runCatching, so this message becomes the failure toast
                    // and no file is written.
                    if (!r.checklistFound) error("The attached format could not be recognised (its checklist table was not found or has no numbered items). Nothing was generated.")
                    val file = File(dir, reportName(project, "docx", binding)).apply { writeBytes(r.bytes) }
                    file to "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                } else {
                    // The callback gives photo bytes per observation: the close-out photo when
                    // asked for, otherwise the main photo. A missing path or file gives null. The
                    // two numbers are passed as they are to PhotoUtil.
                    val r = TemplateReport.build(template, project, entries, Dates.today(), binding.mappings) { o, closeout ->
                        (if (closeout) o.closeoutPhotoRel else o.photoRel)?.let { s.photoFile(it) }
                            ?.takeIf { it.exists() }?.let { PhotoUtil.reportPhotoBytes(it, 1200, 80) }
                    }
                    // A spreadsheet whose observation table cannot be found is rejected the same
                    // way.
                    if (!r.registerFound) error("The attached format could not be recognised (its observation table was not found). Nothing was generated.")
                    val file = File(dir, reportName(project, "xlsx", binding)).apply { writeBytes(r.bytes) }
                    file to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                }
            }
            // The Library is saved before sharing, and a Library failure is only logged, so the
            // share still happens.
            runOnUiThread {
                result.fold(
                    onSuccess = { (file, mime) ->
                        librarySave(project, file, ReportTypes.typeForKind(binding.kind), binding.fileName, binding.kind, entries)
                        shareFile(file, mime)
                    },
                    onFailure = { e -> Toast.makeText(this, getString(R.string.report_failed, e.message ?: ""), Toast.LENGTH_LONG).show() }
                )
            }
        }.start()
    }

    /**
     * The PDF covers all of the project's observations, tagged or not.
     */
    private fun sharePdf(project: Project) {
        val s = App.store(this)
        val obs = s.observationsOf(project.id)
        // An empty project stops here with a toast.
        if (obs.isEmpty()) { Toast.makeText(this, R.string.no_obs_to_report, Toast.LENGTH_LONG).show(); return }
        Toast.makeText(this, R.string.building_pdf, Toast.LENGTH_SHORT).show()
        Thread {
            val result = runCatching {
                // Written under the cache like the format reports, with the default Scorecard file
                // name.
                val dir = File(cacheDir, "reports").apply { mkdirs() }
                val file = File(dir, reportName(project, "pdf"))
                // The PDF follows the active format's own grouping.
                val activeBundle = activeTemplate(s, project)
                // The grouping follows the attached format: element groups when there is none, the
                // Word format's groups for docx, and the spreadsheet mappings otherwise.
                val groups = if (activeBundle == null) {
                    ReportActions.elementGroups(obs)
                } else if (activeBundle.second.kind == "docx") {
                    ReportActions.docxGroups(activeBundle.first, obs)
                } else {
                    TemplateReport.groupsFor(
                        activeBundle.first,
                        obs,
                        activeBundle.second.mappings
                    )
                }
                // PdfReport.write fills the file, and the file is the result passed to the UI
                // thread.
                PdfReport.write(file, project, obs, s, Dates.today(), groups)
                file
            }
            // On success the Library record is labelled with the format's file name when one is
            // attached, otherwise with the PDF register label.
            runOnUiThread {
                result.fold(
                    onSuccess = { file ->
                        val binding = App.store(this).bindingFor(project.id)
                        val srcLabel = binding?.fileName ?: getString(R.string.pdf_register_label)
                        librarySave(project, file, "PDF", srcLabel, "pdf")
                        shareFile(file, "application/pdf")
                    },
                    onFailure = { e -> Toast.makeText(this, getString(R.string.pdf_failed, e.message ?: ""), Toast.LENGTH_LONG).show() }
                )
            }
        }.start()
    }

    /** Readable, shareable file name: Scorecard_<Project>_<date>.<ext> */
    private fun reportName(project: Project, ext: String, binding: TemplateBinding? = null): String {
        // Format-driven names start from the format's own file name. "Site Audit.xlsx" keeps "Site
        // Audit" before the last dot and becomes Site_Audit_ followed by today's date and the
        // extension; a name with nothing usable becomes Report.
        if (binding != null) {
            // Format-driven exports carry the format file's name: <Format>_<date>.<ext>.
            val base = binding.fileName.substringBeforeLast('.', binding.fileName)
                .replace(Regex("[^A-Za-z0-9-_ ]"), "").trim().replace(' ', '_').ifBlank { "Report" }
            // The date part comes from Dates.today(), so two exports on the same day get the same
            // name and the second overwrites the first in the cache.
            return "${base}_${Dates.today()}.$ext"
        }
        // A blank project name becomes "project" before cleaning.
        val project = project.name.ifBlank { "project" }
        // Characters outside the allowed set are removed and spaces become underscores, so the
        // name is safe to use as a file name and in share targets.
        val safe = project.replace(Regex("[^A-Za-z0-9-_ ]"), "").trim().replace(' ', '_')
        return "Scorecard_${safe}_${Dates.today()}.$ext"
    }

    /**
     * Shares the file through this app's FileProvider authority, which must match the provider
     * declared for the app.
     */
    private fun shareFile(file: File, mime: String) {
        try {
            // getUriForFile throws for a file outside the provider's configured paths; that error,
            // like any other here, ends in the share-failed toast.
            val uri = FileProvider.getUriForFile(this, "com.ralterel.app.fileprovider", file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = mime
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, file.name)
                // The read grant lets the receiving app open the content URI without any storage
                // permission of its own.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // A chooser is always shown, so the user picks the target app each time.
            startActivity(Intent.createChooser(intent, getString(R.string.share_report)))
        } catch (e: Exception) {
            Toast.makeText(this, R.string.share_failed, Toast.LENGTH_LONG).show()
        }
    }
}
