package com.ralterel.app

import kotlin.jvm.internal.Ref

/**
 * Runnable that defers a call to StudioFormActivity.lambda100. The Ref holders are shared, so the
 * call reads whatever values they hold when it runs.
 */
class StudioFormActivityLambda100(
    private val activity: StudioFormActivity,
    private val flag: Boolean,
    private val key: String,
    private val kind: UniversalAi.Kind,
    private val label: String,
    private val note: String,
    private val bytes: ByteArray,
    private val project: Project,
    private val extra: String,
    private val title: String,
    private val summary: String,
    private val otherProject: Project,
    private val text: String,
    private val ref: Ref.ObjectRef<*>,
    private val flagRef: Ref.BooleanRef,
    private val otherRef: Ref.ObjectRef<*>
) : Runnable {
    override fun run() {
        activity.lambda100(flag, key, kind, label, note, bytes, project, extra, title, summary,
                otherProject, text, ref, flagRef, otherRef)
    }
}
