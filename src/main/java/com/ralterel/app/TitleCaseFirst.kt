/*
 * Uppercases only the first character and returns empty input unchanged, e.g. "abc" gives "Abc".
 */
package com.ralterel.app

val TitleCaseFirst = { s: String ->
    if (s.isEmpty()) s else s[0].uppercase() + s.substring(1)
}
