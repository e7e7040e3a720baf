/*
 * Predicate that matches manpower entries sharing the id of entry d.
 */
package com.ralterel.app

private class ApplyAutoCarryMatch(private val d: ManpowerEntry) : (ManpowerEntry) -> Boolean { override fun invoke(it: ManpowerEntry) = it.id == d.id }
