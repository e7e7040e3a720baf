/*
 * Holds corrective-action text and whether the user confirmed it.
 */
package com.ralterel.app

data class CloseDraft(val correctiveAction: String, val confirmed: Boolean)
