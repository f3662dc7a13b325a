package app.measure.detection;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Device and runtime checks shared by MainActivity's start-up gate and SecurityMonitor. Each one
 * looks at this device as it is now and answers true when it finds a sign of tampering.
 */
public final class RootDetector {
    /** Names of rooting and hooking tools as they show in process names. */
    private static final String[] SUSPICIOUS_PROCESSES = {"frida", "xposed", "magisk", "supersu", "superuser", "substrate"};
    /** Libraries that hooking frameworks map into the processes they instrument. */
    private static final String[] SUSPICIOUS_LIBRARIES = {"xposed", "substrate", "riru", "zygisk", "edxp", "lsposed"};
    /** Classes that hooking frameworks load into the processes they instrument. */
    private static final String[] HOOK_CLASSES = {
        "de.robv.android.xposed.XposedBridge", "de.robv.android.xposed.XposedHelpers", "com.saurik.substrate.MS"
    };

    private RootDetector() {
    }

    /** Developer options, or USB debugging which lies within them, switched on in the settings. */
    public static boolean isDeveloperOptionsEnabled(Context context) {
        ContentResolver resolver = context.getContentResolver();
        return Settings.Global.getInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0
            || Settings.Global.getInt(resolver, Settings.Global.ADB_ENABLED, 0) != 0;
    }

    /** A running process or service whose name, ignoring case, holds a tool's name. */
    public static boolean hasSuspiciousProcesses(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        List<String> names = new ArrayList<>();
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                names.add(process.processName);
            }
        }
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(300);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo service : services) {
                names.add(service.process);
            }
        }
        for (String name : names) {
            if (name != null && containsAny(name, SUSPICIOUS_PROCESSES)) {
                return true;
            }
        }
        return false;
    }

    /** A hooking framework's library mapped into this process, as /proc/self/maps lists it. */
    public static boolean hasSuspiciousMemoryPatterns() {
        try {
            return containsAny(new String(Files.readAllBytes(new File("/proc/self/maps").toPath())), SUSPICIOUS_LIBRARIES);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A hooking framework's frame on the current call stack, or ZygoteInit twice, which a process
     * started by an injector shows.
     */
    public static boolean hasRuntimeInjection() {
        int zygoteFrames = 0;
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            String name = frame.getClassName();
            if (name.equals("com.android.internal.os.ZygoteInit") && ++zygoteFrames == 2) {
                return true;
            }
            if (name.startsWith("de.robv.android.xposed.") || name.startsWith("com.saurik.substrate.")) {
                return true;
            }
        }
        return false;
    }

    /** A hooking framework's classes loadable in this process. */
    public static boolean hasCodeHooks() {
        for (String name : HOOK_CLASSES) {
            try {
                Class.forName(name, false, RootDetector.class.getClassLoader());
                return true;
            } catch (ClassNotFoundException | LinkageError e) {
                // not present
            }
        }
        return false;
    }

    private static boolean containsAny(String text, String[] needles) {
        String lower = text.toLowerCase(Locale.ROOT);
        for (String needle : needles) {
            if (lower.contains(needle)) {
                return true;
            }
        }
        return false;
    }
}
