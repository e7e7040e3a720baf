package com.ralterel.app

import kotlin.jvm.internal.Ref

/**
 * Runnable that passes its captured values unchanged to StudioFormActivity.runDocument. Argument
 * order must match that method's parameters.
 */
class StudioFormDocumentRun(
    private val activity: StudioFormActivity,
    private val docType: String,
    private val instruction: String,
    private val langChoice: String,
    private val project: Project,
    private val format: String,
    private val sample: ByteArray,
    private val result: Ref.ObjectRef<*>,
    private val sampleName: String,
    private val preparedBy: String,
    private val reviewedBy: String
) : Runnable {
    override fun run() {
        activity.runDocument(docType, instruction, langChoice, project, format, sample, result, sampleName, preparedBy, reviewedBy)
    }
}
