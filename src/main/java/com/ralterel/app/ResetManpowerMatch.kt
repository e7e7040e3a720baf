/*
 * Matches every manpower entry of a project, whatever the entry's own id.
 */
package com.ralterel.app

private class ResetManpowerMatch(private val projectId: String) : (ManpowerEntry) -> Boolean { override fun invoke(it: ManpowerEntry) = it.projectId == projectId }
