/*
 * Exercises the main screen past the security gate. The setup rebuilds the WebView, its state
 * holder and the permission manager on a started MainActivity, then runs configureWebView. Each
 * test drives the installed PageClient and WebChromeController directly. Requests are anonymous
 * WebResourceRequest and PermissionRequest objects, and dialogs and activity results are answered
 * through Robolectric's shadow of the activity. The tests observe only toasts, started intents,
 * loaded URLs, view state and what the page's callbacks receive.
 */
package org.brasalor

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import app.webview.PageClient
import app.webview.WebChromeController
import core.PermissionManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import web.WebViewState

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private lateinit var activity: MainActivity
    /**
     * These are getters, so the clients are read from the shadow on every use, after
     * configureWebView has installed them.
     */
    private val pageClient get() = shadowOf(activity.webView).webViewClient as PageClient
    private val chromeClient get() = shadowOf(activity.webView).webChromeClient as WebChromeController

    /**
     * The security gate stops every start in Robolectric, so the main screen's parts are built
     * here as onCreate builds them past the gate, with MainActivity's own launchers and clients.
     */
    @Before
    fun buildMainScreen() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.setContentView(R.layout.activity_main)
        activity.webView = activity.findViewById(R.id.webView)
        activity.progressBar = activity.findViewById(R.id.progressBar)
        activity.websiteUrl = activity.getString(R.string.website_url)
        activity.webViewManager = WebViewState(
            activity = activity,
            webView = activity.webView,
            progressBar = activity.progressBar,
            fileChooserLauncher = activity.chooserLauncher,
            permissionLauncher = activity.permissionLauncher
        )
        // The ready callback loads the site URL; the first test sees it as the WebView's last
        // loaded URL.
        activity.permissionManager = PermissionManager(
            activity = activity,
            launcher = activity.permissionLauncher,
            onPermissionsReady = { activity.webView.loadUrl(activity.websiteUrl) }
        )
        // Reached by reflection with access checks lifted; it installs the clients that pageClient
        // and chromeClient read back.
        MainActivity::class.java.getDeclaredMethod("configureWebView").apply { isAccessible = true }.invoke(activity)
        ShadowToast.reset() // the gate's own toast
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * shouldOverrideUrlLoading answers false when the WebView may load the URL itself. So opens is
     * false both for blocked URLs and for links handed to other apps.
     */
    private fun opens(url: String) = !pageClient.shouldOverrideUrlLoading(activity.webView, request(url))

    private class PageAsking(private val origin: String, private vararg val resources: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = arrayOf(*resources)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun pageLoadsOnceTheStartUpPermissionsAreSettled() {
        activity.permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA))
        val asked = shadowOf(activity).lastRequestedPermission
        // Even a denied camera settles the start-up permissions, so the ready callback runs and
        // loads the site.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("https://first.example/", shadowOf(activity.webView).lastLoadedUrl)

        // A later answer on the same launcher, to a page asking for the camera, loads nothing.
        activity.webView.loadUrl("https://second.example/")
        // readyCallback was set to null on its first run, so onPermissionsReady returns at once
        // and the URL loaded by hand stays.
        activity.permissionManager.handlePermissionResults(mapOf(Manifest.permission.CAMERA to true))
        assertEquals("https://second.example/", shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun progressBarShowsWhileThePageLoads() {
        // The bar is expected to show the percentage that onProgressChanged passes, 40 here, and
        // onPageFinished hides it as GONE.
        pageClient.onPageStarted(activity.webView, "https://first.example/", null)
        chromeClient.onProgressChanged(activity.webView, 40)
        assertEquals(View.VISIBLE, activity.progressBar.visibility)
        assertEquals(40, activity.progressBar.progress)
        pageClient.onPageFinished(activity.webView, "https://first.example/")
        assertEquals(View.GONE, activity.progressBar.visibility)
    }

    @Test
    fun trustedHostsAndTheirSubdomainsLoadInPlace() {
        assertTrue(opens("https://first.example/pay"))
        // The test expects any subdomain of a trusted host to load, as wallet.fifth.example does.
        assertTrue(opens("https://wallet.fifth.example/"))
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun otherHostsAreBlocked() {
        // xfirst.example ends in first.example but not in .first.example, and the next host only
        // begins with a trusted name. Matching must therefore be on whole host labels. Each block
        // toasts the host it refused.
        assertFalse(opens("https://xfirst.example/"))
        assertEquals("Untrusted URL blocked: xfirst.example", ShadowToast.getTextOfLatestToast())
        assertFalse(opens("https://first.example.evil.test/"))
        assertEquals("Untrusted URL blocked: first.example.evil.test", ShadowToast.getTextOfLatestToast())
        // A null request is blocked as well, and the toast prints its host as null.
        assertTrue(pageClient.shouldOverrideUrlLoading(activity.webView, null as WebResourceRequest?))
        assertEquals("Untrusted URL blocked: null", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun telLinkOpensTheDialer() {
        // The tel: link is not loaded; an ACTION_DIAL intent carrying the same URI is started
        // instead.
        assertFalse(opens("tel:+15550100"))
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals(Uri.parse("tel:+15550100"), dial.data)
    }

    @Test
    fun shareLinkOpensTheShareSheetWithTheDecodedText() {
        // The text after share: is URL-decoded, so %20 becomes a space in the ACTION_SEND text
        // that is wrapped in a chooser.
        assertFalse(opens("share:Pay%20me%20back"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Pay me back", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun sslErrorCancelsTheLoad() {
        // Robolectric builds the handler so that its shadow can report whether cancel was called;
        // a null SslError is enough here.
        val handler = Shadow.newInstanceOf(SslErrorHandler::class.java)
        pageClient.onReceivedSslError(activity.webView, handler, null)
        assertTrue(shadowOf(handler).wasCancelCalled())
        assertEquals("SSL Error. Connection is not secure.", ShadowToast.getTextOfLatestToast())
    }

    /** Asks the page's permissions and answers them as the user does. */
    private fun answer(page: PageAsking, vararg results: Int): Array<String> {
        // onPermissionRequest asks for Android permissions through the activity, and nothing may
        // be granted before the user answers.
        chromeClient.onPermissionRequest(page)
        val asked = shadowOf(activity).lastRequestedPermission
        assertNull(page.granted)
        // results line up index by index with the asked permissions, so callers pass one code per
        // permission, in the order asked.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results)
        return asked.requestedPermissions
    }

    @Test
    fun trustedPageGetsCameraAndMicrophoneOnceTheUserAllowsThem() {
        val page = PageAsking(
            "https://app.first.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE,
            PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID
        )
        val granted = PackageManager.PERMISSION_GRANTED
        // Video capture asks for CAMERA and audio capture for RECORD_AUDIO. Protected media ID
        // adds no permission, so only the two capture resources are granted back.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), answer(page, granted, granted))
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE), page.granted)
    }

    @Test
    fun trustedPageIsDeniedWhenTheUserRefuses() {
        val page = PageAsking("https://first.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        // A single denial makes WebViewState.handlePermissionResults deny the whole request,
        // because every result must be true.
        answer(page, PackageManager.PERMISSION_DENIED)
        assertTrue(page.denied)
        assertNull(page.granted)
    }

    @Test
    fun otherPermissionRequestsAreDenied() {
        // An untrusted origin, a trusted origin asking only for protected media ID, and a file:
        // page are each denied at once. The null lastRequestedPermission shows that no dialog was
        // opened.
        val pages = listOf(
            PageAsking("https://xfirst.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE),
            PageAsking("https://first.example", PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID),
            PageAsking("file:///sdcard/page.html", PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        )
        for (page in pages) {
            chromeClient.onPermissionRequest(page)
            assertTrue(page.denied)
            assertNull(page.granted)
        }
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun fileChooserHandsThePickedFilesToThePageOrNothingWhenCancelled() {
        val answers = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val picked = Uri.parse("content://media/external/images/1")

        // True tells the WebView that the app owns the chooser and will answer the callback
        // itself.
        assertTrue(chromeClient.onShowFileChooser(activity.webView, ValueCallback<Array<Uri>?> { answers.add(it) }, params))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        // The result has no clip data, so its single data URI becomes a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), answers.single())

        chromeClient.onShowFileChooser(activity.webView, ValueCallback<Array<Uri>?> { answers.add(it) }, params)
        // A cancel with no data still answers the second callback, with null, which frees the
        // page's file input.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(2, answers.size)
        assertNull(answers[1])
    }

    @Test
    fun consoleMessagesAreLoggedInDebuggableBuildsOnly() {
        val message = ConsoleMessage("paid", "https://first.example/app.js", 7, ConsoleMessage.MessageLevel.LOG)
        // Toggling FLAG_DEBUGGABLE on the activity's ApplicationInfo is how this test switches
        // between release and debuggable behaviour.
        activity.applicationInfo.flags = activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        chromeClient.onConsoleMessage(message)
        assertTrue(ShadowLog.getLogsForTag("WebView").isEmpty())

        activity.applicationInfo.flags = activity.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        chromeClient.onConsoleMessage(message)
        assertEquals("paid -- From line 7 of https://first.example/app.js", ShadowLog.getLogsForTag("WebView").single().msg)
    }
}
