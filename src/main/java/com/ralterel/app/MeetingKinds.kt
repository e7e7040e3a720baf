/*
 * String values for Meeting.kind; ALL lists both, CLIENT first.
 */
package com.ralterel.app

// Tipo da reunião.
object MeetingKinds {
    const val CLIENT = "client"
    const val INTERNAL = "internal"
    val ALL = listOf(CLIENT, INTERNAL)
}
