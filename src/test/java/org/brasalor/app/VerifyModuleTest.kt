/*
 * Robolectric tests that call VerifyModule's React Native bridge methods and check how each one
 * settles its promise. Each test first changes the shadowed application's state, either its
 * debuggable flag or its package signatures. It then passes a fresh RecordingPromise to one module
 * method through ask and checks the first answer recorded. JUnit builds a new test instance for
 * every test, so each test gets its own context and module fields.
 */
package org.brasalor.app

import android.content.pm.ApplicationInfo
import android.content.pm.Signature
import android.util.Base64
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class VerifyModuleTest {
    private val context = RuntimeEnvironment.getApplication()
    private val module = VerifyModule(ReactApplicationContext(context))

    /** Keeps the first answer, as the JavaScript promise does. */
    private class RecordingPromise : Promise {
        // Once set, later resolve or reject calls are ignored, so the fields keep only the first
        // answer.
        var settled = false
        var resolved: Any? = null
        var rejected: String? = null

        override fun resolve(value: Any?) = settle { resolved = value }
        override fun reject(code: String) = settle { rejected = code }
        override fun reject(code: String, message: String?) = reject(code)
        override fun reject(code: String, e: Throwable?) = reject(code)
        override fun reject(code: String, message: String?, e: Throwable?) = reject(code)
        // A Throwable rejection stores the throwable's toString as the code, so rejected may hold
        // a description rather than a code.
        override fun reject(reason: Throwable) = reject(reason.toString())

        private fun settle(answer: () -> Unit) {
            if (!settled) {
                settled = true
                answer()
            }
        }
    }

    /**
     * The answer is read as soon as the call returns, so these tests expect the module to settle
     * the promise synchronously.
     */
    private fun ask(method: (Promise) -> Unit) = RecordingPromise().also(method)

    @Test
    fun booleanCheckResolves() {
        // OR keeps the existing flags and only adds the debuggable bit.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        assertEquals(true, ask(module::checkDebuggable).resolved)
    }

    @Test
    fun unknownSignatureIsRejectedWithItsHash() {
        val certificate = byteArrayOf(0x30, 0x01, 0x02, 0x03)
        @Suppress("DEPRECATION")
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signatures =
            arrayOf(Signature(certificate))
        // The expected rejection is the Base64 of the SHA-1 digest of the raw certificate bytes;
        // Base64.DEFAULT ends with a newline, so the module must use the same encoding.
        val hash = Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate), Base64.DEFAULT)
        val answer = ask(module::getAppSignature)
        assertNull(answer.resolved)
        assertEquals(hash, answer.rejected)
    }

    @Test
    fun checkThatCannotRunRejectsWithItsCode() {
        @Suppress("DEPRECATION")
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signatures = null
        assertEquals("CAN_NOT_VALIDATE_SIGNATURE", ask(module::getAppSignature).rejected)
    }
}
