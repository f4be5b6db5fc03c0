/*
 * Wraps a web portal in a WebView. Pages on the listed hosts stay inside the app, and other links
 * go to other apps. A network callback, registered from onStart to onStop, keeps a set of
 * internet-capable networks. It switches between the home page and a bundled offline page, and it
 * shares the isConnected and wentOffline flags with the error handler and the retry button.
 * onCreate also starts a background update check that reads a JSON document and compares versions
 * with isNewerVersion. That check drives an update banner and dialog and stores the last prompted
 * version in shared preferences. Page downloads go to DownloadManager with the WebView's cookies
 * and user agent, and fall back to an external viewer.
 */
package com.drarirex.webview

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.net.toUri
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.isVisible
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var loadingIndicator: View
    private lateinit var toolbar: Toolbar
    private lateinit var offlineBanner: View
    private lateinit var offlineStatus: TextView
    private lateinit var offlineRetry: Button
    private lateinit var updateBanner: View
    private lateinit var updateBannerText: TextView
    private lateinit var updateBannerButton: Button
    private lateinit var updateBannerClose: TextView

    /**
     * Each entry is compared with uri.host exactly. A subdomain of a listed host is not in the set
     * and opens outside the app, and a port never takes part in the match because it is not part
     * of the host.
     */
    private val allowedHosts = setOf(
        "portal.example",
        "203.0.113.10",
    )

    private val homeUrl = "https://portal.example/"
    private val apkInfoUrl = "https://portal.example/apk/info/"
    /**
     * The open_external=1 query marks this link as external, so shouldOverrideUrlLoading hands it
     * to another app instead of loading it here.
     */
    private val apkDownloadUrl = "https://portal.example/apk/latest/?open_external=1"
    private val connectivityManager: ConnectivityManager by lazy {
        getSystemService(ConnectivityManager::class.java)
    }
    /**
     * This starts true so the first load and retry work before onStart has read the active
     * network; onStart then overwrites it.
     */
    private var isConnected = true
    /**
     * This is set when the offline page is shown or when onStart finds no internet. Only
     * onAvailable clears it, and that is also where the home page is reloaded.
     */
    private var wentOffline = false
    /**
     * Holds the networks the callback currently reports. Registration re-reports each matching
     * network through onAvailable, so onStart clears the set first.
     */
    private val availableNetworks = mutableSetOf<Network>()
    /**
     * Read from preferences in onCreate and updated after each update dialog is shown.
     */
    private var lastPromptVersion = ""
    /**
     * Written by the update check and read by the banner button; when it is blank, the button
     * falls back to apkDownloadUrl.
     */
    private var latestDownloadUrl = ""
    private var latestVersionLabel = ""

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Network callbacks arrive on a ConnectivityManager thread, so the set and the views
            // are only touched on the UI thread.
            runOnUiThread {
                availableNetworks.add(network)
                // Home reloads only on a return from offline, not for each start or added network.
                if (!wentOffline) return@runOnUiThread
                wentOffline = false
                isConnected = true
                offlineBanner.isVisible = false
                loadingIndicator.isVisible = true
                swipeRefresh.isRefreshing = false
                offlineStatus.text = "Reconnecting..."
                // Undoes the cache-first mode that onLost switched on.
                webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
                webView.post { webView.loadUrl(homeUrl) }
            }
        }

        override fun onLost(network: Network) {
            runOnUiThread {
                availableNetworks.remove(network)
                // Offline only once no network is left.
                if (availableNetworks.isNotEmpty()) return@runOnUiThread
                wentOffline = true
                isConnected = false
                offlineBanner.isVisible = true
                loadingIndicator.isVisible = false
                swipeRefresh.isRefreshing = false
                // Cache-first mode lets pages that are already cached render without a network.
                webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
                webView.post { webView.loadUrl("file:///android_asset/offline.html") }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen must be installed before super.onCreate. setTheme then replaces the
        // splash theme with the app theme before the layout is inflated.
        installSplashScreen()
        setTheme(R.style.Theme_DrariRexWebView)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.subtitle = "Bricks Manager"
        toolbar.setLogo(R.mipmap.ic_launcher)

        webView = findViewById(R.id.webView)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        loadingIndicator = findViewById(R.id.loadingIndicator)
        offlineBanner = findViewById(R.id.offlineBanner)
        offlineStatus = findViewById(R.id.offlineStatus)
        offlineRetry = findViewById(R.id.offlineRetry)
        updateBanner = findViewById(R.id.updateBanner)
        updateBannerText = findViewById(R.id.updateBannerText)
        updateBannerButton = findViewById(R.id.updateBannerButton)
        updateBannerClose = findViewById(R.id.updateBannerClose)

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                loadingIndicator.isVisible = true
            }

            override fun onPageFinished(view: WebView, url: String) {
                loadingIndicator.isVisible = false
                swipeRefresh.isRefreshing = false
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                loadingIndicator.isVisible = false
                swipeRefresh.isRefreshing = false
                // While connected, a failed load only stops the spinners; the banner appears only
                // when connectivity is also down.
                if (!isConnected) {
                    offlineBanner.isVisible = true
                }
            }

            // Only allowed hosts stay in the WebView; other schemes, hosts and
            // links flagged as external are handed to another app.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                // A URL with no scheme is left to the WebView.
                val scheme = uri.scheme ?: return false
                val host = uri.host

                // A tel: or mailto: link, for example, goes to a dialer or mail app. If no app can
                // take it, the link is dropped silently, because true is still returned.
                if (scheme != "http" && scheme != "https") {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                    } catch (_: ActivityNotFoundException) {
                    }
                    return true
                }

                val isExternal = uri.getQueryParameter("external") == "1" ||
                    uri.getQueryParameter("open_external") == "1" ||
                    uri.getQueryParameter("openExternal") == "1"

                if (isExternal) {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                    return true
                }

                if (host != null && allowedHosts.contains(host)) {
                    return false
                }

                // Any http or https host not in allowedHosts opens in another app.
                startActivity(Intent(Intent.ACTION_VIEW, uri))
                return true
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?,
            ): Boolean {
                // The new window's first navigation carries its URL, also when script opens it.
                val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
                // The popup WebView is never added to the layout. Its client sends its first
                // navigation to an external app and cancels that navigation, so popup pages never
                // render inside this app.
                transport.webView = WebView(this@MainActivity).apply {
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            try {
                                startActivity(Intent(Intent.ACTION_VIEW, request.url))
                            } catch (_: ActivityNotFoundException) {
                            }
                            return true
                        }
                    }
                }
                // Hands the new WebView back to the opener; without this the popup request never
                // completes.
                resultMsg.sendToTarget()
                return true
            }
        }

        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Both settings are needed for onCreateWindow to be called for target=_blank links and
        // script calls to window.open.
        settings.setSupportMultipleWindows(true)
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT

        // The content-length argument is ignored; the request is built only from the URL, headers
        // and type.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            downloadFile(url, userAgent, contentDisposition, mimeType)
        }

        swipeRefresh.setOnRefreshListener {
            // The refresh spinner is stopped later in onPageFinished or onReceivedError.
            webView.reload()
        }

        webView.loadUrl(homeUrl)
        // This must be read before checkForUpdate, so an automatic check can skip the dialog for a
        // version it already prompted.
        lastPromptVersion = getSharedPreferences("drarirex_prefs", MODE_PRIVATE)
            .getString("last_prompt_version", "") ?: ""

        // onCreate runs again when the activity is recreated, for example on rotation, so the
        // automatic check repeats then too.
        checkForUpdate(manual = false)

        updateBannerButton.setOnClickListener {
            val url = if (latestDownloadUrl.isNotBlank()) {
                "$latestDownloadUrl?open_external=1"
            } else {
                apkDownloadUrl
            }
            startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
        }

        updateBannerClose.setOnClickListener {
            updateBanner.isVisible = false
        }

        offlineRetry.setOnClickListener {
            // isConnected is kept current by the network callback, so a tap while offline only
            // changes the status text.
            if (isConnected) {
                offlineBanner.isVisible = false
                webView.loadUrl(homeUrl)
            } else {
                offlineStatus.text = "Still offline. Please check your network."
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // Cleared before registering, so networks from before onStop are not counted again when
        // the callback re-reports the current ones.
        availableNetworks.clear()
        connectivityManager.registerNetworkCallback(request, networkCallback)
        val activeNetwork = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
        // When there is no active network, capabilities are null, which counts as offline.
        isConnected = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        // Setting wentOffline here makes the next onAvailable reload the home page.
        if (!isConnected) wentOffline = true
        offlineBanner.isVisible = !isConnected
    }

    override fun onStop() {
        super.onStop()
        try {
            // unregisterNetworkCallback throws if the callback is not registered, and any
            // exception from it is ignored here.
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (_: Exception) {
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        val versionItem = menu.findItem(R.id.action_version)
        // The same version string is used as the current version in the update comparisons.
        versionItem?.title = "Version 1.0.2"
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_check_update -> {
                checkForUpdate(manual = true)
                true
            }
            R.id.action_download_apk -> {
                startActivity(Intent(Intent.ACTION_VIEW, apkDownloadUrl.toUri()))
                true
            }
            R.id.action_open_browser -> {
                // The query marks the home page as external, so the browser opens it rather than
                // this WebView.
                val url = "$homeUrl?open_external=1"
                startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun checkForUpdate(manual: Boolean) {
        // The network read runs on a plain thread; every view and dialog change is posted back
        // through runOnUiThread.
        Thread {
            try {
                val connection = URL(apkInfoUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.requestMethod = "GET"
                // An HTTP error status makes inputStream throw, which lands in the catch below.
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(response)
                // Missing keys fall back to defaults. A false available flag or a blank version
                // ends the check silently, even when the user started it.
                val available = json.optBoolean("available", false)
                val version = json.optString("version", "")
                val minRequired = json.optString("min_required_version", "")
                val downloadUrl = json.optString("url", "")
                if (!available || version.isBlank()) {
                    return@Thread
                }
                latestDownloadUrl = downloadUrl
                latestVersionLabel = version

                // With min_required_version "1.1", part one is equal (1 = 1) and part two is
                // greater (1 > 0), so the update is forced.
                val forceUpdate = minRequired.isNotBlank() && isNewerVersion(minRequired, "1.0.2")
                // An equal or older version hides a banner left over from an earlier check.
                if (!isNewerVersion(version, "1.0.2")) {
                    runOnUiThread { updateBanner.isVisible = false }
                    if (manual) {
                        runOnUiThread {
                            AlertDialog.Builder(this)
                                .setTitle("You're up to date")
                                .setMessage("Current version: 1.0.2")
                                .setPositiveButton("OK", null)
                                .show()
                        }
                    }
                    return@Thread
                }

                runOnUiThread {
                    updateBannerText.text = "New update available: $version"
                    updateBanner.isVisible = true
                }

                // Automatic checks prompt only once per version unless the update is mandatory.
                if (!manual && version == lastPromptVersion && !forceUpdate) {
                    return@Thread
                }

                runOnUiThread {
                    val dialog = AlertDialog.Builder(this)
                        .setTitle(if (forceUpdate) "Update required" else "Update available")
                        .setMessage("Latest version: $version\nCurrent version: 1.0.2")
                        .setPositiveButton("Download") { _, _ ->
                            val target = if (downloadUrl.isNotBlank()) {
                                "$downloadUrl?open_external=1"
                            } else {
                                apkDownloadUrl
                            }
                            startActivity(Intent(Intent.ACTION_VIEW, target.toUri()))
                        }
                    // A forced update shows no Later button and cannot be dismissed with back or
                    // an outside tap.
                    if (!forceUpdate) {
                        dialog.setNegativeButton("Later", null)
                    } else {
                        dialog.setCancelable(false)
                    }
                    dialog.show()
                }

                // Stored after the dialog is posted, for manual and forced prompts as well.
                getSharedPreferences("drarirex_prefs", MODE_PRIVATE)
                    .edit()
                    .putString("last_prompt_version", version)
                    .apply()
                lastPromptVersion = version
            } catch (_: Exception) {
                // Network, parse and other failures stay silent for automatic checks.
                if (manual) {
                    runOnUiThread {
                        AlertDialog.Builder(this)
                            .setTitle("Update check failed")
                            .setMessage("Please try again later.")
                            .setPositiveButton("OK", null)
                            .show()
                    }
                }
            }
        }.start()
    }

    // Compares dotted versions part by part; missing or non-numeric parts count as 0.
    private fun isNewerVersion(latest: String, current: String): Boolean {
        val latestParts = latest.split(".")
        val currentParts = current.split(".")
        val maxParts = maxOf(latestParts.size, currentParts.size)
        // For example, "1.0.10" against "1.0.2" gives true at the third part (10 > 2). "1.0"
        // against "1.0.0" is equal and gives false. "1.0.2-beta" reads its last part as 0, so it
        // is older than "1.0.2".
        for (index in 0 until maxParts) {
            val latestValue = latestParts.getOrNull(index)?.toIntOrNull() ?: 0
            val currentValue = currentParts.getOrNull(index)?.toIntOrNull() ?: 0
            if (latestValue > currentValue) return true
            if (latestValue < currentValue) return false
        }
        return false
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The isInitialized check covers a back press that arrives before onCreate has assigned
        // webView.
        if (::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    private fun downloadFile(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
    ) {
        try {
            val request = DownloadManager.Request(url.toUri())
            // The file name comes from the Content-Disposition header and the MIME type when they
            // are present, and otherwise from the URL.
            val filename = URLUtil.guessFileName(url, contentDisposition, mimeType)
            // Cookies are taken from the WebView's store so the download request carries the same
            // session.
            val cookies = CookieManager.getInstance().getCookie(url)

            request.setTitle(filename)
            request.setDescription("Downloading report...")
            // A missing MIME type is sent as PDF.
            request.setMimeType(mimeType ?: "application/pdf")
            request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
            )
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
            request.setAllowedOverMetered(true)
            request.setAllowedOverRoaming(true)

            if (!cookies.isNullOrBlank()) {
                request.addRequestHeader("Cookie", cookies)
            }
            if (!userAgent.isNullOrBlank()) {
                request.addRequestHeader("User-Agent", userAgent)
            }

            val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.enqueue(request)

            Toast.makeText(this, "PDF download started. Check Downloads.", Toast.LENGTH_LONG).show()
        } catch (_: Exception) {
            Toast.makeText(this, "Unable to download file. Opening in browser.", Toast.LENGTH_LONG).show()
            startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
        }
    }
}
