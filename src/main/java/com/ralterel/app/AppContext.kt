package com.ralterel.app

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Applies the user's in-app language and background mode on top of a base context.
 */
object AppContext {

    /** Return a context whose resources resolve to the chosen in-app language. */
    fun wrap(base: Context): Context {
        // If reading the settings fails, the UiSettings defaults are used, so wrapping never
        // fails.
        val s = try {
            App.uiSettings(base)
        } catch (_: Exception) {
            UiSettings()
        }
        val locale = I18n.localeFor(s.lang)

        // Also set the process-default locale.
        Locale.setDefault(locale)

        // Changes are made on a copy, so the base context's configuration is left untouched.
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale) // LTR/RTL follows the locale
        // Night mode follows the chosen background: dark → night, anything else → day.
        config.uiMode = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
            // Only the night bits are cleared, and the other uiMode bits are kept. effectiveBgMode
            // is used, not the raw bgMode.
            if (s.effectiveBgMode() == "dark") Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
        return base.createConfigurationContext(config)
    }
}
