package com.ralterel.app

/** One question-and-answer pair, with the references behind the answer. */
data class QaEntry(
    val question: String,
    val answer: String,
    val requires: String,
    val references: List<String>,
    val askedAt: Long
)
