package de.robv.android.xposed;

import java.util.concurrent.Callable;

/**
 * Test stand-in for a hooking framework on the device: its class is loadable, and code that it
 * runs has its frame on the call stack.
 */
public final class XposedBridge {
    public static <T> T handleHookedMethod(Callable<T> hooked) throws Exception {
        return hooked.call();
    }
}
