package com.ralterel.app

import android.content.Intent
import android.speech.RecognizerIntent

/** Pure logic for speech recognition input. */
object SpeechInput {
  const val PREF_SPEECH_URDU = "speech_urdu"

  /** Trimmed first recognition result, or null if there is none or it is blank. */
  fun chooseText(results: List<String>?): String? =
      results?.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }

  /** Append a spoken phrase after an existing field value. */
  fun appendSpoken(existing: String, spoken: String?): String {
    // A null or blank phrase returns existing exactly as given, without trimming.
    val add = spoken?.trim().orEmpty()
    if (add.isEmpty()) return existing
    val base = existing.trim()
    // For example, " wet floor " plus " near gate" gives "wet floor near gate".
    return if (base.isEmpty()) add else "$base $add"
  }

  /** RecognizerIntent for the device speech service. */
  fun buildIntent(langCode: String): Intent =
      Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, I18n.voiceTag(langCode))
        putExtra(RecognizerIntent.EXTRA_PROMPT, I18n.voicePrompt(langCode))
        // Ask for a single result, since chooseText reads only the first one.
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
      }
}
