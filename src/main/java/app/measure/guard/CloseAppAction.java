package app.measure.guard;

import app.measure.SecurityMonitor;

/**
 * Posted to the main thread by SecurityMonitor.reportViolation. Action 1, the one it posts, closes
 * the app: every activity of the monitored activity's task is finished.
 */
public final class CloseAppAction implements Runnable {
    public final SecurityMonitor monitor;
    public final int action;

    public CloseAppAction(SecurityMonitor monitor, int action) {
        this.monitor = monitor;
        this.action = action;
    }

    @Override
    public void run() {
        monitor.activity.finishAffinity();
    }
}
