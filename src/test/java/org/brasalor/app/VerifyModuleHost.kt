package org.brasalor.app

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Example of the host's part, which a React Native app plays: it loads VerifyModule on the app's
 * context, calls each of its @ReactMethod methods, and prints how each promise is answered. It
 * asserts nothing and is not part of the test run; README.md gives its command.
 */
@RunWith(RobolectricTestRunner::class)
class VerifyModuleHost {
    private class PrintingPromise(private val method: String) : Promise {
        override fun resolve(value: Any?) = println("$method resolved: $value")
        override fun reject(code: String) = println("$method rejected: ${code.trim()}")
        override fun reject(code: String, message: String?) = reject(code)
        override fun reject(code: String, e: Throwable?) = reject(code)
        override fun reject(code: String, message: String?, e: Throwable?) = reject(code)
        override fun reject(reason: Throwable) = reject(reason.toString())
    }

    @Test
    fun callEachMethod() {
        val module = VerifyModule(ReactApplicationContext(RuntimeEnvironment.getApplication()))
        println("Module: ${module.name}")
        for (method in VerifyModule::class.java.declaredMethods.filter { it.isAnnotationPresent(ReactMethod::class.java) }.sortedBy { it.name }) {
            method.invoke(module, PrintingPromise(method.name))
        }
    }
}
