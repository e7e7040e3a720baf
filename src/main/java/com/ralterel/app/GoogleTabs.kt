package com.ralterel.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Opens the app's Google map / weather / sun-times pages as Chrome Custom Tabs.
 *
 * The flow for every page is:
 *  1. {@link resolveProvider} queries the Custom Tabs browsers installed on the device and
 *     picks one, preferring Chrome, then Samsung Internet.
 *  2. If a provider was found, {@link open} launches a Custom Tab pinned to that package with the
 *     Google URL; otherwise it tries an unpinned Custom Tab.
 *  3. If the launch fails, a toast names the {@link FallbackReason} and the caller's fallback runs.
 *
 * The URL goes through {@link SiteLocation#mapsFullUrlFor} / {@code weatherUrlFor} / {@code sunTimesUrlFor}.
 */
object GoogleTabs {

    /** The Google pages reachable from the app. */
    enum class Page { MAP, WEATHER, SUN }

    /**
     * Why {@link open} fell back to the caller's handler instead of a Custom Tab.
     * Surfaced in the fallback toast.
     */
    enum class FallbackReason { NO_PROVIDER, LAUNCH_FAILED }

    /**
     * What {@link resolveTarget} decides to do when a Google page is opened — pure, no SDK calls.
     *
     *  - [CustomTab] → launch a Custom Tab pinned to [packageName] for [url].
     *  - [NativeFallback] → no Custom-Tabs provider was found.
     *  - [Nothing] → the URL itself was blank (the call site should no-op rather than crash).
     */
    sealed class Target {
        data class CustomTab(val url: String, val packageName: String) : Target()
        object NativeFallback : Target()
        object Nothing : Target()
    }

    /** Toolbar colour as a packed 0xAARRGGBB int (0xFF0C5A36). */
    const val TOOLBAR_COLOR: Int = 0xFF0C5A36.toInt()

    /**
     * The URL {@link open} hands to the browser for [page], built via {@link SiteLocation}
     * from [place] and the optional [lat]/[lng].
     */
    fun googleUrlFor(page: Page, place: String, lat: Double?, lng: Double?): String? = when (page) {
        Page.MAP -> SiteLocation.mapsFullUrlFor(place, lat, lng)
        Page.WEATHER -> SiteLocation.weatherUrlFor(place, lat, lng)
        Page.SUN -> SiteLocation.sunTimesUrlFor(place, lat, lng)
    }

    /**
     * Decide the launch [Target] for a [url] given the [customTabsPackage]
     * (null / blank = no Custom-Tabs-capable browser). A null/blank [url] wins: nothing launches.
     */
    fun resolveTarget(url: String?, customTabsPackage: String?): Target = when {
        url.isNullOrBlank() -> Target.Nothing
        // Whitespace-only packages count as absent. Past this branch the package is non-null and
        // non-blank, so the `!!` in the else branch cannot throw.
        customTabsPackage?.trim().orEmpty().isBlank() -> Target.NativeFallback
        else -> Target.CustomTab(url, customTabsPackage!!.trim())
    }

    /**
     * Pick which installed Custom-Tabs-capable browser to use. Prefers Chrome, then Samsung Internet,
     * otherwise the first candidate. Blank candidates are ignored; returns {@code null} when nothing
     * usable is given.
     */
    fun pickProvider(candidates: List<String>): String? {
        // Names are trimmed before matching, so " com.android.chrome " still wins the Chrome
        // preference.
        val usable = candidates.map { it.trim() }.filter { it.isNotBlank() }
        if (usable.isEmpty()) return null
        // Preference is by name, not list order. For example, ["org.x",
        // "com.sec.android.app.sbrowser", "com.android.chrome"] yields Chrome. Without Chrome it
        // yields Samsung Internet, and with neither it yields "org.x".
        return usable.firstOrNull { it == "com.android.chrome" }
            ?: usable.firstOrNull { it == "com.sec.android.app.sbrowser" }
            ?: usable.first()
    }

    /**
     * Every installed package advertising the
     * {@code android.support.customtabs.action.CustomTabsService} intent filter — the candidate set for
     * {@link pickProvider}. Empty when the query fails.
     */
    fun customTabsPackages(context: Context): List<String> = try {
        val intent = Intent("android.support.customtabs.action.CustomTabsService")
        // Entries without serviceInfo are dropped. `distinct` collapses a package that exposes
        // more than one matching service.
        context.packageManager.queryIntentServices(intent, 0)
            .mapNotNull { it.serviceInfo?.packageName }
            .distinct()
    } catch (_: Throwable) {
        // Any failure yields an empty list, so resolveProvider then asks CustomTabsClient instead.
        emptyList()
    }

    /**
     * The package {@link CustomTabsClient#getPackageName} reports for hosting a Custom Tab,
     * or {@code null} when it fails.
     */
    fun customTabsPackage(context: Context): String? = try {
        CustomTabsClient.getPackageName(context, null)
    } catch (_: Throwable) {
        null
    }

    /**
     * Resolve the provider package to use for [open]: {@link pickProvider} over
     * {@link customTabsPackages}, falling back to {@link customTabsPackage}.
     */
    fun resolveProvider(context: Context): String? =
        pickProvider(customTabsPackages(context)) ?: customTabsPackage(context)

    /** Tell the user the page falls back to the caller's handler, and why. */
    private fun showFallbackToast(activity: Activity, page: Page, reason: FallbackReason) {
        // Toast failures are swallowed so the caller's fallback still runs afterwards.
        runCatching {
            Toast.makeText(
                activity,
                activity.getString(R.string.home_google_fallback_toast, page.name, reason.name),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /** Launch [url] as a Custom Tab not pinned to any package; false when the launch throws. */
    private fun tryUnpinned(activity: Activity, url: String): Boolean = runCatching {
        val intent = CustomTabsIntent.Builder()
            .setToolbarColor(TOOLBAR_COLOR)
            .setShowTitle(true)
            .setUrlBarHidingEnabled(true)
            .build()
        intent.launchUrl(activity, Uri.parse(url))
        true
    }.getOrDefault(false)

    /**
     * Open [page] for [place] (with optional [lat]/[lng]) as a Custom Tab pinned to the resolved
     * provider, or as an unpinned Custom Tab when no provider is found. If the launch fails,
     * a toast is shown and [fallback] is invoked (at most once).
     */
    fun open(
        activity: Activity,
        page: Page,
        place: String,
        lat: Double?,
        lng: Double?,
        fallback: () -> Unit,
    ) {
        // A null URL returns silently, with no toast and no fallback. A blank non-null URL reaches
        // Target.Nothing below, with the same result.
        val url = googleUrlFor(page, place, lat, lng) ?: return
        val pkg = resolveProvider(activity)

        when (val target = resolveTarget(url, pkg)) {
            is Target.Nothing -> Unit // blank URL: nothing to open
            is Target.CustomTab -> {
                val launched = runCatching {
                    val intent = CustomTabsIntent.Builder()
                        .setToolbarColor(TOOLBAR_COLOR)
                        .setShowTitle(true)
                        // Let the toolbar collapse on scroll.
                        .setUrlBarHidingEnabled(true)
                        .build()
                    // Pin the tab to the resolved provider.
                    intent.intent.setPackage(target.packageName)
                    // If the pinned launch throws, control goes straight to the fallback. The
                    // unpinned retry only runs when no provider was resolved.
                    intent.launchUrl(activity, Uri.parse(target.url))
                    true
                }.getOrDefault(false)
                // The toast comes first, then fallback runs exactly once on this path.
                if (!launched) {
                    showFallbackToast(activity, page, FallbackReason.LAUNCH_FAILED)
                    fallback()
                }
            }
            is Target.NativeFallback -> {
                // No provider found: try an unpinned Custom Tab before the caller's fallback.
                if (!tryUnpinned(activity, url)) {
                    // NO_PROVIDER is reported even though the unpinned attempt was also tried and
                    // failed.
                    showFallbackToast(activity, page, FallbackReason.NO_PROVIDER)
                    fallback()
                }
            }
        }
    }
}
