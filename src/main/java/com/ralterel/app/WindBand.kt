package com.ralterel.app

/** The traffic-light band for a wind reading. */
enum class WindBand { NORMAL, AMBER, RED }
