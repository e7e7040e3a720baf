/*
 * Adapts AiClient's image call into a function of images and prompt. It returns the reply text, or
 * throws IllegalStateException carrying the error message.
 */
package com.ralterel.app

internal class CatalogVisionCall(private val c: AiClient) : (List<String>, String) -> String {
    override fun invoke(images: List<String>, prompt: String): String =
        when (val r = c.visionWithImages(images, prompt)) {
            is AiClient.Result.Ok -> r.value
            is AiClient.Result.Err -> throw IllegalStateException(r.message)
        }
}
