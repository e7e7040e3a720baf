package com.ralterel.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.view.WindowManager
import java.io.File

/**
 * Keeps a long AI generation from being suspended when the phone locks: keeps the
 * screen on, holds a partial wake lock for the duration of the call and runs a
 * foreground service so the OS keeps the process alive.
 */
object GenerationKeepAlive {

    /**
     * 20 × 60 × 1000 = 1,200,000 ms; the lock releases itself after this even if stop() never
     * runs.
     */
    private const val WAKE_TIMEOUT_MS = 20 * 60 * 1000L // max 20 min, just in case

    // Marker file recording that a long AI generation is in flight, (re)written on
    // start and cleared on stop, so a later start can tell whether the process died
    // mid-call versus having finished cleanly.
    private const val RECORD_NAME = "generation_inflight.json"

    // Class-level so a nested start() reuses the held lock rather than stacking or
    // double-releasing locks.
    private var wakeLock: PowerManager.WakeLock? = null
    private var screenOnHeld = false
    private var serviceStarted = false

    /** Begin keeping the process alive across a screen-off. Idempotent. */
    fun start(activity: Activity, type: String) {
        runCatching {
            // Keep the SCREEN on for the whole generation.
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // Set only once addFlags succeeds, so stop() clears only a flag that start() set.
            screenOnHeld = true
        }
        runCatching {
            val pm = activity.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
            // A held lock is reused; one that has already timed out is replaced by a fresh one
            // with a new timeout.
            val held = wakeLock?.takeIf { it.isHeld } ?: run {
                val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RalteRel:Generation")
                if (!wl.isHeld) wl.acquire(WAKE_TIMEOUT_MS)
                wl
            }
            wakeLock = held
        }
        runCatching {
            activity.startForegroundService(Intent(activity, GenerationService::class.java))
            // Stays false if the start throws, so stop() never stops a service it did not start.
            serviceStarted = true
        }
        // Mark the generation in-flight so a kill mid-call can be detected later.
        // Written per start so a nested start keeps it present until stop.
        writeInFlight(activity.filesDir, type)
    }

    /** The generation finished (or errored); drop the keep-alive. Idempotent. */
    fun stop(activity: Activity) {
        if (screenOnHeld) {
            runCatching { activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
            screenOnHeld = false
        }
        // Releasing a lock that already timed out would throw, hence the isHeld check; the field
        // is cleared either way so the next start makes a new lock.
        runCatching { wakeLock?.takeIf { it.isHeld }?.release() }
        wakeLock = null
        if (serviceStarted) {
            runCatching { activity.stopService(Intent(activity, GenerationService::class.java)) }
            serviceStarted = false
        }
        // A clean stop means no generation is in-flight any more; a kill never
        // reaches here so the marker survives.
        clearInFlight(activity.filesDir)
    }

    /** Record that a generation (of [type]) is now in flight (kill-detection marker). */
    fun writeInFlight(filesDir: File, type: String) {
        runCatching {
            // Overwrites any earlier marker, e.g. {"type":"report","startedAt":<epoch ms>}.
            File(filesDir, RECORD_NAME).writeText(
                "{\"type\":\"$type\",\"startedAt\":${System.currentTimeMillis()}}"
            )
        }
    }

    /** Clear the in-flight marker (the generation finished cleanly). */
    fun clearInFlight(filesDir: File) {
        runCatching { File(filesDir, RECORD_NAME).delete() }
    }

    /** The in-flight generation's `type`, or null when nothing is recorded. */
    fun readInFlightType(filesDir: File): String? {
        // A missing or unreadable marker gives null, read as nothing in flight.
        val raw = runCatching { File(filesDir, RECORD_NAME).readText() }.getOrNull() ?: return null
        return Regex("\"type\"\\s*:\\s*\"([^\"]+)\"").find(raw)?.groupValues?.getOrNull(1)
    }
}
