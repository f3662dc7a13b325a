package core

import android.app.Activity
import android.util.Log
import androidx.activity.result.ActivityResultLauncher

/**
 * Settles the permissions asked for at start-up. Once they are granted, denied, or there was
 * nothing to ask, the ready callback runs; it runs once, so later results from the same launcher
 * (a page asking for the camera) do not run it again.
 */
class PermissionManager(
    val activity: Activity,
    val launcher: ActivityResultLauncher<Array<String>>,
    onPermissionsReady: () -> Unit
) {
    private var readyCallback: (() -> Unit)? = onPermissionsReady

    /** Results of a permission request; a denied permission is logged and the app goes on. */
    fun handlePermissionResults(results: Map<String, Boolean>) {
        for ((permission, granted) in results) {
            if (!granted) {
                Log.w("PermissionManager", "Permission denied: $permission")
            }
        }
        onPermissionsReady()
    }

    fun onPermissionsReady() {
        val callback = readyCallback ?: return
        readyCallback = null
        callback()
    }
}
