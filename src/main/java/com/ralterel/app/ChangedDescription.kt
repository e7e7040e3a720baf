package com.ralterel.app

private object ChangedDescription : (Wp08Understanding.Wp08Changed) -> CharSequence {
    override fun invoke(it: Wp08Understanding.Wp08Changed): CharSequence {
        // Shows the row one-based, so index 0 prints as row 1.
        return "\"${it.header}\" row ${it.row + 1}: \"${it.from}\" -> \"${it.to}\""
    }
}
