/*
 * Matches imported files with the same project and SHA-256 hash as rec.
 */
package com.ralterel.app

private class RecordImportMatch(private val rec: ImportedFile) : (ImportedFile) -> Boolean { override fun invoke(it: ImportedFile) = it.projectId == rec.projectId && it.sha256 == rec.sha256 }
