// Stand-in for ML Kit on-device translation (com.google.mlkit:translate is not served). No
// translation model can be had on this host: downloading one fails and so does translating,
// which the app reports as a failed translation. Only the members that the app calls.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.MlKitException
import com.google.mlkit.common.model.DownloadConditions

class TranslatorOptions private constructor(internal val source: String, internal val target: String) {
    class Builder {
        private var source = ""
        private var target = ""
        fun setSourceLanguage(language: String) = apply { source = language }
        fun setTargetLanguage(language: String) = apply { target = language }
        fun build() = TranslatorOptions(source, target)
    }
}

class Translator internal constructor(private val options: TranslatorOptions) {
    private fun missing() = MlKitException(
        "No ${options.source}→${options.target} translation model on this device", MlKitException.UNAVAILABLE)

    fun translate(input: String): Task<String> = Tasks.forException(missing())

    /**
     * The library downloads the pair's models when the conditions allow. This stub ignores the
     * conditions and fails at once.
     */
    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> = Tasks.forException(missing())
}

object Translation {
    fun getClient(options: TranslatorOptions) = Translator(options)
}
