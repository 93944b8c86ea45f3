/*
 * Plays a YouTube video through the HTML5 iframe player inside a WebView. start loads a generated
 * page, and the page's script reports player errors back through a JavaScript interface named by
 * JS_INTERFACE. Those reports are posted to the main thread, turned into text by getErrorText and
 * passed to showError. Page load errors from the WebViewClient take the same path. The bridge
 * created in createWebPageBridge is what getYouTubeViewBridge returns, and its start and
 * setErrorListener reach this view.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.ui.view.IWebPageView;
import com.evbetia.player.ui.view.IYoutubeView;

import org.json.JSONObject;

/**
 * Plays a YouTube video with the HTML5 iframe player in a web view. The video plays at once and
 * loops; player errors and page load errors go to the error listener.
 */
public class YoutubeWebView extends WebVideoPageView {

    static final String PLAYER_BASE_URL = "https://www.youtube.com";
    /**
     * The page script calls this name, so the registration in createWebView and the script in
     * createPlayerPage must use the same constant.
     */
    static final String JS_INTERFACE = "playerEvents";

    /**
     * A single main-looper handler is shared by all instances, since it only moves callbacks onto
     * the main thread.
     */
    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    final String videoId;
    IYoutubeView.YoutubeErrorListener errorListener;

    public YoutubeWebView(Context context, String videoId) {
        super(context, false);
        this.videoId = videoId;
    }

    public IYoutubeView getYouTubeViewBridge() {
        // The cast relies on the bridge being the one made by createWebPageBridge, which
        // implements IYoutubeView.
        return (IYoutubeView) getWebPageBridge();
    }

    @Override
    protected IWebPageView createWebPageBridge() {
        return new YoutubeWebViewBridge(this);
    }

    @Override
    protected WebView createWebView(Context context) {
        WebView view = super.createWebView(context);
        // Registered on the WebView before any page loads, so the script's onError call can find
        // the object.
        view.addJavascriptInterface(new PlayerEvents(), JS_INTERFACE);
        return view;
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new WebpageViewClient(this) {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The page error is reported after the base client has handled it.
                showError("can't load YouTube player: " + description);
            }
        };
    }

    /**
     * A stopped view gets a new WebView, since stop removes the old one. The new WebView takes the
     * view's size again.
     */
    public void start() {
        if (isStopped) {
            createView(getContext());
            isStopped = false;
            if (getLayoutParams() != null) {
                setLayoutParams(getLayoutParams());
            }
        }
        // Every start reloads the whole page, so the video begins again from the start.
        loadDataWithBaseURL(PLAYER_BASE_URL, createPlayerPage(videoId));
    }

    void showError(String message) {
        AppContext.logger().error(this, message);
        if (errorListener != null) {
            errorListener.onShowError(message);
        }
    }

    /**
     * The player fills the page, plays at once without controls and loops the one video (a
     * playlist of itself).
     */
    static String createPlayerPage(String videoId) {
        // The id becomes a quoted, escaped JavaScript string literal, e.g. abc gives "abc", so
        // quotes in the id can't end the string early in either of the two places it is used.
        String id = JSONObject.quote(videoId);
        return "<!DOCTYPE html><html><head><style>html,body{margin:0;width:100%;height:100%;background:#000;overflow:hidden}</style></head>"
                + "<body><div id=\"player\"></div>"
                + "<script src=\"" + PLAYER_BASE_URL + "/iframe_api\"></script>"
                + "<script>"
                + "function onYouTubeIframeAPIReady(){new YT.Player('player',{width:'100%',height:'100%',videoId:" + id + ","
                + "playerVars:{autoplay:1,controls:0,loop:1,playlist:" + id + ",rel:0,modestbranding:1,iv_load_policy:3},"
                + "events:{onReady:function(e){e.target.playVideo();},"
                + "onError:function(e){" + JS_INTERFACE + ".onError(e.data);}}});}"
                + "</script></body></html>";
    }

    /**
     * The player's error codes, as documented for the iframe API.
     */
    static String getErrorText(int code) {
        // Unknown codes keep their number, e.g. 7 gives "player error 7"; 101 and 150 share one
        // text.
        switch (code) {
            case 2:
                return "invalid video id";
            case 5:
                return "the video can't be played in the HTML5 player";
            case 100:
                return "video not found or private";
            case 101:
            case 150:
                return "the video owner does not allow embedded playback";
            default:
                return "player error " + code;
        }
    }

    /**
     * Called by the page script, on a WebView thread.
     */
    class PlayerEvents {
        @JavascriptInterface
        public void onError(final int code) {
            // Moves showError, and with it the error listener, onto the main thread instead of the
            // calling thread.
            UI_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    showError("YouTube video " + videoId + ": " + getErrorText(code));
                }
            });
        }
    }

    static class YoutubeWebViewBridge extends WebVideoPageBridge implements IYoutubeView {
        final YoutubeWebView youtubeView;

        YoutubeWebViewBridge(YoutubeWebView view) {
            super(view);
            this.youtubeView = view;
        }

        @Override
        public void setErrorListener(YoutubeErrorListener listener) {
            // With no listener set, errors are only logged.
            youtubeView.errorListener = listener;
        }

        @Override
        public void start() {
            youtubeView.start();
        }
    }
}
