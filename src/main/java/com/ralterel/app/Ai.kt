/*
 * Runs three AI jobs as extensions on AiClient, and every failure comes back as
 * AiClient.Result.Err with a message for the user rather than as an exception. The transcription
 * and poster jobs follow the same path. Each first checks whether the account is blocked and
 * whether a Replicate token is set, then builds its own OkHttp client and posts a prediction with
 * Prefer: wait. It then polls until the status is succeeded, failed or canceled, or until a
 * deadline passes. writeMinutes goes through generateDocumentText instead and parses the reply
 * into MeetingPoint items. The network calls and Thread.sleep block the calling thread.
 */
package com.ralterel.app

import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// AI networking for the documents layer, as extensions on [AiClient].

/** Transcribes a meeting recording with Whisper on Replicate. Needs the
 *  user's own Replicate token; the free server does not do listening. */
fun AiClient.transcribeMeeting(audio: File): AiClient.Result<String> {
    // The blocked check runs before the token check, so a blocked account gets the blocked message
    // even when no token is set.
    if (AccountSession.knownBlocked) {
        return AiClient.Result.Err("This account is blocked. Please contact the administrator.")
    }
    if (token.isBlank()) {
        return AiClient.Result.Err(
            "Meeting listening needs your own Replicate token — add it in Settings. " +
                "The free server covers AI writing, not listening."
        )
    }
    // The 300-second read timeout leaves room for the Prefer: wait call, which can stay open while
    // the model runs; a new client is built on every call.
    val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()
    // The whole recording is read into memory and then Base64-encoded, which makes it about a
    // third larger; for example, 30 MB of audio becomes a data URL of roughly 40 MB.
    val bytes = try {
        audio.readBytes()
    } catch (_: Exception) {
        return AiClient.Result.Err("Could not read the recording.")
    }
    // The data URL always says audio/mp4, whatever format the file is actually in.
    val dataUrl = "data:audio/mp4;base64," +
        Base64.getEncoder().encodeToString(bytes)
    val body = MiniJson.write(linkedMapOf("input" to MinutesAi.whisperInput(dataUrl)))
    val baseUrl = ApiHosts.url("https://api.replicate.com/v1/models/openai/whisper/predictions")

    // `Prefer: wait` asks Replicate to hold the call open while the model
    // runs; a prediction that is still running afterwards is polled below.
    val firstRequest = Request.Builder()
        .url(baseUrl)
        .header("Authorization", "Bearer $token")
        .header("Content-Type", "application/json")
        .header("Prefer", "wait")
        .post(body.toRequestBody("application/json".toMediaType()))
        .build()
    // The catch also covers exceptions thrown inside use, such as from MiniJson.parse, so an
    // unreadable reply gets the same "could not reach" message as a network failure.
    var prediction = try {
        http.newCall(firstRequest).execute().use { resp ->
            val respBody = resp.body?.string().orEmpty()
            // Any non-2xx reply is turned into text by ReplicateErrors.httpMessage from its status
            // code and body.
            if (!resp.isSuccessful) {
                return AiClient.Result.Err(
                    "Transcription (create) failed — " +
                        ReplicateErrors.httpMessage(resp.code, respBody)
                )
            }
            MiniJson.obj(MiniJson.parse(respBody))
        }
    } catch (_: Exception) {
        return AiClient.Result.Err("Could not reach the AI service — listening needs internet.")
    }

    // The nine-minute deadline starts only after the first call returns, so the total time can
    // exceed it by the time that call spent waiting.
    val deadline = System.currentTimeMillis() + 9 * 60 * 1000L
    while (true) {
        // Any other status, such as starting or processing, and a missing status (read as an empty
        // string) fall through to polling.
        when (MiniJson.str(prediction["status"]).orEmpty()) {
            "succeeded" -> break
            "failed", "canceled" -> {
                // The error comes back as a string; surface a short prefix of it.
                val err = MiniJson.str(prediction["error"])?.trim()?.take(200)
                return AiClient.Result.Err(
                    if (err.isNullOrEmpty()) "Transcription failed. Please try again."
                    else "Transcription failed: $err"
                )
            }
        }
        // The deadline is checked before each sleep, so one more poll can still run just after it
        // has passed.
        if (System.currentTimeMillis() > deadline) {
            return AiClient.Result.Err("Listening is taking too long. Please try again.")
        }
        // Polls follow the urls.get link of the latest prediction; without that link there is
        // nothing to poll, so the job stops with an error.
        val getUrl = MiniJson.str(MiniJson.obj(prediction["urls"])["get"])
            ?: return AiClient.Result.Err("The listening failed. Please try again.")
        // With a 5-second pause and a nine-minute deadline, there are at most about 540 / 5 = 108
        // polls.
        Thread.sleep(5_000)

        // Each poll replaces prediction, so the next pass of the loop reads the newest status and
        // poll link.
        prediction = try {
            http.newCall(
                Request.Builder()
                    .url(getUrl)
                    .header("Authorization", "Bearer $token")
                    .build()
            ).execute().use { resp ->
                val respBody = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    return AiClient.Result.Err(
                        "Transcription (poll) failed — " +
                            ReplicateErrors.httpMessage(resp.code, respBody)
                    )
                }
                MiniJson.obj(MiniJson.parse(respBody))
            }
        } catch (_: Exception) {
            return AiClient.Result.Err("Lost contact with the AI service while listening.")
        }
    }

    // Output is accepted either as a plain string or as an object with a string transcription
    // field; any other shape is treated as nothing heard. An empty string still counts as Ok.
    val output = prediction["output"]
    val transcript = when (output) {
        is String -> output
        is Map<*, *> ->
            MiniJson.str(output["transcription"])
        else -> null
    } ?: return AiClient.Result.Err("The AI heard nothing usable.")
    return AiClient.Result.Ok(transcript)
}

/**
 * Generates a poster picture from a short prompt with flux-schnell on
 * Replicate, using the user's own token; the free server AI writes text only.
 * Returns the downloaded image bytes.
 */
fun AiClient.generatePosterImage(imagePrompt: String): AiClient.Result<ByteArray> {
    if (AccountSession.knownBlocked) {
        return AiClient.Result.Err("This account is blocked. Please contact the administrator.")
    }
    if (token.isBlank()) {
        return AiClient.Result.Err(
            "Posters need your own Replicate token — add it in Settings. " +
                "The free server AI writes text only, it cannot make pictures."
        )
    }
    // This client has the same timeouts as the transcription client; the image download below
    // reuses it.
    val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()
    val baseUrl = ApiHosts.url("https://api.replicate.com/v1/models/black-forest-labs/flux-schnell/predictions")

    // `Prefer: wait` asks Replicate to hold the call open while the model
    // runs; a prediction that is still running afterwards is polled below.
    val firstRequest = Request.Builder()
        .url(baseUrl)
        .header("Authorization", "Bearer $token")
        .header("Content-Type", "application/json")
        .header("Prefer", "wait")
        .post(PosterImage.requestBody(imagePrompt).toRequestBody("application/json".toMediaType()))
        .build()
    // PosterImage.parsePrediction turns the JSON into typed fields (status, error, id, outputUrl),
    // so this loop never touches MiniJson directly.
    var prediction = try {
        http.newCall(firstRequest).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                return AiClient.Result.Err(
                    "Picture generation failed — " + ReplicateErrors.httpMessage(resp.code, body)
                )
            }
            PosterImage.parsePrediction(body)
        }
    } catch (_: Exception) {
        return AiClient.Result.Err("Could not reach the picture service — posters need internet.")
    }

    // With a five-minute deadline and a 3-second pause, there are at most about 300 / 3 = 100
    // polls.
    val deadline = System.currentTimeMillis() + 5 * 60 * 1000L
    while (true) {
        when (prediction.status) {
            "succeeded" -> break
            "failed", "canceled" -> {
                // At most 200 characters of the trimmed error are shown; a blank error gets the
                // generic message instead.
                val err = prediction.error?.trim()?.take(200)
                return AiClient.Result.Err(
                    if (err.isNullOrEmpty()) "Picture generation failed. Please try again."
                    else "Picture generation failed: $err"
                )
            }
        }
        if (System.currentTimeMillis() > deadline) {
            return AiClient.Result.Err("The picture is taking too long. Please try again.")
        }
        // Unlike transcription, which uses urls.get, this polls the generic predictions endpoint
        // by id.
        val id = prediction.id
            ?: return AiClient.Result.Err("The picture service answered without a picture. Please try again.")
        Thread.sleep(3_000)
        prediction = try {
            http.newCall(
                Request.Builder()
                    .url(ApiHosts.url("https://api.replicate.com/v1/predictions/$id"))
                    .header("Authorization", "Bearer $token")
                    .build()
            ).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    return AiClient.Result.Err(
                        "Picture generation failed — " + ReplicateErrors.httpMessage(resp.code, body)
                    )
                }
                PosterImage.parsePrediction(body)
            }
        } catch (_: Exception) {
            return AiClient.Result.Err("Lost contact with the picture service while waiting for the picture.")
        }
    }

    // The output URL is fetched with no Authorization header.
    val outputUrl = prediction.outputUrl
        ?: return AiClient.Result.Err("The picture service answered with no picture. Please try again.")
    val image = try {
        http.newCall(Request.Builder().url(outputUrl).build()).execute().use { resp ->
            val bytes = resp.body?.bytes() ?: ByteArray(0)
            if (!resp.isSuccessful || bytes.isEmpty()) {
                return AiClient.Result.Err("The picture could not be downloaded. Please try again.")
            }
            bytes
        }
    } catch (_: Exception) {
        return AiClient.Result.Err("The picture could not be downloaded. Please try again.")
    }
    return AiClient.Result.Ok(image)
}

/** Transcript → minutes points. A reply that yields no points is reported
 *  as an error. */
fun AiClient.writeMinutes(
    transcript: String,
    title: String,
    kindLabel: String,
    todayIso: String,
    todayWeekday: String,
): AiClient.Result<List<MeetingPoint>> {
    // Errors from generateDocumentText keep their own message behind a minutes prefix; a limit of
    // 4096 tokens leaves room for a long set of minutes.
    val text = when (val r = generateDocumentText(
        MinutesAi.minutesPrompt(transcript, title, kindLabel, todayIso, todayWeekday),
        system = "You are a precise minutes writer for a health and safety manager. " +
            "Follow the requested output format exactly.",
        maxTokens = 4096,
    )) {
        is AiClient.Result.Ok -> r.value
        is AiClient.Result.Err -> return AiClient.Result.Err("Minutes writing failed — ${r.message}")
    }
    // A reply that parses to zero points is treated as unreadable rather than as minutes with
    // nothing in them.
    val points = MinutesAi.parseMinutes(text)
    return if (points.isNotEmpty()) AiClient.Result.Ok(points)
    else AiClient.Result.Err("The AI reply could not be read. Please try again.")
}
