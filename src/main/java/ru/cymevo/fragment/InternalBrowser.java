/*
 * A fragment that builds a WebView in code, gives it the chosen background colour and loads the
 * url set through setData. The title goes to BaseFragment, which reports it to the activity.
 */
package ru.cymevo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a page in a WebView over the screen.
 */
public class InternalBrowser extends BaseFragment {

    private int initBackgroundColor;
    private String url;

    public void setInitBackgroundColor(int color) {
        initBackgroundColor = color;
    }

    /**
     * Call this before the fragment is attached, because BaseFragment.onAttach passes the title to
     * the activity. onCreateView later reads the url.
     */
    public void setData(String url, CharSequence title) {
        this.url = url;
        this.title = title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(inflater.getContext());
        // The colour is set before loading, so it shows until the page draws.
        webView.setBackgroundColor(initBackgroundColor);
        // Links open inside the browser, not in another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        return webView;
    }
}
