/*
 * Checks MainActivity's WebView wiring. It pulls the client, the chrome client, the download
 * listener and the refresh listener out of Robolectric shadows and calls them as the WebView
 * would. The field initialisers give each test a fresh activity, started online. External links,
 * menu actions and failed downloads show up as ACTION_VIEW intents read through opened(). opened()
 * consumes each intent, so each check sees only the next one.
 */
package com.drarirex.webview

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/** Links, windows, loading, refresh, menu, back and downloads of MainActivity's WebView. */
@RunWith(RobolectricTestRunner::class)
class PageTest {
    private val activity = startMain().get()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    private val indicator = activity.findViewById<View>(R.id.loadingIndicator)

    /**
     * A minimal main-frame GET request with a user gesture, enough for shouldOverrideUrlLoading
     * and onReceivedError.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Pops the next started activity, asserts that it is a view intent and returns its URI;
     * returns null when nothing was started.
     */
    private fun opened(): String? = shadowOf(activity).nextStartedActivity
        ?.also { assertEquals(Intent.ACTION_VIEW, it.action) }?.dataString

    @Test
    fun linksStayOnlyForAllowedHostsElseOpenInAnotherApp() {
        val client = shadowOf(webView).webViewClient
        // false means the WebView keeps the navigation itself, so nothing is opened elsewhere.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://portal.example/bricks")))
        assertNull(opened())
        // Covers a foreign host, a portal URL with an openExternal query flag and a non-http
        // scheme. Each is handed to another app and reported as handled.
        for (url in listOf("https://other.example/", "https://portal.example/a?openExternal=1", "tel:123")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url)))
            assertEquals(url, opened())
        }
        // With activity resolution checked and no app registered for tel:, starting the intent
        // fails, yet the client must still return true instead of crashing.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:123")))
    }

    @Test
    fun newWindowOpensTheLinkInAnotherApp() {
        // The hit test points at a different URL, showing that only the URL the new window
        // actually navigates to is opened.
        shadowOf(webView).setHitTestResult(
            ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://other.example/stale"),
        )
        // onCreateWindow must place a WebView in the transport. That window's client then hands
        // its navigation to another app.
        val transport = webView.WebViewTransport()
        assertTrue(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true,
            Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        val window = transport.webView
        assertTrue(shadowOf(window).webViewClient.shouldOverrideUrlLoading(window, request("https://other.example/x")))
        assertEquals("https://other.example/x", opened())
    }

    @Test
    fun indicatorFollowsLoadingAndOfflineFailureShowsBanner() {
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, "https://portal.example/", null)
        assertTrue(indicator.isVisible)
        // Refreshing is set by hand to show that onPageFinished also stops the pull-to-refresh
        // spinner.
        val swipeRefresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).apply { isRefreshing = true }
        client.onPageFinished(webView, "https://portal.example/")
        assertFalse(indicator.isVisible || swipeRefresh.isRefreshing)

        val offline = startMain(online = false).get()
        // Hidden first, so only the error can make it visible again.
        val banner = offline.findViewById<View>(R.id.offlineBanner).apply { isVisible = false }
        val failing = offline.findViewById<WebView>(R.id.webView)
        val failingClient = shadowOf(failing).webViewClient
        failingClient.onPageStarted(failing, "https://portal.example/", null)
        // A host lookup failure on the main frame of an offline host hides the indicator and shows
        // the offline banner.
        failingClient.onReceivedError(failing, request("https://portal.example/"),
            object : WebResourceError() {
                override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
                override fun getDescription() = "net::ERR_INTERNET_DISCONNECTED"
            })
        assertFalse(offline.findViewById<View>(R.id.loadingIndicator).isVisible)
        assertTrue(banner.isVisible)
    }

    @Test
    fun pullToRefreshReloads() {
        val swipeRefresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // The listener has no public getter, so it is read from SwipeRefreshLayout's private
        // mListener field; renaming that field in the library breaks this test.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipeRefresh) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun menuShowsVersionAndOpensDownloadAndBrowser() {
        // Drains the main looper before the menu is read, so work posted during start has run.
        idle()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        assertEquals("Version 1.0.2", menu.findItem(R.id.action_version).title)
        shadowOf(activity).clickMenuItem(R.id.action_download_apk)
        // Both actions add open_external=1 to the URL before handing it to another app.
        assertEquals("https://portal.example/apk/latest/?open_external=1", opened())
        shadowOf(activity).clickMenuItem(R.id.action_open_browser)
        assertEquals("https://portal.example/?open_external=1", opened())
    }

    @Test
    fun backGoesBackInThePageElseLeaves() {
        // With page history, back goes back once and keeps the activity; without it, the activity
        // finishes.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun downloadIsEnqueuedElseOpenedInAnotherApp() {
        val url = "https://portal.example/reports/7/"
        // The cookie stored for this URL must be copied into the download request.
        CookieManager.getInstance().setCookie(url, "session=abc")
        val listener = shadowOf(webView).downloadListener
        // The file name comes from the Content-Disposition header, and the MIME type is passed
        // through.
        listener.onDownloadStart(url, "Agent/1", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        val manager = activity.getSystemService(DownloadManager::class.java)
        val request = shadowOf(shadowOf(manager).getRequest(0))
        assertEquals("report.pdf", request.title)
        assertEquals("application/pdf", request.mimeType)
        // The destination is the public Download directory under that file name.
        assertTrue(request.destination.path!!.endsWith("/Download/report.pdf"))
        // Headers are checked in order, Cookie then User-Agent, the latter taken from the
        // listener's userAgent argument.
        assertEquals(listOf("Cookie" to "session=abc", "User-Agent" to "Agent/1"),
            request.requestHeaders.map { it.first to it.second })
        assertEquals("PDF download started. Check Downloads.", ShadowToast.getTextOfLatestToast())

        // DownloadManager only accepts http and https, so an ftp URL brings a toast and is opened
        // in another app instead.
        listener.onDownloadStart("ftp://portal.example/report.pdf", "Agent/1", null, "application/pdf", 10)
        assertEquals("Unable to download file. Opening in browser.", ShadowToast.getTextOfLatestToast())
        assertEquals("ftp://portal.example/report.pdf", opened())
    }
}
