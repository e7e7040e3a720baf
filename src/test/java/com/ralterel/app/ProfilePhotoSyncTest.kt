/*
 * Checks that a profile photo already in the account's cloud storage is downloaded into the local
 * store when the device has no local photo. The test uploads known bytes to the account's path and
 * calls syncFromCloud with a callback. It polls until the callback runs, then compares the file's
 * bytes and the profile's recorded path.
 */
package com.ralterel.app

import android.app.Application
import android.net.Uri
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The profile photo in the account's storage comes back on a device that has none. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProfilePhotoSyncTest {

    private val ctx: Application = RuntimeEnvironment.getApplication()

    /**
     * Polls up to 50 times, 100 ms apart. It fails with the given message if done never holds.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(50) { if (done()) return; Thread.sleep(100) }
        throw AssertionError(what)
    }

    @Test fun photoIsRestoredOnANewDevice() {
        AuthService.ensureInit(ctx)
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("officer@site.example", "secret-1").result.user!!.uid
        // The store is reset before it is fetched, so this test's store is the one loaded after
        // the reset.
        App.resetStore()
        val store = App.store(ctx)
        // The 2048 bytes follow (i * 7) cut to a byte, so a cut-short or wrong download does not
        // match.
        val bytes = ByteArray(2048) { (it * 7).toByte() }
        // The copy another device put up; this one has no local photo and no sync state.
        val earlier = File(ctx.cacheDir, "earlier.jpg").apply { writeBytes(bytes) }
        // The upload goes to users/{uid}/profile/photo.jpg, the same path the sync reads.
        FirebaseStorage.getInstance().reference.child("users/$uid/profile/photo.jpg").putFile(Uri.fromFile(earlier))
        val photo = File(store.profileDir(), "photo.jpg")
        val changed = AtomicBoolean(false)
        // The callback only sets a flag, and the test waits on that flag below.
        ProfilePhotoSync.syncFromCloud(ctx) { changed.set(true) }
        waitFor("the photo was never restored") { changed.get() }
        assertArrayEquals(bytes, photo.readBytes())
        // The store is read again, and it records the photo by its path relative to the store.
        assertEquals("profile/photo.jpg", App.store(ctx).profile.photoRel)
    }
}
