package com.ralterel.app

import android.content.Context
import android.content.SharedPreferences
import java.io.File

/** App-wide singletons: the store (real or demo), prefs facade, flags. */
object App {
    private var storeRef: Store? = null

    /** Demo ON → demo store (seeded on demand). Demo OFF → real store.
     *  The resolved store is cached until [resetStore]. */
    fun store(ctx: Context): Store {
        // Returns the cached store even if DemoMode has changed since, so call resetStore after
        // toggling it.
        storeRef?.let { return it }
        val on = DemoMode.isOn(ctx)
        // Demo and real data live in separate directories under filesDir, so demo data never lands
        // in "store".
        val s = Store(if (on) File(ctx.applicationContext.filesDir, DemoMode.storeDirName()) else File(ctx.applicationContext.filesDir, "store"))
        // Seeding happens before caching, so the first caller already sees a seeded demo store.
        if (on) DemoMode.ensureSeeded(s)
        storeRef = s
        return s
    }

    /** Drop the cached reference so the next [store] call re-resolves from
     *  the current DemoMode flag. */
    fun resetStore() { storeRef = null }

    /**
     * Every accessor reads the same private prefs file. The key strings below are the stored
     * format, so renaming one loses the saved value.
     */
    fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("safety_observer", Context.MODE_PRIVATE)

    // Bearer token, read from TokenStore.
    fun token(ctx: Context): String? = TokenStore.get(ctx)

    /**
     * AI is usable outside demo mode, when the account isn't known to be blocked,
     * and when some identity exists locally — the bearer token, OR a current
     * email user.
     */
    fun aiUsable(ctx: Context): Boolean = !DemoMode.isOn(ctx)
        && !AccountSession.knownBlocked
        && (token(ctx) != null || AuthService.currentEmail() != null)

    fun watermarkOn(ctx: Context) = prefs(ctx).getBoolean("watermark", false)
    fun photoStampOn(ctx: Context) = prefs(ctx).getBoolean("photo_stamp", false)
    /**
     * Unlike the other flags, this one defaults to on.
     */
    fun manhoursAutoOn(ctx: Context) = prefs(ctx).getBoolean("manhours_auto", true)

    /** 24-hour clock display preference. */
    fun clock24h(ctx: Context) = prefs(ctx).getBoolean("clock_24h", false)
    fun setClock24h(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("clock_24h", on).apply()

    /** °F display preference for temperatures. */
    fun tempFahrenheit(ctx: Context) = prefs(ctx).getBoolean("temp_fahrenheit", false)
    fun setTempFahrenheit(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("temp_fahrenheit", on).apply()

    /** Text render style for information content (bold flag + color),
     *  resolved through InfoStyle. */
    fun infoStyle(ctx: Context) = InfoStyle.of(
        prefs(ctx).getBoolean("info_bold", false),
        prefs(ctx).getString("info_color", null))

    /** App-lock pref — three states: null = never chosen, true/false = explicit. */
    fun biometricLockPref(ctx: Context): Boolean? {
        val p = prefs(ctx)
        // The contains check keeps "never set" (null) apart from an explicit false, which
        // getBoolean alone would merge.
        return if (p.contains("biometric_lock")) p.getBoolean("biometric_lock", false) else null
    }

    /** Effective app-lock decision; the logic lives in AppLock, this only
     *  does the SharedPreferences lookup. */
    fun biometricLockEffective(ctx: Context, biometricsReady: Boolean): Boolean =
        AppLock.effectiveEnabled(biometricLockPref(ctx), biometricsReady)

    /** Last fetched weather reading, cached locally via WeatherCacheCodec. */
    fun weatherCache(ctx: Context): WeatherReading? =
        WeatherCacheCodec.decode(prefs(ctx).getString("weather_cache", null))

    fun setWeatherCache(ctx: Context, r: WeatherReading) {
        prefs(ctx).edit().putString("weather_cache", WeatherCacheCodec.encode(r)).apply()
    }

    /** The last generated report's reference tag; only the latest is kept. */
    fun lastReportTag(ctx: Context): String? =
        prefs(ctx).getString("last_report_tag", null)

    fun setLastReportTag(ctx: Context, tag: String) =
        prefs(ctx).edit().putString("last_report_tag", tag).apply()

    // ─── Active project — local-only pointer; falls back to the most recent
    //     project when unset or no longer resolvable. ───────
    fun activeProjectId(ctx: Context): String? =
        prefs(ctx).getString("active_project", null)

    fun setActiveProjectId(ctx: Context, id: String?) =
        prefs(ctx).edit().putString("active_project", id).apply()

    /**
     * The active project — the stored pointer if it still resolves, else the most
     * recent project (and that becomes the new active). Null only when there
     * are no projects at all.
     */
    fun activeProject(ctx: Context): Project? {
        val store = store(ctx)
        val byId = activeProjectId(ctx)?.let { store.project(it) }
        // The fallback is the last element of store.projects.
        val active = byId ?: store.projects.lastOrNull()
        // The fallback is persisted, so later calls keep it even after new projects appear. Prefs
        // are written only when the pointer actually changes.
        if (active != null && activeProjectId(ctx) != active.id) setActiveProjectId(ctx, active.id)
        return active
    }

    // ─── Pending policy acceptance — version and time, or null when none is
    //     recorded (empty version or non-positive time count as none). ─────
    fun pendingPolicy(ctx: Context): Pair<String, Long>? {
        val p = prefs(ctx)
        val version = p.getString("policy_pending_version", null) ?: return null
        val atMs = p.getLong("policy_pending_at", 0L)
        // A version of "" or an atMs of 0 is treated as nothing pending, e.g. ("", 1000) → null.
        if (version.isEmpty() || atMs <= 0L) return null
        return version to atMs
    }

    /**
     * Both keys go in one edit, so they are committed together.
     */
    fun setPendingPolicy(ctx: Context, version: String, atMs: Long) = prefs(ctx).edit()
        .putString("policy_pending_version", version)
        .putLong("policy_pending_at", atMs)
        .apply()

    fun clearPendingPolicy(ctx: Context) = prefs(ctx).edit()
        .remove("policy_pending_version")
        .remove("policy_pending_at")
        .apply()

    // ─── Report "People on the document" (Prepared by / Reviewed by) —
    //     persisted device-wide. ──────────────────
    fun docPreparedBy(ctx: Context): String =
        prefs(ctx).getString("docgen_prepared_by", "") ?: ""

    fun docReviewedBy(ctx: Context): String =
        prefs(ctx).getString("docgen_reviewed_by", "") ?: ""

    /**
     * Both names are saved in one edit.
     */
    fun setDocPeople(ctx: Context, prepared: String, reviewed: String) =
        prefs(ctx).edit().putString("docgen_prepared_by", prepared)
            .putString("docgen_reviewed_by", reviewed).apply()

    // ─── Appearance — language, theme, background, voice language, interface
    //     and icons. Local-only device preferences bundled as UiSettings. ─────────────────────────────
    fun uiSettings(ctx: Context): UiSettings {
        val p = prefs(ctx)
        // Values are normalized on read, so stale or unknown stored strings still map to supported
        // ones. voiceLang is the exception and is taken as stored.
        return UiSettings(
            lang = I18n.normalize(p.getString("app_lang", "en")),
            theme = UiSettings.normalizeTheme(p.getString("theme_color", "green")),
            bgMode = UiSettings.normalizeBg(p.getString("bg_mode", "light")),
            voiceLang = p.getString("voice_lang", "auto") ?: "auto",
            iface = UiSettings.normalizeIface(p.getString("ui_interface", "ocean")),
            iconStyle = UiSettings.normalizeIconStyle(p.getString("icon_style", "duo")),
            iconColor = UiSettings.normalizeIconColor(p.getString("icon_color", "theme")),
        )
    }

    /**
     * Values are written as given, and normalization happens when they are read back.
     */
    fun setUiSettings(ctx: Context, s: UiSettings) = prefs(ctx).edit()
        .putString("app_lang", s.lang)
        .putString("theme_color", s.theme)
        .putString("bg_mode", s.bgMode)
        .putString("voice_lang", s.voiceLang)
        .putString("ui_interface", s.iface)
        .putString("icon_style", s.iconStyle)
        .putString("icon_color", s.iconColor)
        .apply()
}
