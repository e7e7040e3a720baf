package com.ralterel.app

/**
 * Prompt builders for the "Measure" tools. These prompts carry their own grounding
 * block shared by the measure and check calls.
 */
object MeasurePrompts {

    // Shared grounding for the measure/check calls: only reference what appears
    // in the photo, and never invent numbers.
    private const val GROUNDING = "You are a construction safety inspection assistant looking at ONE site photo. " +
        "Report ONLY what is visible in the photo. Never invent a measurement, a component or a condition you cannot see. " +
        "Reply with a single JSON object and nothing else."

    // "id": "name" pairs the model marks present / missing / cant-tell, one per checklist item.
    private fun itemsJson(items: List<CheckItem>): String =
        items.joinToString(", ") { "\"${it.id}\": \"${it.name}\"" }

    /** Estimate — WITH A RANGE AND REFERENCE, never a single false-precision number. */
    fun scaffoldHeightPrompt(): String =
        "$GROUNDING\n" +
        "Task: estimate the height of the scaffold WORKING PLATFORM (the boarded level a worker stands on) above the ground, in metres. " +
        "Use ONLY visible references of known size: one scaffold lift (bay between ledgers) = 2.0 m; a standing worker = about 1.7 m; " +
        "ladder rungs = about 0.3 m apart; a standard door = 2.1 m. " +
        "Set \"canMeasure\" true ONLY when BOTH the platform level AND the ground/base are visible in the photo; otherwise set it false and leave the numbers 0. " +
        "Always give a RANGE: \"lowM\" and \"highM\" with \"estimateM\" between them, and \"reference\" naming the reference you used (for example \"3 lifts x 2 m\"). " +
        "Never give a single exact figure.\n" +
        "Also assess each component below from the same photo: \"ok\" = clearly present and sound, \"missing\" = clearly absent or defective, \"cant_tell\" = not visible enough to judge. " +
        "Components: {${itemsJson(ScaffoldChecklist.ITEMS)}}.\n" +
        "JSON shape: {\"canMeasure\": true, \"estimateM\": 0.0, \"lowM\": 0.0, \"highM\": 0.0, \"reference\": \"\", \"items\": {\"standards\": \"ok\"}, \"summary\": \"one short sentence on the platform's condition\"}"

    /** Excavation DEPTH — same range-and-reference discipline. */
    fun excavationDepthPrompt(): String =
        "$GROUNDING\n" +
        "Task: estimate the DEPTH of the excavation in the photo, from the surrounding ground level (the rim) down to the floor of the dig, in metres. " +
        "Use ONLY visible references of known size: ladder rungs = about 0.3 m apart; a standing worker = about 1.7 m; standard concrete blocks/bricks and formwork panels. " +
        "Set \"canMeasure\" true ONLY when BOTH the rim AND the floor are visible in the photo; otherwise set it false and leave the numbers 0. " +
        "Always give a RANGE: \"lowM\" and \"highM\" with \"estimateM\" between them, and \"reference\" naming the reference you used. " +
        "Never give a single exact figure.\n" +
        "Also assess each visible protection below from the same photo: \"ok\" = clearly in place, \"missing\" = clearly absent, \"cant_tell\" = not visible enough to judge. " +
        "Protections: {${itemsJson(ExcavationChecklist.ITEMS)}}.\n" +
        "JSON shape: {\"canMeasure\": true, \"estimateM\": 0.0, \"lowM\": 0.0, \"highM\": 0.0, \"reference\": \"\", \"items\": {\"support\": \"ok\"}, \"summary\": \"one short sentence on the excavation's condition\"}"

    /**
     * Scaffold health check. The model IDENTIFIES the scaffold type from [typeNames]
     * (id -> human name pairs) or says "unknown", then checks each [ScaffoldChecklist]
     * item. The summary must never invent a defect.
     */
    fun scaffoldCheckPrompt(typeNames: List<Pair<String, String>>): String {
        // Same "id": "name" layout as itemsJson, so the model sees types and components in one
        // format and answers with the ids.
        val types = typeNames.joinToString(", ") { "\"${it.first}\": \"${it.second}\"" }
        // The key names in this JSON shape ("typeId", "items", "summary") are the ones
        // MeasureParse.parseScaffoldCheck reads, so a rename must be made in both places. A blank
        // or missing typeId is turned into "unknown" there.
        return "$GROUNDING\n" +
            "Task: identify the scaffold in the photo and check it. " +
            "\"typeId\" must be one of these catalogue ids, or \"unknown\" when the photo does not match one: {$types}.\n" +
            "Assess each component below: \"ok\" = clearly present and sound, \"missing\" = clearly absent or defective, \"cant_tell\" = not visible enough to judge. " +
            "Components: {${itemsJson(ScaffoldChecklist.ITEMS)}}.\n" +
            "\"summary\": two or three short sentences naming what is missing or wrong — built ONLY from the items you marked missing and defects you can actually see.\n" +
            "JSON shape: {\"typeId\": \"unknown\", \"items\": {\"standards\": \"ok\"}, \"summary\": \"\"}"
    }
}
