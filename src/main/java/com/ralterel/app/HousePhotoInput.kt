package com.ralterel.app

/**
 * Photos for a house document, as raw image bytes, grouped by purpose.
 *
 *  • [observation] / [closeout] — FRM0005 (per-slide).
 *  • [dar] — Weekly Area Inspection (per-slide).
 *  • [drill] — Fire Drill.
 *  • [goodPractice] — Encourage Good Practices.
 *  • [housekeepingRoute] / [housekeepingHk] — Inspection of Housekeeping.
 *  • [evidence] — evidence photos.
 *  • [campaign] — Encourage Campaign & Information Dissemination.
 *
 * [isEmpty] is true when nothing was taken.
 */
class HousePhotoInput(
    val observation: Map<Int, ByteArray> = emptyMap(),
    val closeout: Map<Int, ByteArray> = emptyMap(),
    val dar: Map<Int, ByteArray> = emptyMap(),
    val drill: List<ByteArray> = emptyList(),
    val goodPractice: List<ByteArray> = emptyList(),
    val housekeepingRoute: List<ByteArray> = emptyList(),
    val housekeepingHk: List<ByteArray> = emptyList(),
    val evidence: List<ByteArray> = emptyList(),
    val campaign: List<ByteArray> = emptyList(),
) {
    /**
     * True only when all nine groups are empty. A map entry or list item with a zero-length byte
     * array still counts as a photo taken.
     */
    val isEmpty: Boolean
        get() = observation.isEmpty() && closeout.isEmpty() && dar.isEmpty() &&
            drill.isEmpty() && goodPractice.isEmpty() &&
            housekeepingRoute.isEmpty() &&
            housekeepingHk.isEmpty() &&
            campaign.isEmpty() && evidence.isEmpty()
}
