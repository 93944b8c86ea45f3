/*
 * Shows web pages in a FrameLayout that holds one WebView, set up for unattended display:
 * JavaScript is on, browser dialogs are cancelled, and touches are intercepted by default. The
 * constructor builds the IWebPageView bridge, reads the WebView debug flag, creates and configures
 * the WebView with its chrome and page clients, and then gets the ConnectivityManager that loadUrl
 * needs. The page client sends page-start and page-finish callbacks back to this view, which tells
 * the single registered listener and may inject an autoscroll script. The nested bridge controls
 * the view by writing its fields directly. After destroy, the WebView reference is null.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.platform.impl.ui.bridge.RegionViewBridge;
import com.evbetia.player.ui.view.IWebPageView;
import com.evbetia.player.util.AssetUtil;

import java.io.File;
import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;

@SuppressLint("NewApi")
public class WebpageView extends FrameLayout {

    protected WebView webView;
    private boolean disableScrollbars;
    protected String currentUrl = "";
    private IWebPageView viewBridge;
    private boolean enableTransitionIn;
    private boolean disableEvents = true;
    /**
     * Time in epoch milliseconds of the last key event, touch or bridge-driven load, read through
     * the bridge's getLastTouchTimestamp.
     */
    private long touchTimestamp;
    private boolean overlay = true;
    boolean isWebViewDebugEnabled;
    private IWebPageView.WebPageListener pageListener;
    protected boolean isStopped = false;
    private ConnectivityManager connectivityManager;
    private String authLogin;
    private String authPassword;

    /**
     * Read once per instance at construction, so changing the trace level later does not affect
     * views that already exist.
     */
    protected final boolean isTrace = AppContext.logger().isTrace(this);
    protected final boolean isViewTrace = isTrace;

    public WebpageView(Context context) {
        super(context);
        // The bridge is created before createView, so webView is still null here and the bridge
        // constructor must not touch it.
        viewBridge = createWebPageBridge();
        // Set before createView because setupWebView reads it through isWebViewDebugEnabled() to
        // turn on content debugging.
        isWebViewDebugEnabled = AppContext.getInstance().getSharedStore().isWebViewDebugEnabled();
        createView(context);
        // Get the ConnectivityManager
        connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void updateTouchTimestamp() {
    	touchTimestamp = System.currentTimeMillis();
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		// The outer layout and the inner WebView get the same size, replacing the 320x200 params
		// set in createWebView.
		super.setLayoutParams(params);
		webView.getLayoutParams().width = params.width;
		webView.getLayoutParams().height = params.height;
		webView.setLayoutParams(webView.getLayoutParams());
	}

    public void setDisableScrollbars(boolean disableScrollbars) {
    	this.disableScrollbars = disableScrollbars;
    	webView.setVerticalScrollBarEnabled(!disableScrollbars);
    	webView.setHorizontalScrollBarEnabled(!disableScrollbars);
    	webView.setScrollbarFadingEnabled(!disableScrollbars);
    	webView.setScrollContainer(!disableScrollbars);
    	// Re-enabling switches to inside-overlay scrollbars at the default position, replacing the
    	// outside-overlay, left-side style applied in setupWebView.
    	if (!disableScrollbars) {
    		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    		webView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_DEFAULT);
    	}
    }

	protected IWebPageView createWebPageBridge() {
		return new WebPageViewBridge(this);
	}

	public IWebPageView getWebPageBridge() {
		return viewBridge;
	}
    
	/**
	 * A field initializer, so it is already true when the constructor calls createView; calling
	 * the setter affects only WebViews created later.
	 */
	private boolean _setSoftwareLayer = true;
    public void setSoftwareLayer(boolean set) {
    	_setSoftwareLayer = set;
    }
    

    public String getPageUrl() {
        return currentUrl;
    }

    public void loadUrl(String url) {
    	// A page that matches the autoscroll rules with render mode "Hardware" gets a hardware
    	// layer; nothing here switches it back to software for later pages.
    	if (isHardwareForced(url)) {
    		webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    	}
        if(AppContext.logger().isDebug(this)) {
            AppContext.logger().debug(getClass().getSimpleName(), "Loading webpage url " + url);
    	}
    	// The URL is recorded before loading, so getPageUrl returns the requested URL even if the
    	// load fails.
    	currentUrl = url;
        // When there is no active connected network, the WebView serves only cached resources, so
        // pages seen before can still appear offline.
        if(connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected()) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        }
    	webView.loadUrl(url);
    }

    public void loadDataWithBaseURL(String baseUrl, String data) {
    	if(AppContext.logger().isDebug(this)) {
            AppContext.logger().debug(getClass().getSimpleName(), "Loading webpage data");
		}
    	// This load does not update currentUrl or the cache mode, so getPageUrl still returns the
    	// last URL passed to loadUrl.
    	webView.loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", null);
	}

    /**
     * Replaces all child views with a newly created WebView.
     * @param context
     */
    protected void createView(Context context) {
    	removeAllViews();
        webView = createWebView(context);
        addView(webView);
    }

	/**
	 * Assigns the field as well as returning the WebView, so setupWebView and the client factories
	 * run with the new instance.
	 */
	protected WebView createWebView(Context context) {
		webView = new WebView(context);
		setupWebView(webView);
		webView.setWebChromeClient(createWebChromeClient());
		webView.setWebViewClient(createWebViewClient());
		
		// A fixed starting size of 320x200 pixels, replaced once setLayoutParams is called on the
		// outer view.
		FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(320, 200);
		webView.setLayoutParams(viewParams);
		return webView;
		
	}

    
    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		updateTouchTimestamp();
		// The event still reaches the children, but the return value always reports it as not
		// consumed.
		super.dispatchKeyEvent(event);
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		updateTouchTimestamp();
		// With events disabled (the default) and debugging off, every touch is taken by this
		// layout, so the page never receives it; the timestamp is still updated.
		return disableEvents && !isWebViewDebugEnabled() ? true : super.onInterceptTouchEvent(ev);
	}

	@SuppressLint("SetJavaScriptEnabled")
	protected void setupWebView(WebView webView) {
        // software layer unless disabled, hidden scrollbars, transparent background
        if(_setSoftwareLayer) {
        	webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
    	webView.setVerticalScrollBarEnabled(false);
    	webView.setHorizontalScrollBarEnabled(false);
    	webView.setScrollbarFadingEnabled(false);
    	webView.setScrollContainer(false);
        webView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(false);
        webSettings.setDefaultFontSize(12);
        webSettings.setDefaultFixedFontSize(12);
        webSettings.setDefaultTextEncodingName("UTF-8");
		// Popups, new windows and plain file access are turned off.
		webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(true);
		webSettings.setNeedInitialFocus(false);
		webSettings.setSupportMultipleWindows(false);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				// Reflection lets the call compile and fail softly where the method is missing.
				// Passing false lets page media start playing without a user gesture.
				final Method setter = webSettings.getClass().getMethod("setMediaPlaybackRequiresUserGesture", boolean.class);
				setter.invoke(webSettings, false);

				Method getter = webSettings.getClass().getMethod("getMediaPlaybackRequiresUserGesture");
				Object autoplay = getter.invoke(webSettings);
				System.out.println(autoplay);


			} catch (Exception e) {
				AppContext.logger().error(this, "setMediaPlaybackRequiresUserGesture is not supported");
			}
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				// The static debugging switch is reached by reflection through the instance; any
				// failure is only logged.
				final Method setter = webView.getClass().getMethod("setWebContentsDebuggingEnabled", boolean.class);
				setter.invoke(webView, isWebViewDebugEnabled());
			} catch (Exception e) {
				AppContext.logger().error(this, "setWebContentsDebuggingEnabled is not supported");
			}
		}
		// Geolocation data goes to a "jsgeo/" folder in the app cache; the mkdir result is
		// ignored, as the folder may already exist.
		File geoPath = AppContext.getInstance().getCacheManager().getCachedFile("jsgeo/");
		geoPath.mkdir();
		webSettings.setGeolocationDatabasePath(geoPath.getAbsolutePath());
		webSettings.setGeolocationEnabled(true);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		// Runs last, so desktop mode can override the font sizes, overview mode and wide viewport
		// set above.
		setupDesktopMode(webView);
	}

	protected void setupDesktopMode(WebView webView) {
		WebSettings webSettings = webView.getSettings();
		SharedStore sharedStore = AppContext.getInstance().getSharedStore();
		final boolean isDesktopMode = sharedStore.getEnvConf().getPreferences().getBoolean("webPageUseDesktopUA", false);
		if (isDesktopMode) {
			StringBuilder ua = new StringBuilder();
			// The user agent is replaced only in desktop mode, together with larger default fonts
			// (16 and 13 instead of 12) and hiding the WebView from accessibility services.
			ua.append("Mozilla/5.0 (X11; CrOS x86_64 7520.67.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.110 Safari/537.36");
			webSettings.setUserAgentString(ua.toString());
			webSettings.setDefaultFontSize(16);
	        webSettings.setDefaultFixedFontSize(13);
	        webView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		}
		if (sharedStore.getEnvConf().getPreferences().getBoolean("webPageUseOverviewMode", false)) {
			webSettings.setLoadWithOverviewMode(true);
		}
		if (sharedStore.getEnvConf().getPreferences().getBoolean("webPageUseWideViewport", false)) {
			webSettings.setUseWideViewPort(true);
		}
		// The preference is a percentage. Example: the default -1 with desktop mode on becomes 100
		// and the scale is set to 100. The default -1 without desktop mode, or any value of 0 or
		// less, leaves the WebView's own scale.
		int scalePercent = sharedStore.getEnvConf().getPreferences().getInt("webPageInitialScaleP", -1);
		if (scalePercent == -1 && isDesktopMode) {
			scalePercent = 100;
		}
		if (scalePercent > 0) {
			webView.setInitialScale(scalePercent);
		}
	}

	public boolean isWebViewDebugEnabled() {
		return this.isWebViewDebugEnabled;
	}

    protected WebChromeClient createWebChromeClient() {
    	return new WebpageChromeClient(this);
    }

    protected WebViewClient createWebViewClient() {
    	return new WebpageViewClient(this);
    }
    
    private boolean isAutoscrollEnabled(String url) {
        IPropertyStore prefs = AppContext.getInstance().getEnvConf().getPreferences();
    	// Autoscroll applies only to a non-empty, non-blank page when the preference is on and the
    	// URL contains the configured match text; a null webView also disables it.
    	return (!StringUtils.isEmpty(url)
				&& !"about:blank".equals(url)
				&& webView != null
				&& prefs.getBoolean("webAutoscroll_enabled", false) && url.contains(prefs.getString("webAutoscroll_Match", "")));
    }

    private boolean isHardwareForced(String url) {
        IPropertyStore prefs = AppContext.getInstance().getEnvConf().getPreferences();
    	return isAutoscrollEnabled(url) && "Hardware".equals(prefs.getString("webAutoscroll_renderMode", "Software"));
    }

    /**
     * Static, so the asset is read at most once per process and shared by all instances.
     */
    static String autoscrollScript;
    protected void onPageStarted(String url) {}
    
    protected void onPageRendered(String url) {
        
    }
    
    /**
     * Called by WebpageViewClient with the URL that just finished loading, after the page has been
     * scrolled to the top.
     */
    protected void onPageFinished(String oldLocation) {
    	//notify the listener about the loaded location
    	if (pageListener != null) {
            pageListener.onLocationChange(oldLocation);
        }
    	IPropertyStore prefs = AppContext.getInstance().getEnvConf().getPreferences();
        //check autoscroll configuration
        if (isAutoscrollEnabled(oldLocation)) {
        	StringBuilder autoscrJs = new StringBuilder();
			String autoscrollElement = "body";
			float upSpeed = prefs.getFloat("webAutoscroll_upSpeed", 15);
			float upDelay = prefs.getFloat("webAutoscroll_upDelay", 10);
			float downSpeed = prefs.getFloat("webAutoscroll_downSpeed", 15);
			float downDelay = prefs.getFloat("webAutoscroll_downDelay", 10);
			String renderMode = prefs.getString("webAutoscroll_renderMode", "Software");
			// Any render mode other than exactly "Software" turns on the drawing cache and a
			// hardware layer before the script runs.
			boolean forceAcceleration = !"Software".equals(renderMode);
			if (forceAcceleration) {
	    		webView.setDrawingCacheEnabled(true);
	    		webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
	    	}
			try {
				// Builds a javascript: URL that first declares the __nvAutoScroll config object.
				// Example: the defaults give "upSpeed: 15.0, upDelay: 10.0, downSpeed: 15.0,
				// downDelay: 10.0" with element 'body'. The asset script is appended after it and
				// runs in the loaded page.
				autoscrJs.append("javascript:var __nvAutoScroll = { element: '").append(autoscrollElement).
				append("', upSpeed: ").append(upSpeed).
				append(", upDelay: ").append(upDelay).
				append(", downSpeed: ").append(downSpeed).
				append(", downDelay: ").append(downDelay).append("};\n");
				if (autoscrollScript == null) {
					//load script from asset
					autoscrollScript = AssetUtil.readTextAsset(getContext(), "widget/webpage/autoscroll.js", "");
				}
				autoscrJs.append(autoscrollScript);
		        this.webView.loadUrl(autoscrJs.toString());
			}
			catch (Exception ex) {
				// An asset read error or a load error only logs; the page stays shown without
				// autoscroll.
				AppContext.logger().error(this, "can't initialize autoscroll", ex);
			}
		}
	}

	/**
	 * The blank page is loaded after the WebView is hidden and cleared, then the WebView is
	 * detached from this layout. The reference is kept until destroy.
	 */
	public void stop() {
        isStopped = true;
        webView.stopLoading();
        webView.setVisibility(View.GONE);
        webView.clearView();
        webView.loadUrl("about:blank");
        removeView(webView);
    }
    
    /**
     * This destroys the WebView and drops the reference. Any later call that uses webView fails.
     */
    public void destroy() {
        if (webView != null) {
            webView.destroy();
        }
        webView = null;
    }
    
    protected static class WebpageChromeClient extends WebChromeClient {
    	protected WebpageView webpageView;

        public WebpageChromeClient(WebpageView webpageView) {
        	this.webpageView  = webpageView;
        }
    	
        @Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			if(webpageView.isTrace) {
	            AppContext.logger().trace(this.getClass().getSimpleName(), "onJsConfirm disabled, msg: " + message);
			}
			// Cancelling makes JavaScript's confirm return false; returning true stops the WebView
			// from showing its own dialog.
			result.cancel();
			return true;
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result)
		{
			if(webpageView.isTrace) {
	            AppContext.logger().trace(this.getClass().getSimpleName(),
	                                   "onJsAlert disabled, msg: " + message);
			}
			result.cancel();
    		return true;
    	}
        
		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			if(webpageView.isTrace) {
	            AppContext.logger().trace(this.getClass().getSimpleName(), "onJsPrompt disabled, msg: " + message);
			}
			// Cancelling gives the page's prompt call a null result with no dialog shown.
			result.cancel();
			return true;
		}
		
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			StringBuilder message = new StringBuilder();
			message.append("onJsCconsole ");
			message.append("[").append(consoleMessage.messageLevel().name()).append("] ");
			message.append(consoleMessage.message());
			message.append(" (at ");
			// Pages without a source id produce "(at  line N)" instead of a source path.
			if (consoleMessage.sourceId() != null) {
				message.append(consoleMessage.sourceId());
			}
			message.append(" line ").append(consoleMessage.lineNumber()).append(")");
            AppContext.logger().debug(this.getClass().getSimpleName(), message.toString());
			// Returning true marks the message as handled after it has been logged at debug level.
			return true;
		}
    }


    protected static class WebpageViewClient extends WebViewClient {

    	protected WebpageView webpageView;

        public WebpageViewClient(WebpageView webpageView) {
        	this.webpageView = webpageView;
        }

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
			if(webpageView.isTrace) {
	            AppContext.logger().trace("WebpageViewClient", "webpage error onPageError " + description);
			}
		}
    	
        @Override
        public void onPageFinished(WebView view, String url) {
        	super.onPageFinished(view, url);
        	// Each finished page is reset to the top before the view's handler runs, so autoscroll
        	// starts from the top.
        	view.scrollTo(0, 0);	
			if(webpageView.isTrace) {
	            AppContext.logger().trace("WebpageViewClient", "webpage finished onPageFinished " + url);
			}
        	webpageView.onPageFinished(url);
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	super.onPageStarted(view, url, favicon);
            webpageView.onPageStarted(url);
			if(webpageView.isTrace) {
	            AppContext.logger().trace("WebpageViewClient", "webpage started onPageStarted " + url);
			}
        }
        
        @Override
        public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, String host, String realm) {
        	// Uses the credentials set by setHttpBasicAuth on the bridge; if either is null the
        	// request is cancelled and the page gets no authentication.
        	if (webpageView.authLogin != null && webpageView.authPassword != null) {
        		handler.proceed(webpageView.authLogin, webpageView.authPassword);
        	} else {
        		handler.cancel();
        	}
        }
    }
    

    
    /**
     * Each IWebPageView call maps onto this view's fields or methods; the view keeps no separate
     * copy of the state.
     */
    static class WebPageViewBridge extends RegionViewBridge implements IWebPageView {

    	WebpageView view;
    	
		public WebPageViewBridge(WebpageView view) {
			super(view);
			this.view = view;
		}

		@Override
		public void setHttpBasicAuth(String login, String password) {
			view.authLogin = login;
			view.authPassword = password;
		}
		
		public void loadUrl(String url) {
			this.view.loadUrl(url);
			// Loading through the bridge counts as activity, so it updates the same timestamp as
			// key events and touches.
			view.updateTouchTimestamp();
		}
		
		public boolean isOverlay() {
			return view.overlay;
		}
		
		public void destroy() {
			view.destroy();
		}
		
		public void stop() {
			view.stop();
		}

		@Override
		public void updateScale(float rootScaleX, float rootScaleY) {
		}
		
		public void addPageListener(IWebPageView.WebPageListener listener) {
			// Replaces any earlier listener; only one listener gets location changes at a time.
			view.pageListener = listener;
		}
		
		public boolean isDisableScrollbars() {
			return view.disableScrollbars;
		}
		
		public void setDisableScrollbars(boolean disable) {
			view.setDisableScrollbars(disable);
		}
		
		public boolean isEnableTransitionIn() {
			return view.enableTransitionIn;
		}
		
		public void setEnableTransitionIn(boolean transitionIn) {
			view.enableTransitionIn = transitionIn;
		}
		
		public void setEnableHardwareLayer(boolean set) {
			// Switches the current WebView's layer right away and overrides the software layer set
			// at creation.
			view.webView.setLayerType(set ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE,null);
		}
		
		public void setDisableEvents(boolean disable) {
			// Read on every touch by onInterceptTouchEvent, so the change applies from the next
			// touch.
			view.disableEvents = disable;
		}
		
		public long getLastTouchTimestamp() {
			return view.touchTimestamp;
		}
		
		public void setOverlay(boolean overlay) {
			view.overlay = overlay;
		}

	}


}
