package com.ralterel.app

/**
 * Decides whether a register section may carry appendices.
 */
object RegisterAppendixPolicy {

    /** Appendices are allowed for every template kind except DOCX. */
    fun appendixAllowed(kind: String): Boolean = kind != "docx"
}
