/*
 * Runs the app's update check against a local Portal that each test starts with a chosen release
 * and minimum version. idleUntil is used because the answer comes from a real HTTPS request. The
 * portal field is shared with stopPortal, which frees port 443 after each test; the test that
 * stops the server early clears the field so it is not stopped twice. The cases cover an optional
 * prompt once per version, a forced update at every start, manual checks, and the banner's
 * download and close buttons.
 */
package com.drarirex.webview

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.drarirex.webview.stubs.Portal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private var portal: Portal? = null
    private val apk = "https://portal.example/apk/1.1.0/app.apk"

    @After
    fun stopPortal() {
        portal?.stop()
    }

    private fun updateBanner(activity: MainActivity) = activity.findViewById<View>(R.id.updateBanner)

    @Test
    fun newerVersionPromptsOncePerVersion() {
        // 1.1.0 is newer than the app's 1.0.2 and the minimum 1.0.0 is older, so the update is
        // offered but not forced.
        portal = Portal.start("1.1.0", "1.0.0", apk)
        val activity = startMain().get()
        idleUntil { latestDialog() != null }
        val prompt = latestDialog()!!
        assertEquals("Update available", prompt.title)
        assertEquals("New update available: 1.1.0", activity.findViewById<TextView>(R.id.updateBannerText).text)
        val prefs = activity.getSharedPreferences("drarirex_prefs", Context.MODE_PRIVATE)
        // The prompted version is saved in drarirex_prefs, and the test waits for it before
        // starting again.
        idleUntil { prefs.getString("last_prompt_version", "") == "1.1.0" }

        // The second start still shows the banner but must not build a new dialog; the pause gives
        // a late prompt time to appear before the comparison.
        val next = startMain().get()
        idleUntil { updateBanner(next).isVisible }
        Thread.sleep(300)
        idle()
        assertSame(prompt, latestDialog())
    }

    @Test
    fun minimumRequiredNewerThanCurrentForcesUpdateAtEveryStart() {
        // A minimum of 1.1.0 is above the app's version, so every start must show a dialog that
        // cannot be cancelled.
        portal = Portal.start("1.1.0", "1.1.0", apk)
        var previous: Dialog? = null
        repeat(2) {
            startMain()
            // Waiting for a dialog other than the previous one proves that this start made its
            // own.
            idleUntil { latestDialog() != null && latestDialog() !== previous }
            val dialog = latestDialog()!!
            assertEquals("Update required", dialog.title)
            assertFalse(shadowOf(dialog).isCancelable)
            previous = dialog
        }
    }

    @Test
    fun manualCheckSaysUpToDateThenFailedWithNoPortal() {
        portal = Portal.start("1.0.2", "1.0.0", apk)
        val activity = startMain().get()
        shadowOf(activity).clickMenuItem(R.id.action_check_update)
        idleUntil { latestDialog()?.title == "You're up to date" }
        // With the server stopped, the next check's request fails and the dialog says so.
        portal!!.stop()
        portal = null
        shadowOf(activity).clickMenuItem(R.id.action_check_update)
        idleUntil { latestDialog()?.title == "Update check failed" }
    }

    @Test
    fun downloadOpensReleaseAndCloseHidesBanner() {
        portal = Portal.start("1.1.0", "1.0.0", apk)
        val activity = startMain().get()
        idleUntil { latestDialog() != null }
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("$apk?open_external=1", shadowOf(activity).nextStartedActivity.dataString)
        activity.findViewById<View>(R.id.updateBannerButton).performClick()
        assertEquals("$apk?open_external=1", shadowOf(activity).nextStartedActivity.dataString)
        activity.findViewById<View>(R.id.updateBannerClose).performClick()
        assertFalse(updateBanner(activity).isVisible)
    }
}
