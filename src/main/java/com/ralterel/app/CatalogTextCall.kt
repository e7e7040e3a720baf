/*
 * Turns an AiClient text call into a plain function: an empty system prompt and at most 8192
 * tokens, and an error throws IllegalStateException.
 */
package com.ralterel.app

internal class CatalogTextCall(private val c: AiClient) : (String) -> String {
    override fun invoke(prompt: String): String = when (val r =
        c.generateDocumentText(prompt, "", 8192)) {
        is AiClient.Result.Ok -> r.value
        is AiClient.Result.Err -> throw IllegalStateException(r.message)
    }
}
