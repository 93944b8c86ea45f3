/*
 * Base model element that hands load status, update scheduling, listener subscription and
 * notifications to a replaceable update handler. Query methods return fixed defaults (true, false,
 * -1 or an empty string) when no handler is set. Setter and dispatch methods go through
 * getSetterHandler, which creates a NotifyUpdateHandler for this element the first time one is
 * needed. Swapping handlers through setUpdateHandler copies error and info texts, listeners and
 * the accessed and terminated flags onto the new handler, so state set before the swap stays in
 * effect. Each element also carries a load order, set by init or preload.
 */
package com.evbetia.player.model.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

public abstract class ModelElement<Model extends ModelElement<? extends Model>> extends Loggable
            implements Cloneable, IUpdateHandler<Model> {

   /**
    * Volatile so the unsynchronized getters see the latest handler; it is only assigned under the
    * instance lock, in setUpdateHandler and getSetterHandler.
    */
   private volatile IUpdateHandler<Model> updateHandler;
   /**
    * Kept so that a terminate call made before any handler exists is still applied when a handler
    * is set later; it is read and written under the instance lock.
    */
   private boolean isTerminated = false;
   private volatile boolean isInitialized = false;
   /**
    * Default order until init or preload assigns one.
    */
   private volatile int order = Integer.MAX_VALUE/2;

   protected volatile boolean isLoadingChildrenFinished = false;

   /**
    * Set by markAccessed and replayed on any handler later installed by setUpdateHandler.
    */
   boolean isAccessed = false;
   protected final IAppContext appContext;

   /**
    * Falls back on the global AppContext singleton.
    */
   public ModelElement() {
      this.appContext = AppContext.getInstance();
   }

   public ModelElement(IAppContext appContext) {
      this.appContext = appContext;
   }

   @SuppressWarnings("unchecked")
   protected synchronized void setUpdateHandler(IUpdateHandler<Model> newHandler) {
      IUpdateHandler<Model> oldHandler = getUpdateHandler();
      if (newHandler != null && oldHandler != null) {
         // Texts are copied only when the new handler has none of its own, so the new handler's
         // texts win.
         if (oldHandler.hasError() && !newHandler.hasError()) {
            newHandler.setErrorText(oldHandler.getErrorText());
         }
         if (oldHandler.hasInfo() && !newHandler.hasInfo()) {
            newHandler.setInfoText(oldHandler.getInfoText());
         }
         // Listeners registered on the old handler are added to the new one.
         newHandler.addModelListeners(oldHandler.cloneModelListeners());
      }
      // propagate flags to the new handler
      if (newHandler != null) {
         // Flags recorded on the element are replayed here, so a handler set after markAccessed or
         // terminate starts in the same state.
         if (isAccessed) {
            newHandler.markAccessed();
         }
         if (isTerminated) {
            newHandler.terminate();
         }
      }
      // Assigned last, so readers of the volatile field see the new handler only after the old
      // state has been copied onto it.
      this.updateHandler = newHandler;
   }

   public IUpdateHandler<Model> getUpdateHandler() {
      return updateHandler;
   }

   @Override
   public String toString() {
      // With view tracing on, every field is dumped by reflection; otherwise the default form gets
      // the display name appended, e.g. "...[Video]".
      return AppContext.logger().isViewTraceEnabled()
         ? ToStringBuilder.reflectionToString(this)
         : super.toString() + "[" + getDisplayName() + "]";
   }

   @SuppressWarnings("unchecked")

   @Override
   public Object clone() {
      try {
         // Object.clone makes a shallow copy, so the clone shares this element's update handler
         // and app context.
         Model clone = (Model) super.clone();
         return clone;
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   // hierarchy load status info

   @Override
   public boolean isLoadComplete() {
      IUpdateHandler<?> updateHandler = getUpdateHandler();
      // With no handler there is nothing to load, so the element counts as complete.
      return updateHandler != null ? updateHandler.isLoadComplete() : true;
   }

   public void resetFailedDownloads() {
      IUpdateHandler<?> updateHandler = getUpdateHandler();
      if (updateHandler != null) {
         updateHandler.resetFailedDownloads();
      }
   }

   @Override
   public boolean retryFailedDownloads() {
      IUpdateHandler<?> updateHandler = getUpdateHandler();
      return updateHandler != null ? updateHandler.retryFailedDownloads() : false;
   }

   @Override
   public boolean isCompletelyLoaded() {
      IUpdateHandler<?> updateHandler = getUpdateHandler();
      return updateHandler != null ? updateHandler.isCompletelyLoaded() : true;
   }

   @Override
   public int getLoadProgress() {
      IUpdateHandler<?> updateHandler = getUpdateHandler();
      // -1 marks unknown progress when there is no handler.
      return updateHandler != null ? updateHandler.getLoadProgress() : -1;
   }

   @Override
   public int getLoadSize() {
      // Reports the handler's load size through getDataSize.
      return getDataSize();
   }

   public int getDataSize() {
      IUpdateHandler<?> updateHandler = getUpdateHandler();
      return updateHandler != null ? updateHandler.getLoadSize() : -1;
   }

   public String getErrorText() {
      IUpdateHandler<?> updateHandler = getUpdateHandler();
      return updateHandler != null ? updateHandler.getErrorText() : "";
   }

   @Override
   public boolean hasError() {
      IUpdateHandler<?> updateHandler = getUpdateHandler();
      return updateHandler != null ? updateHandler.hasError() : false;
   }

   @Override
   public String getInfoText() {
      IUpdateHandler<?> updateHandler = getUpdateHandler();
      return updateHandler != null ? updateHandler.getInfoText() : "";
   }

   @Override
   public boolean hasInfo() {
      IUpdateHandler<?> updateHandler = getUpdateHandler();
      return updateHandler != null ? updateHandler.hasInfo() : false;
   }

   // dynamic update interface commands

   @Override
   public synchronized void terminate() {
      if (updateHandler != null) {
         updateHandler.terminate();
      }
      // The flag is set even without a handler, so setUpdateHandler can terminate a handler
      // installed later.
      isTerminated = true;
   }

   public void activateUpdate() {
      IUpdateHandler<?> updateHandler = getUpdateHandler();
      if (updateHandler != null) {
         updateHandler.activateUpdate();
      }
   }

   public void activateUpdateIfExpired() {
      IUpdateHandler<?> updateHandler = getUpdateHandler();
      if (updateHandler != null) {
         updateHandler.activateUpdateIfExpired();
      }
   }

   public void deactivateUpdate() {
      IUpdateHandler<?> updateHandler = getUpdateHandler();
      if (updateHandler != null) {
         updateHandler.deactivateUpdate();
      }
   }


   public boolean isInitialized() {
      return isInitialized;
   }

   // load order interface commands

   /**
    * Marks the element as initialized and sets its load order.
    */
   public void init(int order) {
      if (isLogDebug()) {
         logDebug("init(" + order + ") " + getDisplayName());
      }
      isInitialized = true;
      this.order = order;
   }

   public int getOrder() {
      return this.order;
   }

   protected void setOrder(int order) {
      this.order = order;
   }

   @Override
   public void runUpdate() {
      IUpdateHandler<?> updateHandler = getUpdateHandler();
      if (updateHandler != null) {
         updateHandler.runUpdate();
      }
   }

   /**
    * Sets the load order without marking the element as initialized.
    */
   public void preload(int order) {
      if (isLogDebug()) {
         logDebug("preload(" + order + ") " + getDisplayName());
      }
      this.order = order;
   }


   // subscription interface commands

   public void addModelListener(IModelListener<Model> listener) {
      IUpdateHandler<Model> updateHandler = getUpdateHandler();
      if (updateHandler != null) {
         updateHandler.addModelListener(listener);
      }
   }

   public void removeModelListener(IModelListener<Model> listener) {
      IUpdateHandler<Model> updateHandler = getUpdateHandler();
      if (updateHandler != null) {
         updateHandler.removeModelListener(listener);
      }
   }

   public List<IModelListener<Model>>  cloneModelListeners() {
      IUpdateHandler<Model> updateHandler = getUpdateHandler();
      // Returns an immutable empty list when there is no handler.
      return updateHandler != null ? updateHandler.cloneModelListeners() : Collections.emptyList();
   }


   public void addModelListeners(List<IModelListener<Model>> listeners) {
      // Unlike addModelListener, which drops the listener when no handler is set, this path first
      // creates a notification handler, so the listeners are always kept.
      getSetterHandler().addModelListeners(listeners);
   }

   // setter commands

   public synchronized IUpdateHandler<Model> getSetterHandler() {
      // A handler that is already set is reused; only a missing one is created, with a warning
      // logged.
      if (updateHandler != null) {
         return updateHandler;
      }
      if (!isLogDebug()) {
         logWarning("no handler is set, creating notification handler");
      } else {
         logWarning("no handler is set, creating notification handler " + getDisplayName());
      }
      // The unchecked cast relies on this element being of its own Model type, as the self-bounded
      // type parameter intends.
      this.updateHandler = new NotifyUpdateHandler<Model>((Model) this);
      return this.updateHandler;
   }

   public synchronized void setErrorText(String errorText) {
      getSetterHandler().setErrorText(errorText);
   }

   public synchronized void setInfoText(String message) {
      getSetterHandler().setInfoText(message);
   }

   public synchronized boolean isUpdateActive() {
      IUpdateHandler<Model> updateHandler = getUpdateHandler();
      return updateHandler != null ? updateHandler.isUpdateActive() : false;
   }

   @Override
   public boolean isTerminated() {
      IUpdateHandler<Model> updateHandler = getUpdateHandler();
      if (updateHandler != null) {
         return updateHandler.isTerminated();
      }
      // With no handler, the local flag written by terminate is read under the same lock.
      synchronized (this) {
         return this.isTerminated;
      }
   }

   @Override
   public int getUpdateInterval() {
      IUpdateHandler<Model> updateHandler = getUpdateHandler();
      return updateHandler != null ? updateHandler.getUpdateInterval() : -1;
   }


   public void setUpdateInterval(int updateInterval) {
      getSetterHandler().setUpdateInterval(updateInterval);
   }

   public void restartUpdateInterval(int updateInterval) {
      getSetterHandler().restartUpdateInterval(updateInterval);
   }

   @Override
   public void dispatchUpdate(int updateType, Runnable updater) {
      getSetterHandler().dispatchUpdate(updateType, updater);
   }

   public void dispatchUpdate(int updateType) {
      getSetterHandler().dispatchUpdate(updateType);
   }

   public void dispatchWarning(String message, Throwable error) {
      getSetterHandler().dispatchWarning(message, error);
   }

   public void dispatchFailure(String message, Throwable error) {
      getSetterHandler().dispatchFailure(message, error);
   }

   public void dispatchUpdate(ModelUpdateInfo<Model> updateInfo, Runnable updater) {
      getSetterHandler().dispatchUpdate(updateInfo, updater);
   }

   public void dispatchUpdate(ModelUpdateInfo<Model> updateInfo) {
      getSetterHandler().dispatchUpdate(updateInfo);
   }


   public void dispatchNotification(String message) {
      getSetterHandler().dispatchNotification(message);
   }

   public void dispatchNotificationIfEnabled(String message) {
      // With no app context the notification is always sent; otherwise only when the shared store
      // has notifications switched on.
      if (appContext == null || isNotifyOn()) {
         dispatchNotification(message);
      }
   }

   public boolean isNotifyOn() {
      return this.getAppContext().getSharedStore().isNotifyOn();
   }

   public IAppContext getAppContext() {
      // Falls back on the singleton when no context was supplied.
      return appContext != null ? appContext : AppContext.getInstance();
   }


   public String getDisplayName() {
      // Removes every occurrence of Widget, Model or Item from the simple class name, e.g.
      // "VideoItemModel" becomes "Video".
      return getClass().getSimpleName().replaceAll("(Widget|Model|Item)", "");
   }

   public boolean isLoadingElementsFinished() {
      // Loading counts as finished whether it completed or failed.
      return isLoadComplete() || hasError();
   }

   public void getLoadingElements(List<ModelLoadInfo> loadingList) {
      // Only elements that have a handler are added to the loading list.
      if (getUpdateHandler() != null) {
         loadingList.add(new ModelLoadInfo(this));
      }
   }

   public synchronized void markAccessed() {
      IUpdateHandler<Model> updateHandler = getUpdateHandler();
      if (updateHandler != null) {
         updateHandler.markAccessed();
      }
      isAccessed = true;
   }

   /**
    * Empty default that adds nothing to the snapshot.
    */
   public void getDownloadStatus(DownloadStatusSnapshot downloadStatusSnapshot) {

   }
}
