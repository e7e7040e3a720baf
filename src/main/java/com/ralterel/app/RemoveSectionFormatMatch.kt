/*
 * Matches section formats only when both the project id and the format id agree.
 */
package com.ralterel.app

private class RemoveSectionFormatMatch(private val projectId: String, private val formatId: String) : (SectionFormat) -> Boolean { override fun invoke(it: SectionFormat) = it.projectId == projectId && it.formatId == formatId }
