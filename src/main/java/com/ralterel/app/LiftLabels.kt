package com.ralterel.app

/** Shared wording for the SWL disclaimer. */
object LiftLabels {
    /**
     * Keep this text in step with the LiftMath disclaimer.
     */
    const val SWL = "True capacity (SWL) comes ONLY from the crane manufacturer's load chart " +
        "for the exact crane and setup. This tool does geometry and sling math — it cannot give " +
        "your crane's SWL."
}
