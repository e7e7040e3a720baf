// Stand-in for Firebase's Timestamp (firebase-common is not in the build): a point in time as
// the Firestore stand-in stores it. Only the members that the app calls.
package com.google.firebase

import java.io.Serializable
import java.util.Date

class Timestamp(date: Date) : Serializable {
    private val millis = date.time
    fun toDate() = Date(millis)
    override fun equals(other: Any?) = other is Timestamp && other.millis == millis
    override fun hashCode() = millis.hashCode()
    /**
     * Firebase's Timestamp prints seconds and nanoseconds instead of a Date.
     */
    override fun toString() = "Timestamp(${toDate()})"

    private companion object { const val serialVersionUID = 1L }
}
