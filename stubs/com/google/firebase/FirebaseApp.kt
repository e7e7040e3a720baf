// Stand-in for FirebaseApp (firebase-common is not in the build): holds the application context
// that the Firebase stand-ins of stubs/ keep their data under. Only the members that the app calls.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(internal val applicationContext: Context) {
    companion object {
        @Volatile private var default: FirebaseApp? = null

        /** Starts the default app with [context]'s application (again, if that application changed). */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? = synchronized(this) {
            // Never null here; Firebase returns null when the app's resources hold no options.
            val app = context.applicationContext ?: context
            default?.takeIf { it.applicationContext === app } ?: FirebaseApp(app).also { default = it }
        }

        @JvmStatic
        fun getInstance(): FirebaseApp = default
            ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process. Call FirebaseApp.initializeApp(Context) first.")
    }
}
