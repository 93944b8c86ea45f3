/*
 * Adapts the web page view to pages that play video by overriding WebpageView's WebView setup,
 * chrome client and bridge factory methods. The chrome client reports a page as rendered when its
 * load progress reaches 100. The onPageStarted and onPageRendered overrides feed the optional
 * debug label. getWebVideoPageBridge hands the same bridge out under the video interface.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evbetia.player.ui.view.IWebPageView;
import com.evbetia.player.ui.view.IWebVideoPageView;

/**
 * Web page that plays video: the WebView gets a hardware layer, which video playback needs, a
 * black background and an empty video poster instead of the default play-button image. With the
 * debug box on, a label in the top left corner shows the page's load state.
 */
public class WebVideoPageView extends WebpageView {

    /**
     * Null unless the constructor was asked for the debug box; showDebugState checks this before
     * each update.
     */
    private TextView debugBox;

    public WebVideoPageView(Context context, boolean showDebugBox) {
        super(context);
        if (showDebugBox) {
            debugBox = new TextView(context);
            debugBox.setTextColor(Color.WHITE);
            // Half-transparent black behind white text keeps the label readable over the video.
            debugBox.setBackgroundColor(0x80000000);
            debugBox.setTextSize(12);
            addView(debugBox, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        }
    }

    public IWebVideoPageView getWebVideoPageBridge() {
        // The cast relies on the bridge being the WebVideoPageBridge that createWebPageBridge
        // returns.
        return (IWebVideoPageView) getWebPageBridge();
    }

    @Override
    protected IWebPageView createWebPageBridge() {
        return new WebVideoPageBridge(this);
    }

    @Override
    protected void setupWebView(WebView webView) {
        super.setupWebView(webView);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setBackgroundColor(Color.BLACK);
    }

    @Override
    protected WebChromeClient createWebChromeClient() {
        return new VideoChromeClient(this);
    }

    @Override
    protected void onPageStarted(String url) {
        showDebugState("loading " + url);
    }

    @Override
    protected void onPageRendered(String url) {
        // Once the view is stopped, the label keeps its last text instead of showing loaded.
        if (!isStopped) {
            showDebugState("loaded " + url);
        }
    }

    private void showDebugState(String state) {
        if (debugBox != null) {
            debugBox.setText(state);
            // Brought to the front on every update, so it stays above any view added to this
            // layout after it.
            debugBox.bringToFront();
        }
    }

    protected static class VideoChromeClient extends WebpageChromeClient {

        public VideoChromeClient(WebpageView webpageView) {
            super(webpageView);
        }

        /**
         * A transparent pixel, so nothing shows before the video's first frame.
         */
        @Override
        public Bitmap getDefaultVideoPoster() {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Only full progress reports the page, with the URL read from the WebView at that
            // moment.
            if (newProgress == 100) {
                webpageView.onPageRendered(view.getUrl());
            }
        }
    }

    static class WebVideoPageBridge extends WebPageViewBridge implements IWebVideoPageView {

        WebVideoPageBridge(WebVideoPageView view) {
            super(view);
        }
    }
}
