/*
 * Matches plan items whose id equals the given id; other fields are ignored.
 */
package com.ralterel.app

private class DeletePlanMatch(private val id: String) : (PlanItem) -> Boolean { override fun invoke(it: PlanItem) = it.id == id }
