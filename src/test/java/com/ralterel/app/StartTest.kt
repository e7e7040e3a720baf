package com.ralterel.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.sun.net.httpserver.HttpServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric: the launcher MainActivity routes itself, and each screen it
 * hands on to is opened in turn. [start] writes target/start/<mode>.png and prints the visible
 * text; -Dstart=demo starts with demo mode already on, -Dstart=signedin with an account signed in
 * on the sign-in stand-in (start.email / start.password, created when missing).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartTest {
    private lateinit var server: HttpServer
    private val app get() = TestApp.app

    @Before fun standIns() { server = TestApp.startServer() }

    @After fun stop() = TestApp.stopServer(server)

    /**
     * Measures with EXACTLY specs at the window's current size and lays the view out before
     * drawing, so the bitmap holds the full screen at 400x800 dp. The output folder is created
     * when missing, and the visible text is printed under the activity's class name.
     */
    private fun show(a: Activity, name: String): List<String> {
        val root = a.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, root.width, root.height)
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val f = File("target/start/$name.png").apply { parentFile!!.mkdirs() }
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val text = TestApp.visibleText(root)
        println("== ${a.javaClass.simpleName} (${f.path})\n" + text.joinToString("\n"))
        return text
    }

    @Test fun start() {
        // The mode defaults to signedout when the property is absent. An unrecognised value does
        // no setup and skips both asserts, so only the screenshot and the text dump happen.
        val mode = System.getProperty("start", "signedout")
        when (mode) {
            "demo" -> DemoMode.setOn(app, true)
            "signedin" -> TestApp.signIn(System.getProperty("start.email", "site.officer@example.com"),
                System.getProperty("start.password", "Safety-2026"))
        }
        // Both modes set up above must be in place before the launcher is followed, because the
        // route it takes depends on them.
        val shown = TestApp.follow(TestApp.launcher())
        show(shown, mode)
        // Signed out, the launcher must end on sign-in; in demo mode it must reach MainActivity.
        // The signedin mode checks nothing beyond the screenshot.
        if (mode == "signedout") assertEquals(SignInActivity::class.java, shown.javaClass)
        if (mode == "demo") assertEquals(MainActivity::class.java, shown.javaClass)
    }

    @Test fun exploreFromSignInOpensTheDemoHome() {
        val signIn = TestApp.follow(TestApp.launcher())
        assertEquals(SignInActivity::class.java, signIn.javaClass)
        // Taps the control whose text matches the demo_explore string. The !! on next fails the
        // test at once if nothing follows the tap.
        TestApp.tap(signIn, app.getString(R.string.demo_explore))
        val home = TestApp.next()!!
        assertEquals(MainActivity::class.java, home.javaClass)
        val text = show(home, "demo-home")
        // Passes if any visible line contains the demo project's name, so a partial line match is
        // enough.
        assertTrue(text.any { "Sample Project (Demo)" in it })
    }
}
