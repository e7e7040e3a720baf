package com.ralterel.app

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Demo mode opens its own seeded store and leaves the real one untouched. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DemoModeTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @After fun reset() = App.resetStore()

    @Test fun demoStoreIsSeededOnceAndApartFromTheRealStore() {
        DemoMode.setOn(ctx, true)
        val demo = App.store(ctx)
        val p = demo.projects.single()
        assertEquals("Sample Project (Demo)", p.name)
        assertEquals(listOf("Open", "Closed"), demo.observationsOf(p.id).sortedBy { it.itemNo }.map { it.status })
        assertEquals(720.0, Manhours.total(demo.manpowerOf(p.id)), 0.0)
        DemoMode.ensureSeeded(demo)
        assertEquals(1, demo.projects.size)

        DemoMode.setOn(ctx, false)
        assertTrue(App.store(ctx).projects.isEmpty())
    }
}
