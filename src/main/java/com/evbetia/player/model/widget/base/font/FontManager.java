/*
 * Keeps a registry of font families keyed by family name, where each FontEntry holds up to four
 * style variants as FontElements. addFonts creates any missing variants and adds them to a media
 * collection, and getFont picks the closest available style, falling back to others. Entries are
 * held through weak references, and clean drops the keys whose entries have been reclaimed. Reset
 * and retry calls fan out to every live entry. The downloadsComplete flag skips retry passes once
 * everything has loaded, and it is cleared again by a reset or by a new family.
 */
package com.evbetia.player.model.widget.base.font;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.widget.base.WebMediaCollection;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class FontManager {
	/**
	 * Set only by a retry pass that finds every live entry loaded and nothing retried. While it is
	 * true, retryFailedDownloads does nothing.
	 */
	boolean downloadsComplete = false;
	/**
	 * An entry can be reclaimed once nothing outside the map refers to it. Lookups then return
	 * null until the family is added again.
	 */
	Map<String, WeakReference<FontEntry>> fontEntries = new HashMap<String, WeakReference<FontEntry>>();
	
	/**
	 * Throws when the list is null. An existing element in a slot is reused, so the first key seen
	 * for a family style wins: a later reference with another regular key for the same family gets
	 * the earlier element. Every non-empty key still adds its slot's element to result.
	 */
	public WebMediaCollection addFonts(List<FontReference> fontReferences, IAppContext appContext, WebMediaCollection result) {
		if(fontReferences != null) {
			for(FontReference fontRef : fontReferences) {
				FontEntry fontEntry = getOrCreateFontEntry(fontRef.familyName);
				
				// Locking the entry keeps two concurrent calls for one family from both finding a
				// slot null and creating two elements for it.
				synchronized (fontEntry) {
					if(!StringUtils.isEmpty(fontRef.regularKey)) {
						if(fontEntry.regular == null) {
							fontEntry.regular = createFontElement(appContext, fontEntry, fontRef.regularKey, fontRef.familyName, false, false);						
						}
						
						result.addMediaItem(fontEntry.regular);
					}
					
					if(!StringUtils.isEmpty(fontRef.italicKey)) {
						if(fontEntry.italic == null) {
							fontEntry.italic = createFontElement(appContext, fontEntry, fontRef.italicKey, fontRef.familyName, true, false);						
						}
						
						result.addMediaItem(fontEntry.italic);
					}
					
					if(!StringUtils.isEmpty(fontRef.boldKey)) {
						if(fontEntry.bold == null) {
							fontEntry.bold = createFontElement(appContext, fontEntry, fontRef.boldKey, fontRef.familyName, false, true);						
						}
						
						result.addMediaItem(fontEntry.bold);
					}
					
					if(!StringUtils.isEmpty(fontRef.boldItalicKey)) {
						if(fontEntry.boldItalic == null) {
							fontEntry.boldItalic = createFontElement(appContext, fontEntry, fontRef.boldItalicKey, fontRef.familyName, true, true);						
						}
						
						result.addMediaItem(fontEntry.boldItalic);
					}
				}
			}
		}
		else {
			throw new RuntimeException("internal error: null font references");
		}
		
		return result;
	}
		
	protected FontEntry getFontEntry(String familyName) {
		synchronized (fontEntries) {
			WeakReference<FontEntry> fontRf = fontEntries.get(familyName);
			return fontRf != null ? fontRf.get() : null;
		}
	}
	
	/**
	 * Returns null for an unknown or reclaimed family. Otherwise it tries the exact style first,
	 * then the nearest ones. For example, a bold request on a family with only italic and
	 * boldItalic checks bold, then regular, then boldItalic, and returns the boldItalic element.
	 */
	public FontElement getFont(String familyName, boolean isBold, boolean isItalic) {
		FontElement result = null;
		FontEntry fontEntry = getFontEntry(familyName);

		if(fontEntry != null) {
			if(!isItalic && !isBold) {
				result = getFirstNonNull(fontEntry.regular, fontEntry.bold, fontEntry.italic, fontEntry.boldItalic);
			}
			else if(isItalic) {
				if(!isBold) {
					result = getFirstNonNull(fontEntry.italic, fontEntry.regular, fontEntry.boldItalic, fontEntry.bold);
				}
				else {
					result = getFirstNonNull(fontEntry.boldItalic, fontEntry.italic, fontEntry.bold, fontEntry.regular);
				}
			}
			else {
				result = getFirstNonNull(fontEntry.bold, fontEntry.regular, fontEntry.boldItalic, fontEntry.italic);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the first non-null argument, or entry4, which may be null, when the first three are
	 * all null.
	 */
	private FontElement getFirstNonNull(FontElement entry1, FontElement entry2, FontElement entry3, FontElement entry4) {
		FontElement result = entry1;
		
		if(result == null) {
			result = entry2 != null ? entry2 : (entry3 != null ? entry3 : entry4);
		}		
		
		return result;
	}
	
	public void resetFailedDownloads() {
		synchronized (fontEntries) {
			downloadsComplete = false;
			
			for(WeakReference<FontEntry> entry : fontEntries.values()) {
				FontEntry fontEntry = entry.get();
				
				if(fontEntry != null) {
					fontEntry.resetFailedDownloads();
				}
			}
		}
	}
	
	/**
	 * Returns true when any element started a retry.
	 */
	public boolean retryFailedDownloads() {
		boolean hasRetry = false;
		synchronized (fontEntries) {
			if(!downloadsComplete) {
				Iterator<WeakReference<FontEntry>> it = fontEntries.values().iterator();
				// Starts out assuming completion, then ANDs in each live entry's load state.
				downloadsComplete = true;
				
				while (it.hasNext()) {
					WeakReference<FontEntry> entry = it.next();
					FontEntry fontEntry = entry.get();
					
					if(fontEntry != null) {
						// The retry call comes before the OR, so every entry is retried even after
						// an earlier one has returned true.
						hasRetry = fontEntry.retryFailedDownloads() || hasRetry;
						downloadsComplete = fontEntry.isLoadComplete() && downloadsComplete;
					}
				}
				
				// A pass that started any retry never counts as complete, so the next call checks
				// the results again.
				downloadsComplete = !hasRetry && downloadsComplete;
			}
		}
		
		return hasRetry;
	}	
	
	/**
	 * Dead keys are collected first and removed after the loop, because removing from the HashMap
	 * while iterating its entry set would throw ConcurrentModificationException.
	 */
	public void clean() {
		synchronized (fontEntries) {						
			Set<String> removedKeys = null;
			
			for (Map.Entry<String, WeakReference<FontEntry>> entry : fontEntries.entrySet()) {
				if(entry.getValue() == null || entry.getValue().get() == null) {
					if(removedKeys == null) {
						removedKeys = new HashSet<String>();
					}
					
					removedKeys.add(entry.getKey());						
				}
			}
			
			if(removedKeys != null) {
				for(String removedKey : removedKeys) {
					fontEntries.remove(removedKey);
				}
			}
		}
	}
	
	protected FontEntry getOrCreateFontEntry(String familyName) {
		synchronized (fontEntries) {
			FontEntry result = null;
			WeakReference<FontEntry> fontRf = fontEntries.get(familyName);
			
			if(fontRf != null) {
				result = fontRf.get();
			}
			
			if(result == null) {
				//create font entry
				downloadsComplete = false;
				result = new FontEntry();
				fontEntries.put(familyName, new WeakReference<FontEntry>(result));
			}			
			
			return result;
		}
	}
	
	/**
	 * Builds labels such as "Arial" for regular, "Arial(b)" for bold, "Arial(i)" for italic and
	 * "Arial(i,b)" for bold italic.
	 */
	protected String getFontLabel(FontHolder holder) {
		StringBuilder label = new StringBuilder(holder.getFamilyName());
		
		if(holder.isBold() || holder.isItalic()) {
			label.append("(");
			
			if(holder.isItalic()) {
				label.append("i");
			}
			
			if(holder.isBold()) {
				if(!holder.isItalic()) {
					label.append("b");
				}
				else {
					label.append(",b");
				}
			}
		
			label.append(")");
		}
		
		return label.toString();
	}
	
	protected String getFontUrl(FontHolder holder, IAppContext appContext) {
		// A stock key is appended directly to the static media URL, and any other key is resolved
		// through the creative URL.
		return holder.isStockFont() ? appContext.staticMediaUrl() +  holder.getKey() : appContext.getCreativeUrl(holder.getKey());
	}
	
	protected FontElement createFontElement(IAppContext appContext, FontEntry entry, String key, String familyName, boolean isItalic, boolean isBold) {
		FontHolder holder = createHolder(key, familyName, isItalic, isBold);
		// The cache name is the key with the prefix "sys" for stock fonts, so "fonts/a.ttf"
		// becomes "sysfonts/a.ttf". Otherwise the prefix is "cfont/", giving "cfont/a.ttf".
		return new FontElement(
				entry,
				getFontLabel(holder),
				getFontUrl(holder, appContext),
				holder.isStockFont ? "sys" + holder.getKey() : "cfont/" + holder.getKey(),
				holder);
	}
	
	protected FontHolder createHolder(String key, String familyName, boolean isItalic, boolean isBold) {
		// Only keys starting with "fonts/" count as stock fonts.
		boolean isStockFont = key.startsWith("fonts/");
		return new FontHolder(key, familyName, isStockFont, isItalic, isBold);
	}
	
	/**
	 * Each field is one style slot and stays null when the family has no such variant.
	 */
	public static class FontEntry {
		public FontElement regular;
		public FontElement bold;
		public FontElement italic;
		public FontElement boldItalic;
		
		public void resetFailedDownloads() {
			if(regular != null) {
				regular.resetFailedDownloads();
			}	

			if(bold != null) {
				bold.resetFailedDownloads();
			}

			if(italic != null) {
				italic.resetFailedDownloads();
			}

			if(boldItalic != null) {
				boldItalic.resetFailedDownloads();
			}			
		}
		
		public boolean retryFailedDownloads() {
			boolean hasRetry = false;
			
			// The retry call sits left of the OR so all four slots are retried, not only up to the
			// first one that returns true.
			hasRetry = retryFailedDownload(regular) || hasRetry;
			hasRetry = retryFailedDownload(bold) || hasRetry;
			hasRetry = retryFailedDownload(italic) || hasRetry;
			hasRetry = retryFailedDownload(boldItalic) || hasRetry;
			return hasRetry;
		}
		
		public boolean isLoadComplete() {
			// Empty slots count as loaded, so an entry with no variants reports complete.
			boolean result = true;
			
			result = result && (regular == null || regular.isLoadComplete());
			result = result && (bold == null || bold.isLoadComplete());
			result = result && (italic == null || italic.isLoadComplete());
			result = result && (boldItalic == null || boldItalic.isLoadComplete());
			
			return result;
		}
		
		protected boolean retryFailedDownload(FontElement fontElement) {
			return fontElement != null ? fontElement.retryFailedDownloads() : false;
		}
	}
}
