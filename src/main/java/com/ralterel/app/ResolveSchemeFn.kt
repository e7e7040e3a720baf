/*
 * Binds a fixed color map so resolveScheme can be passed as a one-argument function.
 */
package com.ralterel.app

class ResolveSchemeFn(private val colors: Map<String, String>) : (String) -> String {
    override fun invoke(s: String): String = UniversalFill.resolveScheme(s, colors)
}
