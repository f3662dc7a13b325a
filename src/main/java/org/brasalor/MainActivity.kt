/*
 * Gates the activity behind a chain of device and app integrity checks, then hosts a WebView that
 * loads a URL from resources. onCreate calls runSecurityChecks first; any non-null message is
 * shown in a toast and the activity finishes before any layout or manager is built. On success it
 * starts a SecurityMonitor on a fixed-delay schedule, builds WebViewState and PermissionManager
 * around one shared permission launcher, configures the WebView, and then either requests missing
 * permissions or goes straight to loading the page. onResume and onWindowFocusChanged add extra
 * monitor checks, and onDestroy tears down the WebView and the monitor's executor.
 */
package org.brasalor

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import core.PermissionManager
import app.measure.SecurityMonitor
import app.measure.detection.RootDetector
import app.measure.detection.SecurityLog
import web.WebViewState
import app.webview.PageClient
import app.webview.WebChromeController
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/**
 * Single-screen activity; all UI and managers exist only when the security gate in onCreate
 * passes.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned only in onCreate after the checks pass, so onDestroy must test isInitialized before
     * touching it.
     */
    lateinit var webViewManager: WebViewState
    lateinit var permissionManager: PermissionManager

    lateinit var webView: WebView
    lateinit var progressBar: ProgressBar
    /**
     * Read from the website_url string resource in onCreate.
     */
    lateinit var websiteUrl: String

    /**
     * Registered in a property initializer, so during construction and before the activity is
     * started, as the Activity Result API requires. The callback dereferences webViewManager,
     * which holds only after onCreate assigns it.
     */
    val chooserLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            webViewManager.handleChooserResult(result.resultCode, result.data)
        }

    /**
     * Same registration-time rule as chooserLauncher. Results go to permissionManager and to a
     * page waiting in webViewManager, both of which onCreate assigns before any launch.
     */
    val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { results ->
            permissionManager.handlePermissionResults(results)
            // permissionManager sees the results before webViewManager, so its ready callback can
            // start the page load before a waiting page request is answered.
            webViewManager.handlePermissionResults(results)
        }

    var started = false
    /**
     * Null until the checks pass and again after onDestroy, so the safe calls in onResume and
     * onWindowFocusChanged do nothing then.
     */
    var securityMonitor: SecurityMonitor? = null

    companion object {
        const val DEFAULT_VALUE = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d("MainActivity", "Running security validation...")
        // Runs before setContentView, so a device that fails never inflates the layout or creates
        // the WebView.
        val validationError = runSecurityChecks()
        if (validationError != null) {
            Log.e("MainActivity", "Security validation failed: $validationError")
            // Block app usage and finish the activity
            Toast.makeText(this, validationError, Toast.LENGTH_LONG).show()
            // finish() does not end onCreate, so the return is what keeps the rest of setup from
            // running.
            finish()
            return
        }
        Log.d("MainActivity", "Security validation passed, starting monitor...")

        val monitor = SecurityMonitor(this)
        securityMonitor = monitor
        // Schedules checkLifecycle only once per monitor: first run after 10 s, then 30 s after
        // each run ends, so a slow check pushes the next one back.
        if (!monitor.isMonitoring) {
            monitor.isMonitoring = true
            monitor.executor.scheduleWithFixedDelay({ monitor.checkLifecycle() }, 10L, 30L, TimeUnit.SECONDS)
            Log.d("SecurityMonitor", "Security monitoring started (lifecycle-based)")
        }

        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        websiteUrl = getString(R.string.website_url)

        // The listener replaces the root view's own inset handling and applies no padding, so with
        // edge-to-edge the layout extends beneath the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            insets
        }

        // WebViewState gets both launchers so page-driven file choosers and permission prompts go
        // through the launchers registered above.
        webViewManager = WebViewState(
            activity = this,
            webView = webView,
            progressBar = progressBar,
            fileChooserLauncher = chooserLauncher,
            permissionLauncher = permissionLauncher
        )

        // Shares permissionLauncher with WebViewState, which is why that launcher's callback
        // forwards results to both.
        permissionManager = PermissionManager(
            activity = this,
            launcher = permissionLauncher,
            onPermissionsReady = { webView.loadUrl(websiteUrl) }
        )

        // Must follow the WebViewState assignment, since it reads webViewManager.webView, and
        // precede any loadUrl so the first page gets these settings and clients.
        configureWebView()

        val permissions = mutableListOf<String>()

        if (this.checkSelfPermission("android.permission.CAMERA") !=
            PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add("android.permission.CAMERA")
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is never requested on
        // older versions.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission("android.permission.POST_NOTIFICATIONS") !=
            PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add("android.permission.POST_NOTIFICATIONS")
        }

        // Example: camera granted, API 34, notifications not granted: the launcher gets
        // [POST_NOTIFICATIONS]. With nothing missing, no dialog is shown and
        // permissionManager.onPermissionsReady() is called directly.
        if (permissions.isNotEmpty()) {
            permissionLauncher.launch(permissions.toTypedArray())
        } else {
            permissionManager.onPermissionsReady()
        }

        // An enabled callback with an empty body consumes every back press: the WebView does not
        // go back and the activity does not close.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
            }
        })
    }

    /**
     * Security validation checks - returns error message if any check fails, null if all pass
     */
    private fun runSecurityChecks(): String? {
        // 1. File system-based root detection
        val pathEnv = System.getenv("PATH")
        // Splits PATH on ':' and looks for a file named su in each entry; e.g. "/sbin:/system/bin"
        // checks /sbin/su then /system/bin/su. A null PATH skips this check.
        val paths = pathEnv?.split(":")
        if (paths != null) {
            for (p in paths) {
                if (File(p, "su").exists()) {
                    SecurityLog.checkFailed("Rooted device detected", this)
                    return "Security Error: Rooted device detected."
                }
            }
        }

        // 2. Build tags-based root detection
        val buildTags = Build.TAGS
        if (buildTags != null && buildTags.contains("test-keys")) {
            SecurityLog.checkFailed("Rooted device detected", this)
            return "Security Error: Rooted device detected."
        }

        // 3. Debugger detection
        if (android.os.Debug.isDebuggerConnected() || android.os.Debug.waitingForDebugger()) {
            // Fails both when a debugger is attached and when the process is waiting for one.
            SecurityLog.checkFailed("Debugger attached", this)
            return "Security Error: Debugger attached."
        }

        // 4. USB debugging detection
        if (RootDetector.isDeveloperOptionsEnabled(this)) {
            SecurityLog.checkFailed("USB debugging enabled", this)
            return "Security Error: USB debugging enabled."
        }

        // 5. APK signature validation
        var invalidSignature = true
        try {
            val signature: android.content.pm.Signature?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                val signingInfo = packageInfo.signingInfo
                // Only the first signer is compared.
                signature = signingInfo?.apkContentsSigners?.get(0)
            } else {
                @Suppress("DEPRECATION")
                val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                signature = packageInfo.signatures?.get(0)
            }
            val sigBytes = signature?.toByteArray()
            // SHA-256 of the certificate bytes, rendered as two lowercase hex digits per byte; 32
            // bytes give 64 characters. A byte of -1 formats as "ff".
            val hash = sigBytes?.let { MessageDigest.getInstance("SHA-256").digest(it) }
            val formattedHash = hash?.joinToString("") { "%02x".format(it) }

            // Exact, case-sensitive comparison with a fixed lowercase hex string.
            invalidSignature = formattedHash != "66ee072b27f467429e242fc8ad20c861ae9317eaf81711cfe7b44d6c22944a98"
        } catch (_: Exception) {
        }
        if (invalidSignature) {
            SecurityLog.checkFailed("Invalid app signature", this)
            return "Security Error: Invalid app signature."
        }

        // 6. Frida detection
        if (fridaServicePresent() || fridaFilesPresent() || fridaMapsPresent() || fridaPortsPresent()) {
            SecurityLog.checkFailed("Reverse engineering tools detected", this)
            return "Security Error: Reverse engineering tools detected."
        }

        // 7. Virtual environment detection: the data directory must match the expected path
        // for this package.
        val dataDir = applicationInfo.dataDir
        // Accepts "/data/data/<package>" and "/data/user/<n>/<package>", e.g.
        // "/data/user/0/org.brasalor". Any other location fails.
        val expectedDataDirPattern = Pattern.compile("^/data/(data|user/\\d+)/" + packageName + "$")

        if (!expectedDataDirPattern.matcher(dataDir).matches()) {
            // Path doesn't match expected pattern - might be virtual environment
            SecurityLog.checkFailed("App is running in a virtual space", this)
            return "Security Error: App is running in a virtual space."
        }

        // 8. Timing anomaly detection
        val start = System.nanoTime()
        // Times 1000 square roots. The limit is expectedDuration * 1000 = 1,000,000,000 ns, so
        // only a run over one second fails.
        for (i in 0..999) {
            Math.sqrt(i.toDouble())
        }
        val duration = System.nanoTime() - start
        val expectedDuration = 1000000L // 1ms in nanoseconds
        if (duration > expectedDuration * 1000) {
            SecurityLog.checkFailed("Timing anomalies detected", this)
            return "Security Error: Timing anomalies detected."
        }

        // 9. Memory anomaly detection
        if (RootDetector.hasSuspiciousMemoryPatterns()) {
            SecurityLog.checkFailed("Suspicious memory patterns detected", this)
            return "Security Error: Suspicious memory patterns detected."
        }

        // 10. Suspicious process detection
        if (RootDetector.hasSuspiciousProcesses(this)) {
            SecurityLog.checkFailed("Suspicious processes detected", this)
            return "Security Error: Suspicious processes detected."
        }

        // 11. Suspicious file detection
        val suspiciousFiles = arrayOf(
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/system/app/Superuser.apk",
            "/system/etc/init.d/99SuperSUDaemon",
            "/dev/com.koushikdutta.superuser.daemon/",
            "/system/xbin/daemonsu",
            "/system/etc/.has_su_daemon",
            "/system/etc/.installed_su_daemon",
            "/dev/.mount_rw/",
            "/system/etc/init.d/",
            "/system/etc/init.d/99SuperSUDaemon",
            "/system/bin/.ext/.su",
            "/system/etc/.has_su_daemon",
            "/system/etc/.installed_su_daemon",
            "/system/bin/failsafe/su",
            "/system/etc/.has_su_daemon",
            "/system/etc/.installed_su_daemon",
            "/system/etc/.has_su_daemon",
            "/system/etc/.installed_su_daemon"
        )
        // Any listed path that exists fails the check; entries ending in '/' are directories,
        // which File.exists() also reports.
        for (suspiciousFile in suspiciousFiles) {
            if (File(suspiciousFile).exists()) {
                SecurityLog.checkFailed("Suspicious files detected", this)
                return "Security Error: Suspicious files detected."
            }
        }

        // 12. Runtime injection detection
        if (RootDetector.hasRuntimeInjection()) {
            SecurityLog.checkFailed("Runtime injection detected", this)
            return "Security Error: Runtime injection detected."
        }

        // 13. Code hook detection
        if (RootDetector.hasCodeHooks()) {
            SecurityLog.checkFailed("Code hooks detected", this)
            return "Security Error: Code hooks detected."
        }

        // Reached only when every check above found nothing.
        return null // All checks passed
    }

    private fun fridaServicePresent(): Boolean {
        return try {
            // A missing or differently typed service yields false instead of a crash.
            val am = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
            val procs = am.getRunningServices(300)
            if (procs.isNullOrEmpty()) {
                false
            } else {
                var found = false
                for (pi in procs) {
                    // Case-insensitive substring match on the service's process name, so
                    // "FridaServer" matches.
                    if (pi.process.contains("fridaserver", ignoreCase = true)) {
                        found = true
                        break
                    }
                }
                found
            }
        } catch (_: Exception) {
            // Any exception during the lookup counts as not found, so a lookup failure never
            // blocks startup.
            false
        }
    }

    private fun fridaFilesPresent(): Boolean {
        val frida = arrayOf(
            "/data/local/tmp/frida",
            "/data/local/tmp/gum-js-loop",
            "/data/local/tmp/gum-js-loop-32",
            "/data/local/tmp/gum-js-loop-64",
            "/data/local/tmp/libfrida-core.so",
            "/data/local/tmp/libfrida-gum.so"
        )
        // True as soon as any one listed path exists.
        return frida.any { File(it).exists() }
    }

    private fun fridaMapsPresent(): Boolean {
        val fridaLibs = listOf(
            "frida",
            "gum-js-loop",
            "gum-js-loop-32",
            "gum-js-loop-64",
            "libfrida-core.so",
            "libfrida-gum.so"
        )
        try {
            val maps = File("/proc/self/maps")
            if (maps.exists()) {
                // /proc/self/maps lists this process's memory mappings; the whole file is read and
                // each name searched case-insensitively. Read errors fall through to false.
                val content = maps.readText()
                return fridaLibs.any { lib -> content.contains(lib, ignoreCase = true) }
            }
        } catch (_: Exception) {
        }
        return false
    }

    private fun fridaPortsPresent(): Boolean {
        return try {
            // Runs netstat and scans its full output as text; a missing command or any other
            // exception yields false.
            val process = Runtime.getRuntime().exec("netstat -tuln")
            val output = process.inputStream.bufferedReader().use { it.readText() }
            process.destroy()
            // Substring tests, so any address containing ":27042" or ":27043", on any line of the
            // output, matches.
            output.contains(":27042") || output.contains(":27043")
        } catch (_: Exception) {
            false
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        webViewManager.webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = false
            safeBrowsingEnabled = true
            cacheMode = WebSettings.LOAD_NO_CACHE
            loadWithOverviewMode = true
            useWideViewPort = true
            setGeolocationEnabled(true)
            mediaPlaybackRequiresUserGesture = false
        }

        // Both clients receive the same WebViewState, so page events and chrome events act on
        // shared state.
        webViewManager.webView.webViewClient = PageClient(webViewManager)
        webViewManager.webView.webChromeClient = WebChromeController(webViewManager)

        // Remote debugging of web contents is enabled only when the app's FLAG_DEBUGGABLE bit is
        // set.
        val isDebuggable = 0 != (webViewManager.activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
        if (isDebuggable) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
    }

    override fun onDestroy() {
        // The WebView is destroyed before super.onDestroy(). A start stopped at the security gate
        // built none.
        if (::webViewManager.isInitialized) webViewManager.webView.destroy()
        // Clears isMonitoring, then shuts the executor down so it accepts no new tasks.
        securityMonitor?.let { monitor ->
            monitor.isMonitoring = false
            monitor.executor.shutdown()
            Log.d("SecurityMonitor", "Security monitoring stopped")
        }
        // Cleared so a later onResume or focus change finds no monitor.
        securityMonitor = null
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Adds a check on every resume. This call runs on the main thread while scheduled runs use
        // the executor's thread, so checkLifecycle can be called from both.
        securityMonitor?.checkLifecycle()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Checks only on gaining focus, not on losing it.
        if (hasFocus) {
            securityMonitor?.checkLifecycle()
        }
    }
}
