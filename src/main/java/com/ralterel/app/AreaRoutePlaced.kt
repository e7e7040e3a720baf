/*
 * Counts how many route-plan placements fall in one area, by passing routePlan and the area to
 * HouseFiller.placedOf.
 */
package com.ralterel.app

internal class AreaRoutePlaced(
    private val routePlan: List<HouseFiller.HkPlaced>,
) : (HousekeepingDeck.Area) -> Int {
    override fun invoke(a: HousekeepingDeck.Area): Int = HouseFiller.placedOf(routePlan, a)
}
