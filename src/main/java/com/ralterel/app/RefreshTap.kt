/*
 * Tap callback that simply asks the activity to reload its data.
 */
package com.ralterel.app

private class RefreshTap(private val activity: MainActivity) : () -> Unit {
  override fun invoke() {
    activity.refresh()
  }
}
