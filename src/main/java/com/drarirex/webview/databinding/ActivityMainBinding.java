/*
 * Turns the activity_main layout into typed fields. inflate builds the view tree with a
 * LayoutInflater and hands its root to bind, which looks up each required child by id in turn and
 * stops at the first absent one by throwing a NullPointerException that names that resource. On
 * success the private constructor stores the root and every found child in final fields, so a
 * finished binding holds no null views. Callers take the root from getRoot to install it, then use
 * the public fields directly.
 */
package com.drarirex.webview.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Typed view binding for res/layout/activity_main.xml.
 * Field names mirror the ids declared in that layout.
 */
public final class ActivityMainBinding implements ViewBinding {

    /**
     * Returned by getRoot; bind casts whatever view it is given, so a root of another type fails
     * with ClassCastException, but only after all eleven children have been found.
     */
    private final LinearLayout rootView;

    // Update banner
    public final LinearLayout updateBanner;
    public final TextView     updateBannerText;
    public final Button       updateBannerButton;
    public final TextView     updateBannerClose;

    // Offline banner
    public final LinearLayout offlineBanner;
    public final TextView     offlineStatus;
    public final Button       offlineRetry;

    // Body
    public final Toolbar            toolbar;
    public final ProgressBar        loadingIndicator;
    public final SwipeRefreshLayout swipeRefresh;
    public final WebView            webView;

    /**
     * Parameters arrive in alphabetical id order, as bind collects them, not in field declaration
     * order; swapping two same-typed arguments, such as the TextViews, would still compile but
     * bind the wrong views.
     */
    private ActivityMainBinding(@NonNull LinearLayout rootView,
                                @NonNull ProgressBar loadingIndicator,
                                @NonNull LinearLayout offlineBanner,
                                @NonNull Button offlineRetry,
                                @NonNull TextView offlineStatus,
                                @NonNull SwipeRefreshLayout swipeRefresh,
                                @NonNull Toolbar toolbar,
                                @NonNull LinearLayout updateBanner,
                                @NonNull Button updateBannerButton,
                                @NonNull TextView updateBannerClose,
                                @NonNull TextView updateBannerText,
                                @NonNull WebView webView) {
        this.rootView           = rootView;
        this.loadingIndicator   = loadingIndicator;
        this.offlineBanner      = offlineBanner;
        this.offlineRetry       = offlineRetry;
        this.offlineStatus      = offlineStatus;
        this.swipeRefresh       = swipeRefresh;
        this.toolbar            = toolbar;
        this.updateBanner       = updateBanner;
        this.updateBannerButton = updateBannerButton;
        this.updateBannerClose  = updateBannerClose;
        this.updateBannerText   = updateBannerText;
        this.webView            = webView;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent, so the caller must attach the returned root itself, for example by
        // handing getRoot() to the activity.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // The inflater never attaches here, so the returned View is always the layout root rather
        // than parent; a non-null parent only supplies layout params.
        View root = inflater.inflate(
                com.drarirex.webview.R.layout.activity_main, parent, false);
        if (attachToParent) {
            // Reached only when attachToParent is true, which requires a non-null parent; with
            // null this call throws.
            parent.addView(root);
        }
        // Both inflate paths end in bind, so inflated and pre-built trees are checked the same
        // way.
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Holds the id currently being checked, so a failure passes missing the exact id that was
        // not found.
        int id;

        // Lookups run alphabetically and the first absent view ends bind; with both offlineBanner
        // and toolbar missing, only offlineBanner is reported.
        id = com.drarirex.webview.R.id.loadingIndicator;
        ProgressBar loadingIndicator =
                ViewBindings.findChildViewById(rootView, id);
        if (loadingIndicator == null) return missing(id, rootView);

        id = com.drarirex.webview.R.id.offlineBanner;
        LinearLayout offlineBanner =
                ViewBindings.findChildViewById(rootView, id);
        if (offlineBanner == null) return missing(id, rootView);

        id = com.drarirex.webview.R.id.offlineRetry;
        Button offlineRetry =
                ViewBindings.findChildViewById(rootView, id);
        if (offlineRetry == null) return missing(id, rootView);

        id = com.drarirex.webview.R.id.offlineStatus;
        TextView offlineStatus =
                ViewBindings.findChildViewById(rootView, id);
        if (offlineStatus == null) return missing(id, rootView);

        id = com.drarirex.webview.R.id.swipeRefresh;
        SwipeRefreshLayout swipeRefresh =
                ViewBindings.findChildViewById(rootView, id);
        if (swipeRefresh == null) return missing(id, rootView);

        id = com.drarirex.webview.R.id.toolbar;
        Toolbar toolbar =
                ViewBindings.findChildViewById(rootView, id);
        if (toolbar == null) return missing(id, rootView);

        id = com.drarirex.webview.R.id.updateBanner;
        LinearLayout updateBanner =
                ViewBindings.findChildViewById(rootView, id);
        if (updateBanner == null) return missing(id, rootView);

        id = com.drarirex.webview.R.id.updateBannerButton;
        Button updateBannerButton =
                ViewBindings.findChildViewById(rootView, id);
        if (updateBannerButton == null) return missing(id, rootView);

        id = com.drarirex.webview.R.id.updateBannerClose;
        TextView updateBannerClose =
                ViewBindings.findChildViewById(rootView, id);
        if (updateBannerClose == null) return missing(id, rootView);

        id = com.drarirex.webview.R.id.updateBannerText;
        TextView updateBannerText =
                ViewBindings.findChildViewById(rootView, id);
        if (updateBannerText == null) return missing(id, rootView);

        id = com.drarirex.webview.R.id.webView;
        WebView webView =
                ViewBindings.findChildViewById(rootView, id);
        if (webView == null) return missing(id, rootView);

        // Every child is non-null at this point; only the root cast can still fail.
        return new ActivityMainBinding((LinearLayout) rootView,
                loadingIndicator,
                offlineBanner,
                offlineRetry,
                offlineStatus,
                swipeRefresh,
                toolbar,
                updateBanner,
                updateBannerButton,
                updateBannerClose,
                updateBannerText,
                webView);
    }

    // Always throws; the return type lets callers write "return missing(...)".
    @NonNull
    private static ActivityMainBinding missing(int missingId, @NonNull View rootView) {
        // getResourceName gives the package:type/entry form, e.g. com.drarirex.webview:id/webView,
        // which is clearer in the message than the raw integer.
        String name = rootView.getResources().getResourceName(missingId);
        // An unchecked exception keeps inflate and bind free of throws clauses, and callers are
        // not expected to recover from a layout that lacks these views.
        throw new NullPointerException("Missing required view with ID: " + name);
    }
}
