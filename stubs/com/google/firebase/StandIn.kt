// Stand-in helper shared by the Firebase stand-ins in stubs/ (no counterpart in the Firebase SDK):
// the folder under the app's files dir where they keep accounts, documents and files, and the
// completed Tasks they answer with.
package com.google.firebase

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File

internal object StandIn {

    /** One lock for all stand-in data, so a read never sees half a write. */
    val lock = Any()

    /** Callbacks that the real services deliver on the main thread go through here. */
    val main = Handler(Looper.getMainLooper())

    /** The app [FirebaseApp] was started with; throws before that, as the real services do. */
    val context get() = FirebaseApp.getInstance().applicationContext

    /** files/standin/[name] of the app. */
    fun dir(name: String): File = File(context.filesDir, "standin/$name").apply { mkdirs() }

    /** Runs [block] now and hands back its value, or its exception, as a completed Task. */
    fun <T> task(block: () -> T): Task<T> = try {
        // The block runs at once on the caller's thread under the shared lock, and the Task is
        // already complete, unlike Firebase services, which complete their Tasks later.
        Tasks.forResult(synchronized(lock) { block() })
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}
