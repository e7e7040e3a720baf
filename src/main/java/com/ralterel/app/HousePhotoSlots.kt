package com.ralterel.app

/**
 * Capacity + order of the photo groups for a house format, with the image format of each slot.
 */
object HousePhotoSlots {

    /** A group whose every slot holds a JPEG. */
    private fun jpegGroup(key: String, labelRes: Int, max: Int): Group =
        Group(key, labelRes, max, List(max) { JPEG })

    /**
     * formats[i] is the image format of slot i, and formats.size equals max. Keys match the
     * property names of HousePhotoInput.
     */
    class Group(val key: String, val labelRes: Int, val max: Int,
                val formats: List<String>)

    /** Image formats a slot may hold. */
    const val JPEG = "jpeg"
    /**
     * Only the GOODPRACTICE group uses this format.
     */
    const val PNG = "png"

    /**
     * An unknown formatId gets no photo groups.
     */
    fun groupsFor(formatId: String): List<Group> = when (formatId) {
        // Up to 9 observation pictures and 9 close-out photos.
        "FRM0005" -> listOf(
            jpegGroup("observation", R.string.hf_photo_obs, 9),
            jpegGroup("closeout", R.string.hf_photo_closeout, 9)
        )
        "WARNING", "EVALUATION", "MONTHLY", "WITNESS", "FRM0010", "FRM0011" ->
            listOf(jpegGroup("evidence", R.string.hf_photo_evidence, 10))
        "DAR" -> listOf(jpegGroup("dar", R.string.hf_photo_violation, 20))
        "DRILL" -> listOf(jpegGroup("drill", R.string.hf_photo_drill, 14))
        "CAMPAIGN" -> listOf(jpegGroup("campaign", R.string.hf_photo_campaign, 30))
        // 10 slots: the first two PNG, the rest JPEG.
        "GOODPRACTICE" -> {
            // 2 PNG + 2 JPEG + 6 JPEG = 10 entries, matching max 10.
            val formats = listOf(PNG, PNG, JPEG, JPEG) + List(6) { JPEG }
            listOf(Group("goodPractice", R.string.hf_photo_practice, 10, formats))
        }
        // Inspection of Housekeeping: up to 83 route photos and up to 210 housekeeping photos.
        "HOUSEKEEPING" -> listOf(
            jpegGroup("housekeepingRoute", R.string.hf_photo_hk_route, HousekeepingDeck.ROUTE_PHOTOS),
            jpegGroup("housekeepingHk", R.string.hf_photo_hk, HousekeepingDeck.HK_PHOTOS)
        )
        else -> emptyList()
    }
}
