/*
 * Adapts a LinearLayout to the box-view interface: PlatformUIImpl builds one for each vertical or
 * horizontal box. The bridge then sets gravity for alignment and gives chosen children the
 * leftover space along the box's orientation.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import android.widget.LinearLayout;

import com.evbetia.player.ui.view.IBoxView;
import com.evbetia.player.ui.view.IView;

class BoxViewBridge extends ContainerViewBridge implements IBoxView {

    protected BoxViewBridge(LinearLayout box) {

        super(box);
    }

    @Override
    public void setAlign(Alignment align) {

        ((LinearLayout)getView()).setGravity(alignToGravity(align));
    }

    /**
     * Replaces the child's layout params with size 0 and weight 1 on the main axis and
     * MATCH_PARENT across it, so LinearLayout hands this child the space the other children leave.
     */
    @Override
    public void setSpaceFill(IView child) {
        // the child takes the free space of the box
        boolean horizontal = ((LinearLayout)getView()).getOrientation() == LinearLayout.HORIZONTAL;
        ((ViewBridge)child).getView().setLayoutParams(new LinearLayout.LayoutParams(horizontal ? 0 : LinearLayout.LayoutParams.MATCH_PARENT,
                horizontal ? LinearLayout.LayoutParams.MATCH_PARENT : 0, 1));
    }


}
