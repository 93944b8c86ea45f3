/*
 * Tracks two kinds of property-update state: a content hash, and an update time with its source
 * time and source. It keeps them as a committed snapshot and a pending one, and stores the
 * committed snapshot as a properties string in the app's cache. The constructor loads the
 * committed snapshot from the cache. invalidate then compares incoming values against it, builds
 * the pending snapshot and raises a dirty flag for each changed part. commit promotes the pending
 * snapshot and writes it back only when a flag is set, and errors are logged and kept as a message
 * callers can read or clear.
 */
package com.evbetia.player.model.propstore;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.Strings;

import java.util.Properties;

public class ScreenPropUpdateInfo extends Loggable {

	/**
	 * Last error message with the exception text appended; set by setError and cleared only by
	 * resetError.
	 */
	private String error;
	/**
	 * Committed snapshot, never null after the constructor, and the baseline every invalidate
	 * compares against.
	 */
	private UpdateInfo updateInfo;
	/**
	 * Pending snapshot, built up by invalidate and promoted by commit.
	 */
	private UpdateInfo invalidatedInfo;
	/**
	 * Each flag is raised when invalidate sees a changed value or when the cached snapshot lacks
	 * that part, and is cleared only by commit.
	 */
	private boolean isUpdateDirty = true;
	private boolean isContentDirty = true;
	/**
	 * Both this and trace logging must be on for invalidate to log values that did not change.
	 */
	final boolean isTraceUnchanged = false; // for influencing log behavior
	final IAppContext appContext;
	final String cacheName;

	public ScreenPropUpdateInfo(IAppContext appContext, String cacheName) {
		super();
		this.appContext = appContext;
		// The cache entry name is the given base plus a fixed suffix, e.g. "screen" becomes
		// "screen.updinf".
		this.cacheName = cacheName + ".updinf";
		readFromCache();
	}

	/**
	 * Invalidates the stored property attributes, parsing the dates from their
	 * string values first.
	 * 
	 * @param contentHash
	 *            property content hash
	 * @param updatedVal
	 *            property update date
	 * @param updateSrcTimeVal
	 *            property source date
	 * @param updSrc
	 *            property update source
	 */
	public void invalidate(String contentHash, String updatedVal, String updateSrcTimeVal, String updSrc) {
		// A bad update date makes updated -1 and skips the source time. The source time is parsed
		// only when an update date is given, and a bad source time just becomes null; either
		// failure records an error but the rest is still passed on.
		Long updated = null;
		Long updateSrcTime = null;
		if (updatedVal != null) {
			try {
				updated = fromString(updatedVal);
				if (updateSrcTimeVal != null) {
					try {
						updateSrcTime = fromString(updateSrcTimeVal);
					} catch (NumberFormatException ex) {
						updateSrcTime = null;
						setError("Error parsing property source date '" + updateSrcTimeVal + "'", ex);
					}
				}
			} catch (NumberFormatException ex) {
				updated = -1L;
				setError("Error parsing property update date '" + updatedVal + "'", ex);
			}
		}
		invalidate(contentHash, updated, updateSrcTime, updSrc);
	}

	/**
	 * The literal text "null" counts as no value, so it leaves that part unchanged; other
	 * non-numeric text throws NumberFormatException.
	 */
	private Long fromString(String updatedVal) {
		return updatedVal == null || "null".equals(updatedVal) ? null : Long.valueOf(updatedVal);
	}

	public void invalidate(String contentHash, Long updated, Long updateSrcTime, String updSrc) {
		final boolean isLogTrace = isLogTrace();
		// Changes are measured against the committed snapshot, not the pending one; a null hash
		// never marks content dirty.
		if (contentHash == null || contentHash.equals(updateInfo.contentHash)) {
			if (isLogTrace && isTraceUnchanged) {
				logTrace("invalidate property content: not changed " + updateInfo.contentHash);
			}
		} else {
			logInfo("invalidate property content: changed " + updateInfo.contentHash + "->" + contentHash);
			isContentDirty = true;
			// The new pending snapshot takes its update fields from the current pending one, so
			// content and update changes made before the same commit combine.
			invalidatedInfo = new UpdateInfo(contentHash, invalidatedInfo);
		}
		if (updated == null || updated.equals(updateInfo.updated)) {
			if (isLogTrace && isTraceUnchanged) {
				logTrace("invalidate property update info: not changed " + updateInfo.updated);
			}
		} else {
			logInfo("invalidate property update info: changed " + updateInfo.updated + "->" + updated);
			isUpdateDirty = true;
			// Example: committed updated 1000 and incoming 2000 sets isUpdateDirty, and the
			// pending snapshot becomes updated 2000 with the given source time and source, keeping
			// the pending hash. A -1 from a failed parse also counts as a change unless the
			// committed value is already -1.
			invalidatedInfo = new UpdateInfo(updated.longValue(), updateSrcTime, updSrc, invalidatedInfo);
		}
	}

	public void commit() {
		// With nothing dirty, the pending snapshot is reset to the committed one and nothing is
		// written.
		if (!isContentDirty && !isUpdateDirty) {
			invalidatedInfo = updateInfo;
			return;
		}
		updateInfo = invalidatedInfo;
		isContentDirty = false;
		isUpdateDirty = false;
		writeToCache();
	}

	private void writeToCache() {
		UpdateInfo info = updateInfo;
		Properties props = new Properties();
		if (info.contentHash != null) {
			props.put("contentHash", info.contentHash);
		}
		// A negative update time writes none of the three update keys, so the next load reads
		// updated as -1 and starts with isUpdateDirty set.
		if (info.updated >= 0) {
			props.setProperty("updated", Long.toString(info.updated));
			if (info.updateSrcTime != null) {
				props.setProperty("updateSrcTime", Long.toString(info.updateSrcTime.longValue()));
			}
			if (info.updateSrc != null) {
				props.put("updateSrc", info.updateSrc);
			}
		}
		String cacheContent = Strings.propertyToString(props);
		if (isLogTrace()) {
			logTrace("storing update info to cache: " + cacheContent.replace(System.lineSeparator(), ", "));
		}
		// checkFileSignature runs on the entry only when store reports success.
		if (appContext.getCacheManager().store(cacheName, cacheContent)) {
			appContext.getCacheManager().checkFileSignature(cacheName);
		}
	}

	private void readFromCache() {
		boolean isLogTrace = isLogTrace();
		// Content is read only when checkFileSignature on the entry returns true; otherwise the
		// defaults below apply.
		String cacheContent = appContext.getCacheManager().checkFileSignature(cacheName)
				? appContext.getCacheManager().getCachedString(cacheName) : null;
		if (cacheContent != null) {
			try {
				if (!isLogTrace) {
					logInfo("loaded property update info from cache");
				} else {
					logTrace("loaded property update info from cache: "
							+ cacheContent.replace(System.lineSeparator(), ", "));
				}
				Properties props = Strings.propertyFromString(cacheContent);
				String contentHash = props.getProperty("contentHash");
				String updatedVal = props.getProperty("updated");
				// A missing "updated" key means -1; a non-numeric value throws into the catch
				// below and leaves the default snapshot.
				long updated = updatedVal != null ? Long.parseLong(updatedVal) : -1L;
				Long updateSrcTime = null;
				String updSrc = null;
				// Source time and source are read only for a positive update time; a missing or
				// bad source time stays null without an error.
				if (updated > 0) {
					try {
						updateSrcTime = Long.parseLong(props.getProperty("updateSrcTime"));
					} catch (Exception ex) {
						// do nothing
					}
					updSrc = props.getProperty("updateSrc");
				}
				updateInfo = new UpdateInfo(contentHash, updated, updateSrcTime, updSrc);
			} catch (Exception ex) {
				setError("error reading update info from cache", ex);
			}
		}
		// An empty cache, a failed check and a parse error all reach this point with no snapshot
		// and get the default.
		if (updateInfo == null) {
			updateInfo = new UpdateInfo();
		}
		invalidatedInfo = updateInfo;
		// A snapshot missing a hash or an update time marks that part dirty, so the first commit
		// writes even if no invalidate changed anything.
		isContentDirty = updateInfo.contentHash == null;
		isUpdateDirty = updateInfo.updated < 0;
	}

	public void setError(String error, Exception ex) {
		// A null exception is replaced by a new Exception so the log still gets a stack trace from
		// here; a null message is logged but leaves the stored error as it was.
		logError(error, ex != null ? ex : new Exception());
		if (error != null) {
			this.error = error + (ex != null ? ex : "");
		}
	}

	public String getError() {
		return error;
	}

	/**
	 * Returns the current error and clears it, so each message is handed out once.
	 */
	public String resetError() {
		String error = this.error;
		this.error = null;
		return error;
	}

	public UpdateInfo getUpdated() {
		return updateInfo;
	}

	public UpdateInfo getInvalidated() {
		return invalidatedInfo;
	}

	public boolean isUpdateDirty() {
		return isUpdateDirty;
	}

	public boolean isContentDirty() {
		return isContentDirty;
	}

	public String getCacheName() {
		return cacheName;
	}

	/**
	 * Immutable snapshot; the two copying constructors take one part from a given snapshot and the
	 * rest from the arguments, which is how invalidate merges changes.
	 */
	static class UpdateInfo {

		final String contentHash;
		final long updated;
		final Long updateSrcTime;
		final String updateSrc;

		public UpdateInfo(String contentHash, long updated, Long updateSrcTime, String updateSrc) {
			super();
			this.contentHash = contentHash;
			this.updated = updated;
			this.updateSrcTime = updateSrcTime;
			this.updateSrc = updateSrc;
		}

		public UpdateInfo(long updated, Long updateSrcTime, String updateSrc, UpdateInfo forContent) {
			super();
			this.contentHash = forContent.contentHash;
			this.updated = updated;
			this.updateSrcTime = updateSrcTime;
			this.updateSrc = updateSrc;
		}

		public UpdateInfo(String contentHash, UpdateInfo forUpdated) {
			super();
			this.contentHash = contentHash;
			this.updated = forUpdated.updated;
			this.updateSrcTime = forUpdated.updateSrcTime;
			this.updateSrc = forUpdated.updateSrc;
		}

		/**
		 * Used when nothing valid was cached: no hash and updated -1 make both parts dirty.
		 */
		public UpdateInfo() {
			super();
			this.contentHash = null;
			this.updated = -1L;
			this.updateSrcTime = 0L;
			this.updateSrc = null;
		}

	}
}
