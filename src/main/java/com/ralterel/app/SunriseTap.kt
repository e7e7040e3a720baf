/*
 * Tap callback showing sunrise and sunset times for the coordinates; it does nothing unless both
 * are non-null.
 */
package com.ralterel.app

private class SunriseTap(
  private val effLat: Double?,
  private val effLng: Double?,
  private val activity: MainActivity,
) : () -> Unit {
  override fun invoke() {
    if (effLat != null && effLng != null) HomeDetails.showSunriseSunset(activity, effLat, effLng)
  }
}
