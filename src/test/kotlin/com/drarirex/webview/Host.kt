/*
 * Shared helpers for the Robolectric tests. They start MainActivity with a chosen connectivity,
 * drain the main looper, poll until background work finishes, and read the newest dialog's title
 * and message.
 */
package com.drarirex.webview

import android.app.Dialog
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Starts MainActivity as Robolectric does, the host reporting a network with internet when online. */
fun startMain(online: Boolean = true): ActivityController<MainActivity> {
    // Capabilities are set between create and start, so they are in place before start runs.
    val controller = Robolectric.buildActivity(MainActivity::class.java).create()
    val connectivity = controller.get().getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    // Offline is modelled as an active network that lacks the internet capability, not as the
    // absence of a network.
    if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    return controller.start().postCreate(null).resume().visible()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the app's background work makes the condition hold. */
fun idleUntil(millis: Long = 15_000, condition: () -> Boolean) {
    // Uses wall-clock time, since idle() only runs tasks queued on the main looper and network
    // work must finish on its own. Each round drains the looper, checks the condition, then sleeps
    // 20 ms.
    val deadline = System.currentTimeMillis() + millis
    while (true) {
        idle()
        if (condition()) return
        // Throws IllegalStateException("timed out") once the deadline passes with the condition
        // still false.
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
    }
}

fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

/**
 * Reads AppCompat's alert title view, so it works only for dialogs that use AppCompat's alert
 * layout.
 */
val Dialog.title get() = text(androidx.appcompat.R.id.alertTitle)
