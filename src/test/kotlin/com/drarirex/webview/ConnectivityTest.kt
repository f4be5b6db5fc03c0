/*
 * Drives MainActivity's offline handling by calling the registered ConnectivityManager callback
 * directly and by clicking the retry button. Each step checks the offline banner, the status text
 * and the URL the WebView last loaded. The first test steps through connecting, handing over
 * between two networks and losing the last one. It then checks that stop unregisters the callback.
 * The second test shows that retry depends on the internet capability startMain gives the host.
 */
package com.drarirex.webview

import android.net.ConnectivityManager
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import androidx.core.view.isVisible
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** The offline banner, the network callback and the retry button. */
@RunWith(RobolectricTestRunner::class)
class ConnectivityTest {
    @Test
    fun bannerAndPageFollowTheNetworkUntilStop() {
        val controller = startMain(online = false)
        val activity = controller.get()
        val banner = activity.findViewById<View>(R.id.offlineBanner)
        val webView = activity.findViewById<WebView>(R.id.webView)
        assertTrue(banner.isVisible)

        val manager = activity.getSystemService(ConnectivityManager::class.java)
        // single() also asserts that exactly one callback was registered during start.
        val callback = shadowOf(manager).networkCallbacks.single()
        val network = manager.activeNetwork!!
        // Coming back online hides the banner and loads the home page, not the page that was
        // showing before.
        callback.onAvailable(network)
        idle()
        assertFalse(banner.isVisible)
        assertEquals("Reconnecting...", activity.findViewById<TextView>(R.id.offlineStatus).text)
        assertEquals("https://portal.example/", shadowOf(webView).lastLoadedUrl)

        // Loading another page first lets the next step show that a hand-over keeps the current
        // page instead of loading home.
        webView.loadUrl("https://portal.example/b")
        val second = ShadowNetwork.newInstance(2)
        callback.onAvailable(second)
        // The second network is still available, so losing the first is not treated as going
        // offline.
        callback.onLost(network)
        idle()
        assertFalse(banner.isVisible)
        assertEquals("https://portal.example/b", shadowOf(webView).lastLoadedUrl)

        // With no network left, the app switches to cache-first loading and shows the bundled
        // offline page.
        callback.onLost(second)
        idle()
        assertTrue(banner.isVisible)
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.settings.cacheMode)
        assertEquals("file:///android_asset/offline.html", shadowOf(webView).lastLoadedUrl)

        controller.stop()
        // stop() must remove the callback, or it would outlive the activity.
        assertTrue(shadowOf(manager).networkCallbacks.isEmpty())
    }

    @Test
    fun retryLoadsHomeOnlineElseSaysStillOffline() {
        val offline = startMain(online = false).get()
        offline.findViewById<View>(R.id.offlineRetry).performClick()
        assertEquals("Still offline. Please check your network.",
            offline.findViewById<TextView>(R.id.offlineStatus).text)

        val online = startMain().get()
        val banner = online.findViewById<View>(R.id.offlineBanner)
        assertFalse(banner.isVisible)
        // The banner is shown by hand so the click can be seen to hide it.
        banner.isVisible = true
        val webView = online.findViewById<WebView>(R.id.webView).apply { loadUrl("https://portal.example/b") }
        online.findViewById<View>(R.id.offlineRetry).performClick()
        assertFalse(banner.isVisible)
        assertEquals("https://portal.example/", shadowOf(webView).lastLoadedUrl)
    }
}
