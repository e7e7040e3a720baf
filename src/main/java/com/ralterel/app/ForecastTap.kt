/*
 * Tap callback that opens the forecast for a place with the unit preference, but only when both
 * coordinates are non-null; otherwise the tap does nothing.
 */
package com.ralterel.app

private class ForecastTap(
  private val effLat: Double?,
  private val effLng: Double?,
  private val activity: MainActivity,
  private val place: String,
  private val fahrenheitFirst: Boolean,
) : () -> Unit {
  override fun invoke() {
    val lat = effLat
    val lng = effLng
    if (lat != null && lng != null)
      HomeDetails.showForecast(activity, place, lat, lng, fahrenheitFirst)
  }
}
