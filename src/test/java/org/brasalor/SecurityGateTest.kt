/*
 * Checks MainActivity's start-up gate and its SecurityMonitor. A normal Robolectric start ends at
 * the gate: an error toast, a finishing activity and no monitor. A monitor built by hand runs one
 * lifecycle check. Whether the activity finishes decides whether that check closed the app.
 */
package org.brasalor

import android.os.Looper
import android.provider.Settings
import app.measure.SecurityMonitor
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SecurityGateTest {
    @Test
    fun startEndsAtTheGateWithItsError() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Security Error: "))
        assertTrue(activity.isFinishing)
        assertNull(activity.securityMonitor)
        controller.destroy()
    }

    /** Runs one monitor check on a started activity and lets the main thread act on it. */
    private fun checkOnce(developerOptions: Int): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        // Developer options switched on is a sign that isDeveloperOptionsEnabled reports. So 1 is
        // expected to close the app and 0 to leave it open.
        Settings.Global.putInt(activity.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, developerOptions)
        val monitor = SecurityMonitor(activity)
        monitor.checkLifecycle()
        // A violation posts CloseAppAction to the main thread, so the looper must run before
        // isFinishing can change.
        shadowOf(Looper.getMainLooper()).idle()
        monitor.executor.shutdown()
        return activity
    }

    @Test
    fun monitorCheckThatFindsAViolationClosesTheApp() {
        assertTrue(checkOnce(developerOptions = 1).isFinishing)
    }

    @Test
    fun monitorCheckThatFindsNothingLeavesTheAppOpen() {
        assertFalse(checkOnce(developerOptions = 0).isFinishing)
    }
}
