/*
 * Matches section formats that share both the project id and the format id of sf.
 */
package com.ralterel.app

private class SetSectionFormatMatch(private val sf: SectionFormat) : (SectionFormat) -> Boolean { override fun invoke(it: SectionFormat) = it.projectId == sf.projectId && it.formatId == sf.formatId }
