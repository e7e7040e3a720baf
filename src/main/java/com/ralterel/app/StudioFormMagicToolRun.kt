package com.ralterel.app

import kotlin.jvm.internal.Ref

/**
 * Runnable that defers a call to StudioFormActivity.runMagicTool. The Ref holders are shared, so the
 * call reads whatever values they hold when it runs.
 */
class StudioFormMagicToolRun(
    private val activity: StudioFormActivity,
    private val agRepairAllowed: Boolean,
    private val docType: String,
    private val kind: UniversalAi.Kind,
    private val sampleName: String,
    private val langChoice: String,
    private val sample: ByteArray,
    private val project: Project,
    private val sampleKind: String,
    private val freshTitle: String,
    private val instruction: String,
    private val otherProject: Project,
    private val date: String,
    private val result: Ref.ObjectRef<*>,
    private val cancelled: Ref.BooleanRef,
    private val agParseNotes: Ref.ObjectRef<*>
) : Runnable {
    override fun run() {
        activity.runMagicTool(agRepairAllowed, docType, kind, sampleName, langChoice, sample, project, sampleKind, freshTitle, instruction,
                otherProject, date, result, cancelled, agParseNotes)
    }
}
