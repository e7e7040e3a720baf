/*
 * Counts how many housekeeping-plan placements fall in one area, by passing hkPlan and the area to
 * HouseFiller.placedOf.
 */
package com.ralterel.app

internal class AreaHkPlaced(
    private val hkPlan: List<HouseFiller.HkPlaced>,
) : (HousekeepingDeck.Area) -> Int {
    override fun invoke(a: HousekeepingDeck.Area): Int = HouseFiller.placedOf(hkPlan, a)
}
