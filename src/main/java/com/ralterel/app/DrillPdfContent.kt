/*
 * Turns plain report fields into the Content value that DrillPdf draws, using no Android classes.
 * build formats the header details into "Label: value" lines in a fixed order and passes the list
 * sections through unchanged. It also uppercases the success flag and joins the sign-off parts
 * with an em dash. lines splits multi-line free text into trimmed, non-blank entries for the list
 * sections.
 */
package com.ralterel.app

/**
 * Pure builder for the Drill report PDF: turns the report fields into the
 * ordered, labelled lines DrillPdf lays out. The layout code (DrillPdf) only draws
 * what is built here.
 */
object DrillPdfContent {

    /**
     * DrillPdf omits any section whose list is empty and any sign-off line that is blank.
     */
    data class Content(
        val title: String,
        val info: List<String>,          // "Destination: X" style detail lines
        val scenario: List<String>,
        val preparation: List<String>,
        val sequence: List<DrillScenarioFill.TimelineRow>,
        val conclusion: List<String>,
        val actions: List<String>,
        val lessons: List<String>,
        val successful: String,          // "YES" | "NO" | other
        val preparedLine: String,        // "Name — Role — Date"
        val approvedLine: String,        // "Name — Role"
        val photoCount: Int,
    )

    /**
     * Example: "  a \n\n b" gives ["a", "b"]; text with \r\n endings also comes out clean, because
     * trim removes the trailing carriage return.
     */
    fun lines(text: String): List<String> =
        text.split("\n").map(String::trim).filter(String::isNotBlank)

    fun build(
        title: String,
        destination: String, programme: String, contractor: String,
        dateTime: String, weather: String, wind: String, temperature: String,
        targetTime: String, achievedTime: String, participants: String, location: String,
        scenario: List<String>, preparation: List<String>, sequence: List<DrillScenarioFill.TimelineRow>,
        conclusion: List<String>, actions: List<String>, lessons: List<String>,
        successful: String,
        preparedName: String, preparedRole: String, preparedDate: String,
        approvedName: String, approvedRole: String,
        photoCount: Int,
    ): Content {
        val info = mutableListOf<String>()
        /**
         * Blank values add nothing, so an empty field leaves no bare "Label:" line; the order of
         * the add calls is the printed order.
         */
        fun add(label: String, v: String) { if (v.isNotBlank()) info.add("$label: $v") }
        add("Destination", destination); add("Program/Facility", programme)
        add("Contractor", contractor); add("Date & Time", dateTime)
        add("Weather / Sea State", weather); add("Wind", wind); add("Temperature", temperature)
        add("Target Time", targetTime); add("Achieved Time", achievedTime)
        add("Avg. No of Participants", participants); add("Location", location)
        return Content(
            title = title, info = info,
            scenario = scenario, preparation = preparation, sequence = sequence,
            conclusion = conclusion, actions = actions, lessons = lessons,
            successful = successful.uppercase(),
            preparedLine = listOf(preparedName, preparedRole, preparedDate).filter(String::isNotBlank).joinToString(" — "),
            approvedLine = listOf(approvedName, approvedRole).filter(String::isNotBlank).joinToString(" — "),
            photoCount = photoCount,
        )
    }
}
