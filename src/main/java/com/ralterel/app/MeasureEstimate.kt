package com.ralterel.app

data class MeasureEstimate(
    val canMeasure: Boolean,
    val estimateM: Double,        // central estimate
    val lowM: Double,
    val highM: Double,
    val reference: String,        // the reference object
    val items: Map<String, ItemStatus>, // itemId -> status
    val typeId: String?,
    val summary: String
) {
    override fun toString(): String =
        "MeasureEstimate(canMeasure=" + canMeasure + ", estimateM=" + estimateM + "" + lowM + ", highM=" +
            highM + ", reference=" + reference + ", items=" + items + ", typeId=" + typeId + ", summary=" +
            summary + ")"

    /** The estimate used when no measurement can be made. */
    companion object {
        val CANNOT = MeasureEstimate(false, 0.0, 0.0, 0.0, "", emptyMap(), null, "")
    }
}
