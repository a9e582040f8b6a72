/*
 * Moves web content shown in a custom view, such as full-screen video, into a separate container
 * and back again. onShowCustomView hides the normal content view and places the supplied view in
 * the container. onHideCustomView reverses this and clears the stored view and callback. Both
 * methods then report the change through onFullscreenChanged, which a subclass can override.
 */
package com.pelnenia.pelnenia.views;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

public class FullscreenHelper extends WebChromeClient {
    private View contentView;
    private View customView;
    private CustomViewCallback customViewCallback;
    private ViewGroup fullscreenContainer;
    /**
     * True only between a show and its matching hide, so a hide with nothing shown does nothing.
     */
    private boolean customViewShown;

    public FullscreenHelper(View contentView, ViewGroup fullscreenContainer) {
        this.contentView = contentView;
        this.fullscreenContainer = fullscreenContainer;
        this.customViewShown = false;
    }

    /**
     * Empty hook, called with true after a custom view is shown and with false after it is
     * removed.
     */
    public void onFullscreenChanged(boolean fullscreened) {

    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        this.customViewShown = true;
        this.customView = view;
        this.customViewCallback = callback;

        this.contentView.setVisibility(View.GONE);
        this.fullscreenContainer.addView(view);
        this.fullscreenContainer.setVisibility(View.VISIBLE);
        // Raises the container above its siblings so the custom view draws on top of the page.
        this.fullscreenContainer.bringToFront();

        onFullscreenChanged(true);
    }

    @Override
    public void onShowCustomView(View view, int requestCode, WebChromeClient.CustomViewCallback callback) {
        // The request code is ignored, so showing works exactly like the two-argument form.
        onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        if (! this.customViewShown) {
            return;
        }

        this.fullscreenContainer.setVisibility(View.GONE);
        // Needs the view stored on show, which is why the fields are cleared only after this
        // point.
        this.fullscreenContainer.removeView(this.customView);

        this.contentView.setVisibility(View.VISIBLE);

        // Chromium's own callback is not invoked here
        if (this.customViewCallback != null && !this.customViewCallback.getClass().getName().contains(".chromium.")) {
            this.customViewCallback.onCustomViewHidden();
        }

        // State is reset only after removal and the callback, so a repeated hide returns early at
        // the guard above.
        this.customViewShown = false;
        this.customView = null;
        this.customViewCallback = null;

        onFullscreenChanged(false);
    }
}
