/*
 * Exposes the shared services a component needs: the Android context, config and settings stores,
 * event sink and logger.
 */
package app.measure;

import android.content.Context;

import app.measure.events.EventSinkBase;
import app.measure.settings.SettingsStore;

public interface AppDependencies {
    Context getContext();
    ConfigStore getConfigStore();
    SettingsStore getSettingsStore();
    EventSinkBase getEventSink();
    AppLogger getAppLogger();
}
