/*
 * Predicate that selects observations whose id equals the given id.
 */
package com.ralterel.app

private class DeleteObservationMatch(private val id: String) : (Observation) -> Boolean { override fun invoke(it: Observation) = it.id == id }
