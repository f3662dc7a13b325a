/*
 * Controller that owns an engagement timer, a lifecycle task and a runner built with code 8, and
 * creates a main-looper handler on demand.
 */
package app.measure;

import android.os.Looper;

import app.measure.tasks.LifecycleTask;
import app.measure.runner.MainTaskRunner;

public final class MeasurementController extends BaseController {
    public final EngagementTimer engagementTracker;
    public final LifecycleTask lifecycleTask;
    public final MainTaskRunner uploadTask;
    public boolean uploadEnabled;
    public com.google.android.gms.internal.measurement.h0_2 handler;

    public MeasurementController(MeasurementCore core) {
        super(core);
        // Uploads start enabled for each new controller.
        this.uploadEnabled = true;
        this.uploadTask = new MainTaskRunner(8, this);
        this.engagementTracker = new EngagementTimer(this);
        this.lifecycleTask = new LifecycleTask(this);
    }

    @Override
    public final boolean isAnalyticsEnabled() {
        return false;
    }

    /**
     * Must run on the controller's thread; builds the handler once on the main looper and reuses
     * it on every later call.
     */
    public final void initHandler() {
        verifyThread();
        if (this.handler == null) {
            this.handler = new com.google.android.gms.internal.measurement.h0_2(Looper.getMainLooper(), 0);
        }
    }
}
