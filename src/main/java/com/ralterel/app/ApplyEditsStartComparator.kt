package com.ralterel.app

/** Orders edits by start offset, highest first. */
class ApplyEditsStartComparator<T> : Comparator<JsaFill.Edit> {
    /**
     * Descending by start, so splicing later edits first leaves earlier offsets valid.
     */
    override fun compare(o1: JsaFill.Edit, o2: JsaFill.Edit) = compareValues(o2.start, o1.start)
}
