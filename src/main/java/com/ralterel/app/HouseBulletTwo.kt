/*
 * Prefixes a string with a bullet character and a space for display.
 */
package com.ralterel.app

internal object HouseBulletTwo : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence {
        return "\u2022 " + it
    }
}
