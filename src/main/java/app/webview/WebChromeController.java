/*
 * Handles browser-chrome callbacks for a WebView through a WebViewState. It logs page console
 * output in debuggable builds and keeps the progress bar in step with loading. Camera and
 * microphone requests, and file uploads, go to activity-result launchers held in the state. Media
 * access is only considered for origins on the same fixed host list PageClient uses, and the
 * pending request is stored in the state so it can be answered after the Android permission
 * results arrive.
 */
package app.webview;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import web.WebViewState;

import java.util.ArrayList;

public final class WebChromeController extends WebChromeClient {
    public final WebViewState host;

    public WebChromeController(WebViewState state) {
        this.host = state;
    }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Console output is only logged for debuggable builds
        if ((this.host.activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && consoleMessage != null) {
            Log.d("WebView", consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
        }
        // Returning true marks every message as handled, including ones not logged here.
        return true;
    }

    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        if (request != null) {
            String[] resources = request.getResources();
            ArrayList<String> androidPermissions = new ArrayList<>();
            ArrayList<String> grantedResources = new ArrayList<>();
            // Only video and audio capture map to Android permissions; other resources are
            // dropped. For example, a request for video plus another resource asks only for the
            // camera.
            for (String resource : resources) {
                String permission;
                if ("android.webkit.resource.VIDEO_CAPTURE".equals(resource)) {
                    permission = "android.permission.CAMERA";
                } else if ("android.webkit.resource.AUDIO_CAPTURE".equals(resource)) {
                    permission = "android.permission.RECORD_AUDIO";
                } else {
                    permission = null;
                }
                if (permission != null) {
                    androidPermissions.add(permission);
                    grantedResources.add(resource);
                }
            }
            // The page is refused when nothing could be mapped or its origin host is not allowed.
            if (grantedResources.isEmpty() || !isAllowedOrigin(request.getOrigin())) {
                request.deny();
                return;
            }
            String[] permissions = androidPermissions.toArray(new String[0]);
            // The mapped Android permissions go to permissionLauncher. The page is answered when
            // their results arrive (WebViewState.handlePermissionResults).
            if (permissions.length != 0) {
                // This replaces any request still pending in the state.
                this.host.permissionRequest = request;
                this.host.requestedResources = grantedResources.toArray(new String[0]);
                this.host.permissionLauncher.launch(permissions);
            }
        }
    }

    /**
     * Same rule as PageClient: an exact host or a subdomain behind a leading dot. A null origin or
     * host is refused.
     */
    private static boolean isAllowedOrigin(Uri origin) {
        String host = origin != null ? origin.getHost() : null;
        if (host == null) {
            return false;
        }
        String[] allowedHosts = {"first.example", "second.example", "third.example", "fourth.example", "fifth.example"};
        for (String allowedHost : allowedHosts) {
            if (host.equals(allowedHost) || host.endsWith("." + allowedHost)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onProgressChanged(WebView webView, int progress) {
        super.onProgressChanged(webView, progress);
        // WebView reports progress from 0 to 100.
        this.host.progressBar.setProgress(progress);
        // 100 means the page finished loading.
        if (progress == 100) {
            this.host.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Uploads need file access turned on in the WebView settings; returning false means this
        // class will not call the callback.
        if (!this.host.webView.getSettings().getAllowFileAccess()) {
            Toast.makeText(this.host.activity, "File uploads are disabled for security.", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Kept in the state so the chooser's result can be handed back to the page.
        this.host.filePathCallback = valueCallback;
        Intent intent = null;
        if (fileChooserParams != null) {
            // With no params, the launcher gets a null intent.
            intent = fileChooserParams.createIntent();
        }
        try {
            // Returning true promises the WebView that the callback will be invoked later.
            this.host.fileChooserLauncher.launch(intent);
            return true;
        } catch (Exception e) {
            Toast.makeText(this.host.activity, "Cannot open file chooser", Toast.LENGTH_SHORT).show();
            return false;
        }
    }
}
