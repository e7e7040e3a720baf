package com.ralterel.app

/**
 * Pure logic for cloud sync. It flattens the in-memory Store into per-entity
 * (kind, id, map) triples, computes content hashes, converts an entity map to and
 * from the cloud wire form, resolves Storage paths, and decides what to do with one
 * entity from its sync stamps.
 *
 * Nothing here touches Android, Firebase, or the filesystem.
 */
object SyncCodec {

    /**
     * How far a local stamp may run ahead of the newest cloud stamp before
     * [clampedStamp] pulls it back.
     */
    const val CLOCK_SKEW_MS = 5L * 60 * 1000

    /** Local updatedAt ≤ newest cloud + skew is trusted as-is; beyond it is re-anchored. */
    fun clampedStamp(local: SyncStamp, newestCloud: Long): SyncStamp {
        // A cloud stamp of zero or below gives nothing to anchor against, so the local stamp is
        // kept whatever its value.
        if (newestCloud <= 0) return local
        if (local.updatedAt <= newestCloud + CLOCK_SKEW_MS) return local
        // Worked example: with newestCloud 1,000,000 and the 300,000 ms skew, a local stamp of
        // 1,400,000 becomes 1,000,000; copy leaves every other field of the stamp as it was.
        return local.copy(updatedAt = newestCloud)
    }

    /** Entity kinds (cloud collection names). */
    const val PROJECTS = "projects"
    const val OBSERVATIONS = "observations"
    const val MANPOWER = "manpower"
    const val LTI = "ltiEvents"
    const val REPORTS = "reports"
    const val TEMPLATES = "templates"           // doc id = projectId
    const val PROFILE = "profile"
    const val PROFILE_ID = "profile"
    const val PLANS = "plans"
    const val MEETINGS = "meetings"

    /** All entity kinds, in the order [allEntities] lists them. */
    val KINDS = listOf(
        PROJECTS, OBSERVATIONS, MANPOWER, LTI, REPORTS, TEMPLATES, PLANS, MEETINGS, PROFILE,
    )

    /** Every syncable root entity as (kind, id, map). */
    fun allEntities(store: Store): List<Triple<String, String, Map<String, Any?>>> {
        val out = ArrayList<Triple<String, String, Map<String, Any?>>>()
        store.projects.forEach { out += Triple(PROJECTS, it.id, it.toMap()) }
        store.observations.forEach { out += Triple(OBSERVATIONS, it.id, it.toMap()) }
        store.manpower.forEach { out += Triple(MANPOWER, it.id, it.toMap()) }
        store.ltiEvents.forEach { out += Triple(LTI, it.id, it.toMap()) }
        store.reports.forEach { out += Triple(REPORTS, it.id, it.toMap()) }
        // Templates are keyed by projectId rather than an id, and entityMap looks them up by the
        // same key.
        store.templates.forEach { out += Triple(TEMPLATES, it.projectId, it.toMap()) }
        store.plans.forEach { out += Triple(PLANS, it.id, it.toMap()) }
        store.meetings.forEach { out += Triple(MEETINGS, it.id, it.toMap()) }
        // A blank profile yields no entity, matching entityMap returning null for it.
        if (!store.profile.isBlank) out += Triple(PROFILE, PROFILE_ID, store.profile.toSyncMap())
        return out
    }

    /** A stable fingerprint of an entity map. */
    fun hashOf(map: Map<String, Any?>): Int = MiniJson.write(map).hashCode()

    /** Rebuild the root map for a stored id, or null if no longer present. */
    fun entityMap(store: Store, kind: String, id: String): Map<String, Any?>? = when (kind) {
        PROJECTS -> store.project(id)?.toMap()
        OBSERVATIONS -> store.observations.find { it.id == id }?.toMap()
        MANPOWER -> store.manpower.find { it.id == id }?.toMap()
        LTI -> store.ltiEvents.find { it.id == id }?.toMap()
        REPORTS -> store.reports.find { it.id == id }?.toMap()
        TEMPLATES -> store.templates.find { it.projectId == id }?.toMap()
        PLANS -> store.plans.find { it.id == id }?.toMap()
        MEETINGS -> store.meetings.find { it.id == id }?.toMap()
        PROFILE -> if (!store.profile.isBlank) store.profile.toSyncMap() else null
        else -> null
    }

    /**
     * Widen Int/Short/Byte leaves to Long and Float leaves to Double, recursing into
     * maps (keys become strings) and lists. Everything else passes through.
     */
    fun toCloud(map: Map<String, Any?>): Map<String, Any?> =
        map.mapValuesTo(LinkedHashMap(map.size)) { (_, v) -> widen(v) }

    private fun widen(v: Any?): Any? = when (v) {
        is Int -> v.toLong()
        is Short -> v.toLong()
        is Byte -> v.toLong()
        is Float -> v.toDouble()
        is Map<*, *> -> LinkedHashMap<String, Any?>().also { d -> v.forEach { (k, x) -> d[k.toString()] = widen(x) } }
        is List<*> -> v.map { widen(it) }
        else -> v
    }

    /** The map minus the sync-control fields — the form a pull applies locally. */
    fun fromCloud(map: Map<String, Any?>): Map<String, Any?> =
        LinkedHashMap(map).apply {
            // This works on a copy, so the caller's map keeps its sync fields.
            remove("updatedAt"); remove("deleted")
        }

    /**
     * Storage path for a binary asset, or null if [rel] isn't under a synced folder.
     * `reportId` is required only for the `reports/` namespace.
     */
    fun storagePathFor(uid: String, rel: String, reportId: String? = null): String? = when {
        // A reports/ path without reportId matches no later prefix and yields null.
        rel.startsWith("reports/") && reportId != null ->
            "users/$uid/files/$reportId/${rel.split("/").last()}"
        // Only the last path segment is kept, so "photos/a/b.jpg" maps to
        // "users/<uid>/photos/b.jpg".
        rel.startsWith("photos/") ->
            "users/$uid/photos/${rel.split("/").last()}"
        rel.startsWith("templates/") ->
            "users/$uid/templates/${rel.split("/").last()}"
        rel.startsWith("profile/") ->
            "users/$uid/profile/${rel.split("/").last()}"
        rel.startsWith("meetings/") ->
            "users/$uid/meetings/${rel.split("/").last()}"
        rel.startsWith("folderformats/") ->
            "users/$uid/folderformats/${rel.split("/").last()}"
        else -> null
    }

    /** Whether Firebase Storage is reachable. See [storageReach]. */
    enum class StorageReach { AVAILABLE, ABSENT, UNKNOWN }

    const val STORAGE_ERR_BUCKET_NOT_FOUND = -13011
    const val STORAGE_ERR_OBJECT_NOT_FOUND = -13010

    /**
     * Classify a Storage error into reachability: ABSENT on bucket-not-found,
     * object-not-found or HTTP 404; everything else is UNKNOWN.
     */
    fun storageReach(errorCode: Int, httpStatusCode: Int): StorageReach = when {
        // Either signal alone gives ABSENT, and AVAILABLE is never returned here.
        errorCode == STORAGE_ERR_BUCKET_NOT_FOUND ||
            errorCode == STORAGE_ERR_OBJECT_NOT_FOUND ||
            httpStatusCode == 404 -> StorageReach.ABSENT
        else -> StorageReach.UNKNOWN
    }

    /**
     * Sync decision for one entity. `cloudUpdatedAt == null` means the doc doesn't
     * exist in the cloud. `cloudDeleted` is the tombstone flag.
     */
    enum class Decision { APPLY_CLOUD, PUSH_LOCAL, IN_SYNC }

    fun decide(local: SyncStamp?, cloudUpdatedAt: Long?, cloudDeleted: Boolean): Decision {
        // With no cloud doc, cloudDeleted is ignored.
        if (cloudUpdatedAt == null) {                       // not in the cloud
            // A live local entity is pushed; a missing or deleted one is left alone.
            return if (local != null && !local.deleted) Decision.PUSH_LOCAL else Decision.IN_SYNC
        }
        // This also applies a cloud tombstone to an entity absent locally.
        if (local == null) return Decision.APPLY_CLOUD      // never seen locally → pull it down
        if (cloudDeleted && local.deleted) {
            // Both deleted: push only if local has a dirty, newer edit.
            return if (local.dirty && local.updatedAt > cloudUpdatedAt) Decision.PUSH_LOCAL
            else Decision.APPLY_CLOUD
        }
        if (cloudDeleted) {                                 // cloud tombstoned, local lives
            // A dirty local edit newer than the tombstone resurrects the item (push it).
            return if (local.dirty && local.updatedAt > cloudUpdatedAt) Decision.PUSH_LOCAL
            else Decision.APPLY_CLOUD
        }
        if (local.deleted) {                                // local tombstoned, cloud lives
            // A tie goes to PUSH_LOCAL, so the local delete wins at equal stamps.
            return if (cloudUpdatedAt > local.updatedAt) Decision.APPLY_CLOUD   // cloud re-create wins
            else Decision.PUSH_LOCAL                        // local delete wins
        }
        return when {
            cloudUpdatedAt > local.updatedAt -> Decision.APPLY_CLOUD
            // Only equal or newer-local stamps reach here, so a dirty entity pushes even when the
            // stamps tie.
            local.dirty -> Decision.PUSH_LOCAL            // un-synced edit wins over an equal/older cloud version
            cloudUpdatedAt < local.updatedAt -> Decision.PUSH_LOCAL   // cloud behind a newer local edit
            else -> Decision.IN_SYNC                      // equal stamps, nothing pending
        }
    }
}
