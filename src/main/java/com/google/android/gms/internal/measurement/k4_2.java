package com.google.android.gms.internal.measurement;

import android.content.Context;
import android.util.Log;

/**
 * Records a start-up security check that failed, before MainActivity shows its error and finishes.
 */
public final class k4_2 {
    public static void v(String message, Context context) {
        Log.w("SecurityCheck", context.getPackageName() + " failed a security check: " + message);
    }
}
