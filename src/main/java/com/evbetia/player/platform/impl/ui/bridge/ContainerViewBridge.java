/*
 * Bridges an Android ViewGroup to the container-view interface and keeps a list of child bridges
 * in step with the ViewGroup's own children. Each add and remove changes the ViewGroup first and
 * then the list at the same position. Counts and lookups by index read the ViewGroup and map a
 * child view back to its bridge through the view's tag.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import android.view.View;
import android.view.ViewGroup;

import com.evbetia.player.platform.impl.ui.view.ContainerView;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;

import java.util.ArrayList;
import java.util.List;

public class ContainerViewBridge extends RegionViewBridge implements IContainerView {

    /**
     * Matches the ViewGroup's children index for index only while every change goes through this
     * bridge; views added straight to the ViewGroup leave it out of step.
     */
    List<IView> children = new ArrayList<>();
    ViewGroup containerView;

    public ContainerViewBridge(ViewGroup containerView) {

        super(containerView);
        this.containerView = containerView;
    }

    @Override
    public void addView(IView child) {

        containerView.addView(((ViewBridge)child).getView());
        children.add(child);
    }

    @Override
    public void addView(IView child, int index) {

        containerView.addView(((ViewBridge)child).getView(), index);
        children.add(index, child);
    }

    @Override
    public int getChildCount() {

        return containerView.getChildCount();
    }

    @Override
    public IView getChildAt(int index) {
        // Returns the bridge stored in the child view's tag. A view without one is logged and
        // wrapped in a fresh ViewBridge, so repeated calls return different objects for it, and an
        // index with no child returns null.
        View view = containerView.getChildAt(index);
        if (view != null) {
            Object bridgeObj = view.getTag();
            if (bridgeObj instanceof ViewBridge) {
                return (ViewBridge)bridgeObj;
            }
            else {
                logError("view has no attached bridge in the tag");
                return new ViewBridge(view);
            }
        }
        else {
            return null;
        }
    }

    @Override
    public void removeAllViews() {
        containerView.removeAllViews();
        children.clear();
    }

    @Override
    public void removeView(IView child) {

        if (child != null) {
            containerView.removeView(((ViewBridge) child).getView());
            children.remove(child);
        }
        else {
            logWarning("removeView child is null", new Exception("stacktrace"));
        }
    }

    @Override
    public void removeViewAt(int index) {
        containerView.removeViewAt(index);
        // The int overload of List.remove drops the entry at that index, matching the ViewGroup
        // removal above.
        children.remove(index);
    }

    public ViewGroup getViewGroup() {

        return containerView;
    }

    @Override
    public void setClipChildren(boolean clip) {

        containerView.setClipChildren(clip);
    }

    @Override
    public void setPadding(float left, float top, float right, float bottom) {

        containerView.setPadding(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
    }

    @Override
    public void suspendLayout(boolean suspend) {

        // Only ContainerView supports suspending layout; for other ViewGroups the call only logs a
        // warning when suspending with debug logging on.
        if (containerView instanceof ContainerView) {
            ((ContainerView)containerView).suspendLayout(suspend);
        }
        else {
            if (suspend && isLogDebug()) {
                logWarning("suspendLayout(false) has no effect on "+containerView);
            }
        }
    }
}
