/*
 * Handles page-load events for a WebView whose activity and progress bar come from a WebViewState.
 * The client shows the progress bar while a page loads and stops any load that hits a certificate
 * error. It also decides where each navigation goes: tel: links open the dialer, share: links open
 * a share chooser with the decoded text, and any other URL loads in place only if its host is on a
 * fixed list or is a subdomain of one. Everything else is blocked with a toast.
 */
package app.webview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import web.WebViewState;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public final class PageClient extends WebViewClient {
    public final WebViewState host;

    public PageClient(WebViewState state) {
        this.host = state;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        // WebChromeController also hides the bar when progress reaches 100.
        this.host.progressBar.setVisibility(View.GONE);
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        super.onPageStarted(webView, url, bitmap);
        this.host.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        if (sslErrorHandler != null) {
            // Cancelling stops the load instead of going on past the bad certificate; the toast
            // still shows when no handler is passed.
            sslErrorHandler.cancel();
        }
        Toast.makeText(this.host.activity, "SSL Error. Connection is not secure.", Toast.LENGTH_LONG).show();
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        // A null request becomes the string "null". It matches neither prefix and has no host, so
        // it ends at the block toast.
        String url = String.valueOf(webResourceRequest != null ? webResourceRequest.getUrl() : null);
        if (url.startsWith("tel:")) {
            Activity activity = this.host.activity;
            try {
                Intent intent = new Intent("android.intent.action.DIAL", Uri.parse(url));
                activity.startActivity(intent);
                // Returning true keeps the WebView from loading the link itself, and the failure
                // branch does the same.
                return true;
            } catch (Exception e) {
                Log.e("WebViewManager", "Failed to open phone app: " + e.getMessage());
                Toast.makeText(activity, "Could not open phone app", Toast.LENGTH_SHORT).show();
                return true;
            }
        } else if (url.startsWith("share:")) {
            Activity shareActivity = this.host.activity;
            try {
                // substring(6) drops the "share:" prefix; for example share:Hi%20there shares "Hi
                // there".
                String text = URLDecoder.decode(url.substring(6), "UTF-8");
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                shareActivity.startActivity(Intent.createChooser(shareIntent, "Share via"));
                return true;
            } catch (Exception e) {
                Log.e("WebViewManager", "Failed to open share menu: " + e.getMessage());
                Toast.makeText(shareActivity, "Could not open share menu", Toast.LENGTH_SHORT).show();
                return true;
            }
        } else {
            String host = Uri.parse(url).getHost();
            if (host != null) {
                // Hosts allowed to load inside the WebView. The same list appears in
                // WebChromeController for media permissions.
                String[] trustedHosts = {"first.example", "second.example", "third.example", "fourth.example", "fifth.example"};
                Set<String> allowedHosts;
                if (trustedHosts.length != 0) {
                    if (trustedHosts.length != 1) {
                        allowedHosts = new LinkedHashSet<>(trustedHosts.length);
                        for (String trustedHost : trustedHosts) {
                            allowedHosts.add(trustedHost);
                        }
                    } else {
                        allowedHosts = Collections.singleton(trustedHosts[0]);
                    }
                } else {
                    allowedHosts = Collections.emptySet();
                }
                if (allowedHosts.contains(host)) {
                    // Returning false lets the WebView load the URL itself.
                    return false;
                }
                // Subdomains of a trusted host are allowed as well
                Iterator<String> iterator = allowedHosts.iterator();
                while (iterator.hasNext()) {
                    // The leading dot allows a.first.example but not notfirst.example.
                    String suffix = "." + iterator.next();
                    if (host.endsWith(suffix)) {
                        return false;
                    }
                }
            }
            // Reached when the URL has no host or matched nothing; the host may show as null.
            Toast.makeText(this.host.activity, "Untrusted URL blocked: " + host, Toast.LENGTH_SHORT).show();
            return true;
        }
    }
}
