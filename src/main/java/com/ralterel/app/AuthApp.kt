package com.ralterel.app

import android.app.Application

/**
 * Application subclass: initialises auth with the application context and
 * installs the app-wide hooks and lifecycle callbacks.
 */
class AuthApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Auth is initialised before the sync and account hooks are installed.
        AuthService.ensureInit(this)
        SyncService.installHooks(this)
        AccountService.installHooks(this)
        NavStack.install(this)
        // Callbacks registered here apply to every activity created in this process.
        registerActivityLifecycleCallbacks(LockLifecycle)
        registerActivityLifecycleCallbacks(PresenceLifecycle)
    }
}
