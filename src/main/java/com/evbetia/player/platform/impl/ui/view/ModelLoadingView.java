/*
 * Shows load progress for a list of model elements as a full-screen overlay. The constructor
 * inflates the layout and looks up one heading and two rows, each with a label, progress text and
 * bar. Callers reach it through the IModelLoadingView bridge, which forwards each new list to
 * setLoadingList. Each call rebuilds the heading and rows from the given list alone, so nothing
 * but the shown views carries over between calls.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evbetia.player.R;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.platform.impl.ui.bridge.ContainerViewBridge;
import com.evbetia.player.ui.view.IModelLoadingView;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen overlay built from the loading layout. The heading counts the model elements that
 * are not loaded yet, and two rows show the first two of them with label, progress text and
 * progress bar.
 */
public class ModelLoadingView extends FrameLayout {

    private final TextView headingView;
    /**
     * Three parallel arrays indexed by row. They must all have the same length, since
     * setLoadingList loops to entryLabels.length and uses that index into the other two.
     */
    private final ProgressBar[] entryBars;
    private final TextView[] entryLabels;
    private final TextView[] entryProgressLabels;
    private final ModelLoadingViewBridge bridge;

    public ModelLoadingView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.loadingview, this, true);
        // Set on the view itself, so a parent that adds it without params of its own still makes
        // it fill the parent.
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        headingView = (TextView) findViewById(R.id.tvLoading);
        headingView.setTextSize(16);
        headingView.setShadowLayer(0.5f, 1.0f, 1.0f, Color.DKGRAY);
        entryBars = new ProgressBar[]{(ProgressBar) findViewById(R.id.pbEntry1Loading), (ProgressBar) findViewById(R.id.pbEntry2Loading)};
        entryLabels = new TextView[]{(TextView) findViewById(R.id.tvLoadingEntry1Label), (TextView) findViewById(R.id.tvLoadingEntry2Label)};
        entryProgressLabels = new TextView[]{(TextView) findViewById(R.id.tvLoadingEntry1ProgressLabel), (TextView) findViewById(R.id.tvLoadingEntry2ProgressLabel)};
        // Created last, once every view field is set, and handed out by getModelLoadingViewBridge;
        // it keeps a reference back to this view.
        bridge = new ModelLoadingViewBridge(this);
    }

    public IModelLoadingView getModelLoadingViewBridge() {
        return bridge;
    }

    /**
     * Completed elements are left out. Rows without an element are hidden.
     */
    public void setLoadingList(List<ModelLoadInfo> loadingList) {
        // Keeps the input order, so the rows show the first two pending entries as listed; e.g.
        // four entries where only the first is COMPLETE give a count of 3, with rows for the
        // second and third.
        List<ModelLoadInfo> pending = new ArrayList<>();
        for (ModelLoadInfo info : loadingList) {
            if (info.getStatus() != ModelLoadInfo.ModelLoadStatus.COMPLETE) {
                pending.add(info);
            }
        }
        int count = pending.size();
        // A count of 1 takes the singular; 0 gives "Loading 0 elements" with both rows hidden
        // below.
        headingView.setText("Loading " + count + (count == 1 ? " element" : " elements"));

        for (int i = 0; i < entryLabels.length; i++) {
            // Rows past the pending count get null and are set to GONE so they take no space;
            // loadingList itself must not be null.
            ModelLoadInfo info = i < count ? pending.get(i) : null;
            int visibility = info != null ? View.VISIBLE : View.GONE;
            entryLabels[i].setVisibility(visibility);
            entryProgressLabels[i].setVisibility(visibility);
            entryBars[i].setVisibility(visibility);
            if (info != null) {
                entryLabels[i].setText(info.getLabel());
                entryProgressLabels[i].setText(info.getProgressLabel());
                updateProgressBar(entryBars[i], info);
            }
        }
    }

    /**
     * Without a known size the bar is indeterminate.
     */
    private static void updateProgressBar(ProgressBar bar, ModelLoadInfo info) {
        // A total of 0 or less, or a negative progress, counts as unknown; e.g. total 200 and
        // progress 50 set max 200 and a quarter-filled bar.
        boolean known = info.getTotal() > 0 && info.getProgress() >= 0;
        bar.setIndeterminate(!known);
        if (known) {
            bar.setMax(info.getTotal());
            bar.setProgress(info.getProgress());
        }
    }

    /**
     * Exposes this view as IModelLoadingView; it only forwards, so calls must come on the thread
     * allowed to touch the views.
     */
    static class ModelLoadingViewBridge extends ContainerViewBridge implements IModelLoadingView {
        final ModelLoadingView loadingView;

        ModelLoadingViewBridge(ModelLoadingView view) {
            super(view);
            this.loadingView = view;
        }

        @Override
        public void setLoadingList(List<ModelLoadInfo> loadingList) {
            loadingView.setLoadingList(loadingList);
        }
    }
}
