package com.ralterel.app

/** The illuminance bands. Order is low → high. */
enum class LuxBand {
    VERY_DARK,       // < 50 lx
    DIM,             // 50–99
    MODERATE,        // 100–299
    OFFICE,          // 300–499
    /**
     * 1000 itself falls here, because bandFor tests it with <=.
     */
    BRIGHT_INDOOR,   // 500–1000
    DAYLIGHT,        // > 1000
}
