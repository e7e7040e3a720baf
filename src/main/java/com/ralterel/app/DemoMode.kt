package com.ralterel.app

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.concurrent.withLock

/**
 * Demo mode: a separate store holding a clearly labelled sample project with a few observations.
 * The project name carries "(Demo)" and the observations are prefixed "Sample observation".
 */
object DemoMode {

    /**
     * Preferences key. Renaming it loses the saved flag.
     */
    private const val KEY = "demo_mode"

    /**
     * A failed read counts as off.
     */
    fun isOn(ctx: Context): Boolean =
        runCatching { App.prefs(ctx).getBoolean(KEY, false) }.getOrDefault(false)

    /** Saves the flag and resets the app's store so it is reopened for the chosen mode. */
    fun setOn(ctx: Context, on: Boolean) {
        // The store is reset even if saving the flag fails.
        runCatching { App.prefs(ctx).edit().putBoolean(KEY, on).apply() }
        App.resetStore()
    }

    /**
     * Seeds a sample project, two observations and three days of manpower. A store that already
     * holds projects is left as it is.
     */
    fun ensureSeeded(store: Store) {
        // Holding ioLock makes the emptiness check and the seeding one step, so concurrent callers
        // cannot seed twice.
        store.ioLock.withLock {
            // withLock is inline, so this returns from ensureSeeded and releases the lock.
            if (store.projects.isNotEmpty()) return
            val project = Project(
                name = "Sample Project (Demo)",
                contractor = "Sample Contracting Company",
                destinationLocation = "Sample Site",
                location = "Demo location",
                reportType = "SCORECARD",
            )
            // The observations and manpower below refer to project.id.
            store.addProject(project)
            // An open observation.
            store.addObservation(
                Observation(
                    projectId = project.id,
                    itemNo = 1,
                    element = Vocab.ELEMENTS[0],
                    targetDate = isoPlus(2),
                    responsible = "Sample Supervisor",
                    observationText = "Sample observation: a walkway cable was left unprotected across a pedestrian route. " +
                        "(Demo data — not a real record.)",
                    status = "Open",
                    reportTag = "SCORECARD",
                ),
            )
            // A closed observation.
            store.addObservation(
                Observation(
                    projectId = project.id,
                    itemNo = 2,
                    element = Vocab.ELEMENTS[0],
                    targetDate = isoPlus(-1),
                    responsible = "Sample Supervisor",
                    observationText = "Sample observation: good housekeeping observed at the sample workshop entrance. (Demo data — not a real record.)",
                    correctiveAction = "Closed in the demo: the area was re-checked and left tidy.",
                    status = "Closed",
                    closedDate = isoPlus(-1),
                    reportTag = "SCORECARD",
                ),
            )
            // Manpower for the last three days, oldest first.
            for (i in 2 downTo 0) {
                // i = 2, 1, 0 gives today-2, today-1 and today, oldest first.
                store.manpower.add(ManpowerEntry(projectId = project.id, date = isoPlus(-i), headcount = 24, hoursPerDay = 10.0))
            }
            project.previousSafeHours = 12000.0
            // One save after every change persists the whole seed together.
            store.save()
        }
    }

    /** Today plus [days] days, as yyyy-MM-dd. */
    private fun isoPlus(days: Int): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, days) }.time)

    /** Directory name of the demo store. */
    fun storeDirName(): String = "demo_store"
}
