/*
 * Shows live ambient light readings with a band label. onCreate binds the views and looks up the
 * default light sensor, showing a status message in place of the hint when there is none. onResume
 * registers for updates and onPause unregisters, so readings arrive only between those calls. Each
 * reading is formatted and mapped through LuxBands.bandFor to a label, unless the held flag set by
 * tapping the card suppresses it.
 */
package com.ralterel.app

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.view.View
import android.widget.TextView

import java.util.Locale

/**
 * The live lux meter page.
 *
 * Reads the device ambient light sensor and shows the value plus the site band.
 *
 * Readings refresh continuously (SENSOR_DELAY_UI) while the page is in the foreground.
 * Tapping the card freezes/resumes the live reading.
 */
class LuxActivity : BaseActivity(), SensorEventListener {

    private lateinit var tvValue: TextView
    private lateinit var tvBand: TextView
    private lateinit var tvHint: TextView
    private lateinit var tvHeld: TextView
    private lateinit var tvStatus: TextView

    private var sensorManager: SensorManager? = null
    private var lightSensor: Sensor? = null
    /**
     * Flipped on tap and read in onSensorChanged; while true, incoming readings are dropped so the
     * last shown value stays on screen.
     */
    @Volatile private var held = false

    override fun getNavParentClass(): Class<*> = SiteToolsActivity::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lux)

        BottomNav.attach(this, 0)
        EdgeBar.attach(this)
        ThemeManager.applyHeader(this, findViewById(R.id.luxHeader))

        tvValue = findViewById(R.id.tvLuxValue)
        tvBand = findViewById(R.id.tvLuxBand)
        tvHeld = findViewById(R.id.tvLuxHeld)
        tvHint = findViewById(R.id.tvLuxHint)
        tvStatus = findViewById(R.id.tvLuxStatus)

        // Tap the reading to freeze/resume it.
        findViewById<View>(R.id.luxCard).setOnClickListener {
            // Taps are ignored without a sensor, so the held label never appears on the no-sensor
            // screen.
            if (lightSensor != null) {
                held = !held
                tvHeld.visibility = if (held) View.VISIBLE else View.GONE
            }
        }

        sensorManager = getSystemService(SENSOR_SERVICE) as? SensorManager
        lightSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_LIGHT)
        if (lightSensor == null) {
            tvStatus.visibility = View.VISIBLE
            tvStatus.text = getString(R.string.lux_no_sensor)
            tvHint.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        val sm = sensorManager
        val sensor = lightSensor
        if (sm != null && sensor != null) {
            sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
        }
    }

    override fun onPause() {
        // Unregistering before super.onPause stops sensor callbacks while the page is not in
        // front; onResume registers again each time.
        sensorManager?.unregisterListener(this)
        super.onPause()
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (held) return
        // An event with an empty values array is dropped rather than shown.
        val lx = event.values.firstOrNull() ?: return
        // Rounds to a whole number with US grouping separators, e.g. 1234.6 becomes "1,235".
        tvValue.text = String.format(Locale.US, "%,d", Math.round(lx))
        // The band uses the unrounded value, so 49.6 lx shows "50" yet gets the very-dark label.
        val band = LuxBands.bandFor(lx.toDouble())
        tvBand.text = getString(
            when (band) {
                LuxBand.VERY_DARK -> R.string.lux_band_very_dark
                LuxBand.DIM -> R.string.lux_band_dim
                LuxBand.MODERATE -> R.string.lux_band_moderate
                LuxBand.OFFICE -> R.string.lux_band_office
                LuxBand.BRIGHT_INDOOR -> R.string.lux_band_bright_indoor
                LuxBand.DAYLIGHT -> R.string.lux_band_daylight
            },
        )
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
