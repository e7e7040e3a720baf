package com.ralterel.app

import com.ralterel.app.standin.StandInServer
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The Home weather strip's fetch and cache, against the local stand-in server. */
class WeatherFetchTest {

    private lateinit var server: HttpServer

    @Before fun start() {
        server = StandInServer.start(0)
        System.setProperty(ApiHosts.PROPERTY, StandInServer.baseOf(server))
    }

    @After fun stop() {
        System.clearProperty(ApiHosts.PROPERTY)
        server.stop(0)
    }

    @Test fun readingIsFetchedCachedAndNotFetchedAgainAtOnce() {
        val now = System.currentTimeMillis()
        // The two calls and the merge MainActivity makes of them.
        val current = WeatherApi.fetchCurrent(25.02126, 37.2685, WeatherApi.SOURCE_SITE, now)
        assertNotNull(current)
        val d = WeatherApi.fetchDetails(25.02126, 37.2685)!!
        val reading = current!!.copy(tempMaxC = d.tempMaxC, tempMinC = d.tempMinC, conditionCode = d.conditionCode,
            windDirDeg = d.windDirDeg, sunrise = d.sunrise, sunset = d.sunset)
        assertTrue(reading.sunrise!! < reading.sunset!!)
        val cached = WeatherCacheCodec.decode(WeatherCacheCodec.encode(reading))
        assertEquals(reading, cached)
        assertFalse(WeatherPolicy.shouldFetch(now + 1_000, cached, 25.02126, 37.2685))
    }
}
