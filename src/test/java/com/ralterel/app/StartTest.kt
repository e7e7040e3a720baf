package com.ralterel.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.ralterel.app.standin.StandInServer
import com.sun.net.httpserver.HttpServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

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
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun standIns() {
        server = StandInServer.start(0)
        System.setProperty(ApiHosts.PROPERTY, StandInServer.baseOf(server))
    }

    @After fun stop() {
        System.clearProperty(ApiHosts.PROPERTY)
        server.stop(0)
        App.resetStore()
    }

    /** Opens [intent] and follows the screens it hands on to; returns the one left showing. */
    private fun follow(intent: Intent): Activity {
        var next: Intent? = intent
        var shown: Activity? = null
        repeat(6) {
            // Only the app's own screens are followed (a permission prompt is not).
            val i = next?.takeIf { it.component?.packageName == app.packageName } ?: return shown!!
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(i.component!!.className) as Class<Activity>
            // As on a device, a screen that finishes in onCreate is never started or resumed.
            val c = Robolectric.buildActivity(cls, i).create()
            if (!c.get().isFinishing) c.start().postCreate(null).resume().visible()
            val a = c.get()
            ShadowLooper.idleMainLooper()
            shown = a
            next = shadowOf(app).nextStartedActivity
        }
        return shown!!
    }

    private fun launcher() = Intent(app, MainActivity::class.java)
        .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    private fun visibleText(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { visibleText(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }

    private fun show(a: Activity, name: String): List<String> {
        val root = a.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, root.width, root.height)
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val f = File("target/start/$name.png").apply { parentFile!!.mkdirs() }
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val text = visibleText(root)
        println("== ${a.javaClass.simpleName} (${f.path})\n" + text.joinToString("\n"))
        return text
    }

    @Test fun start() {
        val mode = System.getProperty("start", "signedout")
        when (mode) {
            "demo" -> DemoMode.setOn(app, true)
            "signedin" -> {
                val email = System.getProperty("start.email", "site.officer@example.com")
                val password = System.getProperty("start.password", "Safety-2026")
                AuthService.ensureInit(app)
                val auth = FirebaseAuth.getInstance()
                // The stand-in's tasks are complete when they are returned.
                if (!auth.signInWithEmailAndPassword(email, password).isSuccessful)
                    auth.createUserWithEmailAndPassword(email, password).result
            }
        }
        val shown = follow(launcher())
        show(shown, mode)
        if (mode == "signedout") assertEquals(SignInActivity::class.java, shown.javaClass)
        if (mode == "demo") assertEquals(MainActivity::class.java, shown.javaClass)
    }

    @Test fun exploreFromSignInOpensTheDemoHome() {
        val signIn = follow(launcher())
        assertEquals(SignInActivity::class.java, signIn.javaClass)
        val explore = ArrayList<View>()
        signIn.window.decorView.findViewsWithText(explore, app.getString(R.string.demo_explore), View.FIND_VIEWS_WITH_TEXT)
        (explore.single() as Button).performClick()
        val home = follow(shadowOf(app).nextStartedActivity)
        assertEquals(MainActivity::class.java, home.javaClass)
        val text = show(home, "demo-home")
        assertTrue(text.any { "Sample Project (Demo)" in it })
    }
}
