/*
 * Reads and writes label settings in a private shared-preferences file. Each getter returns a
 * usable value even when nothing is stored or the stored text is blank. The company code passes
 * through ToolStore's normalizer both when saved and when read, and the project name is trimmed.
 * The two serial segments are upper-cased and reduced to letters and digits. logoBitmap reads the
 * profile from App.store and decodes its logo photo file.
 */
package com.ralterel.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.IOException
import java.util.Locale

/** Tool settings kept in shared preferences: company code, project name and serial segments. */
object ToolSettings {
    private const val PREFS = "tool_settings"
    private const val KEY_COMPANY = "company_code"
    private const val KEY_PROJECT = "project_name"
    private const val KEY_SEG2 = "serial_part_2"
    private const val KEY_SEG3 = "serial_part_3"

    fun companyCode(ctx: Context): String {
        // The value is normalised again on read, so the default comes out in the same form as a
        // saved value.
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_COMPANY, "PCT") ?: "PCT"
        return ToolStore(ctx.filesDir).normalizeCompanyCode(raw)
    }

    fun saveCompanyCode(ctx: Context, raw: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_COMPANY, ToolStore(ctx.filesDir).normalizeCompanyCode(raw))
            .apply()
    }

    /**
     * Blank or whitespace-only values fall back to the default. For example, "  " gives
     * "DEMO-SITE-PROJECT" and " Site A " gives "Site A".
     */
    fun projectName(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_PROJECT, "DEMO-SITE-PROJECT")
            ?.trim()
            .orEmpty()
            .ifBlank { "DEMO-SITE-PROJECT" }

    fun saveProjectName(ctx: Context, raw: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PROJECT, raw.trim().ifBlank { "DEMO-SITE-PROJECT" })
            .apply()
    }

    @Throws(IOException::class)
    fun segment2(ctx: Context): String {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_SEG2, "TOOLS") ?: "TOOLS"
        // Locale.ROOT keeps upper-casing independent of the device language. For example, "ab-12
        // x" becomes "AB12X", while "--" filters to empty and falls back to "TOOLS".
        return raw.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }.ifBlank { "TOOLS" }
    }

    @Throws(IOException::class)
    fun segment3(ctx: Context): String {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_SEG3, "EQUIPMENT") ?: "EQUIPMENT"
        // Same rule as segment2 with its own default; for example, "eq 7" becomes "EQ7".
        return raw.uppercase(Locale.ROOT).filter { it.isLetterOrDigit() }.ifBlank { "EQUIPMENT" }
    }

    /** Logo from the profile, or null when none is set or it can't be loaded. */
    fun logoBitmap(ctx: Context): Bitmap? = try {
        // Any exception from the store or from file access yields null. A blank logoRel also means
        // no logo, and decodeFile returns null for a file it cannot decode.
        val store = App.store(ctx)
        val rel = store.profile.logoRel
        if (rel.isBlank()) null
        else {
            val file = store.photoFile(rel)
            if (file.exists()) BitmapFactory.decodeFile(file.absolutePath) else null
        }
    } catch (e: Exception) {
        null
    }
}
