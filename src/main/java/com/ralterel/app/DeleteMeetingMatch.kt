/*
 * Matches meetings whose id equals the given id; other fields are ignored.
 */
package com.ralterel.app

private class DeleteMeetingMatch(private val id: String) : (Meeting) -> Boolean { override fun invoke(it: Meeting) = it.id == id }
