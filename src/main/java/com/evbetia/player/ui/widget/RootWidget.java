/*
 * Maps a model canvas of fixed width and height onto the pixel area of its host view. setSize
 * stores the host size and, once a model and view exist, setScale asks getContainerRect to fill
 * the shared screenRect, applies its scale and translate to the container view and passes the
 * scale to updateScale; updateLayout repeats this on each layout pass. The offsets and scales in
 * screenRect then drive the getRoot* accessors, setOverlayLayout and getCumulativeScale. It also
 * forwards play reports to the parent presenter and groups transition slaves by master id, so
 * onMasterSync can start a master and its slaves with one shared sync object.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.PlaylistPresenter;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.item.CompositeItemPresenter;
import com.evbetia.player.ui.transition.ITransitionMasterSlave;
import com.evbetia.player.ui.transition.ITransitionMasterSlaveSync;
import com.evbetia.player.ui.transition.TransitionMasterSlaveSync;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.ui.widget.base.ContainerWidget;
import com.evbetia.util.OsUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class RootWidget extends ContainerWidget<RootWidgetModel> implements ISizeable {

    CompositeItemPresenter parentPresenter;
    @SuppressWarnings("WeakerAccess")
	IContainerView parentView;
    IContainerView overlayView;
    ScaleAlignment scaleAlignH;
    ScaleAlignment scaleAlignV;
    /**
     * Full-screen layout cached by the first getFullScreenPixelRect(widget) call; nothing here
     * clears it, so later size changes don't reach it.
     */
    ScreenRect screenSizeRect;
    /**
     * Last positive host size accepted by setSize; both stay 0 until then, so a setScale that runs
     * earlier computes zero scales.
     */
    int containerWidth = 0;
    int containerHeight = 0;
    /**
     * Slave transitions keyed by their master id; reads and writes are guarded by this instance's
     * monitor.
     */
    HashMap<String, ArrayList<ITransitionMasterSlave>> masterToSlaves = new HashMap<>();
    /**
     * Scale and offsets from the last setScale. It starts as identity (scale 1, offsets 0), which
     * is also what getContainerRect yields when host and model sizes match.
     */
    ScreenRect screenRect = new ScreenRect();
	IAppContext appContext;
	public long measureCount = 0;
    public long layoutCount = 0;
	public long reqLayoutCount = 0;

	public RootWidget(CompositeItemPresenter parentPresenter, IContainerView parentView, IContainerView overlayView) {

		super();

		setRoot(this);
		this.parentPresenter = parentPresenter;
		this.parentView = parentView;
		this.overlayView = overlayView;
		this.appContext = AppContext.getInstance();
	}

	@Override
	protected void updateItemView(ModelUpdateInfo<? extends RootWidgetModel> updateInfo) {

        RootWidgetModel model = getModel ();

        if (model != null) {

            // Missing alignments fall back to FIT_CENTER; getContainerRect switches on these
            // fields, and a switch on a null enum throws NullPointerException.
            scaleAlignH = model.getScaleAlignH ();
            if (scaleAlignH == null)
                scaleAlignH = ScaleAlignment.FIT_CENTER;

            scaleAlignV = model.getScaleAlignV ();
            if (scaleAlignV == null)
                scaleAlignV = ScaleAlignment.FIT_CENTER;
        }

        super.updateItemView (updateInfo);
	}

	@Override
	public void destroy() {

		logDebug ("root destroy");

		super.destroy();
		
		parentPresenter = null;
		parentView = null;
		overlayView = null;
	}

    @Override
    public void stop() {

        logDebug ("root stop");

        super.stop();
    }

    @Override
	public void setSize(final int width, final int height) {

		final boolean sizeChanged = (containerWidth != width || containerHeight != height);

		// Non-positive sizes are ignored and the previous size is kept, so a host that is
		// collapsed or not yet measured leaves the scale alone.
		if (sizeChanged && width > 0 && height > 0) {

			containerWidth = width;
			containerHeight = height;

			// Without a model or view the size is only stored; the next updateLayout applies it
			// through setScale.
			if (getModel() != null && getPresenterView() != null) {
				setScale(true);
			}
		}
	}

	public CompositeItemPresenter getParentPresenter () { return parentPresenter; }
	public PlaylistPresenter getPlaylistPresenter () {

		return (parentPresenter != null) ? parentPresenter.getPlaylistPresenter ()  : null;
	}

	public ScreenPresenter getScreenPresenter () {

		final PlaylistPresenter playlist = getPlaylistPresenter();

		return (playlist != null) ? playlist.getScreenPresenter() : null;
	}

	public void reportPlay(String mediaKey, String widgetName, float width, float height, boolean aggregateClicks, String aggregateClicksName, long duration, int count, int clickCount) {

		// Example: a 480 x 270 widget on a 1920 x 1080 root reports 25 and 25. The casts truncate
		// toward zero, and a zero root dimension reports 0 instead of dividing.
		if(this.parentPresenter != null && getModel() != null) {

			// widget size as a percentage of the root size
			final int widthPercent = (getModel().getWidth() != 0) ? (int) (width * 100 / getModel().getWidth()) : 0;
			final int heightPercent = (getModel().getHeight() != 0) ? (int) (height * 100 / getModel().getHeight()) : 0;
			String aggregateClicksKey = "";

			// The key stays empty when clicks aren't aggregated; otherwise it carries the
			// aggregate name as name=value text.
			if (aggregateClicks) {
				aggregateClicksKey = "aggregateClicksName=" + aggregateClicksName;
			}

			parentPresenter.reportPlay(mediaKey, widgetName, widthPercent, heightPercent, aggregateClicksKey, duration, count, clickCount);
		}
	}

	public boolean isPlayReportEnabled () {

		return (this.parentPresenter != null) ? parentPresenter.isPlayReportEnabled() : false;
	}

    /**
     * Overlay container that TouchWidget fills with its views, which setOverlayLayout sizes and
     * places in host pixels.
     */
    public IContainerView getOverlay () { return overlayView; }

	@Override
	public boolean updateLayout(boolean parentLayoutChanged) {

        // Scale is refreshed before the base layout pass; parentLayoutChanged forces a recompute
        // even when host and model sizes match.
        setScale(parentLayoutChanged);

		return super.updateLayout(parentLayoutChanged);
	}

    public float getRootOffsetLeft () {

		return screenRect.rootOffsetLeft;
	}

	public float getRootOffsetTop () {

		return screenRect.rootOffsetTop;
	}

	public float getRootScaleX () {

		return screenRect.scaleX;
	}

	public float getRootScaleY () {

		return screenRect.scaleY;
	}

	/**
	 * The root's placement comes only from setScale, which positions the container view at
	 * rootTranslateLeft and rootTranslateTop.
	 */
	@Override
	protected void updatePosition() {
        // do nothing
	}

    /**
     * Recomputes only when the host size differs from the model size or update is true; with equal
     * sizes and no request, the current screenRect stays as it is.
     */
    private void setScale(boolean update) {

        IContainerView containerView = getPresenterView();

        if (getModel () != null && containerView != null) {

			RootWidgetModel model = getModel();

            if (containerWidth != model.width || containerHeight != model.height || update) {

				getContainerRect(containerWidth, containerHeight, model.width, model.height, model.keepAspectRatio, screenRect);

                containerView.setScale (screenRect.scaleX, screenRect.scaleY);
                containerView.setPosition(screenRect.rootTranslateLeft, screenRect.rootTranslateTop);

                updateScale (screenRect.scaleX, screenRect.scaleY);
            }
        }
    }

    /**
     * Fills screenRectOut with per-axis scales, the host-pixel offset of the scaled content's
     * top-left corner (rootOffset*) and the container view position (rootTranslate*). In every
     * branch, translate equals offset plus half the growth, (model * scale - model) / 2. Example:
     * host 1920 x 1200, model 1920 x 1080, aspect kept: scaleX is 1 and scaleY is 1.11; 1920 *
     * 1.11 is not below 1920, so the scaleX branch uses scale 1 on both axes and, when centred,
     * sets offsetTop and translateTop to 60.
     */
    private final void getContainerRect(int containerWidth, int containerHeight, float modelWidth, float modelHeight, boolean keepAspectRatio, ScreenRect screenRectOut) {

		float scaleX = containerWidth / modelWidth;
		float scaleY = containerHeight / modelHeight;

        if (keepAspectRatio) {

            // keep aspect ratio by using the smaller scale on both axes
            if (modelWidth * scaleY < containerWidth - 0.001) {
                // use scaleY
                scaleX = scaleY;

                // screen is wider than aspect ratio, use positioning params if available:
                screenRectOut.rootOffsetTop = 0;

                // reposition by removing extra scale value and add half of the screen edge to center on top
                screenRectOut.rootTranslateTop = (modelHeight * scaleY - modelHeight) / 2;

                // Horizontal bars: FIT_START pins content to the left edge, FIT_END to the right,
                // and any other value centres it.
                switch (scaleAlignH) {
                    case FIT_START:
                        screenRectOut.rootOffsetLeft = 0;
                        screenRectOut.rootTranslateLeft = (modelWidth * scaleX - modelWidth) / 2;
                        break;
                    case FIT_END:
                        screenRectOut.rootOffsetLeft = containerWidth - modelWidth * scaleX;
                        screenRectOut.rootTranslateLeft = containerWidth - (modelWidth * scaleX + modelWidth) / 2;
                        break;
                    default:
                        // center - will fit into screen mostly
                        screenRectOut.rootOffsetLeft = (containerWidth - modelWidth * scaleX) / 2;
                        screenRectOut.rootTranslateLeft = (containerWidth - modelWidth) / 2;
                        break;
                }

            }
            else {
                // use scaleX
                scaleY = scaleX;

                // screen is higher than aspect ratio, use positioning params if available:
                screenRectOut.rootOffsetLeft = 0;

                // reposition by removing extra scale value and add half of the screen edge to center on left
                screenRectOut.rootTranslateLeft = (modelWidth * scaleX - modelWidth) / 2;

                // Vertical bars: FIT_START pins content to the top, FIT_END to the bottom, and any
                // other value centres it.
                switch (scaleAlignV) {
                    case FIT_START:
                        screenRectOut.rootOffsetTop = 0;
                        screenRectOut.rootTranslateTop = (modelHeight * scaleY - modelHeight) / 2;
                        break;
                    case FIT_END:
                        screenRectOut.rootOffsetTop = containerHeight - modelHeight * scaleY;
                        screenRectOut.rootTranslateTop = containerHeight - (modelHeight * scaleY + modelHeight) / 2;
                        break;
                    default:
                        // center - will fit into screen mostly
                        screenRectOut.rootOffsetTop = (containerHeight - modelHeight * scaleY) / 2;
                        screenRectOut.rootTranslateTop = (containerHeight - modelHeight) / 2;
                        break;
                }
            }
        }
        else {

            // set common offset for both X and y if required
            screenRectOut.rootTranslateLeft = (modelWidth * scaleX - modelWidth) / 2;
            screenRectOut.rootTranslateTop = (modelHeight * scaleY - modelHeight) / 2;

            // Stretched content fills the host on both axes, so its top-left corner sits at 0, 0.
            screenRectOut.rootOffsetLeft = 0;
            screenRectOut.rootOffsetTop = 0;
        }

		screenRectOut.scaleX = scaleX;
		screenRectOut.scaleY = scaleY;
	}

	@Override
	protected void initViewLayout(IContainerView view) {

		// The view keeps the model's unscaled size; setScale applies the scaling to the host
		// separately.
		view.setDimensions(getModel().width, getModel().height);
	}

	@Override
	protected boolean isClipChildren() {

		// Children are always clipped except on Android, where the base class decides.
		return !OsUtil.isAndroid() || super.isClipChildren();
    }

	protected Rect getScreenPixelRect() {

    	// The full-screen pixel area comes from the parent presenter, or from the platform for
    	// this view when there is no parent.
    	return (getParentPresenter() != null)
                ? getParentPresenter().getFullScreenPixelRect()
                : Platform.UI.getFullScreenPixelRect(getView());
    }

    /**
     * Computes a fresh layout for the full-screen area without touching screenRect or the stored
     * host size. With keepAspectRatio it reads scaleAlignH and scaleAlignV, so updateItemView must
     * have set them.
     */
    public ScreenRect getFullScreenPixelRect() {

    	final Rect containerRect = getScreenPixelRect();
    	final RootWidgetModel model = getModel();
    	final ScreenRect screenRectOut = new ScreenRect();

    	getContainerRect(containerRect.width(), containerRect.height(), model.width, model.height, model.keepAspectRatio, screenRectOut);

		return screenRectOut;
	}

	/**
	 * Maps a widget's model rectangle to full-screen pixels from the cached layout, rounding each
	 * edge separately. Example: offsetLeft 0, scaleX 0.5, model left 100 and width 200 give left
	 * 50 and right 150.
	 */
	public Rect getFullScreenPixelRect(IWidget<?> widget) {

	    if (screenSizeRect == null) {
            screenSizeRect = getFullScreenPixelRect ();
        }

        WidgetModel<?> widgetModel = (WidgetModel<?>) widget.getModel();

        final float left = screenSizeRect.rootOffsetLeft + widgetModel.left * screenSizeRect.scaleX;
        final float top = screenSizeRect.rootOffsetTop + widgetModel.top * screenSizeRect.scaleY;

        return new Rect (
                Math.round(left),
                Math.round(top),
                Math.round (widgetModel.width * screenSizeRect.scaleX + left),
                Math.round (widgetModel.height * screenSizeRect.scaleY + top)
        );
    }

	/**
	 * Slaves with no master id are ignored; a slave registered twice is kept twice and started
	 * twice.
	 */
	public synchronized void registerAsSlave (ITransitionMasterSlave slave) {

		if (slave != null && StringUtils.isNotBlank(slave.getMasterId())) {

			if (!masterToSlaves.containsKey(slave.getMasterId())) {
				masterToSlaves.put(slave.getMasterId(), new ArrayList<>());
			}

			ArrayList<ITransitionMasterSlave> slaves = masterToSlaves.get(slave.getMasterId());

			slaves.add(slave);
		}
	}
	
	/**
	 * Starts the master's transition and then each registered slave's, all with one shared
	 * TransitionMasterSlaveSync. Does nothing when the master has no id or no slaves are
	 * registered.
	 */
	public void onMasterSync (ITransitionMasterSlave master, boolean isPrevious) {

		final String masterId = master.getModelId();

		if (StringUtils.isNotBlank(masterId)) {

			final ArrayList<ITransitionMasterSlave> slaves;

			synchronized (this) {
				// The slave list is copied under the lock, so registrations made during the
				// transitions don't touch the list being iterated.
				slaves = masterToSlaves.containsKey(masterId) ? new ArrayList<>(masterToSlaves.get(masterId)) : null;
			}

			if (slaves != null) {

				// Interned strings are shared across the JVM, so calls for the same master id are
				// serialised even across RootWidget instances.
				synchronized (masterId.intern()) {

					final ITransitionMasterSlaveSync options = new TransitionMasterSlaveSync(master, slaves);

					master.startTransition(options, isPrevious);

					for (final ITransitionMasterSlave slave : slaves) {
						slave.startTransition(options, isPrevious);
					}
				}
			}
		}
	}

	public void setOverlayLayout(IView view, WidgetModel<?> widget) {

        // Uses the layout from the last setScale. Overlay views get an already-scaled size and a
        // host-pixel position built from rootOffset* rather than rootTranslate*.
        final float rootOffsetLeft = screenRect.rootOffsetLeft;
        final float rootOffsetTop = screenRect.rootOffsetTop;
        final float scaleX = screenRect.scaleX;
        final float scaleY = screenRect.scaleY;

        view.setDimensions (
                widget.width * scaleX,
                widget.height * scaleY
        );

        // localToRoot gives the widget's origin in root model coordinates. Example: origin 100,
        // 50, scale 0.5 on both axes, offsetLeft 0 and offsetTop 60 give position 50, 85.
        final PointF pos = widget.localToRoot(new PointF(0, 0));

        view.setPosition(
                rootOffsetLeft + pos.x * scaleX,
                rootOffsetTop + pos.y * scaleY
        );
    }

	public PointF getCumulativeScale() {

        // Returns a new PointF on each call, holding the root's current scales.
        return new PointF(screenRect.scaleX, screenRect.scaleY);
    }

	/**
	 * Mutable result holder for getContainerRect; one instance backs screenRect, and each caller
	 * of getFullScreenPixelRect() gets its own.
	 */
	static class ScreenRect {

		public float rootOffsetLeft = 0;
        public float rootOffsetTop = 0;
        public float rootTranslateLeft = 0;
        public float rootTranslateTop = 0;
        public float scaleX = 1;
        public float scaleY = 1;
    }
}
