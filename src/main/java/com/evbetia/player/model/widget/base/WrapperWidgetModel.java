/*
 * Adds an ordered list of child model elements to a widget and carries each lifecycle step down to
 * them after its own. Init, preload, run, activate, deactivate, terminate and markAccessed are
 * forwarded this way. Activation and deactivation are guarded by isUpdateActive, so repeated calls
 * do not reach the children twice. Load completion combines the widget's own state with every
 * child's, and the answer is cached until a download retry clears it. Cloning copies each child so
 * the copy shares no children with the original.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.IUpdateHandler;

import java.util.ArrayList;
import java.util.List;

public abstract class WrapperWidgetModel<Model extends WrapperWidgetModel<Model>> extends WidgetModel<Model> {

    @Expose public List<ModelElement<?>> children = new ArrayList<ModelElement<?>>();

    /**
     * Tracks failed downloads across the children for reset, retry and completeness checks.
     */
    IUpdateHandler.ListDownloadRetry childrenRetry = new IUpdateHandler.ListDownloadRetry();

    public List<ModelElement<?>> getChildren() {
        return children;
    }

    public <ParamType> void traverseChildren(IChildrenVisitor<ParamType> visitor, ParamType param) {
        for (ModelElement<?> child : getChildren()) {
            visitor.visit(child, param);
        }
    }

	@Override
    public void init(int order) {
        // Guarded so a second init call neither re-runs super.init nor re-inits the children.
        if (!isInitialized()) {
            super.init(order);
            for (ModelElement<?> child : getChildren()) {
                try {
                    child.init(order);
                } catch(Exception ex) {
                    logError("failed to initialize child widget", ex);
                    String message = ex.getMessage();
                    // When the exception has no usable message, its toString is used, for example
                    // the exception class name.
                    if (message==null || message.isEmpty() || "null".equals(message)) {
                        message = ""+ex;
                    }
                    child.setErrorText("Error: " +message);
                }
            }
        }
    }

	@Override    
    public void preload(int order) {
        super.preload(order);
        setRoot(getRoot());
        for (ModelElement<?> child : getChildren()) {
            child.preload(order);
        }
    }

	@Override
	public void runUpdate() {
		super.runUpdate();
		for (ModelElement<?> child : getChildren()) {
			child.runUpdate();
		}
	}

	@Override
    public void activateUpdate() {
        // Only when inactive, so the children are not activated twice.
        if (!isUpdateActive()) {
            super.activateUpdate();
            for (ModelElement<?> child : getChildren()) {
                child.activateUpdate();
            }
        }
    }

    @Override
    public void activateUpdateIfExpired() {
        if (!isUpdateActive()) {
            super.activateUpdateIfExpired();
            for (ModelElement<?> child : getChildren()) {
                child.activateUpdateIfExpired();
            }
        }
    }


    @Override
    public void deactivateUpdate() {
        // Only when active, mirroring activateUpdate.
        if (isUpdateActive()) {
            super.deactivateUpdate();
            for (ModelElement<?> child : getChildren()) {
                child.deactivateUpdate();
            }
        }
    }
	
	@Override
	public void terminate() {
		super.terminate();
        for (ModelElement<?> child : getChildren()) {
			child.terminate();
		}
	}

    @Override
    public synchronized void resetFailedDownloads() {
        childrenRetry.resetFailedDownloads(getChildren());
    }

    @Override
    public synchronized boolean retryFailedDownloads() {
        if (childrenRetry.retryFailedDownloads(getChildren())) {
            // Clears the cached result so isLoadingElementsFinished polls the children again after
            // a retry.
            isLoadingChildrenFinished = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean isCompletelyLoaded() {
        return super.isCompletelyLoaded() && childrenRetry.isLoadChildrenComplete(getChildren());
    }

    @Override
    public boolean isLoadingElementsFinished() {
        // An error counts as finished, and the widget's own incomplete load answers false before
        // any child is checked.
        if (hasError()) {
            return true;
        } else if (!isLoadComplete()) {
            return false;
        }
        if (!isLoadingChildrenFinished) {
            // Stops at the first unfinished child. Only a full pass sets the flag, after which the
            // children are not polled again until a retry.
            boolean complete = true;
            for (ModelElement<?> child : getChildren()) {
                if (!child.isLoadingElementsFinished()) {
                    complete = false;
                    break;
                }
            }
            isLoadingChildrenFinished = complete;
        }
        return isLoadingChildrenFinished;
    }

    @Override
    public void getLoadingElements(List<ModelLoadInfo> loadingList) {
        super.getLoadingElements(loadingList);
        for (ModelElement<?> child : getChildren()) {
            child.getLoadingElements(loadingList);
        }
    }

	@Override
    public void markAccessed() {
		super.markAccessed();
        for (ModelElement<?> child : getChildren()) {
			child.markAccessed();
		}
    }

    @Override
    public Object clone() {
        @SuppressWarnings("unchecked") WrapperWidgetModel<?> copy = (WrapperWidgetModel<?>)super.clone();
        // super.clone leaves the children list shared, so it is replaced by a list of cloned
        // children.
        copy.children = cloneChildren(); //clone children
        return copy;
    }

    public List<ModelElement<?>> cloneChildren() {
        List<ModelElement<?>> children = getChildren();
        List<ModelElement<?>> copyChildren = new ArrayList<ModelElement<?>>(children.size());
        for (ModelElement<?> child : children) {
            copyChildren.add((ModelElement<?>) child.clone());
        }
        return copyChildren;
    }

    @Override
    public void getDownloadStatus(DownloadStatusSnapshot downloadStatusSnapshot) {
        if (children!=null && !children.isEmpty()) {
            for (ModelElement<?> child : children) {
                child.getDownloadStatus(downloadStatusSnapshot);
            }
        }
    }

    /**
     * Terminates each child before clearing the list, so the removed children stop their updates.
     */
    public void removeChildren() {
        if (children!=null && !children.isEmpty()) {
            for (ModelElement<?> child : children) {
                child.terminate();
            }
        }
        if (children!=null) {
            children.clear();
        }
    }

    public interface IChildrenVisitor<ParamType> {
        void visit(ModelElement<?> child, ParamType param);
    }
}
