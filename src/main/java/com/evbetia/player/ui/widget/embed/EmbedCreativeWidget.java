/*
 * Shows an embedded composite item inside this widget by building a separate RootWidget over the
 * item's content object and adding it to the inherited child list, so WrapperWidget forwards calls
 * to it. createChildren builds the embedded root with its own overlay frame, hangs that frame on
 * the parent root's overlay when one exists, and starts the root if this widget is already
 * running. updateScale asks the parent root to lay out the embedded overlay over this widget's
 * model before scaling children. EmbedRootWidget combines its own scale and offset with the parent
 * root's scale when laying out overlays and reporting cumulative scale.
 */
package com.evbetia.player.ui.widget.embed;

import com.evbetia.player.model.item.CompositeItem;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.embed.EmbedCreativeWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.item.CompositeItemPresenter;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.RootWidget;
import com.evbetia.player.ui.widget.base.IWidgetChild;
import com.evbetia.player.ui.widget.base.IWidgetContainer;
import com.evbetia.player.ui.widget.base.WrapperWidget;

/**
 * Wrapper widget that shows an embedded creative under its own root widget.
 */
public class EmbedCreativeWidget  extends  WrapperWidget<EmbedCreativeWidgetModel>
        implements IWidgetChild {

    /**
     * Null until createChildren builds a root; a non-null value marks a later build as a content
     * update.
     */
    RootWidget embedRoot;

    @Override
    protected boolean childrenListChanged(EmbedCreativeWidgetModel itemModel, EmbedCreativeWidgetModel oldItem) {
        CompositeItem model = itemModel.getEmbeddedItem();
        // Rebuild for a different model instance, or when the existing embedded root shows a
        // content object other than the model's current one.
        return itemModel != oldItem ||
                embedRoot != null && model != null &&
                        embedRoot.getModel() != model.playerContent.contentObject;
    }

    @Override
    protected void createChildren() {
        CompositeItem item = getModel().getEmbeddedItem();

        final IWidgetContainer parent = getParent();
        // Without a parent or an item carrying a content object nothing is built and the widget
        // has no children.
        if (parent != null && item != null &&
                item.playerContent != null &&
                item.playerContent.contentObject != null) {

            if (embedRoot != null) {
                // The notice is shown only when a root already existed, meaning the content is
                // being replaced.
                showNotificationIfEnabled(getModel().getDisplayName() + " has updated ");
            }

            final IContainerView overlayFrame = Platform.UI.createContainerView(getPresenterView());
            overlayFrame.setDimensions(-1.0F, -1.0F);
            getPresenterView().setClipChildren(true);
            embedRoot = new EmbedRootWidget(null, getPresenterView(), overlayFrame, item.collectStatistics);

            // The casts truncate the model size, e.g. a width of 320.7 becomes 320.
            embedRoot.setSize((int) getModel().getWidth(), (int) getModel().getHeight());

            // return embedded root view for external layout
            addViewWithMargins(embedRoot.createView(getPresenterView(), item.playerContent.contentObject));

            // Added through the live list so that start, stop, layout, scale and transitions reach
            // the embedded root.
            this.getChildren().add(embedRoot);

            if (parent != null && parent.getRoot() != null && parent.getRoot().getOverlay() != null) {
                // add overlay to parent root overlay
                parent.getRoot().getOverlay().addView(overlayFrame);
            }

            if (isStarted()) {
                embedRoot.start();
            }
        }
    }

    @Override
    public void updateScale(float rootScaleX, float rootScaleY) {
        if ( embedRoot != null &&
                getParent() != null && getParent().getRoot() != null) {
            // this widget is changed - update overlay size
            IContainerView overlay = embedRoot.getOverlay();
            // Uses the parent root, not the embedded one, to fit the embedded overlay to this
            // widget's model.
            getParent().getRoot().setOverlayLayout(overlay, getModel());
        }
        super.updateScale(rootScaleX, rootScaleY);
    }

    class EmbedRootWidget extends RootWidget {
        boolean statEnabled = false;

        public EmbedRootWidget(CompositeItemPresenter itemPresenter, IContainerView presenterView,
                               IContainerView overlay, boolean statEnabled) {
            super(itemPresenter, presenterView, overlay);
            this.statEnabled = statEnabled;
        }

        @Override
        public void reportPlay(String mediaKey, String widgetName, float width, float height, boolean aggregateClicks, String aggregateClicksName, long duration, int count, int clickCount) {
            if (statEnabled) {
            }
        }

        @Override
        public void setOverlayLayout(IView container, WidgetModel<?> itemModel) {
            RootWidget parentRoot = EmbedCreativeWidget.this.getParent().getRoot();
            // Cancel out superclass's root overlay size / location. We want overlay to match widget size.
            float superRootOffsetLeft = super.getRootOffsetLeft();
            float superRootOffsetTop = super.getRootOffsetTop();
            float superRootScaleX = super.getRootScaleX();
            float superRootScaleY = super.getRootScaleY();

            // set overlay scale according to the parent config
            container.setDimensions(itemModel.width * superRootScaleX * parentRoot.getRootScaleX(),
                    itemModel.height * superRootScaleY * parentRoot.getRootScaleY());
            // Size and position both scale by the embedded root's scale times the parent root's
            // scale, e.g. width 100 with own scale 0.5 and parent scale 2 gives 100; the scaled
            // origin is then shifted by the embedded root's own offset.
            PointF widgetPosition = itemModel.localToRoot(new PointF(0f, 0f));
            float rootOffsetLeft = widgetPosition.x * superRootScaleX * parentRoot.getRootScaleX() + superRootOffsetLeft;
            float rootOffsetTop = widgetPosition.y * superRootScaleY * parentRoot.getRootScaleY() + superRootOffsetTop;
            container.setPosition(rootOffsetLeft, rootOffsetTop);
        }

        @Override
        public PointF getCumulativeScale() {
            RootWidget parentRoot;
            // Multiplies the parent root's cumulative scale by this root's own scale, e.g. parent
            // 2 and own 0.5 give 1; without a parent or parent root the superclass value is used.
            if (EmbedCreativeWidget.this.getParent() != null && (parentRoot = EmbedCreativeWidget.this.getParent().getRoot()) != null) {
                PointF scale = parentRoot.getCumulativeScale();
                scale.set(scale.x * super.getRootScaleX(), scale.y * super.getRootScaleY());
                return scale;
            } else {
                return super.getCumulativeScale();
            }
        }
    }
}
