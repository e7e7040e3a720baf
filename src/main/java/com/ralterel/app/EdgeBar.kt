/*
 * Builds a right-edge shortcut panel and installs it on top of an activity's content view.
 * attach() appends a full-screen EdgeOverlayLayout that holds three layers, from bottom to top: a
 * dimming scrim, the panel of shortcut cells, and a thin handle. Open/closed state lives in local
 * variables that nested functions capture. The handle's touch listener opens the panel; the
 * overlay's swipe callbacks, the scrim tap and an optional back callback close it. Every shortcut
 * first closes the panel instantly, then navigates through AppMenu or starts an activity.
 */
package com.ralterel.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat

/**
 * Edge quick-panel: a themed panel of icon+word shortcut cells, anchored to the
 * right edge with its bottom resting on the bottom navigation bar. Opens with a
 * drag inward from the slim edge handle or by tapping it; the page behind dims
 * along with it.
 */
object EdgeBar {

    /**
     * One shortcut: a drawable resource, the visible label, and the action that runs with the host
     * activity when its cell is tapped.
     */
    private data class Quick(
        val art: Int,
        val label: String,
        val action: (Activity) -> Unit,
    )

    /**
     * Converts dp to px using the display density, truncating the result; for example, 88 at
     * density 2.75 gives 242.
     */
    private fun Int.toPx(a: Activity): Int = (this * a.resources.displayMetrics.density).toInt()

    /**
     * Needs the content view already set, because it looks up bottomNav and navHome and appends to
     * android.R.id.content. It returns without changes if content is absent. Each call adds
     * another overlay and another back callback.
     */
    fun attach(activity: Activity) {
        val nav = activity.findViewById<View>(R.id.bottomNav)
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val palette = ThemeManager.palette(activity)
        val dark = ThemeManager.isDark(activity)
        /**
         * Also serves as the closed translationX, so the panel's translationX runs from 0 (fully
         * open) to panelW (fully off-screen).
         */
        val panelW = 88.toPx(activity)

        val root = EdgeOverlayLayout(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                MATCH_PARENT, MATCH_PARENT,
            )
        }

        // dimming scrim over the page below (tap outside to close)
        val scrim = View(activity).apply {
            // An alpha of 112 out of 255 gives roughly 44% black over the page.
            setBackgroundColor(Color.argb(112, 0, 0, 0))
            alpha = 0f
            visibility = View.GONE
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        }

        // themed translucent panel background, left corners rounded
        val panelBg = GradientDrawable().apply {
            // An alpha of 246 keeps the panel almost opaque. In dark theme, only the RGB of the
            // palette's dark tint is reused.
            setColor(
                if (dark) Color.argb(246, Color.red(palette.tintDark), Color.green(palette.tintDark), Color.blue(palette.tintDark))
                else Color.argb(246, 255, 255, 255),
            )
            // The eight values are x/y radius pairs, clockwise from top-left. Only the two left
            // corners are rounded; the right side sits flush with the screen edge.
            cornerRadii = floatArrayOf(
                20.toPx(activity).toFloat(), 20.toPx(activity).toFloat(), 0f, 0f,
                0f, 0f, 20.toPx(activity).toFloat(), 20.toPx(activity).toFloat(),
            )
        }

        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = panelBg
            elevation = 10.toPx(activity).toFloat()
            visibility = View.INVISIBLE
            layoutParams = FrameLayout.LayoutParams(
                panelW, MATCH_PARENT, Gravity.RIGHT,
            )
        }

        // ── open/close state (dim, drag, back-button) ────────
        var open = false
        /**
         * Both are assigned further down. applyState uses ?. on them, so it also works if it runs
         * before they exist.
         */
        var handle: View? = null
        var backCb: OnBackPressedCallback? = null
        /**
         * Every open and close path ends here. It keeps the open flag, overlay dragging, the back
         * callback and the handle in step.
         */
        fun applyState(o: Boolean) {
            open = o
            // swipe-to-close dragging is only active while open
            root.dragEnabled = o
            backCb?.isEnabled = o
            handle?.apply {
                // hide and disable the edge handle while open; restore on close
                alpha = if (o) 0f else 1f
                // While open, the handle is invisible and disabled, so it cannot start a second
                // drag.
                isEnabled = !o
            }
        }
        fun showScrim(show: Boolean) {
            scrim.visibility = if (show) View.VISIBLE else View.GONE
        }

        /**
         * Also used to snap the panel back open when a release misses the close threshold.
         */
        fun openPanel() {
            panel.visibility = View.VISIBLE
            showScrim(true)
            panel.animate().translationX(0f).setDuration(200)
                .setInterpolator(DecelerateInterpolator()).start()
            scrim.animate().alpha(1f).setDuration(200).start()
            applyState(true)
        }
        fun closePanel() {
            // The state flips to closed immediately, but the panel and scrim are hidden only in
            // the end action, once the slide finishes.
            panel.animate().translationX(panelW.toFloat()).setDuration(170)
                .setInterpolator(DecelerateInterpolator())
                .withEndAction { panel.visibility = View.INVISIBLE; showScrim(false) }
                .start()
            scrim.animate().alpha(0f).setDuration(170).start()
            applyState(false)
        }
        // instant close without animation, used before running a shortcut action
        fun closeInstant() {
            // Cancelling stops any running slide or fade so it cannot override the positions set
            // below.
            panel.animate().cancel(); scrim.animate().cancel()
            panel.translationX = panelW.toFloat()
            panel.visibility = View.INVISIBLE
            scrim.alpha = 0f
            showScrim(false)
            applyState(false)
        }
        /**
         * A tap on the dimmed area closes the panel only while it is open.
         */
        scrim.setOnClickListener { if (open) closePanel() }

        // swipe on the open panel to close: follow the finger, release past
        // 40% of the width to close (snap back otherwise)
        root.onSwipeDrag = { x ->
            val tx = x.coerceIn(0f, panelW.toFloat())
            panel.translationX = tx
            scrim.alpha = 1f - (tx / panelW)
        }
        /**
         * With panelW 242, a release at translationX 100 (more than 96.8) closes the panel; a
         * release at 90 snaps it back open.
         */
        root.onSwipeEnd = {
            if (panel.translationX > panelW * 0.4f) closePanel() else openPanel()
        }

        // ── quick-access shortcuts ──
        fun nav(id: Int): (Activity) -> Unit = { a -> closeInstant(); AppMenu.handle(a, id) }
        /**
         * Builds an action that closes the panel, then checks for an active project. Any exception
         * from the check counts as no project: the user gets a toast and ProjectEditActivity
         * instead of the target.
         */
        fun gated(target: Class<*>): (Activity) -> Unit = { a ->
            closeInstant()
            val hasProject = try { App.activeProject(a) != null } catch (_: Exception) { false }
            if (!hasProject) {
                Toast.makeText(a, R.string.create_project_first,
                    Toast.LENGTH_LONG).show()
                a.startActivity(Intent(a, ProjectEditActivity::class.java))
            } else {
                a.startActivity(Intent(a, target))
            }
        }
        /**
         * Labels are resolved once, at attach time. One label has a leading fullwidth plus sign
         * and surrounding spaces removed.
         */
        val items = listOf(
            Quick(R.drawable.art_home, activity.getString(R.string.nav_home)) { a ->
                closeInstant()
                // On MainActivity the shortcut only closes the panel. Elsewhere, CLEAR_TOP
                // together with SINGLE_TOP reuses an existing MainActivity and drops the
                // activities above it, instead of stacking a new one.
                if (a !is MainActivity) {
                    a.startActivity(Intent(a, MainActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    })
                }
            },
            Quick(R.drawable.art_open_obs,
                activity.getString(R.string.home_open_observation).removePrefix("＋").trim(),
                gated(ObsEditActivity::class.java)),
            Quick(R.drawable.art_observations, activity.getString(R.string.menu_observations), nav(AppMenu.ID_OBSERVATIONS)),
            Quick(R.drawable.art_reports, activity.getString(R.string.menu_reports), nav(AppMenu.ID_REPORTS_LIB)),
            Quick(R.drawable.art_calculators, activity.getString(R.string.site_tools), nav(AppMenu.ID_CALCULATORS)),
            Quick(R.drawable.art_noise, activity.getString(R.string.menu_noise_meter), nav(AppMenu.ID_NOISE)),
            Quick(R.drawable.art_standards, activity.getString(R.string.menu_standards_qa), nav(AppMenu.ID_STANDARDS)),
            Quick(R.drawable.art_settings, activity.getString(R.string.menu_settings), nav(AppMenu.ID_SETTINGS)),
            Quick(R.drawable.art_profile, activity.getString(R.string.menu_profile), nav(AppMenu.ID_PROFILE)),
        )

        // centered column of shortcut cells
        val menu = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, 10.toPx(activity), 0, 6.toPx(activity))
        }
        /**
         * Each cell's click passes the activity that attach received to its action.
         */
        items.forEach { it ->
            menu.addView(quickCell(activity, it.art, it.label) { it.action(activity) })
        }
        val scroll = ScrollView(activity).apply {
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            // Height 0 with weight 1 makes the scroll area take all leftover height, which keeps
            // the divider and grid cell pinned at the panel's bottom.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
            addView(menu)
        }
        panel.addView(scroll)

        // thin divider above the grid cell
        panel.addView(View(activity).apply {
            setBackgroundColor(if (dark) Color.argb(70, 255, 255, 255) else Color.argb(38, 0, 0, 0))
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 1.toPx(activity)).apply {
                marginStart = 14.toPx(activity); marginEnd = 14.toPx(activity)
            }
        })

        // grid cell — opens the full AppMenu panel
        panel.addView(quickCell(activity, R.drawable.ic_edge_grid, activity.getString(R.string.chip_all),
            iconDp = 34, tint = palette.primary) {
            closeInstant()
            AppMenu.openPanel(activity)
        })

        // align the panel's bottom with the live bottom-nav top edge
        content.post { positionPanel(nav, activity, panel) }
        /**
         * The panel starts fully off-screen to the right, matching the closed state.
         */
        panel.translationX = panelW.toFloat()

        // slim accent handle on the far right edge (tap it to open)
        val handleBg = GradientDrawable().apply {
            setColor(Color.argb(168, Color.red(palette.primary), Color.green(palette.primary), Color.blue(palette.primary)))
            cornerRadii = floatArrayOf(
                10.toPx(activity).toFloat(), 10.toPx(activity).toFloat(), 0f, 0f,
                0f, 0f, 10.toPx(activity).toFloat(), 10.toPx(activity).toFloat(),
            )
        }
        handle = View(activity).apply {
            background = handleBg
            contentDescription = activity.getString(R.string.chip_all)
            layoutParams = FrameLayout.LayoutParams(
                18.toPx(activity), 104.toPx(activity), Gravity.RIGHT or Gravity.CENTER_VERTICAL,
            )
        }

        // drag-from-edge interaction on the handle: the panel slides out as you
        // drag in (or a quick tap opens it), then settles open past half, or
        // snaps back closed.
        var dx = 0f
        var dt = 0L
        var dragOpen = false
        /**
         * Returning true on DOWN is what delivers the later MOVE and UP events. While the panel is
         * open the listener declines every event.
         */
        handle.setOnTouchListener { _, e ->
            if (open) return@setOnTouchListener false // panel open → its own swipe handles it
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    dx = e.rawX; dt = System.currentTimeMillis(); dragOpen = true
                    // The panel and scrim become visible on touch-down, before any movement, so a
                    // drag reveals them at once.
                    panel.visibility = View.VISIBLE; showScrim(true)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!dragOpen) return@setOnTouchListener false
                    // With panelW 242 and the finger 100px left of its start, tx = 242 - 100 = 142
                    // and the scrim alpha is 1 - 142/242, about 0.41.
                    val tx = (panelW + (e.rawX - dx)).coerceIn(0f, panelW.toFloat())
                    panel.translationX = tx
                    scrim.alpha = 1f - (tx / panelW)
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (!dragOpen) return@setOnTouchListener false
                    dragOpen = false
                    val fold = dx - e.rawX // >0 inward (left)
                    val flick = (System.currentTimeMillis() - dt) < 350
                    // The panel opens on a short touch (fold under 8dp within 350ms) or once it is
                    // more than halfway out. A slow 600ms drag ending at translationX 150 of 242
                    // closes it.
                    val openIt = (fold < 8.toPx(activity) && flick) ||
                        panel.translationX < panelW * 0.5f
                    if (openIt) openPanel() else closePanel()
                    true
                }
                else -> false
            }
        }

        // Back button while the panel is open closes it (the callback stays disabled while closed)
        if (activity is ComponentActivity) {
            // The callback starts disabled; applyState switches it on only while the panel is
            // open, so Back behaves normally otherwise.
            val cb = object : OnBackPressedCallback(false) {
                override fun handleOnBackPressed() { closePanel() }
            }
            activity.onBackPressedDispatcher.addCallback(activity, cb)
            backCb = cb
        }

        /**
         * The order of addView sets the stacking: scrim lowest, panel above it, handle on top.
         */
        root.addView(scrim)
        root.addView(panel)
        root.addView(handle)
        content.addView(root)
    }

    /**
     * Uses the bottom nav's height if it has been measured. Otherwise it takes the height of
     * navHome's parent, or 0 when neither exists, which rests the panel on the bottom of the
     * content area.
     */
    private fun positionPanel(nav: View?, activity: Activity, panel: LinearLayout) {
        val navHeight = when {
            nav != null && nav.height > 0 -> nav.height
            else -> {
                val cell = activity.findViewById<View>(R.id.navHome)
                (cell?.parent as? View)?.height ?: 0
            }
        }
        (panel.layoutParams as FrameLayout.LayoutParams)
            .apply { bottomMargin = navHeight }
            .also { panel.layoutParams = it }
    }

    /** Centered cell: icon over a small word, no frame. An optional tint is
     *  applied to the icon. */
    private fun quickCell(
        activity: Activity,
        art: Int,
        label: String,
        iconDp: Int = 46,
        tint: Int? = null,
        onClick: () -> Unit,
    ): View {
        // Both the icon and the text share the cell's click, because only the outer layout is
        // clickable.
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(2.toPx(activity), 7.toPx(activity), 2.toPx(activity), 7.toPx(activity))
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
            val tv = TypedValue()
            // If the theme lacks this attribute, the cell simply has no ripple background.
            if (activity.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, tv, true)) {
                background = ContextCompat.getDrawable(activity, tv.resourceId)
            }
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            addView(ImageView(activity).apply {
                setImageResource(art)
                // A color filter is applied only when a tint is given; the grid cell passes the
                // palette's primary color.
                tint?.let { setColorFilter(it) }
                contentDescription = label
                layoutParams = LinearLayout.LayoutParams(iconDp.toPx(activity), iconDp.toPx(activity))
            })
            addView(TextView(activity).apply {
                text = label
                // This value is in sp, so the label scales with the user's font size.
                textSize = 8.5f
                maxLines = 2
                gravity = Gravity.CENTER
                setTextColor(ContextCompat.getColor(activity, R.color.text_primary))
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    topMargin = 3.toPx(activity)
                }
            })
        }
    }
}
