package app.measure;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executors;

import app.measure.detection.RootDetector;
import app.measure.guard.RetryAction;
import org.brasalor.MainActivity;

/**
 * Runtime security monitoring for MainActivity: subject is the activity, owner a Handler on the main
 * looper, state the one-thread scheduled pool that runs the periodic checks, and flag tells whether
 * that schedule is set. Roles of other versions stand in SecurityMonitorRoles.java, out of the build.
 */
public final class SecurityMonitor {
    public final Object owner;
    public final Object subject;
    public Object state;
    public boolean flag;

    /**
     * Only valid on an instance built from a MainActivity, because owner must be the main-thread
     * Handler that the RetryAction is posted to.
     */
    public void reportViolation(String message) {
        Log.w("SecurityMonitor", "Security violation: ".concat(message));
        ((Handler) owner).post(new RetryAction(this, 1));
    }

    /**
     * Activity role: owner posts to the main looper and state holds a one-thread scheduled pool.
     */
    public SecurityMonitor(MainActivity mainActivity) {
        this.subject = mainActivity;
        this.state = Executors.newScheduledThreadPool(1);
        this.owner = new Handler(Looper.getMainLooper());
    }

    /**
     * Checks run in order and stop at the first violation, so one call reports at most one. An
     * exception from any check is logged and ends the check without a report.
     */
    public void checkLifecycle() {
        MainActivity activity = (MainActivity) subject;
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
