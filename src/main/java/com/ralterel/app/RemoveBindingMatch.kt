/*
 * Matches every template binding that belongs to the given project id.
 */
package com.ralterel.app

private class RemoveBindingMatch(private val projectId: String) : (TemplateBinding) -> Boolean { override fun invoke(it: TemplateBinding) = it.projectId == projectId }
