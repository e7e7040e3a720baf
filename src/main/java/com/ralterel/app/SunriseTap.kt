package com.ralterel.app

private class SunriseTap(
  private val effLat: Double?,
  private val effLng: Double?,
  private val activity: MainActivity,
) : () -> Unit {
  override fun invoke() {
    val lat = effLat
    val lng = effLng
    // A tap does nothing unless both latitude and longitude are set.
    if (lat != null && lng != null) HomeDetails.showSunriseSunset(activity, lat, lng)
  }
}
