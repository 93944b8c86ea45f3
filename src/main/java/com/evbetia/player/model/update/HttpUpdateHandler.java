/*
 * Fetches text content from a URL through the cache and hands each new or changed response to the
 * subclass's onLoadSuccess. performUpdate reads the cache first when offline or when cached data
 * is preferred. Otherwise it downloads via loadData and falls back to the cached string on error.
 * onDownloadSuccess compares each response against lastContent, so an unchanged response causes no
 * callback.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.validators.IHttpResponseValidator;
import com.evbetia.player.util.Strings;

import java.io.IOException;

import org.apache.commons.lang.ObjectUtils;

public abstract class HttpUpdateHandler<Model extends ModelElement<?>> extends
	UpdateHandlerBase<Model> {

	IHttpConnHandler connHandler;
	
	HttpUpdateHandlerLoader loader = new HttpUpdateHandlerLoader();

	/**
	 * Last response delivered to onLoadSuccess; used to detect unchanged content, and returned by
	 * loadData when onLoadError swallows a failure.
	 */
	private String lastContent;

	private final String url;

	IHttpResponseValidator responseValidator;
	
    public HttpUpdateHandler(Model model, String url, String cacheId) {
    	super(model, cacheId);
    	
    	this.url = url;

    }

    public String getUrl() {
    	return url;
    }

    public String getDataUrl() {
    	return url;
    }    
    
	protected String getItemInfo() {
		return url;
	}

    @Override
    protected void performUpdate() {

		// Concurrent calls return immediately; the flag is cleared in finally on every exit.
		if (!isInUpdate.compareAndSet(false, true)) {
			if (isLogDebug()) {
				logDebug("performUpdate  - an update is already running, skip");
			}

			return;
		}
		try {
			IAppContext appContext = getAppContext();
			boolean useCacheIfAvailable = AppContext.getInstance()
					.isOfflineIfCacheAvailable();
			if (useCacheIfAvailable && isLogDebug()) {
				logDebug("using offline cache mode if available (" + url + ")");
			}
			// A cache hit here skips the download. On a miss, offline mode fails, while merely
			// preferring the cache falls through to a normal download.
			if (appContext.getSharedStore().isWorkingOffline()
					|| useCacheIfAvailable) {
				String cachedResponse = AppContext.getInstance()
						.getCacheManager().getCachedString(getCacheName());
				if (cachedResponse != null) {

					onDownloadSuccess(cachedResponse);
					return;

				} else {
					if (appContext.getSharedStore().isWorkingOffline()) {

						dispatchFailure(
								"Offline mode is on, but no data downloaded to cache yet for ",
								new Exception(getUrl()));
						if (isLogDebug()) {
							logDebug("offline mode, content not found in cache ");
						}
						return;

					}
				}
			}
			if (isLogDebug()) {
				logDebug("performUpdate starting");
			}
			try {

				String loaded = loadData();
				onDownloadSuccess(loaded);

			} catch (Exception ex) {
				String errorSource = getModel().getDisplayName() + " "
						+ getUrl();
				// in case of an error, we assume that we load a cached
				// version
				String cachedResponse = AppContext.getInstance()
						.getCacheManager().getCachedString(getCacheName());
				if (cachedResponse != null) {
					if (isLogDebug()) {
						logDebug("performUpdate error, using cache data for "
								+ errorSource + " " + ex);
					}
					// Cached data is delivered before the warning, and reaches onLoadSuccess only
					// if it differs from lastContent.
					onDownloadSuccess(cachedResponse);

					dispatchWarning("error downloading content, using cache for "
							+ errorSource, ex);

				} else {
					if (isLogDebug()) {
						logDebug("performUpdate error and no cache data for "
								+ errorSource + " " + ex);
					}
					dispatchFailure(
							"Error downloading content and no cached data found for "
									+ errorSource, ex);
				}

			}

		} catch (Exception ex) {
			dispatchFailure("Unexpected error while updating content", ex);

		} finally {
			isInUpdate.set(false);
		}
    }

	
	protected void resetLastContent() {
		lastContent = null;
	}
	
	protected String loadData()  throws Exception {
		return loadData(connHandler,responseValidator);
	}

	
	/**
	 * The loader writes to the cache and the result is read back from it; null or empty content
	 * counts as an error. If onLoadError accepts the error, lastContent is returned, which
	 * onDownloadSuccess then treats as unchanged.
	 */
	protected String loadData(IHttpConnHandler connHandler, IHttpResponseValidator responseValidator)  throws Exception {
		String result;
		
		try {
			loader.loadData(this, getDataUrl(), getCacheName(), connHandler, responseValidator);
			
			result = getCacheManager().getCachedString(getCacheName());
			if (result == null || result.length() == 0) {
				throw new IOException("empty content received");
			}
		}
		catch(Exception ex) {
			if (! onLoadError(ex)) {
				throw ex;
			}
			
			result = lastContent;
		}
		
		return result;
	}


	protected boolean onLoadError(Exception error) {
		return false;
	}

	
	protected void setLastContent(String content) {
		lastContent = content;
	}

	/**
	 * Returns true only for content that differs from lastContent. loadComplete and lastContent
	 * are updated before onLoadSuccess runs. An exception from it is dispatched as a failure, yet
	 * the same response will still count as unchanged next time.
	 */
	protected boolean onDownloadSuccess(String response) {

		boolean result = true;

		setErrorText(null);

		if (!ObjectUtils.equals(lastContent, response)) {
			if (isLogDebug()) {
				logDebug("performUpdate.onSuccess "
						+ response.length() + " characters ");
				if (AppContext.logger().isViewTraceEnabled()) {
					logTrace("performUpdate.onSuccess response: "
							+ response);

				}
			}

			setLoadComplete(true);
			
			lastContent = response;
			
			setErrorText(null);

			try {
				onLoadSuccess(response);
			} catch (Exception ex) {
				dispatchFailure("Error updating content", ex);
			}

		} else {
			if (isLogDebug()) {
				logDebug("performUpdate.onSuccess - content not changed since previous update");
			}
			result = false;
		}

		return result;
	}

	protected abstract void onLoadSuccess(String response)
			throws UpdateException;


    @Override
    public String getCacheName() {
    
    	String cacheName = super.getCacheName();
    	if (cacheName == null) {
    		
    		// With no configured cache name, one is derived from Strings.base64 of the URL bytes
    		// in the platform default charset, with '/', '+' and '=' remapped to '_', '!' and '~'.
    		cacheName = Strings.base64(url.getBytes()).replace('/', '_').replace('+', '!').replace('=', '~');
    		
    	}
    	return cacheName;
    }
    
    @Override
    public void markAccessed() {
    	
    	// Touches only the main cache entry; the answer is discarded.
    	getCacheManager().isCached(getCacheName());
    	
    }

	public IHttpConnHandler getConnInitializer() {
		return connHandler;
	}

	public void setConnHandler(IHttpConnHandler connHandler) {
		this.connHandler = connHandler;
	}

	public IHttpResponseValidator getResponseValidator() {
		return responseValidator;
	}

	public void setResponseValidator(IHttpResponseValidator responseValidator) {
		this.responseValidator = responseValidator;
	}
	
  
    
	

}
