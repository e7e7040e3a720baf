package com.ralterel.app

/** A folder register hit — the file, plus which folder it filed under. */
data class SupportHit(
    val rec: SupportFileRec,
    val folderName: String,
)
