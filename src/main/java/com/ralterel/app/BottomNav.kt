package com.ralterel.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Shared bottom navigation bar — identical tabs on every tab-root screen.
 *
 * Appears ONLY on the four tab roots (Home, Reports, Standards, Settings) and is hidden on every
 * other screen. Colours are read from [ThemeManager] each time the bar is attached.
 */
object BottomNav {

    const val TAB_HOME = 0
    const val TAB_REPORTS = 1
    const val TAB_STANDARDS = 2
    const val TAB_SETTINGS = 3

    /**
     * Screens are compared by simple class name, so each entry must exactly match the activity's
     * class name. A renamed or subclassed activity loses its bar.
     */
    val TAB_ROOTS = setOf(
        "MainActivity",        // Home
        "ReportStudioActivity",     // Reports hub
        "StandardsActivity",   // Standards
        "SettingsActivity"     // Settings
    )

    fun isTabRoot(activity: Activity): Boolean =
        activity.javaClass.simpleName in TAB_ROOTS

    /**
     * Wire up [activity]'s bottom bar. No-op (and hidden) on non-tab-root screens, so it is safe to
     * call unconditionally from every screen's setup. Call again to pick up a theme change made elsewhere.
     */
    fun attach(activity: Activity, currentTab: Int) {
        // Screens whose layout has no bottomNav view are skipped entirely.
        val bar = activity.findViewById<View>(R.id.bottomNav) ?: return

        if (!isTabRoot(activity)) {
            bar.visibility = View.GONE            // sub-screens: no app navigation bar
            return
        }

        val ctx: Context = activity
        val palette = ThemeManager.palette(ctx)
        val idle = ContextCompat.getColor(ctx, R.color.nav_idle)
        val dark = ThemeManager.isDark(ctx)

        data class Tab(val id: Int, val index: Int, val target: Class<*>)
        val tabs = listOf(
            Tab(R.id.navHome, TAB_HOME, MainActivity::class.java),
            Tab(R.id.navReports, TAB_REPORTS, ReportStudioActivity::class.java),
            Tab(R.id.navStandards, TAB_STANDARDS, StandardsActivity::class.java),
            Tab(R.id.navSettings, TAB_SETTINGS, SettingsActivity::class.java)
        )

        for (tab in tabs) {
            val cell = bar.findViewById<LinearLayout>(tab.id) ?: continue
            // Each cell is expected to hold the icon at child 0 and the label at child 1. Any
            // other view type is skipped by the safe cast.
            val icon = cell.getChildAt(0) as? ImageView
            val label = cell.getChildAt(1) as? TextView
            val active = tab.index == currentTab

            if (active) {
                icon?.setColorFilter(palette.primary)
                label?.setTextColor(palette.primary)
                // Soft pill behind the active tab, so it reads as selected at a glance.
                cell.background = ThemeManager.rounded(ctx, palette.tint(dark), 12)
            } else {
                icon?.setColorFilter(idle)
                label?.setTextColor(idle)
                // Clearing the background removes the pill left from a previous attach when this
                // tab was active.
                cell.background = null
            }

            cell.setOnClickListener {
                // Tapping the current tab does nothing, so the screen is not restarted.
                if (tab.index == currentTab) return@setOnClickListener
                activity.startActivity(
                    Intent(activity, tab.target).addFlags(
                        // Re-entering the root brings it to the front instead of STACKING a new
                        // copy — without this, switching tabs grows the back stack and back walks
                        // Home → Reports → Home → Reports … before ever exiting.
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
                )
            }
        }
    }
}
