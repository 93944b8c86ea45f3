/*
 * Loads one downloadable font file and hands it to its FontHolder, which turns it into a typeface.
 * init is guarded so it wires an update handler only once. When no local file exists yet, it uses
 * an HTTP binary handler whose FontLoader listener calls onLoadComplete when the download
 * finishes. When the file already exists, it uses a notify handler and loads the typeface at once.
 * runUpdate starts the update on its first call and retries failed downloads on every later call.
 */
package com.evbetia.player.model.widget.base.font;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IAsyncModelListener;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.WebMedia;

import java.io.File;

public class FontElement extends WebMedia<FontElement> {
	/**
	 * False until runUpdate first runs; after that, each runUpdate call becomes a retry of failed
	 * downloads.
	 */
	private boolean updateInvoked = false;
	FontHolder holder;
	FontManager.FontEntry fontEntry;
	
	public FontElement(FontManager.FontEntry fontEntry, String displayLabel, String url, String cacheName, FontHolder holder) {
		this.displayLabel = displayLabel;
		this.url = url;
		this.cacheName = cacheName;		
		this.holder = holder;
		this.fontEntry = fontEntry;
	}
	
	@Override
	public synchronized void init(int order) {
		// A handler that is already set means init has run, so repeated calls do nothing and
		// create no second handler.
		if(!isInitialized() && getUpdateHandler() == null) {
			if(getMedia() == null) {
				//load remote file
				IUpdateHandler<FontElement> handler = HttpBinaryUpdateHandler.createSharedHandler(this, getUrl(), getCacheName());
				handler.addModelListener(new FontLoader());
				setUpdateHandler(handler);				
			}
			else {
				//font file already exists locally
				IUpdateHandler<FontElement> handler = new NotifyUpdateHandler<FontElement>(this, getCacheName());
				setUpdateHandler(handler);
				if(AppContext.logger().isTrace(this)) {
					AppContext.logger().trace(this, "font exists, using local for " + getUrl());
				}
				// The file is already on disk, so the typeface is loaded here rather than waiting
				// for a LOAD_COMPLETE event.
				onLoadComplete();
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.evbetia.player.model.widget.base.WebMedia#runUpdate()
	 */
	@Override
	public void runUpdate() {
		// if not invoked yet - just run otherwise execute force retry
		if(!updateInvoked) {
			updateInvoked = true;
			super.runUpdate();
		}
		else {
			retryFailedDownloads();			
		}
	}

	public FontHolder getFont(){
		return holder;
	}
	
	public boolean isStockFont() {
		// A missing holder is treated as a stock font.
		return holder != null ? holder.isStockFont() : true;
	}
	
	public void onLoadComplete() {
		File media = getMedia();
		if(media != null) {
			// Without a file nothing is loaded, and the holder's typeface stays null.
			holder.loadFromFile(media);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.evbetia.player.model.widget.base.WebMedia#isLoadingElementsFinished()
	 */
	@Override
	public boolean isLoadingElementsFinished() {
		//no loading elements for font		
		return isLoadComplete() || hasError();
	}
	
	@Override
	public String getId() {
		// Every style variant of a family shares one holder family name, so all of them report the
		// same id.
		return holder.getFamilyName();
	}
	
	/**
	 * onUpdate is empty, so all reaction to the download happens in onBeforeUpdate.
	 */
	class FontLoader implements IAsyncModelListener<FontElement> {		
		@Override
		public void onUpdate(ModelUpdateInfo<? extends FontElement> updateInfo) {			
		}

		@Override
		public boolean onBeforeUpdate(ModelUpdateInfo<? extends FontElement> updateInfo) {
			//LOAD_COMPLETE: load succeeded, LOAD_ERROR: load failed
			if(updateInfo.getUpdateType() == ModelUpdateInfo.LOAD_COMPLETE) {
				onLoadComplete();
			}
			else if(updateInfo.getUpdateType() == ModelUpdateInfo.LOAD_ERROR) {
				// A failed load is only logged; the holder keeps a null typeface until a later
				// retry succeeds.
				logDebug("error loading font " + updateInfo.getData());
			}
			
			return false;
		}
	}
}
