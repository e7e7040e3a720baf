package com.ralterel.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentActivity

/**
 * Base of every screen: the in-app language and day/night mode ([AppContext.wrap]), the
 * interface palette on the status bar ([ThemeManager]), and Back by the screen's declared
 * parent and section ([NavParents] over the live [NavStack]).
 *
 * A [FragmentActivity] (so a ComponentActivity), whose Java permission callback takes the
 * `Array<out String>` that most screens override it with.
 */
open class BaseActivity : FragmentActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppContext.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Settings that cannot be read leave the theme's own status bar colour.
        try {
            window.statusBarColor = ThemeManager.palette(this).headerBg
        } catch (_: Exception) {
        }
        // Added first, so every callback a screen adds later runs before it.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = navigateBack()
        })
    }

    /** The screen Back goes up to; by default the one [NavParents] declares, or none. */
    open fun getNavParentClass(): Class<*>? =
        NavParents.parentOf(javaClass.name)?.let { runCatching { Class.forName(it) }.getOrNull() }

    /** The section this screen belongs to; Back never steps from it into another section. */
    open fun getNavSection(): String? = NavParents.sectionOfClass(javaClass.name)

    /** Back: pop, clear down to or insert the parent, or leave the section for Home. */
    private fun navigateBack() {
        val parent = getNavParentClass()
        val below = NavStack.belowClassNames(this)
        when (NavParents.decideSection(below, parent?.name, getNavSection())) {
            NavParents.SectionBackAction.POP -> finish()
            NavParents.SectionBackAction.CLEAR_TO_PARENT -> {
                startActivity(Intent(this, parent!!)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                finish()
            }
            NavParents.SectionBackAction.INSERT_PARENT -> {
                startActivity(Intent(this, parent!!))
                finish()
            }
            NavParents.SectionBackAction.EXIT_TO_HOME -> {
                startActivity(Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                finish()
            }
        }
    }
}
