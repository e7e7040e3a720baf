package com.ralterel.app

/** Remove one manpower entry by id. */
private class DeleteManpowerMatch(private val id: String) : (ManpowerEntry) -> Boolean { override fun invoke(it: ManpowerEntry) = it.id == id }
