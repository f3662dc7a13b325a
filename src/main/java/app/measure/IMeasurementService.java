/*
 * Binder interface through which clients reach the measurement service. Most calls carry an
 * AppInstanceRequest naming the caller and cover event logging, user properties, consent,
 * sessions, data resets and listener registration.
 */
package app.measure;

import android.os.Bundle;
import android.os.IInterface;

import java.util.List;

public interface IMeasurementService extends IInterface {
    String getAppInstanceId(AppInstanceRequest instanceRequest);

    void endSession(AppInstanceRequest instanceRequest);

    void startSession(AppInstanceRequest instanceRequest);

    void setEventInterceptor(AppInstanceRequest instanceRequest, EventInterceptor eventInterceptor);

    /**
     * Takes a package name, not a request, and returns the event as a byte array.
     */
    byte[] serializeEvent(EventPayload eventPayload, String packageName);

    void logEvent(AnalyticsEvent event, AppInstanceRequest request);

    void initialize(AppInstanceRequest request);

    void setUserProperty(UserPropertyValue userProperty, AppInstanceRequest instanceRequest);

    void clearData(AppInstanceRequest instanceRequest);

    void resetAnalyticsData(AppInstanceRequest instanceRequest);

    /**
     * Results come back through the callback rather than a return value.
     */
    void registerListener(AppInstanceRequest instanceRequest, EventParams eventParams, ResultCallback callback);

    void resetData(AppInstanceRequest instanceRequest);

    void setConsent(AppInstanceRequest request, Bundle consentSettings);

    /**
     * Takes no request; the event is named by a long id and three strings.
     */
    void logEventTimestamped(long appInstanceId, String origin, String name, String params);

    List getConditionalUserProperties(String packageName, String appId, AppInstanceRequest request);

    ParcelableBundle getSessionInfo(AppInstanceRequest request);

    void onAppStart(AppInstanceRequest request);

    /**
     * Like the other filtered lookups, scope is given only by three strings.
     */
    List getConditionalUserPropertiesFiltered(String namespace, String key, String tags);

    /**
     * The upload outcome is delivered to the UploadCallback.
     */
    void performEventUpload(AppInstanceRequest request, Bundle params, UploadCallback uploadCallback);

    /**
     * The boolean selects whether custom values are included in the listing.
     */
    List getUserProperties(String appInstanceId, String namespace, String key, boolean customValues);

    List getUserPropertiesFiltered(String origin, String name, boolean customValues, AppInstanceRequest request);

    void logEventWithPayload(EventPayload eventPayload, AppInstanceRequest request);
}
