package com.evbetia.player.model;

import com.evbetia.player.app.store.VolatileStore;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is responsible for catching the last-modified-since timestamp 
 * for embedded and out-of-band creatives during content download and
 * for dispatching it to appropriate modified trakers after processing
 * of response headers.
 * <p>
 * TODO move on to screen model ?<br/>
 * 
 */
public class ContentChangeDispatcher {

	/**
	 * Used for warnings and to name the persisted store per screen key.
	 */
	final ScreenModel screen;
	final VolatileStore modifiedPreload;
	/**
	 * maximum number of tracked creatives for a single screen
	 */
	public static int MAX_LISTENERS = 20;
	
	Map<ContentChangeListener,ContentModifiedListenerEntry> listeners;
	/** a flag indicating if any content was downloaded at least once from this server   */
	boolean isLoaded = false;
	/**
	 * a flag indicating if any listener was added or removed:
	 */
	boolean isListenersChanged = true;
	
	/** request header carrying content specific if-updated-since timestamps */
	static final String REQUEST_HEADER_CONTENT_IF_UPDATED_SINCE = "Cr-Content-If-Updated-Since";
	/** 
	 * the header name of content specific "last modified since"; the format is:
	 * <pre>
	 *  Cr-Content-Last-Updated: creative-id=last-modified-timestamp[,creative-id=last-modified-timestamp,...]
	 * </pre>
	 */
	static final String HEADER_CONTENT_LAST_UPDATED = "Cr-Content-Last-Updated";
	/**
	 * the header keeps track of errors (few ones)
	 */
	static final String HEADER_CONTENT_LAST_UPDATED_ERROR = "Cr-Content-Last-Updated-Err";
	
	public ContentChangeDispatcher(ScreenModel screen) {
		this.screen = screen;
		// N:B persisted screen content tracking
		this.modifiedPreload = new VolatileStore(screen.getAppContext(),"screen." + screen.getKey() + ".cntmod.vprop", true);
	}
	/**
	 * Adds a listener which will be notified if it timestamp has been changed.
	 * Adding the same listener again replaces its previous entry.
	 * 
	 * @param listener
	 * @param lastModified
	 * @throws Exception if too many listeners are registered
	 */
	public synchronized void addModifiedListener(ContentChangeListener listener, String contentCreativeKey, long lastModified) 
				throws Exception {
		if(listeners == null) {
			this.listeners = new HashMap<ContentChangeListener,ContentModifiedListenerEntry>(2);
		}
		// Replacing an existing listener keeps the count unchanged. The size check runs after the
		// put, so the entry that exceeds MAX_LISTENERS stays registered when the exception is
		// thrown.
		this.listeners.put(listener, new ContentModifiedListenerEntry(listener, contentCreativeKey, lastModified));
		this.isListenersChanged = true;

		if (this.listeners.size() > MAX_LISTENERS) {
			throw new Exception("too many embedded or out of band creatives");
		}
	}
	/**
	 * detaches the listener from further modified times notifications
	 * 
	 * @param listener
	 */
	public synchronized void removeModifiedListener(ContentChangeListener listener) {
		if (this.listeners != null) {
			this.listeners.remove(listener);
			this.isListenersChanged = true;
		}
	}
	/**
	 * @return a snapshot of the registered listener entries
	 */
	synchronized List<ContentModifiedListenerEntry> getListeners() {
		// Returns a copy, so the loops below do not iterate the live map; it is empty when nothing
		// was ever registered.
		return this.listeners == null ? Collections.<ContentModifiedListenerEntry>emptyList() : new ArrayList<ContentModifiedListenerEntry>(this.listeners.values());
	}
	private void appendHeaderContent(StringBuilder data, String creativeKey, long lastModified) {
		// Every entry ends with a comma, e.g. "a=100,b=200,"; addScreenHeaders trims the last one.
		data.append(creativeKey).append("=").append(lastModified).append(",");
	}
	/**
	 * adds tracked content header 
	 * 
	 * @param conn
	 */
	public synchronized void addScreenHeaders(HttpURLConnection conn) {
		StringBuilder buf = new StringBuilder();
		List<ContentModifiedListenerEntry> listeners = getListeners();
		if (! listeners.isEmpty()) {
			for (ContentModifiedListenerEntry listener : listeners) {
				appendHeaderContent(buf, listener.creativeKey, listener.lastModified);
			}
		}
		// Until the first response is processed, timestamps persisted earlier are also sent. A key
		// tracked by a listener may then appear twice.
		if (! this.isLoaded) {
			for (String key : this.modifiedPreload.getAll().keySet()) {
				appendHeaderContent(buf, key, this.modifiedPreload.getLong(key, 0));
			}
		}
		if (buf.length() > 0) {
			// Drops the trailing comma; no header is sent when there is nothing to report.
			buf.setLength(buf.length()-1);
			conn.addRequestProperty(ContentChangeDispatcher.REQUEST_HEADER_CONTENT_IF_UPDATED_SINCE, buf.toString());
		}
	}
	/**
	 * @param conn
	 * @return creative keys mapped to their last modified timestamps, or null if none were sent
	 */
	private Map<String,Long> parseModHeaders(HttpURLConnection conn) {
		Map<String,Long> modifiedTimes = null;
		String contentHeaderS = null;
		// The error header only raises a warning; the timestamps are still parsed.
		String err = conn.getHeaderField(HEADER_CONTENT_LAST_UPDATED_ERROR);
		if (err != null) {
			this.screen.dispatchWarning(err, new Exception("server error") );
		}
		if (! StringUtils.isEmpty(contentHeaderS = conn.getHeaderField(HEADER_CONTENT_LAST_UPDATED))) {
			// String.split drops trailing empty strings, so a header of just "," yields no
			// entries.
			String[] contentHeaders = contentHeaderS.split(",");
			if (contentHeaders.length == 0) {
				return null;
			}
			modifiedTimes = new HashMap<String,Long>(contentHeaders.length);
			for (String contentHeaderE : contentHeaders) {
				// An entry without "=" or with a non-numeric value throws here, is reported as a
				// warning and skipped; the other entries are kept.
				String[] contentHeaderP = contentHeaderE.split("=");
				String contentKey = contentHeaderP[0];
				try {
					Long lastMod = Long.parseLong(contentHeaderP[1]);
					modifiedTimes.put(contentKey, lastMod);
				}
				catch (Exception e) {
					this.screen.dispatchWarning("invalid timestamp value in '" + contentHeaderE + "'", e );
				}
			}
		}
		return modifiedTimes;
	}
	/**
	 * processes tracked content header
	 *  
	 * @param conn
	 */
	public synchronized void processScreenHeaders(HttpURLConnection conn) {
		Map<String,Long> modifiedTimes;
		List<ContentModifiedListenerEntry> listeners = getListeners();
		// Without a server header, processing continues with an empty map only on the first load
		// when something is tracked, or later when listeners changed; otherwise the flags stay as
		// they were.
		if ((modifiedTimes = parseModHeaders(conn)) == null) {
			if ((!this.isLoaded && !(listeners.isEmpty() && this.modifiedPreload.isEmpty())) || (this.isLoaded && this.isListenersChanged)) {
				modifiedTimes = new HashMap<String,Long>(listeners.size());
			}
			else {
				return;
			}
		}
		// N:B updates for each listener its latest modified since value
		for (ContentModifiedListenerEntry listener : listeners) {
			Long lmod = modifiedTimes.get(listener.creativeKey);
			if (lmod == null || lmod < listener.lastModified) {
				modifiedTimes.put(listener.creativeKey, listener.lastModified);
			}
		}
		// N:B persists last modifications
		if (this.isLoaded) {
			this.modifiedPreload.assign(modifiedTimes);
		}
		else {
			this.modifiedPreload.putAll(modifiedTimes);
		}
		// TODO trigger downloading & update notification in onChange call ?
		for (ContentModifiedListenerEntry listener : listeners) {
			Long lmod = modifiedTimes.get(listener.creativeKey);
			// fires event if modified timestamp was changed
			if (lmod != null && lmod > listener.lastModified) {
				listener.setLastModified(lmod);
				listener.listener.onChange(listener.creativeKey, lmod);
			}
		}
		// Reached only after a full pass; the early return above leaves both flags unchanged.
		this.isLoaded = true;
		this.isListenersChanged = false;
	}
	/**
	 * returns persisted modification timestamp of the heared creative from the server
	 */
	public synchronized long getModified(String creativeKey, long defaultValue) {
		return this.modifiedPreload.getLong(creativeKey, defaultValue); 
	}
	/**
	 * lastModified is updated when a change event fires, so each newer timestamp is reported once.
	 */
	static class ContentModifiedListenerEntry {
		public final ContentChangeListener listener;
		public final String creativeKey;
		private long lastModified;

		public ContentModifiedListenerEntry(ContentChangeListener listener, String creativeKey, long lastModified) {
			this.listener = listener;
			this.creativeKey = creativeKey;
			this.lastModified = lastModified;
		}
		public long getLastModified() {
			return this.lastModified;
		}
		public void setLastModified(long lastModified) {
			this.lastModified = lastModified;
		}
	}
	/**
	 * Notification mechanism notifies about modified time change of the att asched creative
	 * during its download process
	 */
	public interface ContentChangeListener {
		/**
		 * @param creativeKey
		 * @param lmod
		 */
		void onChange(String creativeKey, Long lmod);
	} 
}
