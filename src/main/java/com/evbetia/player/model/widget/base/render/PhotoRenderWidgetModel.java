/*
 * Shows an image fetched from a URL given as render data, and falls back to the inherited photo
 * when no URL is given or the fetched image reports an error. Two calls can arrive in either
 * order, initUpdateHandler and setRenderData, and whichever runs second under initSync starts the
 * fetched image or announces load completion. imageListener forwards updates of the fetched
 * WebImage to this widget's update handler. Lifecycle calls run on the superclass first and then
 * on the image. Load status and media come from the image while it has no error, otherwise from
 * the superclass.
 */
package com.evbetia.player.model.widget.base.render;

import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IAsyncModelListener;
import com.evbetia.player.model.base.IMediaFile;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.PhotoWidgetModel;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.model.widget.base.IRenderTargetModel;
import com.evbetia.player.model.widget.base.WebImage;

import java.io.File;
import java.util.List;

public class PhotoRenderWidgetModel extends PhotoWidgetModel implements IRenderTargetModel,
        IMediaFile {
    
    /**
     * Current fetched image; each setRenderData with a non-null URL detaches and terminates the
     * previous one before replacing it.
     */
    volatile WebImage image;
    volatile CharSequence url;
    /**
     * isRenderDataSet is set once setRenderData has run. isRenderDataInitialized is set once the
     * image has been started or no URL was given. isDefaultInitialized is set by
     * initUpdateHandler. hasDefaultImage is set when getKey() is non-null.
     */
    volatile boolean isRenderDataSet=false;
    volatile boolean isRenderDataInitialized=false;
    volatile boolean isDefaultInitialized=false;
    volatile boolean hasDefaultImage=false;

    /**
     * Lock for the handshake between initUpdateHandler and setRenderData, so each of them sees the
     * other's flag consistently.
     */
    Object initSync=new Object();
    
    IAsyncModelListener<WebImage> imageListener=new IAsyncModelListener<WebImage>() {

        @Override
        public void onUpdate(ModelUpdateInfo<? extends WebImage> event) {
            //not used - we will receive the same info in onBeforeUpdate
            //which is enough for us
        }

        @Override
        public boolean onBeforeUpdate(ModelUpdateInfo<? extends WebImage> event) {
            // Each image update is re-dispatched with its update type on this widget's handler, so
            // listeners of this widget see the image's changes.
            PhotoRenderWidgetModel.this.getUpdateHandler().dispatchUpdate(event.getUpdateType());
            return false;
        }
    };
    
    @Override
    protected void initUpdateHandler() {
        // With a key, the inherited handler is set up; without one, a plain NotifyUpdateHandler
        // for this model is used.
        hasDefaultImage=getKey()!=null;
        if (hasDefaultImage){
            super.initUpdateHandler();
        } else {
            super.setUpdateHandler(new NotifyUpdateHandler<>(this));
        }
        synchronized (initSync) {
            isDefaultInitialized=true;
            // Render data arrived first: a URL starts the image now, while a null URL only marks
            // the data initialized and reports completion if the superclass has already loaded.
            if (isRenderDataSet) { 
                if (url!=null){
                    initRenderImage();
                } else {
                    isRenderDataInitialized=true;
                    if (super.isLoadComplete()) {
                        dispatchUpdate(ModelUpdateInfo.LOAD_COMPLETE);    
                    }
                }
            }
        }
    }

    @Override
    public void setRenderData(Object data, String displayLabel, String cachePrefix, String id) {
        // data must be a CharSequence or null, otherwise the cast throws ClassCastException.
        url=(CharSequence)data;
        if (url!=null) {
            // The listener is removed first so the old image's final updates no longer reach this
            // widget.
            if (image!=null) {
                image.removeModelListener(imageListener);
                image.deactivateUpdate();
                image.terminate();
            }
            // The image id joins the render id and the given id, e.g. "r1" and "7" give "r1.7".
            image=new WebImage(displayLabel, url, cachePrefix, getRenderId() + "." + id);
            image.setParent(this);
            image.setRoot(getRoot());
            synchronized (initSync) {
                isRenderDataSet=true;
                // Cleared so that initRenderImage starts the new image even if an earlier one was
                // started.
                isRenderDataInitialized=false;
                if (isDefaultInitialized) {
                    initRenderImage();
                }
            }
        } else {
            // No URL means nothing to fetch, so the render data counts as initialized immediately.
            synchronized (initSync) {
               isRenderDataSet=true;
               isRenderDataInitialized=true;
               if (isDefaultInitialized && super.isLoadComplete()) {
                   dispatchUpdate(ModelUpdateInfo.LOAD_COMPLETE);    
               }
            }
        }
    }
    
    private void initRenderImage() {
        // The flag is set first and cleared only when a new image replaces the old one, so
        // listener, init and update run at most once per image.
        if (!isRenderDataInitialized) {
            isRenderDataInitialized=true;
            if (image!=null) {
                image.addModelListener(imageListener);
                image.init(getOrder());
                image.runUpdate();
            }
        }
    }
    
    public boolean isRenderDataInitialized() {
        return isRenderDataInitialized;
    }
    
    @Override
    public File getMedia() {
        // Null until render data is initialized, then the fetched file, or the inherited media
        // when there is no image or it has an error.
        return isRenderDataInitialized() ? 
                image!=null && !image.hasError() ?
                        image.getMedia() :
                        super.getMedia()
                :null;
    }
   
    @Override
    public void runUpdate() {
        super.runUpdate();
        if (image!=null) {
            image.runUpdate();
        }
    }
    
    @Override
    public void activateUpdate() {
        // The isUpdateActive guard keeps repeated calls from reaching the superclass and the image
        // twice.
        if (!isUpdateActive()) {
            super.activateUpdate();
            if (image!=null) {
                image.activateUpdate();
            }
        }
    }
    
    @Override
    public void activateUpdateIfExpired() {
        // This widget's own update and the render image are both checked for expiry.
        if (!isUpdateActive()) {
            super.activateUpdateIfExpired();
            if (image!=null) {
                image.activateUpdateIfExpired();
            }
        }
    }
    
    @Override
    public void deactivateUpdate() {
        // Only an active update is deactivated, so a second call does nothing.
        if (isUpdateActive())
        {
            super.deactivateUpdate();
            if (image!=null) {
                image.deactivateUpdate();
            }
        }
    }
    
    @Override
    public void terminate() {
        super.terminate();
        if (image!=null) {
            image.terminate();
        }
    }
    
    @Override
    synchronized
    public void resetFailedDownloads(){
        super.resetFailedDownloads();
        if (image!=null){
            image.resetFailedDownloads();
        }
    }
    
    @Override
    synchronized
    public boolean retryFailedDownloads() {
        boolean hasRetry=super.retryFailedDownloads();
        if (image!=null){
           // The image retry runs before the ||, so it still runs when the superclass already
           // returned true.
           hasRetry = image.retryFailedDownloads() || hasRetry;
        }
        return hasRetry;
    }

    @Override
    public boolean isCompletelyLoaded() {
        // False until render data is initialized; for example, a URL whose image failed on a
        // widget without a key stays false, while a null URL with no key is true.
        boolean isCompletelyLoaded=false;
        if (isRenderDataInitialized()){
            if (image!=null && !image.hasError()) {
                isCompletelyLoaded=image.isCompletelyLoaded();
            } else if (hasDefaultImage){
                isCompletelyLoaded=super.isCompletelyLoaded();
            } else {
                isCompletelyLoaded=url==null;
            }
        }
        return isCompletelyLoaded;
    }

    @Override
    public boolean isLoadingElementsFinished() {
        return isRenderDataInitialized() ? 
                image!=null && !image.hasError() ?
                image.isLoadingElementsFinished():
                hasDefaultImage ?
                    super.isLoadingElementsFinished():
                    true
                :false;
    }

    @Override
    public void getLoadingElements(List<ModelLoadInfo> loadingList) {
        // This widget is always listed, then either the image's elements or the inherited ones.
        loadingList.add(new ModelLoadInfo(this));
        if (isRenderDataInitialized()){
            if (image!=null && !image.hasError()){
                image.getLoadingElements(loadingList);
            } else {
                super.getLoadingElements(loadingList);
            }
        }
    }
    
    @Override
    public void markAccessed() {
        super.markAccessed();
        if (image!=null){
            image.markAccessed();
        }
    }
    
    @Override
    public void setRoot(RootWidgetModel root) {
        super.setRoot(root);
        if (image!=null){
            image.setRoot(root);
        }
    }

    public boolean hasDefaultImage() {
        return hasDefaultImage;
    }

    public CharSequence getUrl() {
        return url;
    }
    
    public String getImageCacheName(){
        return image != null ? image.getCacheName() : null;
    }

    public WebImage getRenderImage() {
        return image!=null?image:null;
    }
}
