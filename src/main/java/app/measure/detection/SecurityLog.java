package app.measure.detection;

import android.content.Context;
import android.util.Log;

/**
 * Records a start-up security check that failed, before MainActivity shows its error and finishes.
 */
public final class SecurityLog {
    public static void checkFailed(String message, Context context) {
        Log.w("SecurityCheck", context.getPackageName() + " failed a security check: " + message);
    }
}
