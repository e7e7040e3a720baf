/*
 * Predicate that selects generated reports whose id equals the given id.
 */
package com.ralterel.app

private class DeleteReportMatch(private val id: String) : (GeneratedReport) -> Boolean { override fun invoke(it: GeneratedReport) = it.id == id }
