/*
 * Event marking a position where a group span opens or closes.
 */
package com.ralterel.app

data class GroupSpanEv(val pos: Int, val open: Boolean)
