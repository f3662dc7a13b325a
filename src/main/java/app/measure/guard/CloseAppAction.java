package app.measure.guard;

import app.measure.SecurityMonitor;

/**
 * Posted to the main thread by SecurityMonitor.reportViolation. It closes the app: every activity
 * of the monitored activity's task is finished.
 */
public final class CloseAppAction implements Runnable {
    public final SecurityMonitor monitor;

    public CloseAppAction(SecurityMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        monitor.activity.finishAffinity();
    }
}
