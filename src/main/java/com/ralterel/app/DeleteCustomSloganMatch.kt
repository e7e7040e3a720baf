/*
 * Matches custom slogans whose id equals the given id string exactly.
 */
package com.ralterel.app

private class DeleteCustomSloganMatch(private val id: String) : (CustomSlogan) -> Boolean { override fun invoke(it: CustomSlogan) = it.id == id }
