/*
 * Gives the total placement count for an area as an area-to-Int function.
 */
package com.ralterel.app

/** Placed count per area (route + housekeeping). */
internal class AreaPlacedTotal(
    private val routePlan: List<HouseFiller.HkPlaced>,
    private val hkPlan: List<HouseFiller.HkPlaced>,
) : (HousekeepingDeck.Area) -> Int {
    /**
     * Each plan is searched on its own with HouseFiller.placedOf, so an area that appears in both
     * lists is counted once for each list.
     */
    override fun invoke(a: HousekeepingDeck.Area): Int =
        HouseFiller.placedOf(routePlan, a) + HouseFiller.placedOf(hkPlan, a)
}
