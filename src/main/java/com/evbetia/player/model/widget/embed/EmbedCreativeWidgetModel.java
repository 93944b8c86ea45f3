/*
 * Embeds another creative as a child item of this widget, using contentKey either as the creative
 * key itself or as a template whose result is the key. createContent validates the key, builds an
 * EmbedCompositeItem for it and swaps it in for the previous child, and the widget's monitor
 * guards the shared fields creativeKey, cacheKey and embeddedItem. After init, two listeners
 * rebuild the child: modifiedListener when the content change dispatcher reports newer content for
 * the current key, and keyChangeListener when the template yields a different key. When the
 * embedded item finishes loading, it calls back onItemLoadComplete, which refreshes the display
 * label and dispatches a content update.
 */
package com.evbetia.player.model.widget.embed;

import com.evbetia.player.model.ModelUpdateInfo;
import com.google.gson.annotations.Expose;
import com.evbetia.player.model.ContentChangeDispatcher;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.item.CompositeItem;
import com.evbetia.player.model.item.CompositeItemContent;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.base.WrapperWidgetModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EmbedCreativeWidgetModel extends WrapperWidgetModel<EmbedCreativeWidgetModel> {
	@Expose String contentKey;
	@Expose boolean isExpression;
	
	private String creativeKey, cacheKey;
	List<TemplateEngine.ITemplate> templates = new ArrayList<>(1);
	CompositeItem embeddedItem;
	
	private volatile String displayLabel;

	

	
	/**
	 * Reacts only once the widget is initialized and only to the key of the current item. A null
	 * time forces a reload; otherwise the dispatched time must exceed item.contentModified, e.g.
	 * stored 1 and dispatched 500 reloads, while dispatched 1 does not.
	 */
	ContentChangeDispatcher.ContentChangeListener modifiedListener = new ContentChangeDispatcher.ContentChangeListener() {
		@Override
		public void onChange(String contentKey, Long modified) {
			if (!EmbedCreativeWidgetModel.this.isInitialized())
				return;
			CompositeItem item = getEmbeddedItem();
		
			if (item != null && StringUtils.equals(contentKey, item.getCreativeKey())) {
				// reload item if need
				if (modified == null || (item.contentModified < modified)) {
					dispatchNotificationIfEnabled(
							"embedded content " + contentKey + " changed, reloading");
					createContent(creativeKey, modified);
				}
			}
		}
	};

	/**
	 * Fires when the template result changes; comparing with the current creativeKey skips
	 * re-evaluations that produce the same key.
	 */
	WidgetModel<EmbedCreativeWidgetModel>.TemplateChangeListener keyChangeListener = new WidgetModel<EmbedCreativeWidgetModel>.TemplateChangeListener() {
		
		@Override
		protected void onContentChange(CharSequence value) {
			if (!EmbedCreativeWidgetModel.this.isInitialized())
				return;
			String newKey = value.toString();
			if (!StringUtils.equals(newKey, EmbedCreativeWidgetModel.this.creativeKey)) {
				EmbedCreativeWidgetModel.this.dispatchNotificationIfEnabled(
						"embedded key "+EmbedCreativeWidgetModel.this.creativeKey+" changed to "+newKey+", reloading");
				EmbedCreativeWidgetModel.this.createContent(newKey, null);
			}
		}
	};

	/**
	 * Only the first call does any work. createContent runs while the widget is not yet
	 * initialized, so it only attaches the new child, and preload and init of the widget follow
	 * it. Any exception, including the recursion check's, is logged and shown as error text rather
	 * than rethrown.
	 */
	@Override
	public void init(int order) {
		boolean initialized = isInitialized();
		try {
			if (!initialized) {
				setUpdateHandler(new NotifyUpdateHandler<EmbedCreativeWidgetModel>(this, cacheKey, true));
				String creativeKey;
				if (!isExpression) {
					creativeKey = contentKey;
				} else {
					CharSequence s = evaluateTemplate(contentKey, keyChangeListener, templates);
					creativeKey = s.toString();
				}
				createContent(creativeKey, null);
				super.preload(order);
				super.init(order);
			}
		} catch (Exception e) {
			// Inside the catch the local key is out of scope, so this reads the field; the
			// contentKey suffix is added only when the resolved key differs from it.
			String msg = "embedded creative error "+
					(!StringUtils.equals(creativeKey, contentKey) ? "/ "+contentKey : "");
			logError(msg , e);
			setErrorText(msg+" "+e);
		}
	}

	/**
	 * The isTerminated guard means a repeated call does not touch the dispatcher again; the
	 * listener is removed before the base teardown.
	 */
	@Override
	public synchronized void terminate() {
		if (!isTerminated()) {
			this.getRoot().getScreen().getContentChangeDispatcher().removeModifiedListener(modifiedListener);
		}
		
		super.terminate();
	}
	
	public String getCreativeKey() {
		return creativeKey;
	}

	/**
	 * A callback from an item that has since been replaced is ignored, so a slow stale load cannot
	 * overwrite the label. The update is dispatched outside the lock.
	 */
	void onItemLoadComplete(EmbedCompositeItem item, CompositeItemContent newContent) {
		synchronized (this) {
			if (this.embeddedItem != item)
				return;
			displayLabel = super.getDisplayName() + ' ' + item.creativeLabel + ' ' + getKeyLabel(creativeKey);
		}
		dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
	}
	
	/**
	 * Walks up through enclosing embedding widgets and throws if the key is the root of any of
	 * them. E.g. A embeds B and B embeds A: checking key A from B's widget finds B's root is not
	 * A, moves to the widget in A that embeds B, whose root key is A, and throws.
	 */
	void validateRecursion(String creativeKey, EmbedCreativeWidgetModel source) {
		if (getRoot().getKey().equals(creativeKey)) {
			throw new RuntimeException("infinite recursion through embedded creative " + source.getRoot().name
					+ " in  " + getRoot().name);		
		}
		if (getRoot().getParentItem() instanceof EmbedCompositeItem) {
			EmbedCompositeItem parentItem = (EmbedCompositeItem) getRoot().getParentItem();
			parentItem.getParentWidget().validateRecursion(creativeKey, source);
		}
	}
	
	/**
	 * Empty keys and keys of 10 characters or fewer only set error text and leave the current
	 * child in place. validateRecursion runs outside the try, so its exception reaches the caller.
	 */
	private void createContent(String creativeKey, Long contentModified) {
		if (StringUtils.isEmpty(creativeKey) || creativeKey.length() <= 10) {
			String msg = 
					(StringUtils.isEmpty(creativeKey) ? "No creative selected" : "Invalid creative key '"+creativeKey+"'")+
						" for "+getDisplayName();
			logError(msg);
			setErrorText(msg);
			return;
		}
		
		validateRecursion(creativeKey, this);
		try {
			String cacheKey = CompositeItem.cacheKey(creativeKey);
			EmbedCompositeItem newItem = new EmbedCompositeItem(creativeKey, getRoot().getPlaylistKey(), getRoot().getScreen(), this);
			newItem.creativeLabel = creativeKey;
			// The dispatcher's default of 0 means no recorded time, and it is stored as 1 instead.
			long lastModified = getRoot().getScreen().getContentChangeDispatcher().getModified(creativeKey, 0L);
			if (lastModified == 0)
				lastModified = 1L;
			newItem.contentModified = lastModified;

			// The listener is re-registered only when the key changes, and the old registration is
			// removed only if a key was set before. The swap happens under the monitor so
			// getEmbeddedItem and onItemLoadComplete see a consistent item.
			synchronized (this) {
				// make sure old listeners are removed
				if (!StringUtils.equals(this.creativeKey, creativeKey)) {
					if (getCreativeKey() != null)
						this.getRoot().getScreen().getContentChangeDispatcher().removeModifiedListener(modifiedListener);
					this.getRoot().getScreen().getContentChangeDispatcher().addModifiedListener(modifiedListener, creativeKey, newItem.contentModified);
				}
				
				if (this.embeddedItem != null)
					removeChildren();
	
				this.creativeKey = creativeKey;
				this.cacheKey = cacheKey;
				this.embeddedItem = newItem;
				this.children.add(embeddedItem);
				this.displayLabel = super.getDisplayName()+' '+getKeyLabel(creativeKey);
			}
			
			// Only for reloads after init; during the first init the widget's own preload and init
			// follow instead.
			if (isInitialized()) {
				newItem.preload(getOrder());
				newItem.init(getOrder());
			}
		}catch(Throwable err) {
			String msg = "error initializing creative "+this.getDisplayName();
			logError(msg, err);
			setErrorText(msg+" "+err);
		}
	}
	
	/**
	 * Any error text set by init or createContent keeps the widget reported as incomplete.
	 */
	@Override
	public boolean isCompletelyLoaded() {
		return super.isCompletelyLoaded() && StringUtils.isEmpty(getErrorText());
	}

	public synchronized CompositeItem getEmbeddedItem() {
		return embeddedItem;
	}
	
	public boolean isExpression() {
		return isExpression;
	}
	
	/**
	 * E.g. with contentKey being an expression that resolves to key K, this gives "K/ " followed
	 * by the expression; a literal key gives just the key.
	 */
	public String getKeyLabel(String key) {
		return key+(!StringUtils.equals(key, contentKey) ? "/ "+contentKey : "");
	}
	

	/**
	 * displayLabel is volatile, so this reads it without taking the monitor.
	 */
	public String getDisplayName() {
		return (name != null ? name +' ' : "")+(displayLabel != null ? displayLabel : super.getDisplayName() );
			
	}
	
	@Override
	public String getCreativeSkipReason() {
		if (this.embeddedItem != null && this.embeddedItem.playerContent != null) {
			return embeddedItem.playerContent.getCreativeSkipReason();
		}
		return null;
	}

	/**
	 * Child item tied to its embedding widget. loadComplete updates contentModified and
	 * creativeLabel under the widget's monitor, the same lock createContent uses, and then
	 * notifies the widget outside that lock.
	 */
	static class EmbedCompositeItem extends CompositeItem {
		EmbedCreativeWidgetModel parentWidget;
		
		public EmbedCompositeItem(String creativeKey, String playlistKey, ScreenModel screen, EmbedCreativeWidgetModel parentWidget) {
			this.creativeKey = creativeKey;
			this.parentWidget = parentWidget;
			setup(screen, playlistKey);
		}
		
		@Override
		protected CompositeItemContent loadComplete(String rawContent)
				throws UpdateException {
			CompositeItemContent newContent = super.loadComplete(rawContent);
			if (newContent != null) {
				synchronized(parentWidget) {
					this.contentModified = newContent.modifiedDate;
					if (newContent.contentObject != null) {
						this.creativeLabel = newContent.contentObject.name;
					}
				}
				parentWidget.onItemLoadComplete(this, newContent);
			}
			return newContent;
		}
		
		public EmbedCreativeWidgetModel getParentWidget() {
			return parentWidget;
		}
	}

}
