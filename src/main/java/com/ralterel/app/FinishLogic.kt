package com.ralterel.app

/**
 * Pure decisions for finishing a report: which output type and tag apply and
 * which observations feed an output.
 */
object FinishLogic {

    /**
     * The output type to open on: the session's choice if it is a known form,
     * else the project's report type.
     */
    fun defaultOutputType(project: Project, sessionChoice: String?): String =
        if (sessionChoice != null && ObsForms.ALL.contains(sessionChoice)) sessionChoice
        else ReportTypes.normalize(project.reportType)

    /**
     * Whether an attached template binding can serve [outputType]: it must exist
     * and be of the output's kind.
     */
    fun attachedMatches(binding: TemplateBinding?, outputType: String): Boolean =
        binding != null && binding.kind == ReportTypes.kindFor(outputType)

    /**
     * The tag a fresh observation defaults to: the last-used tag if it is a
     * known form, else the project's report type.
     */
    fun defaultTag(lastUsed: String?, project: Project): String =
        if (lastUsed != null && ObsForms.ALL.contains(lastUsed)) lastUsed
        else ReportTypes.normalize(project.reportType)

    /** The observations whose report tag normalizes to [outputType]. */
    fun inputsFor(observations: List<Observation>, outputType: String): List<Observation> {
        // Both sides are normalized, so tags are compared by their normalized form rather than
        // their raw text.
        val canonical = ObsForms.normalize(outputType)
        return observations.filter { o ->
            ObsForms.normalize(o.reportTag) == canonical
        }
    }

    /** Inputs for the reporting books: the LEADERSHIP rows followed by the SCORECARD rows. */
    fun registerBookInputs(observations: List<Observation>): List<Observation> =
        inputsFor(observations, "LEADERSHIP") + inputsFor(observations, "SCORECARD")

    /** Everything not tagged for [outputType]. */
    fun otherStream(observations: List<Observation>, outputType: String): List<Observation> {
        // This is the exact complement of inputsFor for the same outputType, so the two together
        // hold every observation once.
        val canonical = ObsForms.normalize(outputType)
        return observations.filter { ObsForms.normalize(it.reportTag) != canonical }
    }

    /** (total, open, closed) across [observations]. */
    fun countsOf(observations: List<Observation>): Triple<Int, Int, Int> {
        // Only the exact string "Closed" counts as closed; any other status counts as open. For
        // example, Closed, Open and closed give (3, 2, 1).
        val closed = observations.count { it.status == "Closed" }
        return Triple(observations.size, observations.size - closed, closed)
    }

    data class ElementCount(val element: String, val open: Int, val closed: Int)

    /** Open and closed counts per element, in first-seen order. */
    fun sessionSummary(observations: List<Observation>): List<ElementCount> {
        /**
         * The list records first-seen order, which the hash maps do not keep. The membership check
         * is a linear scan.
         */
        val order = ArrayList<String>()
        val open = HashMap<String, Int>()
        val closed = HashMap<String, Int>()
        observations.forEach { o ->
            if (o.element !in order) order.add(o.element)
            if (o.status == "Closed") closed[o.element] = (closed[o.element] ?: 0) + 1
            else open[o.element] = (open[o.element] ?: 0) + 1
        }
        /**
         * An element with only closed rows gets open = 0 instead of being dropped.
         */
        return order.map { e -> ElementCount(e, open[e] ?: 0, closed[e] ?: 0) }
    }
}
