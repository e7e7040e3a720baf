package com.ralterel.app

import android.app.Application
import android.content.Context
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

/** The profile photo goes up to the account's storage and comes back on a device that has none. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProfilePhotoSyncTest {

    private val ctx: Application = RuntimeEnvironment.getApplication()

    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(50) { if (done()) return; Thread.sleep(100) }
        throw AssertionError(what)
    }

    @Test fun photoIsUploadedThenRestoredOnANewDevice() {
        AuthService.ensureInit(ctx)
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("officer@site.example", "secret-1").result.user!!.uid
        App.resetStore()
        val store = App.store(ctx)
        val bytes = ByteArray(2048) { (it * 7).toByte() }
        val photo = File(store.profileDir(), "photo.jpg").apply { writeBytes(bytes) }
        store.saveProfile(store.profile.apply { photoRel = "profile/photo.jpg" })

        ProfilePhotoSync.syncFromCloud(ctx) {}
        val remote = FirebaseStorage.getInstance().reference.child("users/$uid/profile/photo.jpg")
        waitFor("the photo was never uploaded") { remote.metadata.isSuccessful }

        // A new device: no local photo and no sync state.
        photo.delete()
        store.saveProfile(store.profile.apply { photoRel = "" })
        ctx.getSharedPreferences("so_profile_photo", Context.MODE_PRIVATE).edit().clear().commit()
        val changed = AtomicBoolean(false)
        ProfilePhotoSync.syncFromCloud(ctx) { changed.set(true) }
        waitFor("the photo was never restored") { changed.get() }
        assertArrayEquals(bytes, photo.readBytes())
        assertEquals("profile/photo.jpg", App.store(ctx).profile.photoRel)
    }
}
