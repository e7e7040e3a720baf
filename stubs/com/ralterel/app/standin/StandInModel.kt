// Part of the local stand-in server (see StandInServer): the stand-in for the AI models behind
// the AI draft endpoint and Replicate. It holds no language, speech or image model. It follows
// the reply shape that a prompt asks for (a JSON object or array with its keys, picking among the
// options the prompt lists for a key, starting with the words it asks for; or lines in a form it
// gives, see StandInLines) and fills the text from
// what it can compute from the request: the prompt's own words and each photo's size and tones.
// Pictures and books are drawn from their prompt or title.
package com.ralterel.app.standin

import com.ralterel.app.MiniJson
import java.awt.Color
import java.awt.GradientPaint
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO

object StandInModel {

    private val counter = AtomicLong()

    /** A fresh 26-character prediction id. */
    fun idOf(body: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest((body + counter.incrementAndGet()).toByteArray())
        return d.joinToString("") { "%02x".format(it) }.take(26)
    }

    private fun bytesOf(dataUri: String): ByteArray =
        runCatching { Base64.getDecoder().decode(dataUri.substringAfter(',')) }.getOrDefault(ByteArray(0))

    /** What can be told of one image data URI without seeing it: its size and its tones. */
    fun imageFacts(dataUri: String): String {
        val bytes = bytesOf(dataUri)
        val img = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()
            ?: return "image of ${bytes.size / 1024} KB that could not be decoded"
        var r = 0L; var g = 0L; var b = 0L; var n = 0L
        val step = maxOf(1, maxOf(img.width, img.height) / 100)
        for (y in 0 until img.height step step) for (x in 0 until img.width step step) {
            val p = img.getRGB(x, y)
            r += (p shr 16) and 255; g += (p shr 8) and 255; b += p and 255; n++
        }
        r /= n; g /= n; b /= n
        val light = (r * 299 + g * 587 + b * 114) / 1000
        val tone = when { light < 70 -> "dark"; light > 185 -> "bright"; else -> "mid-toned" }
        val hue = when {
            maxOf(r, g, b) - minOf(r, g, b) < 24 -> "grey"
            r >= g && r >= b -> "reddish"
            g >= r && g >= b -> "greenish"
            else -> "bluish"
        }
        return "${img.width}x${img.height} photograph, $tone with $hue tones"
    }

    /** The reply text for [prompt] with its [images] (data URIs). */
    fun reply(prompt: String, images: List<String>, system: String): String {
        val facts = images.map(::imageFacts)
        val seed = (prompt + images.joinToString("|") { it.length.toString() + it.takeLast(64) }).hashCode()
        val shape = shapeOf(prompt) ?: return StandInLines.reply(prompt) ?: prose(prompt, facts)
        return MiniJson.write(fill(shape, null, prompt, facts, seed))
    }

    /** The JSON shape the prompt asks for, or null when it asks for none. */
    private fun shapeOf(prompt: String): Any? {
        // A prompt that names its "JSON shape:" gives the shape there, whatever JSON it mentions first.
        val marker = Regex("(?i)json shape:").find(prompt) ?: Regex("(?i)(in exactly this shape|this json object|json with these fields|exactly these fields|json array|json object)")
            .find(prompt) ?: return null
        var start = prompt.indexOfAny(charArrayOf('{', '['), marker.range.first)
        // An empty pair ("use [] when a fact is not in the text") is not the shape: the next one is.
        while (start >= 0 && balanced(prompt, start)?.let { it.substring(1, it.length - 1).isBlank() } == true)
            start = prompt.indexOfAny(charArrayOf('{', '['), start + 1)
        if (start < 0) return null
        val span = balanced(prompt, start) ?: return null
        runCatching { MiniJson.parse(span) }.getOrNull()?.let { return it }
        // A shape with placeholders that are not JSON: its keys, each asking for text.
        val keys = Regex("\"([A-Za-z_][A-Za-z0-9_]*)\"\\s*:").findAll(span).map { it.groupValues[1] }.distinct().toList()
        if (keys.isEmpty()) return null
        val obj = keys.associateWith { "..." as Any? }
        return if (span.startsWith("[")) listOf(obj) else obj
    }

    /** The bracketed text starting at [start], strings honoured. */
    private fun balanced(s: String, start: Int): String? {
        var depth = 0
        var inStr = false
        var i = start
        while (i < s.length) {
            val c = s[i]
            if (inStr) { if (c == '\\') i++ else if (c == '"') inStr = false }
            else when (c) {
                '"' -> inStr = true
                '{', '[' -> depth++
                '}', ']' -> if (--depth == 0) return s.substring(start, i + 1)
            }
            i++
        }
        return null
    }

    /** The prompt's rule line for [key] ("- \"key\": ..."), if any. */
    private fun rule(prompt: String, key: String): String? =
        prompt.lines().firstOrNull { it.trimStart().startsWith("- \"$key\"") || it.trimStart().startsWith("\"$key\":") }

    /** The values the prompt allows for [key] ("exactly one of ..."), or empty. */
    private fun options(prompt: String, key: String): List<String> {
        val line = rule(prompt, key) ?: return emptyList()
        val after = line.substringAfter("exactly one of", "").ifEmpty { line.substringAfter("one of", "") }
        if (after.isEmpty()) return emptyList()
        if (after.contains("):")) return after.substringAfterLast("):").split('|').map { it.trim().trimEnd('.') }.filter { it.isNotEmpty() }
        return Regex("\"([^\"]+)\"").findAll(after).map { it.groupValues[1] }.distinct().toList()
    }

    private fun fill(t: Any?, key: String?, prompt: String, facts: List<String>, seed: Int): Any? = when (t) {
        is Map<*, *> -> LinkedHashMap<String, Any?>().apply { for ((k, v) in t) put(k.toString(), fill(v, k.toString(), prompt, facts, seed)) }
        is List<*> -> when {
            t.isEmpty() -> t
            // "one object per photo": one filled entry for each photo sent.
            prompt.contains("per photo", ignoreCase = true) && facts.isNotEmpty() ->
                facts.indices.map { i -> fill(t.first(), key, prompt, listOf(facts[i]), seed + i) }
            else -> listOf(fill(t.first(), key, prompt, facts, seed))
        }
        is String -> options(prompt, key.orEmpty()).let { o ->
            when {
                o.size >= 2 || (o.size == 1 && t == "...") -> o[Math.floorMod(seed, o.size)]
                // A field the prompt leaves empty when unknown: nothing here is known of it.
                rule(prompt, key.orEmpty())?.contains("else empty") == true -> ""
                else -> text(key.orEmpty(), prompt, facts)
            }
        }
        else -> t
    }

    /** Free text for [key]: the words the prompt wants it to start with, then what was received. */
    private fun text(key: String, prompt: String, facts: List<String>): String {
        val start = rule(prompt, key)?.let { Regex("beginning with \"([^\"]+)\"").find(it)?.groupValues?.get(1) }
        val subject = if (facts.isEmpty()) "the request" else "the " + facts.joinToString(" and the ")
        val about = Regex("\"([^\"{}]{20,300})\"").find(prompt.substringAfter("Original observation:", ""))?.groupValues?.get(1)
        return if (start != null) "$start $subject supplied with this entry was recorded for review."
        else key.replace('_', ' ').replaceFirstChar { it.uppercase() } + " drafted from $subject" +
            (about?.let { " for the observation \"$it\"" } ?: "") + "."
    }

    /** A plain-text reply: the request's own first line, handed back with what was received. */
    private fun prose(prompt: String, facts: List<String>): String {
        val head = prompt.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }.orEmpty().take(200)
        return (listOf(head) + facts).joinToString("\n")
    }

    /** A picture for [prompt]: a gradient in two colours taken from the prompt, at the asked aspect ratio. */
    fun picture(prompt: String, aspect: String?): ByteArray {
        val (aw, ah) = aspect?.split(':')?.mapNotNull { it.toIntOrNull() }?.takeIf { it.size == 2 && it.all { n -> n > 0 } }
            ?: listOf(1, 1)
        val w = 768
        val h = maxOf(1, w * ah / aw)
        val d = MessageDigest.getInstance("SHA-256").digest(prompt.toByteArray())
        fun col(o: Int) = Color(d[o].toInt() and 255, d[o + 1].toInt() and 255, d[o + 2].toInt() and 255)
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.paint = GradientPaint(0f, 0f, col(0), w.toFloat(), h.toFloat(), col(3))
        g.fillRect(0, 0, w, h)
        g.dispose()
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        return out.toByteArray()
    }

    /** A one-page PDF that carries [title] in its text layer, as archive.org's "Text PDF" files do. */
    fun book(title: String): ByteArray {
        fun esc(s: String) = s.map { if (it.code in 32..126) it else '?' }.joinToString("")
            .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
        val lines = listOf(
            "A stand-in copy made by the local stand-in server for this title.",
            "It holds no text of the book itself: the server keeps no books, so this page only",
            "names the title that was asked for, ${esc(title)}, and where it came from.",
        ).joinToString(" ") { "0 -16 Td ($it) Tj" }
        val text = "BT /F1 20 Tf 60 760 Td (${esc(title)}) Tj 0 -14 Td /F1 11 Tf $lines ET"
        val objs = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length ${text.length} >>\nstream\n$text\nendstream",
        )
        val sb = StringBuilder("%PDF-1.4\n")
        val offsets = objs.mapIndexed { i, o -> sb.length.also { sb.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = sb.length
        sb.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { sb.append("%010d 00000 n \n".format(it)) }
        sb.append("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return sb.toString().toByteArray(Charsets.US_ASCII)
    }
}
