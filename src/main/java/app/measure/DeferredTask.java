/*
 * Runnable that packs one of two deferred jobs into generic fields, chosen by the taskType each
 * constructor sets. Type 0 hands an upload result (code, exception, body) to the binder's
 * listener, which must be an EventSink. Type 1 tells the upload service that a start id has
 * finished and, when finishStartId accepts it, logs and completes the wakeful intent. The headers
 * map given to the first constructor is not stored.
 */
package app.measure;

import android.app.Service;
import android.content.Intent;

import java.util.Map;

import app.measure.runner.MainTaskRunner;

public final class DeferredTask implements Runnable {
    public final int taskType;
    public final Object target;
    public final int startId;
    public final Object data;
    public final Cloneable payload;

    /**
     * Builds a type 0 job: target holds the binder, startId the result code, data the exception
     * and payload the response body.
     */
    public DeferredTask(ServiceBinder binder, int code, Exception error, byte[] body, Map headers) {
        this.taskType = 0;
        this.target = binder;
        this.startId = code;
        this.data = error;
        this.payload = body;
    }

    @Override
    public final void run() {
        switch (this.taskType) {
            case 0: {
                ServiceBinder binder = (ServiceBinder) this.target;
                Exception error = (Exception) this.data;
                byte[] body = (byte[]) this.payload;
                ((EventSink) binder.listener).onResult(this.startId, error, body);
                break;
            }
            // Any taskType other than 0 lands here, so target, data and payload must hold a
            // MainTaskRunner, an AppLogger and an Intent, and the runner's owner must be an
            // UploadService.
            default: {
                MainTaskRunner runner = (MainTaskRunner) this.target;
                AppLogger logger = (AppLogger) this.data;
                Intent intent = (Intent) this.payload;
                Service service = (Service) runner.owner;
                UploadService uploadService = (UploadService) service;
                int id = this.startId;
                // Only when finishStartId returns true are the completion logs written and the
                // wakeful intent released; a false result ends the job with no further work.
                if (uploadService.finishStartId(id)) {
                    logger.verbose.logWith(id, "Local AppMeasurementService processed last upload request. StartId");
                    AppLogger serviceLogger = MeasurementCore.getInstance(service, null, null).logger;
                    MeasurementCore.requireLogger(serviceLogger);
                    serviceLogger.verbose.log("Completed wakeful intent.");
                    uploadService.completeWakefulIntent(intent);
                    break;
                }
            }
        }
    }

    /**
     * Builds a type 1 job for the completion path in run.
     */
    public DeferredTask(MainTaskRunner runner, int startId, AppLogger logger, Intent intent) {
        this.taskType = 1;
        this.target = runner;
        this.startId = startId;
        this.data = logger;
        this.payload = intent;
    }
}
