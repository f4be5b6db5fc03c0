/*
 * Checks the first screen after a full setup() and the generated view binding for the main layout.
 * The first test reads the toolbar acting as action bar, the WebView settings and the first URL
 * loaded. The second inflates the binding without an activity and checks how several views nest.
 * It then shows bind() failing with the missing view's resource name.
 */
package com.drarirex.webview

import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import com.drarirex.webview.databinding.ActivityMainBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startMakesToolbarTheActionBarAndLoadsPortal() {
        // setup() runs the whole lifecycle without startMain, so no network capabilities are set
        // here.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        assertEquals("DrariRex", activity.supportActionBar!!.title)
        assertEquals("DrariRex", toolbar.title)
        assertEquals("Bricks Manager", toolbar.subtitle)
        assertNotNull(toolbar.logo)
        val webView = activity.findViewById<WebView>(R.id.webView)
        val settings = webView.settings
        // Multiple-window support must be on for WebView to call onCreateWindow, which PageTest
        // relies on.
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled && settings.supportMultipleWindows())
        assertEquals("https://portal.example/", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun bindingHoldsEveryViewAndNamesAMissingOne() {
        val inflater = LayoutInflater.from(RuntimeEnvironment.getApplication())
        val binding = ActivityMainBinding.inflate(inflater)
        assertEquals(binding.swipeRefresh, binding.webView.parent)
        assertEquals(binding.updateBanner, binding.updateBannerClose.parent)
        assertEquals(binding.offlineBanner, binding.offlineRetry.parent)
        (binding.webView.parent as ViewGroup).removeView(binding.webView)
        val error = assertThrows(NullPointerException::class.java) { ActivityMainBinding.bind(binding.root) }
        // The message names the view by its full resource name, package:id/name.
        assertEquals("Missing required view with ID: com.drarirex.webview:id/webView", error.message)
    }
}
