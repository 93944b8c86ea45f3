/*
 * Builds and drives a loading overlay. A factory inflates the layout, centers it, makes it fill a
 * FrameLayout parent and styles its label. The bridge then rewrites that label with a queued
 * message or a progress figure.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evbetia.player.R;
import com.evbetia.player.ui.view.ILoadingView;
import com.evbetia.player.ui.view.IView;

class LoadingViewBridge extends ContainerViewBridge implements ILoadingView {

    protected LoadingViewBridge(ViewGroup containerView, TextView label) {
        super(containerView);
        this.labelView = label;
    }

    @SuppressLint("InflateParams")
    public static ILoadingView createLoadingView(IView contextView) {

        // Inflated with a null parent, so the layout params are set by hand below; the layout's
        // root must be a RelativeLayout holding a TextView with id tvLoading, or this method
        // throws.
        RelativeLayout loadingViewBox = (RelativeLayout) ((LayoutInflater) ((ViewBridge)contextView).getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loadingview, null);

        loadingViewBox.setGravity(android.view.Gravity.CENTER);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        loadingViewBox.setLayoutParams(layoutParams);

        TextView  labelView = (TextView) loadingViewBox.findViewById(R.id.tvLoading);

        labelView.setTextSize(16);
        labelView.setShadowLayer(0.5f, 1.0f, 1.0f, Color.DKGRAY);

        return new LoadingViewBridge(loadingViewBox, labelView);
    }

    TextView labelView;

    @Override
    public void setProgress(String displayName, int size, int loaded) {

        String loadUnit = "";
        float loadProgress = loaded;

        // A negative loaded count means queued. With a known size the figure is a percentage, e.g.
        // 50 of 200 gives 25.0%. With no size, counts over 1024 become Kb and counts over 1048576
        // become Mb, e.g. 2048 gives 2.0Kb, while 500 gives 500.0 with no unit.
        if (loadProgress >= 0) {
            if (size > 0) {
                loadUnit = "%";
                loadProgress = loadProgress * 100 / size;
            } else
            if (loadProgress > 1024) {
                if (loadProgress > 1024 * 1024) {
                    loadUnit = "Mb";
                    loadProgress = loadProgress / 1024 / 1024;
                } else {
                    loadUnit = "Kb";
                    loadProgress = loadProgress / 1024;
                }
            }

            // Formatted with one decimal in the default locale, so the decimal separator can be a
            // comma.
            labelView.setText("Loading " + displayName + " " + String.format("%.1f", loadProgress) + loadUnit);
            logDebug("presenter displaying progress " + loadProgress);

        } else {
            labelView.setText("Queued " + displayName);
        }
    }
}
