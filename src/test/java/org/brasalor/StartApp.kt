package org.brasalor

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The start: launches the app's launcher activity from its launch intent, as the home screen
 * does, and prints what a user would see. It asserts nothing and is not part of the test run;
 * README.md gives its command.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()

        println("Launched: ${intent.component!!.className}")
        println("Toast: ${ShadowToast.getTextOfLatestToast()}")
        println("Finished: ${activity.isFinishing}")
        // The WebView exists only past the security gate.
        val loaded = runCatching { shadowOf((activity as MainActivity).webView).lastLoadedUrl }.getOrNull()
        println("WebView loaded: ${loaded ?: "nothing"}")
    }
}
