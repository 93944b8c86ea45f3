package com.evbetia.player.platform.impl.ui.bridge;

import android.widget.LinearLayout;

import com.evbetia.player.ui.view.IBoxView;
import com.evbetia.player.ui.view.IView;

/**
 * Box container backed by a LinearLayout whose orientation is fixed by the factory that builds it.
 */
class BoxViewBridge extends ContainerViewBridge implements IBoxView {

    protected BoxViewBridge(LinearLayout box) {

        super(box);
    }

    @Override
    public void setAlign(Alignment align) {

        ((LinearLayout)getView()).setGravity(alignToGravity(align));
    }

    @Override
    public void setSpaceFill(IView child) {
    }


}
