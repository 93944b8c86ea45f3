/*
 * Implements a widget that owns a list of child widgets and forwards each lifecycle step to them
 * after handling itself, walking the children in list order for init, preload, updates,
 * termination, access marking and root assignment. Loading progress combines its own state with
 * the children's, caching a finished result until retrying failed downloads clears it. Cloning
 * copies the child list by cloning each child, while skip reasons and download status are gathered
 * from the children.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.widget.RootWidgetModel;

import java.util.ArrayList;
import java.util.List;

public abstract class ContainerWidgetModel<Model extends ContainerWidgetModel<Model>> extends WidgetModel<Model> {
	public interface IChildrenVisitor<ParamType> {
		public void visit(WidgetModel<?> child, ParamType param);
	}

	/**
	 * Holds the retry state for the children's downloads, shared by resetFailedDownloads,
	 * retryFailedDownloads and isCompletelyLoaded.
	 */
	IUpdateHandler.ListDownloadRetry childrenRetry = new IUpdateHandler.ListDownloadRetry();

    @Expose
	public List<WidgetModel<?>> children = new ArrayList<WidgetModel<?>>();
	
	public List<WidgetModel<?>> getChildren(){
		return children;
	}
	
	public <ParamType> void traverseChildren(IChildrenVisitor<ParamType> visitor, ParamType param){
		for(WidgetModel<?> widget : getChildren()){
			visitor.visit(widget, param);
		}
	}
	
	@Override
	public void init(int order){
		// Children are initialized only on the container's first init, after its own; a child that
		// throws gets error text instead of stopping the loop, so its siblings still initialize.
		if(!isInitialized()){
			super.init(order);
			for(WidgetModel<?> childWidget : getChildren()){
				try {
					childWidget.init(order);
				} catch (Exception ex){
					logError("failed to initialize child widget", ex);
					String message = ex.getMessage();
					// Some exceptions carry no usable message, so toString is used to put at least
					// the exception class into the error text.
					if(message == null || message.isEmpty() || "null".equals(message)){
						message = ex + "";
					}
					childWidget.setErrorText("Error: " + message);
				}
			}
		}
	}
	
	@Override
	public void preload(int order){
		super.preload(order);
		
		// Re-applies the current root to every child and sets this container as each child's
		// parent before the children preload.
		setRoot(getRoot());

		for (WidgetModel<?> childWidget : getChildren()) {
		    childWidget.preload(order);
        }
	}

	@Override
	public void runUpdate(){
		super.runUpdate();
		for (WidgetModel<?> childWidget : getChildren()) {
			childWidget.runUpdate();
        }
	}

	@Override
	public void activateUpdate(){
	    // The container's own active flag gates the subtree: if it is already active, the children
	    // are not activated again, and deactivation mirrors this.
	    if (!isUpdateActive()){
	        super.activateUpdate();
		    for (WidgetModel<?> childWidget : getChildren()) {
			    childWidget.activateUpdate();
	        }
    	}
	}

	@Override
	public void activateUpdateIfExpired(){
	    if (!isUpdateActive()){
	        super.activateUpdateIfExpired();
		    for (WidgetModel<?> childWidget : getChildren()) {
			    childWidget.activateUpdateIfExpired();
	        }
    	}
	}

	@Override
	public void deactivateUpdate(){
	    if (isUpdateActive()){
    		super.deactivateUpdate();
		    for (WidgetModel<?> childWidget : getChildren()) {
			    childWidget.deactivateUpdate();
    	    }
	    }    		
	}	
	
	@Override
	public void terminate() {
		super.terminate();
		for (WidgetModel<?> childWidget : getChildren()) {
			childWidget.terminate();
    	}
	}

	@Override
	public synchronized void resetFailedDownloads(){
		childrenRetry.resetFailedDownloads(getChildren());
	}
	
	@Override
	public synchronized boolean retryFailedDownloads(){
		boolean result = false;
		if(childrenRetry.retryFailedDownloads(getChildren())){
			result = true;
			// Clears the cached finished flag so the next isLoadingElementsFinished call walks the
			// children again.
			isLoadingChildrenFinished = false;
		}
		return result;
	}
	
	@Override
	public boolean isCompletelyLoaded(){
		return super.isCompletelyLoaded() && childrenRetry.isLoadChildrenComplete(getChildren());
	}
	
	@Override
	public boolean isLoadingElementsFinished(){
		boolean result = false;
		// Checks in order: an error counts as finished, then own loading must be complete, then a
		// cached true is reused; otherwise every child is asked and the answer stored, so a false
		// result is recomputed on each call until it turns true.
		if(hasError()){
			result = true;
		} else if (!isLoadComplete()){
			result = false;
		} else if(isLoadingChildrenFinished){
			result = true;
		} else {
			boolean resultTmp = true;
			for(WidgetModel<?> widget : getChildren()){
				if(!widget.isLoadingElementsFinished()){
					resultTmp = false;
					break;
				}
			}
			isLoadingChildrenFinished = resultTmp;
			result = resultTmp;
		}
		return result;
	}
	
	@Override
	public void getLoadingElements(List<ModelLoadInfo> list){
		super.getLoadingElements(list);
		for(WidgetModel<?> widget : getChildren()){
			widget.getLoadingElements(list);
		}
	}
	
	@Override
	public void markAccessed(){
		super.markAccessed();
		for(WidgetModel<?> widget : getChildren()){
			widget.markAccessed();
		}
	}
	
	@Override
	public void setRoot(RootWidgetModel root){
		super.setRoot(root);
		for(WidgetModel<?> widget : getChildren()){
			widget.setRoot(root);
			widget.setParent(this);
		}
	}
	
	@Override
	public Object clone(){
		ContainerWidgetModel<?> result = (ContainerWidgetModel<?>)super.clone();
		// Replaces the child list with per-child clones so the copy and this container never hold
		// the same child objects.
		result.children = cloneChildren();
		return result;
	}

	public List<WidgetModel<?>> cloneChildren(){
		final List<WidgetModel<?>> children = getChildren();
		final List<WidgetModel<?>> copyChildren = new ArrayList<WidgetModel<?>>(children.size());
		for(WidgetModel<?> child : children){
			copyChildren.add((WidgetModel<?>)child.clone());
		}
		return copyChildren;
	}

	@Override
	public void getDownloadStatus(DownloadStatusSnapshot downloadStatusSnapshot){
		// Only the children report download status; the container's own status is not passed on to
		// super.
		if(children != null && !children.isEmpty()) {
			for (WidgetModel<?> child : children) {
				child.getDownloadStatus(downloadStatusSnapshot);
			}
		}
	}

	@Override
	public String getCreativeSkipReason() {
		String result = super.getCreativeSkipReason();
		// The container's own reason wins; otherwise the first child, in list order, with a
		// non-null reason supplies it.
		if(result == null && children != null) {
			for (WidgetModel<?> child : children) {
				result = child.getCreativeSkipReason();
				if (result != null){
					break;
				}
			}
		}
		return result;
	}

}
