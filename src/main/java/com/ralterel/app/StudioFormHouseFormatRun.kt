package com.ralterel.app

import kotlin.jvm.internal.Ref

/**
 * Runnable that forwards its captured values to StudioFormActivity.runHouseFormat. Several String and
 * List parameters share a type, so a swapped order would still compile.
 */
class StudioFormHouseFormatRun(
    private val activity: StudioFormActivity,
    private val formatId: String,
    private val project: Project,
    private val instruction: String,
    private val fieldKeys: List<*>,
    private val photoGroups: List<*>,
    private val fieldValues: List<*>,
    private val fieldLabels: List<*>,
    private val template: ByteArray,
    private val result: Ref.ObjectRef<*>,
    private val output: String,
    private val monthLabel: String,
    private val templateName: String,
    private val carried: List<*>
) : Runnable {
    override fun run() {
        activity.runHouseFormat(formatId, project, instruction, fieldKeys, photoGroups, fieldValues, fieldLabels, template, result, output,
                monthLabel, templateName, carried)
    }
}
