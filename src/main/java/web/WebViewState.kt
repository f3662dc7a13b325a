package web

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.activity.result.ActivityResultLauncher

/**
 * What the main screen's WebView clients share: the activity, its views, the two launchers it
 * registers, the file-chooser callback of the page that is waiting for files, and the capture
 * request of the page that is waiting for the user's answer on permissions.
 */
class WebViewState(
    @JvmField val activity: Activity,
    @JvmField val webView: WebView,
    @JvmField val progressBar: ProgressBar,
    @JvmField val fileChooserLauncher: ActivityResultLauncher<Intent>,
    @JvmField val permissionLauncher: ActivityResultLauncher<Array<String>>
) {
    /** Stored by WebChromeController.onShowFileChooser until the chooser's result arrives. */
    @JvmField
    var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Hands the picked files to the waiting page, or null when the chooser was cancelled, so the
     * page's file input works again. The callback is answered once and then dropped.
     */
    fun handleChooserResult(resultCode: Int, data: Intent?) {
        val callback = filePathCallback ?: return
        filePathCallback = null
        val clip = data?.clipData
        val picked = when {
            resultCode != Activity.RESULT_OK || data == null -> null
            clip != null -> Array(clip.itemCount) { clip.getItemAt(it).uri }
            else -> data.data?.let { arrayOf(it) }
        }
        callback.onReceiveValue(picked)
    }

    /** Stored by WebChromeController.onPermissionRequest until the permission results arrive. */
    @JvmField
    var permissionRequest: PermissionRequest? = null

    /** The capture resources of permissionRequest that the asked permissions stand for. */
    @JvmField
    var requestedResources: Array<String> = emptyArray()

    /**
     * Grants the waiting page its capture resources only if the user allowed every permission
     * asked for; a denial or a dismissed dialog (no results) denies the request. Answered once.
     */
    fun handlePermissionResults(results: Map<String, Boolean>) {
        val request = permissionRequest ?: return
        permissionRequest = null
        if (results.isNotEmpty() && results.values.all { it }) request.grant(requestedResources) else request.deny()
    }
}
