/*
 * Lambda that returns an area's hk field, so it can serve as an area selector.
 */
package com.ralterel.app

internal val AreaHkValue = { it: HousekeepingDeck.Area -> it.hk }
