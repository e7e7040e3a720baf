package com.ralterel.app

import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream

/** Resolves numeric and the common named XML character entities in extracted text. */
fun unescapeXmlText(s: String): String = s
    .replace(Regex("&#x([0-9a-fA-F]+);")) { m ->
        m.groupValues[1].toIntOrNull(16)?.takeIf { it in 1..0xFFFF }?.toChar()?.toString() ?: ""
    }
    .replace(Regex("&#(\\d+);")) { m ->
        m.groupValues[1].toIntOrNull()?.takeIf { it in 1..0xFFFF }?.toChar()?.toString() ?: ""
    }
    .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
    .replace("&apos;", "'").replace("&amp;", "&")

/** Reads a zip into an in-memory name→bytes map, skipping directory entries. */
internal fun zipEntries(bytes: ByteArray): MutableMap<String, ByteArray> {
    // Duplicate entry names keep the last entry's bytes, and every file is held in memory at once.
    val out = mutableMapOf<String, ByteArray>()
    ZipInputStream(ByteArrayInputStream(bytes)).use { zin ->
        generateSequence { zin.nextEntry }.forEach { e ->
            if (!e.isDirectory) out[e.name] = zin.readBytes()
            // Directory entries are never read, so closing the entry moves the stream past them
            // before the next one.
            zin.closeEntry()
        }
    }
    return out
}
