package app.measure;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import app.measure.detection.RootDetector;
import app.measure.guard.CloseAppAction;
import org.brasalor.MainActivity;

/**
 * Runtime security monitoring for MainActivity: handler posts to the main looper, executor is the
 * one-thread scheduled pool that runs the periodic checks, and isMonitoring tells whether that
 * schedule is set. Roles of other versions stand in SecurityMonitorRoles.java, out of the build.
 */
public final class SecurityMonitor {
    public final Handler handler;
    public final MainActivity activity;
    public ScheduledExecutorService executor;
    public boolean isMonitoring;

    /**
     * Logs the violation and posts a CloseAppAction to the main thread.
     */
    public void reportViolation(String message) {
        Log.w("SecurityMonitor", "Security violation: " + message);
        handler.post(new CloseAppAction(this));
    }

    /**
     * Activity role: handler posts to the main looper and executor holds a one-thread scheduled pool.
     */
    public SecurityMonitor(MainActivity mainActivity) {
        this.activity = mainActivity;
        this.executor = Executors.newScheduledThreadPool(1);
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Checks run in order and stop at the first violation, so one call reports at most one. An
     * exception from any check is logged and ends the check without a report.
     */
    public void checkLifecycle() {
        try {
            Log.d("SecurityMonitor", "Performing lifecycle security check");

            // Developer options check
            boolean devOptionsEnabled = RootDetector.isDeveloperOptionsEnabled(activity);
            Log.d("SecurityMonitor", "Developer options enabled: " + devOptionsEnabled);

            if (devOptionsEnabled) {
                reportViolation("Developer options enabled during runtime");
                return;
            }
            // Additional runtime checks
            if (RootDetector.hasSuspiciousProcesses(activity)) {
                reportViolation("Suspicious processes detected");
                return;
            }
            if (RootDetector.hasSuspiciousMemoryPatterns()) {
                reportViolation("Suspicious memory patterns detected");
                return;
            }

            Log.d("SecurityMonitor", "Lifecycle security check passed");

        } catch (Exception e) {
            Log.e("SecurityMonitor", "Error in lifecycle security check: " + e.getMessage());
        }
    }
}
