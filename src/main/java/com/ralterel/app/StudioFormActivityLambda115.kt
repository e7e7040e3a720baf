package com.ralterel.app

import kotlin.jvm.internal.Ref

/**
 * Runnable that forwards its captured values to StudioFormActivity.lambda115. Several String and
 * List parameters share a type, so a swapped order would still compile.
 */
class StudioFormActivityLambda115(
    private val activity: StudioFormActivity,
    private val name: String,
    private val project: Project,
    private val label: String,
    private val items: List<*>,
    private val photos: List<*>,
    private val notes: List<*>,
    private val tags: List<*>,
    private val bytes: ByteArray,
    private val ref: Ref.ObjectRef<*>,
    private val subject: String,
    private val code: String,
    private val footer: String,
    private val extras: List<*>
) : Runnable {
    override fun run() {
        activity.lambda115(name, project, label, items, photos, notes, tags, bytes, ref, subject,
                code, footer, extras)
    }
}
