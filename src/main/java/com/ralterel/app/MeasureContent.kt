/*
 * Holds fixed, ordered lists of precaution sentences for scaffold, excavation and lift checks,
 * with paired ABOVE and BELOW lists for the first two; the object has no state or logic, and each
 * list is a read-only List<String> of plain text with no Markdown markers.
 */
package com.ralterel.app

/** Default precaution wordings for the measure feature's scaffold, excavation
 *  and lift checks. */
object MeasureContent {
    /**
     * Unlike SCAFFOLD_BELOW, this list opens with the work-at-height harness rule and adds
     * tagging, ties and mobile-tower items.
     */
    val SCAFFOLD_ABOVE = listOf(
        "WORK AT HEIGHT applies: anyone erecting, altering or working on this platform uses a full-body harness with a fall-arrest lanyard hooked to an inspected anchor point.",
        "Platform fully boarded; guardrails, mid-rails and toe boards fitted on every open side.",
        "Access by ladder or stair tower only — never climb the frame.",
        "Inspect by a competent person and tag (ScaffTag) before use, after any alteration, and after bad weather.",
        "Base plates / screw jacks on sole boards over firm, level ground; ties to the structure fitted as designed.",
        "Mobile tower: castors locked, outriggers fitted, never moved with people or materials on the platform, height-to-base ratio within the manufacturer's limit.",
    )

    /**
     * Asks for guardrails at any height and has no harness, tie or mobile-tower items; its access
     * line is word-for-word the same as in SCAFFOLD_ABOVE, so editing one does not change the
     * other.
     */
    val SCAFFOLD_BELOW = listOf(
        "Guardrails and toe boards wherever a person could fall, whatever the height.",
        "Access by ladder or stair tower only — never climb the frame.",
        "Inspect by a competent person and tag before use, after any alteration, and after bad weather.",
        "Base plates / screw jacks on sole boards over firm, level ground.",
        "Keep the platform clear of loose materials; stack nothing above toe-board height near an edge.",
    )

    /**
     * The 1.2 m figure in the first entry is literal text matching
     * MeasureJudge.EXCAVATION_THRESHOLD_M, so changing that constant leaves this wording
     * unchanged; the 0.6 m spoil distance has no constant.
     */
    val EXCAVATION_ABOVE = listOf(
        "Support the sides before entry: shoring / shuttering, benching, or a trench shield — as designed by a competent person. (Company standard: protections are required beyond 1.2 m depth.)",
        "Treat entry with confined-space care: test the atmosphere before entry where contamination is possible, ventilate, and have an attendant and a rescue plan where the conditions require them.",
        "Safe access and egress: a ladder or ramp within easy reach of every worker; ladders extend above the edge.",
        "Spoil and materials kept back from the edge (at least 0.6 m — more for deeper digs); no plant at the edge without stop blocks.",
        "Barricades and edge protection all round, warning signs, and lighting after dark.",
        "Competent-person inspection daily before the shift, and again after rain or any fall of ground.",
        "Underground services located and protected before digging (scan, permits, hand-digging near services).",
        "Dewater where water collects; never work in a flooded excavation.",
    )

    /**
     * Each of the five entries is a shorter form of an item in EXCAVATION_ABOVE; the shoring,
     * confined-space and dewatering items are absent.
     */
    val EXCAVATION_BELOW = listOf(
        "Barricade or cover the excavation so nobody falls or drives in.",
        "Spoil and materials kept back from the edge; no plant at the edge without stop blocks.",
        "Safe access in and out for anyone who must enter.",
        "Competent-person inspection before work and after rain.",
        "Underground services located and protected before digging.",
    )

    /**
     * Has no ABOVE/BELOW split; the 75% capacity, 32 km/h wind and 30°/60° sling-angle limits
     * exist only in these strings.
     */
    val LIFT_PRECAUTIONS = listOf(
        "At 75% or more of the chart capacity the lift is a CRITICAL lift — lift plan, appointed person and extra controls.",
        "Wind: stop lifting at 32 km/h — gusts count. Check Live Wind before the lift.",
        "Capacity falls fast as the radius grows — work to the chart for the ACTUAL radius, never a remembered one.",
        "Keep sling angles at 60° or more to horizontal where possible; never rig below 30°.",
        "Trial lift, tag lines, an exclusion zone, and one signaler only.",
    )
}
