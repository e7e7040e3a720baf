package com.ralterel.app

import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions

/**
 * On-device translation of English text (Urdu / Hindi / Arabic), using Google ML Kit.
 * If the first attempt fails, the language model is downloaded and the translation retried;
 * the caller is notified (onDownloading) so the UI can say so.
 */
object AnswerTranslator {

    // code, label, right-to-left script
    val LANGUAGES = listOf(
        Triple("en", "English", false),
        Triple("ur", "اردو", true),
        Triple("hi", "हिन्दी", false),
        Triple("ar", "العربية", true),
    )

    /**
     * An unknown code counts as left-to-right.
     */
    fun isRtl(code: String) = LANGUAGES.find { it.first == code }?.third ?: false

    /**
     * One Translator per target code, built on first use and reused by later calls.
     */
    private val clients = HashMap<String, Translator>()

    private fun client(target: String): Translator = clients.getOrPut(target) {
        Translation.getClient(
            TranslatorOptions.Builder()
                .setSourceLanguage("en")
                .setTargetLanguage(target)
                .build()
        )
    }

    sealed class Outcome {
        data class Done(val text: String) : Outcome()
        object Failed : Outcome()
    }

    /**
     * Translate [text] from English to [target]. [onDownloading] fires when the first
     * translation attempt fails and the language model is downloaded before retrying;
     * [onDone] fires with the translation (or Failed). English targets and blank text
     * resolve immediately.
     */
    fun translate(text: String, target: String, onDownloading: () -> Unit, onDone: (Outcome) -> Unit) {
        // An English target or blank text is returned unchanged, without building a client.
        if (target == "en" || text.isBlank()) return onDone(Outcome.Done(text))
        // Any exception while building the client is reported as Failed instead of being thrown to
        // the caller.
        val tr = try { client(target) } catch (_: Exception) { return onDone(Outcome.Failed) }
        tr.translate(text)
            .addOnSuccessListener { onDone(Outcome.Done(it)) }
            .addOnFailureListener {
                // Most likely the model isn't downloaded yet — fetch it, then translate.
                onDownloading()
                tr.downloadModelIfNeeded(DownloadConditions.Builder().build())
                    .addOnSuccessListener {
                        // Only one retry after the download, so onDone fires exactly once per
                        // call, whichever path is taken.
                        tr.translate(text)
                            .addOnSuccessListener { out -> onDone(Outcome.Done(out)) }
                            .addOnFailureListener { onDone(Outcome.Failed) }
                    }
                    .addOnFailureListener { onDone(Outcome.Failed) }
            }
    }
}
