/*
 * Shows the current wind for the device's position and keeps it current while the screen is in the
 * foreground. onResume gets location permission and starts GPS and network updates, and onPause
 * removes them. Each fix goes through onFix, which decides whether the distance moved or the time
 * since the last fetch calls for a new request. doFetch runs WindApi.fetch on a worker thread,
 * then on the UI thread stores the reading through WindCacheCodec and shows it with showReading.
 * If the request yields nothing, it shows the stored reading instead. The fetching flag, the
 * fetched position and the fetch time are the shared state that stops repeated fixes from piling
 * up requests.
 */
package com.ralterel.app

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Wind tool — current wind from Open-Meteo for the phone's location: speed,
 * gust, compass direction and the normal / amber / red traffic-light band.
 *
 * The last fetched reading is cached in shared preferences (key `last_reading`)
 * and shown as the last reading when no live one can be fetched.
 *
 * No/denied location -> location message; no reading and nothing cached ->
 * no-reading message.
 */
class WindActivity : BaseActivity() {

    companion object {
        private const val PREFS = "wind_tool"
        private const val KEY_LAST = "last_reading"
        private const val STALE_FETCH_MS = 5 * 60_000L // re-fetch if the last fetch is this old
        /**
         * SimpleDateFormat keeps mutable state, so one shared instance works here because it is
         * used only from showReading, which runs on the UI thread.
         */
        private val TIME_FMT = SimpleDateFormat("dd MMM, HH:mm", Locale.US)
    }

    private lateinit var tvSpeed: TextView
    private lateinit var tvBand: TextView
    private lateinit var tvGusts: TextView
    private lateinit var tvDirection: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvStatus: TextView

    /**
     * Lazy, so the preferences are opened on first use, after the activity has a context. The same
     * instance serves both the cache read and the cache write.
     */
    private val prefs by lazy { getSharedPreferences(PREFS, MODE_PRIVATE) }

    @Volatile private var listening = false
    /**
     * Latest position reported by any provider. doFetch and onRefresh read it, so it stays null
     * until the first fix or last-known seed arrives.
     */
    @Volatile private var fixLat: Double? = null
    @Volatile private var fixLng: Double? = null
    @Volatile private var lastFetchMs: Long = 0L
    /**
     * Position and time of the last successful fetch, set only when a reading comes back. onFix
     * compares each new fix against them.
     */
    @Volatile private var fetchedLat: Double? = null
    @Volatile private var fetchedLng: Double? = null
    @Volatile private var fetching = false
    /**
     * Lets the permission dialog launch at most once per activity instance, so a denial does not
     * cause a new prompt on every resume.
     */
    private var permRequested = false

    private val listener = object : LocationListener {
        override fun onLocationChanged(loc: Location) {
            onFix(loc.latitude, loc.longitude)
        }
    }

    /**
     * The result map is ignored and permission is checked again, because a grant of either fine or
     * coarse location is enough for startLocation.
     */
    private val permLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            if (hasLocationPermission()) startLocation() else showStatus(getString(R.string.wind_no_location))
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wind)
        BottomNav.attach(this, 0)
        EdgeBar.attach(this)
        findViewById<View>(R.id.windHeader).also {
            ThemeManager.applyHeader(this, it)
        }
        tvSpeed = findViewById(R.id.tvWindSpeed)
        tvBand = findViewById(R.id.tvWindBand)
        tvGusts = findViewById(R.id.tvWindGusts)
        tvDirection = findViewById(R.id.tvWindDirection)
        tvTime = findViewById(R.id.tvWindTime)
        tvStatus = findViewById(R.id.tvWindStatus)
        findViewById<Button>(R.id.btnWindRefresh).setOnClickListener { onRefresh() }
        // Shows the stored reading, labelled as the last reading, before any fix or request has
        // completed.
        cachedReading()?.let { showReading(it, live = false) }
    }

    override fun getNavParentClass(): Class<*>? = SiteToolsActivity::class.java

    override fun onResume() {
        super.onResume()
        // Each resume restarts updates when permission is held. Without permission only the first
        // resume asks, and later resumes leave the screen as it is.
        if (hasLocationPermission()) startLocation()
        else if (!permRequested) {
            permRequested = true
            permLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }

    override fun onPause() {
        // Removing updates here pairs with startLocation in onResume, so no provider keeps
        // reporting while the screen is hidden.
        stopLocation()
        super.onPause()
    }

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    @Suppress("MissingPermission") // permission checked explicitly via hasLocationPermission()
    private fun startLocation() {
        // Stops the same listener from being registered twice when onResume and onRefresh both
        // call in.
        if (listening) return
        val lm = getSystemService(LOCATION_SERVICE) as? LocationManager ?: return
        var started = false
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        for (p in providers) {
            val ok = runCatching {
                // Asks for updates at most every 30 s and only after 25 m of movement. A provider
                // whose request throws is counted as not started.
                lm.requestLocationUpdates(p, 30_000L, 25f, listener)
                true
            }.getOrDefault(false)
            if (ok) started = true
            // Seed immediately from a recent last-known fix instead of waiting.
            runCatching { lm.getLastKnownLocation(p) }.getOrNull()?.let { onFix(it.latitude, it.longitude) }
        }
        // listening stays false if neither provider accepted the request, so the next onResume or
        // refresh tries again.
        listening = started
        // The no-location message is skipped when a last-known fix has already seeded a position.
        if (!started && fixLat == null) showStatus(getString(R.string.wind_no_location))
    }

    private fun stopLocation() {
        if (!listening) return
        // Cleared first so that a later startLocation can register again even if removeUpdates
        // throws.
        listening = false
        runCatching {
            (getSystemService(LOCATION_SERVICE) as? LocationManager)?.removeUpdates(listener)
        }
    }

    /** A location fix arrived. Fetches only if the fix has moved 200 m or
     *  more from the last fetched position, or the last fetch is stale. */
    private fun onFix(lat: Double, lng: Double) {
        fixLat = lat
        fixLng = lng
        val lastLat = fetchedLat
        val lastLng = fetchedLng
        // Example: a fix 150 m from the last fetched point, two minutes after that fetch, does not
        // fetch. The same fix after 300,000 ms (5 minutes) does. Until a fetch succeeds fetchedLat
        // is null, so every fix asks for one.
        val needFetch = lastLat == null || lastLng == null ||
            WeatherPolicy.distanceM(lastLat, lastLng, lat, lng) >= 200.0 ||
            System.currentTimeMillis() - lastFetchMs >= STALE_FETCH_MS
        if (needFetch) doFetch()
    }

    private fun onRefresh() {
        val lat = fixLat
        val lng = fixLng
        when {
            // A manual refresh with a known position fetches at once, without the distance and age
            // test in onFix.
            lat != null && lng != null -> doFetch()
            hasLocationPermission() -> {
                showStatus(getString(R.string.wind_loading))
                startLocation() // kicks off a fresh fix -> onFix -> doFetch
            }
            else -> showStatus(getString(R.string.wind_no_location))
        }
    }

    private fun doFetch() {
        val lat = fixLat ?: return
        val lng = fixLng ?: return
        // Stops requests from overlapping. Seeding from both providers calls onFix twice in a row,
        // and the second doFetch returns here because the first set the flag synchronously.
        if (fetching) return
        fetching = true
        showStatus(getString(R.string.wind_loading))
        Thread {
            // The network call runs off the UI thread. lat and lng were captured above, so later
            // fixes do not change this request.
            val reading = WindApi.fetch(lat, lng)
            runOnUiThread {
                // Cleared on the UI thread whatever the outcome, so a failed request does not
                // block later ones.
                fetching = false
                if (reading != null) {
                    // The stored position is where the request was made, not the current fix,
                    // which may have moved in the meantime.
                    fetchedLat = reading.lat
                    fetchedLng = reading.lng
                    lastFetchMs = reading.fetchedAtMs
                    // Persist the reading for later reuse.
                    prefs.edit().putString(KEY_LAST, WindCacheCodec.encode(reading)).apply()
                    hideStatus()
                    showReading(reading, live = true)
                } else {
                    // On failure the fetched position and time stay unchanged, so the next fix
                    // tries again if the last fetch is old or far away.
                    val cached = cachedReading()
                    if (cached != null) {
                        showReading(cached, live = false)
                        hideStatus()
                    } else {
                        showStatus(getString(R.string.wind_no_reading))
                    }
                }
            }
        }.start()
    }

    private fun cachedReading(): WindReading? =
        WindCacheCodec.decode(prefs.getString(KEY_LAST, null))

    private fun showReading(r: WindReading, live: Boolean) {
        // Math.round on a Double gives a Long, so 24.6 shows as 25. The band below uses the
        // unrounded values.
        tvSpeed.text = Math.round(r.speedKmh).toString()
        tvGusts.text = getString(R.string.wind_value_kmh, Math.round(r.gustKmh).toString())
        tvDirection.text = getString(
            R.string.wind_direction_value,
            WeatherParse.compass(r.directionDeg),
            Math.round(r.directionDeg).toString(),
        )
        val ageStamp = TIME_FMT.format(Date(r.fetchedAtMs))
        // live picks the string that labels the time as the current reading rather than the last
        // one. Both strings take the formatted fetch time.
        tvTime.text = getString(if (live) R.string.wind_reading_time else R.string.wind_last_reading, ageStamp)

        // The band is the higher of the sustained band and the gust band. For example, 20 km/h
        // with 33 km/h gusts gives RED.
        val band = WindBands.bandFor(r.speedKmh, r.gustKmh)
        // Each band maps to a label, a background colour resource and a text colour, which are
        // applied together below.
        val (labelRes, bgColorRes, fg) = when (band) {
            WindBand.NORMAL -> Triple(R.string.wind_band_normal, R.color.risk_low, 0xFFFFFFFF.toInt())
            WindBand.AMBER -> Triple(R.string.wind_band_amber, R.color.risk_medium, 0xFF1B2420.toInt())
            WindBand.RED -> Triple(R.string.wind_band_red, R.color.critical_red, 0xFFFFFFFF.toInt())
        }
        tvBand.visibility = View.VISIBLE
        tvBand.text = getString(labelRes)
        tvBand.background = ThemeManager.rounded(this, ContextCompat.getColor(this, bgColorRes), 10)
        tvBand.setTextColor(fg)
    }

    private fun showStatus(text: String) {
        tvStatus.visibility = View.VISIBLE
        tvStatus.text = text
    }

    private fun hideStatus() {
        tvStatus.visibility = View.GONE
    }
}
