/*
 * Runs RootDetector's checks under Robolectric. On the default emulated device each of the first
 * four checks answers false. Each later test sets one sign of tampering (a settings value, a
 * process name, a framework frame on the stack) and expects the matching check to answer true.
 */
package app.measure.detection

import android.app.ActivityManager
import android.content.Context
import android.provider.Settings
import de.robv.android.xposed.XposedBridge
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RootDetectorTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun cleanDeviceShowsNoTampering() {
        // hasCodeHooks is left out because XposedBridge lives in the test sources, so its class is
        // always loadable here.
        assertFalse(RootDetector.isDeveloperOptionsEnabled(context))
        assertFalse(RootDetector.hasSuspiciousProcesses(context))
        assertFalse(RootDetector.hasSuspiciousMemoryPatterns())
        assertFalse(RootDetector.hasRuntimeInjection())
    }

    @Test
    fun usbDebuggingCountsAsDeveloperOptions() {
        Settings.Global.putInt(context.contentResolver, Settings.Global.ADB_ENABLED, 1)
        assertTrue(RootDetector.isDeveloperOptionsEnabled(context))
    }

    @Test
    fun runningToolIsFoundByItsProcessName() {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // hasSuspiciousProcesses lowercases each name before matching, so "re.Frida.server" still
        // matches "frida".
        shadowOf(manager).setProcesses(listOf(ActivityManager.RunningAppProcessInfo("re.Frida.server", 4242, null)))
        assertTrue(RootDetector.hasSuspiciousProcesses(context))
    }

    @Test
    fun hookingFrameworkIsFoundOnTheStackAndAmongTheClasses() {
        // handleHookedMethod calls the lambda from inside XposedBridge, so its frame is on the
        // stack that hasRuntimeInjection walks.
        assertTrue(XposedBridge.handleHookedMethod { RootDetector.hasRuntimeInjection() })
        assertTrue(RootDetector.hasCodeHooks())
    }
}
