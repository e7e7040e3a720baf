/*
 * Lambda that returns an area's route field, so it can serve as an area selector.
 */
package com.ralterel.app

internal val AreaRouteValue = { it: HousekeepingDeck.Area -> it.route }
