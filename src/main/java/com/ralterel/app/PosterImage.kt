package com.ralterel.app

/**
 * Builds the request body for an image-generation prediction and parses the prediction reply.
 *
 * Request settings: aspect 21:9, one output, 4 inference steps, JPEG at quality 90, safety checker on.
 */
object PosterImage {

    fun requestBody(imagePrompt: String): String = MiniJson.write(
        linkedMapOf(
            "input" to linkedMapOf(
                "prompt" to imagePrompt,
                "aspect_ratio" to "21:9",
                "num_outputs" to 1,
                "num_inference_steps" to 4,
                "output_format" to "jpg",
                "output_quality" to 90,
                "disable_safety_checker" to false,
                "go_fast" to true,
                "megapixels" to "1",
            ),
        ),
    )

    data class Prediction(
        val status: String,
        val outputUrl: String?,
        val error: String?,
        val id: String?,
    )

    /** Parse a prediction JSON reply; unparsable input yields an empty status and no fields. */
    fun parsePrediction(replyJson: String): Prediction {
        val root = runCatching { MiniJson.obj(MiniJson.parse(replyJson)) }.getOrNull()
            ?: return Prediction("", null, null, null)
        // The output may be a single URL string or a list of them. Only the first list element is
        // kept, and any other shape gives no URL.
        val output = when (val o = root["output"]) {
            is String -> o
            is List<*> -> o.firstOrNull()?.toString()
            else -> null
        }
        // A missing status also becomes an empty string, so it reads the same as an unparsable
        // reply.
        return Prediction(
            status = MiniJson.str(root["status"]) ?: "",
            outputUrl = output,
            error = MiniJson.str(root["error"]),
            id = MiniJson.str(root["id"]),
        )
    }
}
