package com.ralterel.app

internal class ShowMap(
  private val effLat: Double?,
  private val effLng: Double?,
  private val activity: MainActivity,
  private val place: String,
) : () -> Unit {
  override fun invoke() {
    val lat = effLat
    val lng = effLng
    // A tap does nothing unless both coordinates are known.
    if (lat != null && lng != null) HomeDetails.showMap(activity, place, lat, lng)
  }
}
