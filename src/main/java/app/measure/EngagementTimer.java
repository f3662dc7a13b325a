/*
 * Measures how long a screen stays engaged, using elapsed-realtime stamps, and reports the span as
 * an "_et" parameter. recordEngagement must run on the controller's thread after initialization.
 * It measures from startTime, drops spans under one second unless forced, adds session data and,
 * unless deferred, logs an "_e" event. Each successful call moves startTime to now and reschedules
 * the ticker by the configured engagement delay.
 */
package app.measure;

import android.os.Bundle;
import android.os.SystemClock;

public final class EngagementTimer {
    /**
     * Base for non-deferred durations; only non-deferred recordings advance it.
     */
    public long lastUpdateTime;
    public long startTime;
    public final MeasurementController controller;
    public final TimerTicker timerTicker;

    public EngagementTimer(MeasurementController measurementController) {
        this.controller = measurementController;
        this.timerTicker = new TimerTicker(this, (MeasurementCore) measurementController.core, 0);
        long elapsedRealtime = SystemClock.elapsedRealtime();
        this.lastUpdateTime = elapsedRealtime;
        this.startTime = elapsedRealtime;
    }

    public final boolean recordEngagement(boolean force, boolean deferred, long now) {
        long duration;
        MeasurementController controller = this.controller;
        controller.verifyThread();
        controller.verifyInitialized();
        MeasurementCore core = (MeasurementCore) controller.core;
        boolean enabled = core.isMeasurementEnabled();
        AppLogger appLogger = core.logger;
        if (enabled) {
            PreferenceProvider preferenceProvider = core.preferences;
            MeasurementCore.requireSubsystem(preferenceProvider);
            preferenceProvider.lastRecordedTime.set(System.currentTimeMillis());
        }
        // Example: now 5000 and startTime 4500 give 500 ms; without force the call returns false
        // and keeps startTime, so the next call measures the span from the same start.
        long elapsed = now - this.startTime;
        if (!force && elapsed < 1000) {
            MeasurementCore.requireLogger(appLogger);
            appLogger.verbose.logWith(elapsed, "Screen exposed for less than 1000 ms. Event not sent. time");
            return false;
        }
        // A deferred call reports the span since startTime and leaves lastUpdateTime alone;
        // otherwise the span runs from lastUpdateTime, which then moves to now.
        if (deferred) {
            duration = elapsed;
        } else {
            duration = now - this.lastUpdateTime;
            this.lastUpdateTime = now;
        }
        MeasurementCore.requireLogger(appLogger);
        appLogger.verbose.logWith(duration, "Recording user engagement, ms");
        Bundle bundle = new Bundle();
        bundle.putLong("_et", duration);
        boolean sessionFlag = !core.config.isDisabled();
        SessionManager sessionManager = core.sessionManager;
        MeasurementCore.requireController(sessionManager);
        MeasurementUtils.applySession(sessionManager.getSession(sessionFlag), bundle, true);
        if (!deferred) {
            EventDispatcher eventDispatcher = core.eventDispatcher;
            MeasurementCore.requireController(eventDispatcher);
            eventDispatcher.logEvent("auto", "_e", bundle);
        }
        this.startTime = now;
        ScheduledTask scheduledTask = this.timerTicker;
        // Cancelling first leaves only one pending tick, timed from this recording.
        scheduledTask.cancel();
        scheduledTask.schedule((Long) MeasurementHandler.engagementDelay.get(null));
        return true;
    }
}
