/*
 * Hosts a WebView that opens the support URL of the Setting the caller assigns before showing the
 * fragment, and uses that setting's name as the navigation title. The WebView's resume, pause and
 * loading follow the fragment's lifecycle callbacks.
 */
package com.pelnenia.pelnenia.settings;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.database.modelobjects.Setting;
import com.pelnenia.pelnenia.fragments.base.BaseArticleFragment;
import com.pelnenia.pelnenia.util.AnalyticsTracker;
import com.noticesoftware.PelneNia.R;

public class WebBrowserFragment extends BaseArticleFragment {

    WebView webView;
    /**
     * Must be set before the fragment resumes, because onResume reads setting.name without a null
     * check; onCreateView loads nothing when the setting or its url is null.
     */
    public Setting setting;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group,
                             Bundle args) {
        View view = inflater.inflate(R.layout.fragment_browser_web, null);

        webView = (WebView) view.findViewById(R.id.browser_web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDomStorageEnabled(true);
        // Giving the view a plain WebViewClient keeps link navigation inside this WebView instead
        // of handing it to another app.
        webView.setWebViewClient(new WebViewClient());

        // setAcceptThirdPartyCookies exists only from Lollipop onward, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        if (setting != null && setting.url != null) {
            webView.loadUrl(setting.buildSupportUrl());
        }

        return view;
    }

    @Override
    public void onResume() {
        webView.onResume();
        super.onResume();
        AnalyticsTracker.trackScreen("Web Browser");
        ((LeftMenuActivity) getActivity()).setNavTitle(setting.name);
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any page load still in progress once the fragment is no longer visible.
        webView.stopLoading();
    }
}
