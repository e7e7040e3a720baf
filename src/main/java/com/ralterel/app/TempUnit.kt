package com.ralterel.app

/**
 * Temperature formatting from Celsius; Fahrenheit is derived.
 */
object TempUnit {

    /** Round to the whole degree and drop the trailing `.0` float display. */
    fun whole(v: Double): String = Math.round(v).toString()

    fun cToF(c: Double): Double = c * 9.0 / 5.0 + 32.0

    /**
     * Both units on one line, the preferred one first:
     * `"97°F · 36°C"` with [fahrenheitFirst], otherwise `"36°C · 97°F"`.
     */
    fun bothLine(tempC: Double, fahrenheitFirst: Boolean): String {
        val c = "${whole(tempC)}°C"
        // Converts the unrounded Celsius, so each unit is rounded only once: 36.6 gives 37°C and
        // 98°F.
        val f = "${whole(cToF(tempC))}°F"
        return if (fahrenheitFirst) "$f · $c" else "$c · $f"
    }
}
