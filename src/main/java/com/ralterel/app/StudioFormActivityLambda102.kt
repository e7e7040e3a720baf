package com.ralterel.app

import kotlin.jvm.internal.Ref

/**
 * Runnable that passes its captured values unchanged to StudioFormActivity.lambda102. Argument
 * order must match that method's parameters.
 */
class StudioFormActivityLambda102(
    private val activity: StudioFormActivity,
    private val first: String,
    private val second: String,
    private val third: String,
    private val project: Project,
    private val label: String,
    private val bytes: ByteArray,
    private val ref: Ref.ObjectRef<*>,
    private val note: String,
    private val footer: String,
    private val header: String
) : Runnable {
    override fun run() {
        activity.lambda102(first, second, third, project, label, bytes, ref, note, footer, header)
    }
}
