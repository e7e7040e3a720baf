/*
 * Describes a changed cell as quoted header, one-based row and quoted old -> new value; row 0
 * prints as row 1.
 */
package com.ralterel.app

private object ChangedDescription : (TextUnderstanding.ChangedCell) -> CharSequence {
    override fun invoke(it: TextUnderstanding.ChangedCell): CharSequence {
        return "\"${it.header}\" row ${it.row + 1}: \"${it.from}\" -> \"${it.to}\""
    }
}
