package com.ralterel.app

// Detail fields fetched by [WeatherApi.fetchDetails] - condition,
// today's min/max, wind direction, sunrise/sunset.
data class WeatherDetails(
    val tempMaxC: Double?,
    val tempMinC: Double?,
    val conditionCode: Int?,
    val windDirDeg: Double?,
    val sunrise: String?,
    val sunset: String?,
)
