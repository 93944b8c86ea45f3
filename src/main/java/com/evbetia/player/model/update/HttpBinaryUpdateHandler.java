/*
 * Loads binary content from a URL into the content cache and announces completion to its model,
 * falling back to cached copies depending on offline settings and the force-reload flag.
 * performUpdate chooses between cache and download, and loadData passes the transfer to the
 * loader. onLoadSuccess runs media preprocessing, then either the registered success handler or a
 * LOAD_COMPLETE dispatch. createSharedHandler keeps a static weak registry of handlers by URL, so
 * models asking for the same URL and cache id share one handler through a delegate.
 * terminateReferences shuts all of them down.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.validators.IHttpResponseValidator;
import com.evbetia.player.util.TimeProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

public class HttpBinaryUpdateHandler<Model extends ModelElement<?>> extends
	UpdateHandlerBase<Model> {

    public static interface IOnLoadSuccessHandler<Model extends ModelElement<?>> {
    	
    	void onLoadSuccess( HttpBinaryUpdateHandler<Model> handler, boolean isFromCache, boolean isCacheAfterFail ) throws UpdateException; 

    }

	/**
	 * Weak keys: a handler drops out once nothing else references it. Every access is synchronized
	 * on this map.
	 */
	private static WeakHashMap<HttpBinaryUpdateHandler,CharSequence> downloadUrlRef = new WeakHashMap<HttpBinaryUpdateHandler,CharSequence>();

    private boolean forceCacheReload  = false;
    
    long lastUpdateElapsedTime = 0;
    /**
     * Start of the last performUpdate that passed the interval check, in elapsed-realtime
     * milliseconds; it is set even if that load then fails, and 0 means none yet.
     */
    long lastLoadElapsedTime = 0;
    /**
     * Extra cache entry names handed to the media preprocessor and touched along with the main
     * entry by markAccessed.
     */
    Set<String> additionalCacheEntries = new HashSet<String>();

    IOnLoadSuccessHandler<Model> onLoadSuccessHandler  = null;

	HttpUpdateHandlerLoader loader = new HttpUpdateHandlerLoader();

    private final String url;

    IHttpConnHandler connHandler;

	IHttpResponseValidator responseValidator;
	
    public HttpBinaryUpdateHandler(Model model, CharSequence url, String cacheId, boolean forceCacheReload, IHttpResponseValidator responseValidator) {
    	super(model, cacheId);
    	
    	this.url = url.toString();

    	// A URL passed as an HttpSource also serves as the connection handler; otherwise
    	// connHandler stays null unless set later.
    	if (url instanceof HttpSource) {
    		connHandler = (HttpSource) url;
    	}
    	
    	this.responseValidator = responseValidator;

    	this.forceCacheReload = forceCacheReload || AppContext.TEST_FORCE_CACHED_RELOAD ? true: false;

    	
    	
    }

    public String getUrl() {
    	return url;
    }
    
	protected String getItemInfo() {
		return url;
	}

	/**
	 * True only for a cached entry whose signature checks out. A failed signature zeroes the
	 * entry's modified timestamp and reports a miss, so the caller downloads again.
	 */
	protected boolean loadFromCache() {
		boolean result = false;

		IContentCacheManager cacheManager = AppContext.getInstance().getCacheManager();

		if (cacheManager.isCached(getCacheName())) {
			if (!cacheManager.checkFileSignature(getCacheName())) {
				cacheManager.setModifiedTimestamp(getCacheName(), 0);

			} else {
				result = true;
			}


		}
		return result;
	}
	
	public void load() {
		performUpdate();
	}

    @Override
    protected void performUpdate() {

		// Overlapping calls return at once instead of queuing; the flag is cleared in the finally
		// block on every exit, including the early returns.
		if (!isInUpdate.compareAndSet(false, true)) {
			if (isLogDebug()) {
				logDebug("performUpdate  - an update is already running, skip");
			}

			return;
		}

		final boolean isWorkingOffline;
		final boolean useCacheIfAvailable;

		try {
			if (isLogDebug()) {
				logDebug("performUpdate starting on " + url);
			}
			// After a complete load, skips while less than the interval minus one second has
			// passed: with interval 60000, last load at 100000 and now 130000, 60000 - 130000 +
			// 100000 = 30000 > 1000, so the call returns.
			if (isLoadComplete && (lastLoadElapsedTime != 0)
					&& ((getUpdateInterval() - TimeProvider.elapsedRealtime()) + lastLoadElapsedTime) > 1000) {
				logDebug("performUpdate delta "
						+ (TimeProvider.elapsedRealtime() - lastLoadElapsedTime)
						+ " ms is in reload interval "
						+ getUpdateInterval() + ", skip "
						+ url);

				return;
			}

			lastLoadElapsedTime = TimeProvider.elapsedRealtime();

			isWorkingOffline = AppContext.getInstance().getSharedStore()
					.isWorkingOffline();
			useCacheIfAvailable = AppContext.getInstance()
					.isOfflineIfCacheAvailable();
			if (useCacheIfAvailable && isLogDebug()) {
				logDebug("using offline cache mode if available (" + url + ")");
			}
			setErrorText(null);

			// Downloads when a forced reload is allowed (online and not preferring the cache) or
			// when the cache holds no valid copy. Because of short-circuiting, loadFromCache and
			// its timestamp reset run only when the first condition is false.
			if (((forceCacheReload && !isWorkingOffline && !useCacheIfAvailable) ) || !loadFromCache()) {
				try {
					if (!isWorkingOffline) {
						loadData();

						lastUpdateElapsedTime = TimeProvider.elapsedRealtime();

						onLoadSuccess(false, false);
					} else {
						// Failure is dispatched without throwing, so the cache fallback below is
						// not tried.
						dispatchFailure(
								"offline mode is on, but no data downloaded to cache yet for ",
								new Exception(getUrl()));
					}

				} catch (Exception ex) {

					// Only forced reloads fall back to the cache here; on the other path the cache
					// was already found unusable.
					if (forceCacheReload && loadFromCache()) {

						dispatchWarning("error downloading content '"
								+ url + "', using cache", ex);
						onLoadSuccess(true, true);

					} else {
						dispatchFailure("error downloading content '"
								+ url
								+ "' and no cached data found", ex);

					}

				}
			} else {
				if (isLogDebug()) {
					logDebug("performUpdate  - available locally, no download needed");
				}
				onLoadSuccess(true, false);

			}

		} catch (Exception ex) {
			dispatchFailure("Unexpected error while updating binary content", ex);

		} finally {
			isInUpdate.set(false);
			
		}
    }

	/**
	 * When a subclass's onLoadError returns true, the exception is swallowed and performUpdate
	 * goes on to report success as a fresh download.
	 */
	protected void loadData() throws Exception {
		try {
			loader.loadData(this, getUrl(), getCacheName(), connHandler, responseValidator);
		}
		catch(Exception ex) {
			if (! onLoadError(ex)) {
				throw ex;
			}
		}
	}

	protected boolean onLoadError(Exception error) {
		return false;
	}

	/**
	 * The optional processor receives the cache name and the additionalCacheEntries set; without a
	 * processor nothing happens.
	 */
	protected void preprocessMedia(String cacheName) {
		
		IAppContext appContext = AppContext.getInstance();
		IMediaProcessor mediaProcessor = appContext.getMediaPreprocessor();
		if (mediaProcessor != null) {
			mediaProcessor.processMedia(appContext, cacheName, additionalCacheEntries);
		}
	
	}

    /**
     * A registered success handler replaces the default dispatchUpdate(LOAD_COMPLETE). Exceptions
     * from either are only logged, and the load is marked complete in any case.
     */
    protected void onLoadSuccess( boolean isFromCache, boolean isFromCacheAfterError )  {
        setErrorText(null);

        // Preprocessing finishes before the success handler or the dispatch is called.
        preprocessMedia(getCacheName());
        
        
        IOnLoadSuccessHandler<Model> updateHandler = getOnLoadSuccessHandler();
        
        if (updateHandler != null) {
        	try {
        		updateHandler.onLoadSuccess(this, isFromCache, isFromCacheAfterError );
        	}
        	catch(Exception ex) {
        		logError("error calling listener "+updateHandler+" ",ex);
        	}
        }
        else {
            try {
    			dispatchUpdate(ModelUpdateInfo.LOAD_COMPLETE);
    		} catch (Exception ex) {
    			logError("error dispatching LOAD_COMPLETE", ex);
    		}
        }
        
        
        
        // Set only after notification, and whether or not the notification threw.
        setLoadComplete(true);

    }
    
   
    public synchronized IOnLoadSuccessHandler<Model> getOnLoadSuccessHandler() {
    	return onLoadSuccessHandler;
    }
    
    public synchronized void setOnLoadSuccessHandler(IOnLoadSuccessHandler<Model> onLoadSuccessListener) {
    	this.onLoadSuccessHandler = onLoadSuccessListener;
    }
    
    /**
     * Lowercase hex of the SHA-1 digest of the argument, so always 40 characters.
     */
    public static String createCacheName(String md5) {
    	return new String( Hex.encodeHex(DigestUtils.sha(md5)));
    	
    }
    
    /**
     * Letters and digits are kept; every other character becomes its code in hex without padding,
     * so "a/b" yields "a2fb". The result is not length-limited.
     */
    public static String createShortASCIICacheName(String url) {
		StringBuilder out = new StringBuilder();
		int len = url.length();
		for (int i = 0; i < len; i++) {
			char cr = url.charAt(i);
			if (Character.isLetterOrDigit(cr)) {
				out.append(cr);
			} else {
				out.append(Integer.toString((int) cr, 16));
			}
		}
		return out.toString();
	}


	/**
	 * These overloads default forceCacheReload to false and the success handler and validator to
	 * null.
	 */
	public static <M extends ModelElement<?>> IUpdateHandler<M> createSharedHandler(M model, CharSequence url, String cacheId) {
		return createSharedHandler(model, url, cacheId, false, null,null);
	}

	public static <M extends ModelElement<?>> IUpdateHandler<M> createSharedHandler(M model, CharSequence url, String cacheId, IHttpResponseValidator responseValidator) {
		return createSharedHandler(model, url, cacheId, false, null,responseValidator);
	}
	
	public static <M extends ModelElement<?>> IUpdateHandler<M> createSharedHandler(M model, CharSequence url, String cacheId, boolean forceCacheReload) {
		return createSharedHandler(model, url, cacheId, forceCacheReload, null,null);
	}
	
    
    /**
     * A terminated model gets a NotifyUpdateHandler and never touches the registry. Otherwise the
     * result is either a reused handler wrapped in a SharedUpdateHandlerDelegate, or a new handler
     * registered under url.
     */
    public static <M extends ModelElement<?>> IUpdateHandler<M> createSharedHandler(M model, CharSequence url, String cacheId, boolean forceCacheReload, IOnLoadSuccessHandler<M> loadSuccessHandler,IHttpResponseValidator responseValidator) {
    	IUpdateHandler<M> result;
    	
    	if (model.isTerminated()) {
    		result = new NotifyUpdateHandler<M>(model);
    	} else {

	    	HttpBinaryUpdateHandler<M> sourceHandler = null;
	    	HttpBinaryUpdateHandler<M> handler;
	    	    	
	    	boolean hasReference       = false;
	    	boolean isDebug            = AppContext.logger().isDebug(HttpBinaryUpdateHandler.class);
	    	Class<?> clz               = HttpBinaryUpdateHandler.class;
	    	List<CharSequence> debugUrls = null;
	    			
    		if (isDebug) {
    			debugUrls = new ArrayList<CharSequence>();
    		}
    		
	    	int refSize;
	    	
	    	synchronized(downloadUrlRef) {
	    		
	    		List<HttpBinaryUpdateHandler> removeList = new ArrayList<HttpBinaryUpdateHandler>();
	    		
	    		
	    		for(Map.Entry<HttpBinaryUpdateHandler, CharSequence> urlRefEntry: downloadUrlRef.entrySet()) {

	    			// Only the first entry whose URL matches is examined; the break below ends the
	    			// scan whether or not that entry can be reused.
	    			if (!url.equals(urlRefEntry.getValue()) ) {
    					
	    				if (debugUrls!= null) {
	    					debugUrls.add(urlRefEntry.getValue());
    					}
    					
	    				continue;
	    			}
	    			
	    			sourceHandler = (HttpBinaryUpdateHandler<M>) urlRefEntry.getKey();
	    			
	    			// A matching URL under a different cache id is neither reused nor removed; a
	    			// new handler is registered beside it.
	    			if (sourceHandler != null && StringUtils.equals(sourceHandler.getCacheName(), cacheId)) {

	    				IContentCacheManager cacheManager = AppContext.getInstance().getCacheManager();
	    				
	    				String sourceCacheId = sourceHandler.getCacheName();

	    				
	    				cacheManager.lockRead(sourceCacheId);
	    				
	    				try {
		        			// Reused only if it is not terminated, has no error and is either still
		        			// loading or its content is still cached. The check runs under the cache
		        			// read lock for its id.
		        			if (!sourceHandler.isTerminated() && !sourceHandler.hasError() && (!sourceHandler.isLoadComplete() || cacheManager.isCached(sourceCacheId))) {	    							    					
	    						// Touches the shared handler's cache entries while the read lock
	    						// for its id is still held.
	    						sourceHandler.markAccessed();
	    					}
		        			else {
	    						if (isDebug) {
	    							AppContext.logger().debug(clz, "HttpBinaryUpdateHandler: handler is terminated, in error state or cache cleared, removing from references url " + url);
	    						}
	    						
	    						removeList.add(sourceHandler);
	    						sourceHandler = null;
	    						
	    					}
	    				}
	    				finally {
	    					cacheManager.unlockRead(sourceCacheId);
	    				}
	    				
	
	    			} else {
	    				sourceHandler = null;
	    			}
	    			break;
	    		}
	    		
    			// Stale handlers are removed after the loop, since removing them during entrySet
    			// iteration would break the iterator.
    			if (!removeList.isEmpty()) {	
	    			for (HttpBinaryUpdateHandler<?> handlerToRemove: removeList) {
	    				downloadUrlRef.remove(handlerToRemove);
	    			}
	    		}
	    		
	    		// The test flag turns sharing off, so every call registers a fresh handler.
	    		if (sourceHandler != null && !AppContext.TEST_FORCE_CACHED_RELOAD) {
	    			hasReference = true;
	    			handler = sourceHandler;
					result = handler;
	    		} else {
		    		result = handler = new HttpBinaryUpdateHandler<M>(model, url, cacheId, forceCacheReload, responseValidator);
	    			// The success handler is installed only on a new handler; a reused one keeps
	    			// whatever it already had.
	    			if (loadSuccessHandler!= null) {
	    				handler.setOnLoadSuccessHandler(loadSuccessHandler);
	    			}
	    			
					downloadUrlRef.put(handler, url);
		    		
	    		}

	    		refSize = downloadUrlRef.size();
	    	}
    	
	    	/**
	    	 * Checks to see if there any leaks
	    	 */
	    	if (isDebug) {
    			AppContext.logger().debug(clz, "HttpBinaryUpdateHandler: holding " + refSize +" url handlers: ");
    			if (debugUrls!= null) {
	    			AppContext.logger().debug(clz, "HttpBinaryUpdateHandler: holding ref urls "+ debugUrls);	    			
	    		}
    		}
	    	
	    	// This threshold only triggers a warning; nothing is evicted.
	    	if (refSize > 1000) {
	    		AppContext.logger().warn(clz, "HttpBinaryUpdateHandler: has " + refSize +" url handlers, probably there is a leak");	    		
	    	}
	    	

	    	
			if (hasReference) {
	    		if (isDebug) {
	    			AppContext.logger().debug(clz, "HttpBinaryUpdateHandler: found existing reference, creating shared delegate for  " + url);
	    		}
	    		// The caller gets a delegate around the shared handler, built with the shared
	    		// handler's cache name and the caller's model and cacheId.
	    		result = new SharedUpdateHandlerDelegate<M>(handler.getCacheName(), model, result, cacheId);
	    		
	    	}
	    	else {
	    		AppContext.logger().debug(clz, "HttpBinaryUpdateHandler: no references exists, returning new handler for  " + url);
	    	}
    		
    	}
    	
    	return result;
    }

    /**
     * Terminates every registered handler and empties the registry under its lock, so later
     * createSharedHandler calls start from scratch.
     */
    public static void terminateReferences() {
    	synchronized(downloadUrlRef) {
        	for(Map.Entry<HttpBinaryUpdateHandler, CharSequence> urlRefEntry: downloadUrlRef.entrySet()) {
				HttpBinaryUpdateHandler handler =  urlRefEntry.getKey();
				handler.terminate();
        	}
	    	downloadUrlRef.clear();
    	}
    }
    
    /**
     * Calls isCached on the main entry and on each additional entry and discards the answers;
     * createSharedHandler calls it when it reuses this handler.
     */
    public void markAccessed() {

		IContentCacheManager cacheManager = getCacheManager();

		cacheManager.isCached(getCacheName());
		for(String cacheEntry: additionalCacheEntries) {
			cacheManager.isCached(cacheEntry);
		}
    	
    }    
    
	public IHttpConnHandler getConnInitializer() {
		return connHandler;
	}

	public void setConnInitializer(IHttpConnHandler connInitializer) {
		this.connHandler = connInitializer;
	}
	
	public synchronized void deactivateUpdate() {
		super.deactivateUpdate();
	}
    
    
}
