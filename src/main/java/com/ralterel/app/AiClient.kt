package com.ralterel.app

import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/** AI drafting client: Gemini via Replicate when a token is set, otherwise the shared server AI. */
class AiClient(internal val token: String) {

    /**
     * Err is a Result<Nothing>, so through the covariant T it can be returned from any Result<T>
     * function.
     */
    sealed class Result<out T> {
        data class Ok<T>(val value: T) : Result<T>()

        /** [rawReply] carries the model's reply text when it could not be parsed; null otherwise. */
        data class Err(val message: String, val rawReply: String? = null) : Result<Nothing>()
    }

    /**
     * The Replicate requests send "Prefer: wait" and hold the connection open until the prediction
     * finishes. The long read timeout keeps slow generations from being cut off.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Every file is labelled JPEG whatever its actual format.
     */
    private fun dataUri(file: File): String =
        "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(file.readBytes())

    /**
     * The conversion is all or nothing: if any file cannot be read, no images are sent and the
     * whole call fails.
     */
    private fun encodeImages(files: List<File>): List<String>? = try {
        files.map { dataUri(it) }
    } catch (e: Exception) {
        null
    }

    /**
     * runServerModel does not check this itself; every entry point calls this first, before any
     * file reading or network work.
     */
    private fun blockedError(): Result.Err? = if (AccountSession.knownBlocked)
        Result.Err("This account is blocked. Please contact the administrator.") else null

    /** Current signed-in user's Firebase ID token, or null when not signed in. */
    private fun fetchIdToken(): String? = try {
        FirebaseAuth.getInstance().currentUser?.let {
            // Tasks.await blocks and throws on the main thread. OkHttp's execute also blocks, so
            // every public method here must run on a background thread. A timeout after 30 seconds
            // lands in the catch and reads as not signed in.
            Tasks.await(it.getIdToken(false), 30, TimeUnit.SECONDS)?.token
        }
    } catch (e: Exception) {
        null
    }

    /** The shared server AI, used when no Replicate token is set; authenticates with the Firebase ID token. */
    private fun runServerModel(
        prompt: String,
        imageUris: List<String>,
        system: String,
        maxTokens: Int? = null,
        unreachable: String = "Could not reach the AI service — this feature needs internet. You can type or dictate the text instead.",
    ): Result<String> {
        // The size limit is checked before fetching a token, so an oversized request fails without
        // any network call.
        val limit = ServerAi.limitError(prompt, imageUris)
        if (limit != null) return Result.Err(limit)
        val idToken = fetchIdToken()
            ?: return Result.Err("Add your Replicate token in Settings — or sign in — to use AI drafting.")

        val req = Request.Builder()
            .url(ApiHosts.url("https://ai-functions.example/aiDraft"))
            .header("Authorization", "Bearer $idToken")
            .header("Content-Type", "application/json")
            .post(RequestBody.create("application/json".toMediaType(), ServerAi.requestBody(prompt, imageUris, system, maxTokens)))
            .build()

        val resp = try {
            http.newCall(req).execute()
        } catch (e: Exception) {
            return Result.Err(unreachable)
        }

        return try {
            // Unlike the Replicate path, a non-2xx status is not checked here; parseReply receives
            // the code and decides.
            val body = resp.body?.string() ?: ""
            ServerAi.parseReply(resp.code, body)
        } catch (e: Exception) {
            Result.Err("Could not read the AI reply. Please try again.")
        } finally {
            // Closing failures are ignored.
            runCatching { resp.body?.close() }
        }
    }

    private fun runModel(images: List<File>, prompt: String, maxTokens: Int = 1024): Result<String> {
        blockedError()?.let { return it }
        val encoded = encodeImages(images) ?: return Result.Err("Could not read the photo file.")
        return runModelUris(encoded, prompt, maxTokens)
    }

    /** Gemini call via Replicate for already-encoded image data URIs, with thinking disabled;
     * falls back to the server AI when no token is set. */
    private fun runModelUris(encoded: List<String>, prompt: String, maxTokens: Int): Result<String> {
        // A token that is empty or whitespace only selects the server AI. That path carries no
        // temperature, thinking settings or Replicate error mapping.
        if (token.isBlank()) return runServerModel(
            prompt, encoded,
            AiPrompts.SYSTEM,
            maxTokens,
        )
        // Setting a zero thinking budget with dynamic thinking off leaves maxTokens for the
        // visible reply alone.
        val payload = linkedMapOf(
            "input" to linkedMapOf(
                "prompt" to prompt,
                "images" to encoded,
                "system_instruction" to AiPrompts.SYSTEM,
                "max_output_tokens" to maxTokens,
                "thinking_budget" to 0,
                "dynamic_thinking" to false,
                "temperature" to 0.2,
            ),
        )
        val req = Request.Builder()
            .url(ApiHosts.url(AiPrompts.MODEL_URL))
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .header("Prefer", "wait")
            .post(RequestBody.create("application/json".toMediaType(), MiniJson.write(payload)))
            .build()

        val resp = try {
            http.newCall(req).execute()
        } catch (e: Exception) {
            return Result.Err("Could not reach the AI service — this feature needs internet. You can type or dictate the text instead.")
        }

        return try {
        val body = resp.body?.string() ?: ""
        // Returning from inside the try still runs the finally, so the body is closed on the error
        // path too.
        if (!resp.isSuccessful) {
            return Result.Err(ReplicateErrors.httpMessage(resp.code, body))
        }
        val root = MiniJson.obj(MiniJson.parse(body))
        // Replicate returns output either as one string or as a list of chunks, which are joined
        // with no separator; for example ["Hel", "lo"] becomes "Hello". If there is no output, the
        // reply's error is used. If neither exists, the result is NO_TEXT_MESSAGE, which makes the
        // caller retry.
        when (val output = root["output"]) {
            is String -> Result.Ok(output)
            is List<*> -> Result.Ok(output.joinToString("") { it.toString() })
            else -> {
                val errMsg = MiniJson.str(root["error"])
                Result.Err(errMsg ?: NO_TEXT_MESSAGE)
            }
        }
        } catch (e: Exception) {
            Result.Err("Could not read the AI reply. Please try again.")
        } finally {
            // Closing failures are ignored.
            runCatching { resp.body?.close() }
        }
    }

    /** Outcome of one draft call. A failed first attempt earns a single retry only when it is
     * both [empty] and [retryable]. */
    private class Attempt<T>(val result: Result<T>, val empty: Boolean, val retryable: Boolean)

    /** One call + parse for an observation draft. */
    private fun attemptObservation(photo: File): Attempt<ObsDraft> {
        val result = runModel(listOf(photo), AiPrompts.observationPrompt(), maxTokens = AiPrompts.DRAFT_MAX_TOKENS)
        return when (result) {
            // A blocked/blank reply is worth one silent retry.
            is Result.Err -> Attempt(
                result,
                result.message == NO_TEXT_MESSAGE || result.message.startsWith("AI returned no text"),
                retryable = true,
            )
            is Result.Ok -> {
                val draft = AiPrompts.parseObsDraft(result.value)
                if (draft != null) {
                    Attempt(Result.Ok(draft), false, false)
                } else {
                    // A reply that arrived but failed to parse is marked empty, so with a
                    // Replicate token it gets the same single retry as a blank one. The raw text
                    // is kept so the caller can show it.
                    Attempt(
                        Result.Err("The AI reply could not be read. Please try again.", rawReply = result.value),
                        // An unreadable reply is retried only on the Replicate path.
                        empty = true,
                        retryable = !token.isBlank(),
                    )
                }
            }
        }
    }

    /** Draft an observation from one photo. Blocked/blank replies, and unreadable Replicate replies,
     * earn one silent retry. */
    fun draftObservation(photo: File): Result<ObsDraft> {
        val first = attemptObservation(photo)
        // Only an error that is both empty and retryable gets a second attempt. Network failures,
        // HTTP errors and the blocked-account error fail at once. Unreadable server replies are
        // also never retried, because they are marked not retryable.
        if (first.result !is Result.Ok && first.empty && first.retryable) {
            val second = attemptObservation(photo)
            // If the retry also fails, its error is shown only when it carries the raw reply.
            // Otherwise the first error is kept.
            if (second.result is Result.Ok) return second.result
            // Prefer the retry's error when it carries the raw reply; otherwise keep the first.
            return if ((second.result as? Result.Err)?.rawReply != null) second.result else first.result
        }
        return first.result
    }

    /** One call + parse for the close-out. */
    private fun attemptCloseout(before: File?, after: File, observationText: String): Attempt<CloseDraft> {
        // The before photo, when present, always comes first; the prompt's wording is chosen to
        // match how many photos are sent.
        val photos = if (before != null) listOf(before, after) else listOf(after)
        val prompt = if (before != null) AiPrompts.closeoutPrompt(observationText)
        else AiPrompts.closeoutPromptAfterOnly(observationText)
        val result = runModel(photos, prompt, maxTokens = AiPrompts.DRAFT_MAX_TOKENS)
        return when (result) {
            // A blocked/blank reply is worth one silent retry.
            is Result.Err -> Attempt(
                result,
                result.message == NO_TEXT_MESSAGE || result.message.startsWith("AI returned no text"),
                retryable = true,
            )
            is Result.Ok -> {
                val draft = AiPrompts.parseCloseDraft(result.value)
                if (draft != null) {
                    Attempt(Result.Ok(draft), false, false)
                } else {
                    Attempt(
                        Result.Err("The AI reply could not be read. Please try again.", rawReply = result.value),
                        empty = true,
                        retryable = !token.isBlank(),
                    )
                }
            }
        }
    }

    /** Draft a close-out from before/after photo files. When only the after photo exists ([before] is
     * null) the after-only prompt is used. Retries exactly like [draftObservation]. */
    fun draftCloseout(before: File?, after: File, observationText: String): Result<CloseDraft> {
        val first = attemptCloseout(before, after, observationText)
        if (first.result !is Result.Ok && first.empty && first.retryable) {
            val second = attemptCloseout(before, after, observationText)
            if (second.result is Result.Ok) return second.result
            return if ((second.result as? Result.Err)?.rawReply != null) second.result else first.result
        }
        return first.result
    }

    /** Run a free-form [prompt] against a photo; a blank reply earns one silent retry. */
    fun analyzePhoto(photo: File, prompt: String): Result<String> {
        val first = runModel(listOf(photo), prompt, maxTokens = 2048)
        if (first is Result.Ok) return first
        if (first is Result.Err && (first.message == NO_TEXT_MESSAGE || first.message.startsWith("AI returned no text"))) {
            val second = runModel(listOf(photo), prompt, maxTokens = 2048)
            // If both attempts fail, the first error is returned, not the second.
            return if (second is Result.Ok) second else first
        }
        return first
    }

    /** Send already-encoded image data URIs plus a prompt — for sources without a file on disk. */
    fun visionWithImages(imageUris: List<String>, prompt: String, maxTokens: Int = 4096): Result<String> {
        blockedError()?.let { return it }
        return runModelUris(imageUris, prompt, maxTokens)
    }

    /** Classify one photo for bulk auto-pairing; the blank-reply retry happens in [analyzePhoto]. */
    fun classifyPhoto(photo: File, index: Int): Result<PhotoPairing.PhotoClass> {
        // A reply that cannot be parsed is not retried here; only blank replies are retried,
        // inside analyzePhoto.
        val first = analyzePhoto(photo, PhotoPairing.classifyPrompt())
        return when (first) {
            is Result.Ok -> PhotoPairing.parseClassification(first.value, index)?.let { Result.Ok(it) }
                ?: Result.Err("The AI reply could not be read. Please try again.")
            is Result.Err -> first
        }
    }

    /** One classified batch → proposed before/after pairs; one retry on blocked/blank replies. */
    fun pairPhotos(classes: List<PhotoPairing.PhotoClass>): Result<List<PhotoPairing.RawPair>> {
        val prompt = PhotoPairing.pairingPrompt(classes)

        fun attempt(): Result<String> =
            generateDocumentText(
                prompt,
                AiPrompts.SYSTEM,
                maxTokens = 4096,
            )

        val first = attempt()
        // The second attempt's result is used even if it fails too, unlike analyzePhoto, which
        // keeps the first error. Pairing goes through generateDocumentText, so no images are sent
        // and temperature is 0.3.
        val reply = if (first is Result.Err && (first.message == NO_TEXT_MESSAGE || first.message.startsWith("AI returned no text"))) {
            attempt()
        } else first
        return when (reply) {
            is Result.Ok -> PhotoPairing.parsePairing(reply.value)?.let { Result.Ok(it) }
                ?: Result.Err("The AI reply could not be read. Please try again.")
            is Result.Err -> reply
        }
    }

    /**
     * Plain-text generation for document drafting with **no images**. [system] goes in as
     * `system_instruction`; thinking is disabled.
     */
    fun generateDocumentText(
        prompt: String,
        system: String,
        maxTokens: Int = 8192,
    ): Result<String> {
        blockedError()?.let { return it }
        if (token.isBlank()) return runServerModel(
            prompt, emptyList(), system, maxTokens,
            unreachable = "Could not reach the AI service — document generation needs internet.",
        )
        val payload = linkedMapOf(
            "input" to linkedMapOf(
                "prompt" to prompt,
                "system_instruction" to system,
                "max_output_tokens" to maxTokens,
                "thinking_budget" to 0,
                "dynamic_thinking" to false,
                "temperature" to 0.3,
            ),
        )
        val req = Request.Builder()
            .url(ApiHosts.url(AiPrompts.MODEL_URL))
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .header("Prefer", "wait")
            .post(RequestBody.create("application/json".toMediaType(), MiniJson.write(payload)))
            .build()

        val resp = try {
            http.newCall(req).execute()
        } catch (e: Exception) {
            return Result.Err("Could not reach the AI service — document generation needs internet.")
        }

        return try {
        val body = resp.body?.string() ?: ""
        if (!resp.isSuccessful) {
            return Result.Err(ReplicateErrors.httpMessage(resp.code, body))
        }
        val root = MiniJson.obj(MiniJson.parse(body))
        when (val output = root["output"]) {
            is String -> Result.Ok(output)
            is List<*> -> Result.Ok(output.joinToString("") { it.toString() })
            else -> {
                val errMsg = MiniJson.str(root["error"])
                Result.Err(errMsg ?: NO_TEXT_MESSAGE)
            }
        }
        } catch (e: Exception) {
            Result.Err("Could not read the AI reply. Please try again.")
        } finally {
            // Closing failures are ignored.
            runCatching { resp.body?.close() }
        }
    }

    companion object {
        /**
         * Retry decisions compare error messages against this text and against its "AI returned no
         * text" prefix. New wording must keep that prefix, or blank replies stop being retried.
         */
        const val NO_TEXT_MESSAGE = "AI returned no text. Please try again."
    }
}
