package com.ralterel.app

/**
 * Optional callbacks the sync layer installs to react to local data changes.
 * Each hook is null (no-op) until set; an exception thrown by a hook is swallowed.
 */
object SyncHooks {
    /** Called after the Store is saved. */
    @Volatile
    var onSaved: ((Store) -> Unit)? = null

    /** Called after a report is added. */
    @Volatile
    var onReportAdded: ((GeneratedReport) -> Unit)? = null

    /** Called when a new observation is added. */
    @Volatile
    var onObservationAdded: ((Observation) -> Unit)? = null

    /** Called when an observation is closed. */
    @Volatile
    var onObservationClosed: ((Observation) -> Unit)? = null

    /**
     * Only Exception is caught, so Errors still reach the caller; the hook property is read once
     * per call.
     */
    fun storeSaved(store: Store) { try { onSaved?.invoke(store) } catch (e: Exception) {} }
    fun reportAdded(rec: GeneratedReport) { try { onReportAdded?.invoke(rec) } catch (e: Exception) {} }
    fun observationAdded(o: Observation) { try { onObservationAdded?.invoke(o) } catch (e: Exception) {} }
    fun observationClosed(o: Observation) { try { onObservationClosed?.invoke(o) } catch (e: Exception) {} }
}
