package com.ralterel.app

/**
 * Selects the area's hk value; AreaRouteValue is the route counterpart.
 */
private val AreaHkValue = { it: HousekeepingDeck.Area -> it.hk }
