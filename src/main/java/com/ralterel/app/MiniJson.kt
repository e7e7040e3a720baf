/*
 * parse runs a one-pass recursive-descent Parser over the text, with a cursor i that only moves
 * forward as value dispatches on the next character to the object, array, string, word or number
 * reader. Running out of text raises the private CutOff, which objectValue and arrayValue catch to
 * return what they hold; a CutOff that escapes every container reaches parse and becomes an
 * IllegalArgumentException. write goes the other way, walking a value tree through writeTo and
 * quote into one StringBuilder.
 */
package com.ralterel.app

/**
 * Small JSON reader and writer for the store, the caches and the API payloads.
 *
 * parse gives LinkedHashMap (key order kept), List, String, Double, Boolean or null. It throws on
 * malformed input, except that input cut off inside an object or array gives what was complete
 * before the cut. The readers (obj, arr, str, num, bool) never throw: a missing or mistyped value
 * gives the empty or zero value.
 */
object MiniJson {

    /**
     * Whitespace is skipped on both sides of the value, and a CutOff escaping value means no
     * container caught it, e.g. for "" or "tru", so it is turned into an "unexpected end" failure.
     */
    fun parse(text: String): Any? {
        val p = Parser(text)
        p.skipWs()
        val v = try { p.value() } catch (e: CutOff) { p.fail("unexpected end") }
        p.skipWs()
        // Anything left after the value fails, e.g. "1 2".
        if (!p.atEnd()) p.fail("trailing characters")
        return v
    }

    /**
     * The cast checks only that v is a Map; key and value types are not checked, since generics
     * are erased at run time.
     */
    @Suppress("UNCHECKED_CAST")
    fun obj(v: Any?): Map<String, Any> = (v as? Map<String, Any>) ?: emptyMap()

    @Suppress("UNCHECKED_CAST")
    fun arr(v: Any?): List<Any?> = (v as? List<Any?>) ?: emptyList()

    /**
     * Unlike the other readers, a missing or non-string value gives null here, so callers choose
     * their own default with ?:.
     */
    fun str(v: Any?): String? = v as? String

    /**
     * Any Number is accepted, so Ints and Longs in maps built by callers read as well as parsed
     * Doubles; e.g. 3L gives 3.0.
     */
    fun num(v: Any?): Double = (v as? Number)?.toDouble() ?: 0.0

    /**
     * Only the Boolean true counts; the string "true" or the number 1 give false.
     */
    fun bool(v: Any?): Boolean = v == true

    fun write(v: Any?): String = StringBuilder().also { writeTo(it, v) }.toString()

    /**
     * Integer types are appended as they are, so large Longs stay exact; other Numbers go through
     * Double, Maps and Iterables recurse, arrays are written as lists, and any other object is
     * written as its quoted toString.
     */
    private fun writeTo(sb: StringBuilder, v: Any?) {
        when (v) {
            null -> sb.append("null")
            is String -> quote(sb, v)
            is Boolean -> sb.append(v)
            is Int, is Long, is Short, is Byte -> sb.append(v)
            is Number -> {
                val d = v.toDouble()
                when {
                    // JSON has no literal for NaN or infinity, so they are written as null.
                    d.isNaN() || d.isInfinite() -> sb.append("null")
                    // Whole numbers come out as integers, exact up to 2^53.
                    d == Math.rint(d) && Math.abs(d) < 9.007199254740992E15 -> sb.append(d.toLong())
                    else -> sb.append(d)
                }
            }
            is Map<*, *> -> {
                sb.append('{')
                var first = true
                for ((k, value) in v) {
                    if (!first) sb.append(',')
                    first = false
                    // Keys of any type are written by toString, so an Int key 1 becomes "1" and
                    // reads back as a String.
                    quote(sb, k.toString())
                    sb.append(':')
                    writeTo(sb, value)
                }
                sb.append('}')
            }
            is Iterable<*> -> {
                sb.append('[')
                var first = true
                for (e in v) {
                    if (!first) sb.append(',')
                    first = false
                    writeTo(sb, e)
                }
                sb.append(']')
            }
            is Array<*> -> writeTo(sb, v.asList())
            else -> quote(sb, v.toString())
        }
    }

    /**
     * Quote, backslash and the named control characters get short escapes; other characters below
     * space get a backslash-u escape with four lowercase hex digits, and everything else,
     * non-ASCII included, is written unchanged.
     */
    private fun quote(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                else -> if (c < ' ') sb.append(String.format("\\u%04x", c.code)) else sb.append(c)
            }
        }
        sb.append('"')
    }

    /** Thrown inside the parser when the text ends; containers catch it and keep what they have. */
    private class CutOff : RuntimeException()

    /**
     * Every reader starts at i and leaves i just past what it consumed, so readers can be chained
     * without passing positions.
     */
    private class Parser(val s: String) {
        var i = 0

        fun atEnd() = i >= s.length
        fun fail(msg: String): Nothing = throw IllegalArgumentException("JSON: $msg at $i")

        fun skipWs() { while (i < s.length && s[i].isWhitespace()) i++ }

        /**
         * Reaching the end raises CutOff instead of an index error, which is what lets a container
         * keep a partial result.
         */
        fun peek(): Char { if (atEnd()) throw CutOff(); return s[i] }

        /**
         * A character that starts none of the other forms goes to number, which fails when no
         * number character is there, e.g. for "NaN".
         */
        fun value(): Any? = when (peek()) {
            '{' -> objectValue()
            '[' -> arrayValue()
            '"' -> string()
            't' -> word("true", true)
            'f' -> word("false", false)
            'n' -> word("null", null)
            else -> number()
        }

        private fun word(w: String, v: Any?): Any? {
            // When fewer characters remain than the word has, a true prefix such as "fal" at the
            // very end counts as cut off; any other remainder is an error.
            if (s.length - i < w.length) { if (w.startsWith(s.substring(i))) throw CutOff() else fail("bad word") }
            if (!s.startsWith(w, i)) fail("bad word")
            i += w.length
            return v
        }

        private fun number(): Double {
            val start = i
            while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
            if (i == start) fail("unexpected '${s[i]}'")
            return s.substring(start, i).toDoubleOrNull() ?: fail("bad number")
        }

        /**
         * Called with i on the opening quote; escapes are decoded as they come, and the text
         * ending before the closing quote raises CutOff.
         */
        private fun string(): String {
            i++ // opening quote
            val sb = StringBuilder()
            while (true) {
                val c = peek()
                i++
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> {
                        when (val e = peek()) {
                            '"', '\\', '/' -> sb.append(e)
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000C')
                            'u' -> {
                                // The u sits at i and its four hex digits follow it, so five
                                // characters from i are needed; fewer means the text was cut
                                // inside the escape.
                                if (s.length - i < 5) throw CutOff()
                                // The four digits become one UTF-16 char, e.g. 0041 gives 'A'; a
                                // character outside the basic plane arrives as two escapes and is
                                // appended one half at a time.
                                sb.append(s.substring(i + 1, i + 5).toIntOrNull(16)?.toChar() ?: fail("bad \\u escape"))
                                i += 4
                            }
                            else -> fail("bad escape")
                        }
                        // Steps past the escape letter, or past the last hex digit after the u
                        // case's i += 4.
                        i++
                    }
                    else -> sb.append(c)
                }
            }
        }

        /**
         * Called with i on the opening brace; only double-quoted keys are accepted, and a repeated
         * key keeps its first position in the LinkedHashMap but takes the last value.
         */
        private fun objectValue(): Map<String, Any?> {
            val m = LinkedHashMap<String, Any?>()
            i++
            try {
                skipWs()
                if (peek() == '}') { i++; return m }
                while (true) {
                    skipWs()
                    if (peek() != '"') fail("expected a key")
                    val k = string()
                    skipWs()
                    if (peek() != ':') fail("expected ':'")
                    i++
                    skipWs()
                    // A nested container that is cut off returns its partial content and is
                    // stored, and this level then meets the end at its next peek and returns m; a
                    // key whose string or word value is cut off is not stored.
                    val v = value()
                    m[k] = v
                    skipWs()
                    when (peek()) {
                        ',' -> i++
                        '}' -> { i++; return m }
                        else -> fail("expected ',' or '}'")
                    }
                }
            } catch (e: CutOff) { return m }
        }

        /**
         * Same steps as objectValue; a trailing comma fails, since value then meets the closing
         * bracket and number rejects it, e.g. "[1,]".
         */
        private fun arrayValue(): List<Any?> {
            val l = ArrayList<Any?>()
            i++
            try {
                skipWs()
                if (peek() == ']') { i++; return l }
                while (true) {
                    skipWs()
                    l.add(value())
                    skipWs()
                    when (peek()) {
                        ',' -> i++
                        ']' -> { i++; return l }
                        else -> fail("expected ',' or ']'")
                    }
                }
            } catch (e: CutOff) { return l }
        }
    }
}
