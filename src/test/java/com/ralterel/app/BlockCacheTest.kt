/*
 * Records block states per uid through BlockCache, using a Robolectric Application context, and
 * reads back the confirmed block reason for each uid.
 */
package com.ralterel.app

import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The cached admin block that keeps a blocked account blocked while its record can't be read. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BlockCacheTest {

    private val ctx: Application = RuntimeEnvironment.getApplication()

    @Test fun onlyAConfirmedClearLiftsACachedBlock() {
        BlockCache.record(ctx, "uid-a", true, "")
        BlockCache.record(ctx, "uid-b", true, "abuse")
        // A block saved with an empty reason returns the empty string, which is kept apart from
        // the null returned for a uid that was never recorded.
        assertEquals("", BlockCache.confirmedBlockReason(ctx, "uid-a"))
        assertEquals("abuse", BlockCache.confirmedBlockReason(ctx, "uid-b"))
        assertNull(BlockCache.confirmedBlockReason(ctx, "uid-c"))
        // Recording uid-b as not blocked removes its cached block, while uid-a stays blocked with
        // its empty reason.
        BlockCache.record(ctx, "uid-b", false, "")
        assertNull(BlockCache.confirmedBlockReason(ctx, "uid-b"))
        assertEquals("", BlockCache.confirmedBlockReason(ctx, "uid-a"))
    }
}
