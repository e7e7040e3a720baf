package com.ralterel.app

import android.app.Activity
import android.app.AlertDialog
import android.content.SharedPreferences
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Locale
import java.util.TimeZone

/**
 * Helpers behind the Home screen's interactive details: the clock and
 * temperature unit toggles (12H/24H, °C/°F), the date label, the
 * 7-days-or-month manpower history and the popups for manpower, today's
 * record, sunrise/sunset, the weather forecast and the map.
 *
 * The formatting helpers are plain functions; the show and wire functions
 * open dialogs and attach click listeners.
 */
object HomeDetails {

    // ---- clock / temperature unit toggles -------------------------------

    private const val KEY_CLOCK_24H = "clock_24h"
    private const val KEY_TEMP_PRIMARY_F = "temp_fahrenheit"

    /**
     * Both toggles default to false, meaning a 12-hour clock and Celsius as the primary unit.
     */
    fun clock24h(prefs: SharedPreferences): Boolean = prefs.getBoolean(KEY_CLOCK_24H, false)

    fun setClock24h(prefs: SharedPreferences, use24h: Boolean) {
        // apply() writes to disk in the background, but the next getBoolean already returns the
        // new value.
        prefs.edit().putBoolean(KEY_CLOCK_24H, use24h).apply()
    }

    fun tempPrimaryF(prefs: SharedPreferences): Boolean = prefs.getBoolean(KEY_TEMP_PRIMARY_F, false)

    fun setTempPrimaryF(prefs: SharedPreferences, primaryF: Boolean) {
        prefs.edit().putBoolean(KEY_TEMP_PRIMARY_F, primaryF).apply()
    }

    /** Live clock text honouring the 12/24h toggle. */
    fun formatClock(
        epochMs: Long,
        use24h: Boolean,
        tz: TimeZone = TimeZone.getDefault(),
        locale: Locale = Locale.getDefault(),
    ): String {
        val pattern = if (use24h) "HH:mm:ss" else "hh:mm:ss a"
        // A fresh SimpleDateFormat per call, since instances are not thread-safe and must not be
        // shared.
        return SimpleDateFormat(pattern, locale).apply { timeZone = tz }.format(epochMs)
    }

    /** °C → °F (no rounding; callers round for display). */
    fun cToF(celsius: Double): Double = celsius * 9.0 / 5.0 + 32.0
    /**
     * Integer overload, e.g. 100 gives 212.0.
     */
    fun cToF(celsius: Int): Double = cToF(celsius.toDouble())

    /**
     * One temperature in BOTH units, rounded, the primary unit first:
     * Celsius primary: "15°C · 59°F"; Fahrenheit primary: "59°F · 15°C".
     */
    fun formatTempBoth(tempC: Double, primaryF: Boolean): String {
        // Both units are rounded from the unrounded Celsius value, not from each other. 15.4 gives
        // 15°C and 59.72 → 60°F, where converting the rounded 15 would give 59°F.
        val c = Math.round(tempC).toInt()
        val f = Math.round(cToF(tempC)).toInt()
        return if (primaryF) "${f}°F · ${c}°C" else "${c}°C · ${f}°F"
    }

    /** Date widget parts ("01" / "Apr" / "2026") with their D / M / Y labels. */
    data class DateParts(val day: String, val month: String, val year: String) {
        val labels: List<String> get() = listOf("D", "M", "Y")
        val values: List<String> get() = listOf(day, month, year)
    }

    fun dateLabelParts(epochMs: Long, tz: TimeZone = TimeZone.getDefault(), locale: Locale = Locale.US): DateParts {
        // Locale.US by default keeps the month abbreviation in English whatever the device
        // language.
        val day = SimpleDateFormat("dd", locale).apply { timeZone = tz }.format(epochMs)
        val month = SimpleDateFormat("MMM", locale).apply { timeZone = tz }.format(epochMs)
        val year = SimpleDateFormat("yyyy", locale).apply { timeZone = tz }.format(epochMs)
        return DateParts(day, month, year)
    }

    // ---- manpower history (last 7 days or month to date) ----------------

    enum class HistoryRange { WEEK, MONTH }

    data class ManpowerDayRow(val date: String, val headcount: Int?, val manhours: Double) {
        /** "Mon 01 Apr", or the raw date when it can't be parsed. */
        val display: String
            get() = try {
                // LocalDate.parse accepts only ISO yyyy-MM-dd. Anything else falls through to the
                // raw string.
                val d = LocalDate.parse(date)
                SimpleDateFormat("EEE dd MMM", Locale.US).format(
                    java.util.Date.from(d.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant())
                )
            } catch (_: Exception) {
                date
            }
    }

    /**
     * Calendar range of rows for the last 7 days (today-6 … today) or the
     * month to date (day 1 … today). Missing days keep headcount=null,
     * manhours=0 so the popup still shows the full skeleton of the period.
     */
    fun manpowerHistory(
        entries: List<ManpowerEntry>,
        today: LocalDate,
        range: HistoryRange,
    ): List<ManpowerDayRow> {
        // associateBy keeps the last entry for a date, so with duplicate dates the later entry in
        // the list wins.
        val byDate = entries.associateBy { it.date }
        val dates: List<LocalDate> = when (range) {
            // Oldest first, today last. With today = 2026-04-10 this gives 04-04 through 04-10,
            // seven rows.
            HistoryRange.WEEK -> (0..6).map { today.minusDays((6 - it).toLong()) }
            // On the 1st of a month this yields a single row, today.
            HistoryRange.MONTH -> (1..today.dayOfMonth).map { today.withDayOfMonth(it) }
        }
        return dates.map { d ->
            val e = byDate[d.toString()]
            // Lookups use LocalDate.toString() (ISO yyyy-MM-dd). An entry whose date is written
            // any other way never matches and its day shows as empty.
            ManpowerDayRow(d.toString(), e?.headcount, e?.manhours ?: 0.0)
        }
    }

    /** Today's saved row, or null when nothing is saved for today. */
    fun todayEntry(entries: List<ManpowerEntry>, today: LocalDate): ManpowerEntry? =
        entries.firstOrNull { it.date == today.toString() }

    // ---- full clickable popups ------------------------------------------

    fun googleWeatherUrl(locality: String?, lat: Double, lng: Double): String {
        val q = if (!locality.isNullOrBlank()) "weather $locality" else "weather $lat,$lng"
        // The query is URL-encoded as UTF-8, with spaces becoming '+'. A locality is preferred,
        // and bare coordinates are used only when it is null or blank.
        return "https://www.google.com/search?q=" + java.net.URLEncoder.encode(q, "UTF-8")
    }

    /**
     * Locale.US forces '.' as the decimal separator, five decimals per coordinate, so the query
     * stays parseable in any device locale.
     */
    fun googleMapsUrl(lat: Double, lng: Double): String =
        "https://maps.google.com/?q=" + String.format(Locale.US, "%.5f,%.5f", lat, lng)

    /**
     * Truncates, e.g. 8 dp at density 2.75 gives 22 px.
     */
    private fun Activity.dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun Activity.bodyText(text: String, sizeSp: Float = 14f): TextView =
        TextView(this).apply {
            this.text = text
            textSize = sizeSp
        }

    /** Manpower box → the 7-day / month-to-date popup with a range toggle. */
    fun showManpowerDetail(activity: Activity, store: Store, projectId: String) {
        val entries = store.manpowerOf(projectId)
        // Entries and today are read once when the popup opens. The list does not refresh while it
        // stays open, even across midnight.
        val today = LocalDate.now()
        // Captured by render() and the button listeners. Each new popup starts on the 7-day range.
        var range = HistoryRange.WEEK
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val total = TextView(activity).apply {
            textSize = 13f
            setPadding(0, activity.dp(8), 0, 0)
        }
        val scroll = android.widget.ScrollView(activity).apply { addView(list) }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(8), 0, activity.dp(8), 0)
        }
        val toggles = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER
            setPadding(0, 0, 0, activity.dp(8))
        }
        val wkBtn = Button(activity).apply { text = activity.getString(R.string.home_mp_week) }
        val moBtn = Button(activity).apply { text = activity.getString(R.string.home_mp_month) }
        fun render() {
            list.removeAllViews()
            val rows = manpowerHistory(entries, today, range)
            // The empty message appears only when no day in the range has a headcount. Manhours
            // alone don't count as a record.
            if (rows.all { it.headcount == null }) {
                list.addView(activity.bodyText(activity.getString(R.string.home_mp_empty)))
                total.text = ""
            } else {
                rows.forEach { row ->
                    val line = if (row.headcount == null) {
                        "${row.display} — ${activity.getString(R.string.home_mp_empty_short)}"
                    } else {
                        "${row.display} — ${row.headcount} · ${Manhours.fmt(row.manhours)} hrs"
                    }
                    list.addView(activity.bodyText(line))
                }
                // The total counts only days with a saved record. Days without one contribute 0
                // manhours anyway.
                val hit = rows.filter { it.headcount != null }
                total.text = activity.getString(
                    R.string.home_mp_total,
                    hit.size,
                    Manhours.fmt(hit.sumOf { it.manhours }),
                )
            }
        }
        fun paintToggle() {
            wkBtn.setBackgroundColor(if (range == HistoryRange.WEEK) 0xFF0C5A36.toInt() else 0xFFE0E0E0.toInt())
            wkBtn.setTextColor(if (range == HistoryRange.WEEK) 0xFFFFFFFF.toInt() else 0xFF000000.toInt())
            moBtn.setBackgroundColor(if (range == HistoryRange.MONTH) 0xFF0C5A36.toInt() else 0xFFE0E0E0.toInt())
            moBtn.setTextColor(if (range == HistoryRange.MONTH) 0xFFFFFFFF.toInt() else 0xFF000000.toInt())
        }
        wkBtn.setOnClickListener { range = HistoryRange.WEEK; paintToggle(); render() }
        moBtn.setOnClickListener { range = HistoryRange.MONTH; paintToggle(); render() }
        toggles.addView(wkBtn)
        toggles.addView(moBtn)
        content.addView(toggles)
        content.addView(scroll)
        content.addView(total)
        // Paint and fill before show() so the dialog opens already populated on the 7-day range.
        paintToggle()
        render()
        AlertDialog.Builder(activity)
            .setTitle(R.string.home_mp_detail_title)
            .setView(content)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /** Manhours cell → today's saved record (workers, hours, OT, total). */
    fun showTodayDetail(activity: Activity, store: Store, projectId: String) {
        val today = LocalDate.now()
        val e = todayEntry(store.manpowerOf(projectId), today)
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(16), activity.dp(8), activity.dp(16), 0)
        }
        if (e == null) {
            box.addView(activity.bodyText(activity.getString(R.string.home_mp_empty)))
        } else {
            // Formats today rather than e.date. They are the same day because todayEntry matched
            // on today.
            val date = try {
                SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.US).format(
                    java.util.Date.from(today.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant())
                )
            } catch (_: Exception) {
                today.toString()
            }
            box.addView(activity.bodyText(date, 15f))
            box.addView(activity.bodyText(activity.getString(R.string.home_today_workers, e.headcount)))
            box.addView(activity.bodyText(activity.getString(R.string.home_today_hours, Manhours.fmt(e.hoursPerDay))))
            // The overtime line appears only when someone worked overtime.
            if (e.otHeadcount > 0) {
                box.addView(
                    activity.bodyText(
                        activity.getString(R.string.home_today_ot, e.otHeadcount, Manhours.fmt(e.otHours)),
                    ),
                )
            }
            box.addView(
                activity.bodyText(
                    activity.getString(R.string.home_today_manhours, Manhours.fmt(e.manhours)),
                    15f,
                ),
            )
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.home_mp_detail_title)
            .setView(box)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Sunrise & sunset popup, filled from the daily forecast loaded on a
     * background thread.
     */
    fun showSunriseSunset(activity: Activity, lat: Double, lng: Double) {
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(16), activity.dp(8), activity.dp(16), 0)
        }
        box.addView(activity.bodyText(activity.getString(R.string.wind_loading)))
        // The dialog is shown first with the loading text, then filled in once the background
        // fetch returns.
        AlertDialog.Builder(activity)
            .setTitle(R.string.home_sun_title)
            .setView(box)
            .setPositiveButton(android.R.string.ok, null)
            .show()
        Thread {
            // Any fetch exception becomes null and shows the same failure message as an empty
            // result.
            val days = try { WeatherApi.fetchDaily(lat, lng) } catch (_: Exception) { null }
            // Views may only be touched on the UI thread, so the result is posted back before the
            // box is rebuilt.
            activity.runOnUiThread {
                box.removeAllViews()
                if (days.isNullOrEmpty()) {
                    box.addView(activity.bodyText(activity.getString(R.string.home_forecast_failed)))
                } else {
                    HomeForecast.sunLines(days).forEach { box.addView(activity.bodyText(it)) }
                }
            }
        }.start()
    }

    /**
     * A dialog holding the weather forecast for the given location
     * (loaded on a background thread).
     */
    fun showForecast(activity: Activity, place: String, lat: Double, lng: Double, fahrenheitFirst: Boolean) {
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(16), activity.dp(8), activity.dp(16), 0)
        }
        box.addView(activity.bodyText(activity.getString(R.string.wind_loading)))
        val title = if (place.isNotBlank()) "${activity.getString(R.string.home_weather_title)} — $place"
        else activity.getString(R.string.home_weather_title)
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(box)
            .setPositiveButton(android.R.string.ok, null)
            .show()
        Thread {
            val days = try { WeatherApi.fetchDaily(lat, lng) } catch (_: Exception) { null }
            activity.runOnUiThread {
                box.removeAllViews()
                if (days.isNullOrEmpty()) {
                    box.addView(activity.bodyText(activity.getString(R.string.home_forecast_failed)))
                } else {
                    HomeForecast.forecastLines(days, fahrenheitFirst)
                        .forEach { box.addView(activity.bodyText(it)) }
                }
            }
        }.start()
    }

    /** Opens the map screen for the given place and coordinates. */
    fun showMap(activity: Activity, place: String, lat: Double, lng: Double) {
        activity.startActivity(MapActivity.intent(activity, place, lat, lng))
    }

    // ---- one-call wiring for MainActivity -------------------------------

    /**
     * Wire every interactive Home detail on the given activity: the two
     * unit toggles (persisted and reflected live on the clock/info line),
     * the theme button, the date label, and the sun + weather taps.
     * Idempotent per view (tagged once) and a no-op for views the layout lacks.
     */
    fun wireHomeDetails(activity: Activity) {
        val prefs = App.prefs(activity)
        fun tvBtn(id: Int): TextView? = activity.findViewById(id)

        tvBtn(R.id.btnClockFormat)?.let { b ->
            if (b.tag != TAG_WIRED) {
                b.tag = TAG_WIRED
                b.text = clockToggleLabel(clock24h(prefs))
                b.setOnClickListener {
                    // Flips the stored value rather than a captured one, so repeated taps keep
                    // alternating even if the preference changed elsewhere.
                    val now = !clock24h(prefs)
                    setClock24h(prefs, now)
                    b.text = clockToggleLabel(now)
                    // Repaints the clock immediately in the new format instead of leaving the old
                    // format showing.
                    activity.findViewById<TextView>(R.id.tvHomeClock)?.text =
                        formatClock(System.currentTimeMillis(), now)
                }
            }
        }
        tvBtn(R.id.btnTempUnit)?.let { b ->
            if (b.tag != TAG_WIRED) {
                b.tag = TAG_WIRED
                b.text = tempToggleLabel(tempPrimaryF(prefs))
                b.setOnClickListener {
                    val now = !tempPrimaryF(prefs)
                    setTempPrimaryF(prefs, now)
                    b.text = tempToggleLabel(now)
                    // Re-render the info line so it reflects the switched
                    // primary unit immediately (main screen only).
                    if (activity is MainActivity) activity.renderInfoLine()
                }
            }
        }
        // The theme button → theme picker, wired once.
        tvBtn(R.id.btnTheme)?.let { b ->
            if (b.tag != TAG_WIRED) {
                b.tag = TAG_WIRED
                b.setOnClickListener { ThemePicker.show(activity) }
            }
        }
        paintDateLabels(activity)

        // Clock row → sunrise & sunset.
        activity.findViewById<View?>(R.id.homeClockRow)?.let { v ->
            if (v.tag != TAG_WIRED) {
                v.tag = TAG_WIRED
                v.setOnClickListener {
                    // With no saved project coordinates, this fixed pair is used instead.
                    // openForecast falls back to the same pair, so change both together.
                    val (lat, lng) = currentLocation(activity) ?: (25.02126 to 37.2685)
                    GoogleTabs.open(activity, GoogleTabs.Page.SUN, currentLocality(activity) ?: "", lat, lng) {
                        showSunriseSunset(activity, lat, lng)
                    }
                }
            }
        }
        // Info line → weather forecast.
        activity.findViewById<TextView?>(R.id.tvInfoLine)?.let { v ->
            if (v.tag != TAG_WIRED) {
                v.tag = TAG_WIRED
                v.setOnClickListener {
                    val loc = currentLocation(activity)
                    val place = currentLocality(activity)
                    // Missing coordinates are passed on as null. openForecast substitutes the
                    // default pair.
                    GoogleTabs.open(activity, GoogleTabs.Page.WEATHER, place ?: "", loc?.first, loc?.second) {
                        openForecast(activity, place, loc?.first, loc?.second, tempPrimaryF(prefs))
                    }
                }
            }
        }
    }

    // ---- date labels ----------------------------------------------------

    /** Full line as "dd MMMM yyyy" (e.g. "01 April 2026"), English locale. */
    fun fullDate(epochMs: Long, tz: TimeZone = TimeZone.getDefault(), locale: Locale = Locale.US): String =
        SimpleDateFormat("dd MMMM yyyy", locale).apply { timeZone = tz }.format(epochMs)

    /** (Re)paint the labels with the CURRENT date and timezone (TZ changes). */
    fun paintDateLabels(activity: Activity, epochMs: Long = System.currentTimeMillis()) {
        val tv = activity.findViewById<TextView?>(R.id.tvHomeDate) ?: return
        // Reads the default time zone on every call, so repainting picks up a time-zone change.
        tv.text = fullDate(epochMs, TimeZone.getDefault())
    }

    /**
     * Wire the manpower boxes: the manpower box opens the 7-day/month
     * history popup and the manhours box opens today's record.
     */
    fun wireManpowerTaps(activity: Activity, store: Store, projectId: String) {
        activity.findViewById<TextView?>(R.id.tvManpower)?.let { v ->
            if (v.tag != TAG_MP_WIRED) {
                v.tag = TAG_MP_WIRED
                v.setOnClickListener { showManpowerDetail(activity, store, projectId) }
            }
        }
        activity.findViewById<TextView?>(R.id.tvTodayManhours)?.let { v ->
            if (v.tag != TAG_MP_WIRED) {
                v.tag = TAG_MP_WIRED
                v.setOnClickListener { showTodayDetail(activity, store, projectId) }
            }
        }
    }

    /** Forecast popup, falling back to the default coordinates when none are known. */
    fun openForecast(activity: Activity, locality: String?, lat: Double?, lng: Double?, fahrenheitFirst: Boolean) {
        showForecast(activity, locality ?: "", lat ?: 25.02126, lng ?: 37.2685, fahrenheitFirst)
    }

    // ---- location and slogan -------------------------------------------

    /** The active project's saved coordinates, or null when it has none. */
    fun currentLocation(activity: Activity): Pair<Double, Double>? {
        val p = App.activeProject(activity) ?: return null
        val lat = p.geoLat
        val lng = p.geoLng
        // Both coordinates must be set. One without the other counts as no location.
        return if (lat != null && lng != null) lat to lng else null
    }

    fun currentLocality(activity: Activity): String? =
        App.activeProject(activity)?.location?.takeIf { it.isNotBlank() }

    /**
     * Slogan styling: a soft text shadow, wider letter spacing and ✦
     * brackets around the text. Called after the text is set; idempotent.
     */
    fun styleSlogan(tv: TextView) {
        tv.setShadowLayer(3f, 0f, 2f, 0x80000000.toInt())
        tv.letterSpacing = 0.08f
        val raw = tv.text?.toString().orEmpty()
        // Idempotence relies on the leading ✦. A slogan whose own text starts with ✦ is never
        // bracketed.
        if (raw.isBlank() || raw.startsWith("\u2726")) return // blank or already bracketed
        tv.text = "\u2726 $raw \u2726"
        tv.isSelected = true // engages the marquee
    }

    // ---- toggle labels -------------------------------------------------

    /** The clock-format button shows the current clock format. */
    fun clockToggleLabel(use24h: Boolean): String = if (use24h) "(24H)" else "(12H)"

    /** The temperature button names the PRIMARY unit it switches to. */
    fun tempToggleLabel(primaryF: Boolean): String = if (primaryF) "\u00B0C" else "\u00B0F"

    private const val TAG_WIRED = "homeDetailsWired"
    private const val TAG_MP_WIRED = "homeDetailsMpWired"
}
