/*
 * Builds "first–second", then the third value through capLevel, then " — " and the third value
 * through actionFor.
 */
package com.ralterel.app

import kotlin.Triple

private object RestoreCalculatorTablesComposed : (Triple<String, String, String>) -> CharSequence {
    override fun invoke(it: Triple<String, String, String>) =
        "${it.first}–${it.second} ${capLevel(it.third)} — ${actionFor(it.third)}"
}
