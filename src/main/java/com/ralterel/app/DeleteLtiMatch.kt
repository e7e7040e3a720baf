/*
 * Predicate that matches LtiEvent records whose id equals the given id.
 */
package com.ralterel.app

private class DeleteLtiMatch(private val id: String) : (LtiEvent) -> Boolean { override fun invoke(it: LtiEvent) = it.id == id }
