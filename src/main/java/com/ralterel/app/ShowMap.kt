/*
 * Tap callback showing the place on a map, but only when both latitude and longitude are present;
 * otherwise it does nothing.
 */
package com.ralterel.app

internal class ShowMap(
  private val effLat: Double?,
  private val effLng: Double?,
  private val activity: MainActivity,
  private val place: String,
) : () -> Unit {
  override fun invoke() {
    if (effLat != null && effLng != null) HomeDetails.showMap(activity, place, effLat, effLng)
  }
}
