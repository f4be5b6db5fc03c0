/*
 * Runs MainActivity once against a local Portal that serves the release named by system
 * properties. It prints the toolbar, the loaded URL, the update banner and any dialog, then
 * renders the window and the dialog into a PNG. The Portal is started before startMain so that the
 * update check the app runs at start gets an answer. The finally block stops the Portal even if
 * starting the activity or drawing throws. The screen is drawn after the report, so the image
 * shows what was printed.
 */
package com.drarirex.webview

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.drarirex.webview.stubs.Portal
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): runs the portal stand-in with the release given as
 * -Drelease.version, -Drelease.min_required_version and -Drelease.url, starts MainActivity on an
 * online host, prints what it shows and draws the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        // Without the properties the Portal reports 1.0.2, the version the menu shows in PageTest;
        // UpdateTest's manual check reports such a release as up to date.
        val portal = Portal.start(
            System.getProperty("release.version", "1.0.2"),
            System.getProperty("release.min_required_version", ""),
            System.getProperty("release.url", ""),
        )
        try {
            val activity = startMain().get()
            // Waits up to 5 seconds for a dialog. runCatching swallows idleUntil's timeout, since
            // a release that is not newer may bring no dialog at all.
            runCatching { idleUntil(5_000) { latestDialog() != null } }
            val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
            println("Title: ${toolbar.title}")
            println("Subtitle: ${toolbar.subtitle}")
            println("Loaded: ${shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl}")
            val banner = activity.findViewById<View>(R.id.updateBanner)
            val bannerText = activity.findViewById<TextView>(R.id.updateBannerText).text
            println("Update banner: ${if (banner.visibility == View.VISIBLE) bannerText else "(hidden)"}")
            val dialog = latestDialog()
            println("Dialog: ${dialog?.let { it.title + " / " + it.text(android.R.id.message) } ?: "(none)"}")

            val screen = activity.window.decorView
            // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes
            // draw() produce real pixels.
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            screen.draw(canvas)
            // A dialog has its own window outside the activity's decor view, so it is drawn
            // separately and centred by shifting the canvas by half the size difference. For
            // example, a 1080x1920 screen and an 800x400 dialog shift by (140, 760).
            dialog?.window?.decorView?.let {
                canvas.translate((screen.width - it.width) / 2f, (screen.height - it.height) / 2f)
                it.draw(canvas)
            }
            val file = File("target/start.png")
            // PNG is lossless, so the quality of 100 has no effect; the target directory must
            // already exist or outputStream throws.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen: ${file.absolutePath}")
        } finally {
            // Frees port 443 for the next run, even when drawing or a lookup fails.
            portal.stop()
        }
    }
}
