/*
 * Implements the platform UI factory for Android. Each create method takes a context view, gets
 * its Android Context, builds a native view and returns that view's bridge, so callers only see
 * the UI interfaces. Besides the view factories, the class shows toasts on the UI thread, measures
 * the full screen, builds and frees slideshow item backgrounds, and puts transition backgrounds
 * behind item views. Every IView passed in is expected to be a ViewBridge; other implementations
 * fail at the casts.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
import com.evbetia.player.platform.IPlatformUI;
import com.evbetia.player.platform.PlatformImpl;
import com.evbetia.player.platform.impl.ui.PresenterTransition;
import com.evbetia.player.platform.impl.ui.view.ContainerView;
import com.evbetia.player.platform.impl.ui.view.FileImageView;
import com.evbetia.player.platform.impl.ui.view.ModelLoadingView;
import com.evbetia.player.platform.impl.ui.view.RollingTextOldPresenter;
import com.evbetia.player.platform.impl.ui.view.RollingTextPresenter;
import com.evbetia.player.platform.impl.ui.view.WebVideoPageView;
import com.evbetia.player.platform.impl.ui.view.WebpageView;
import com.evbetia.player.platform.impl.ui.view.YoutubeView;
import com.evbetia.player.platform.impl.ui.view.YoutubeWebView;
import com.evbetia.player.platform.impl.ui.view.capture.CaptureView;
import com.evbetia.player.platform.impl.ui.view.graphics.AndroidGraphicsFactory;
import com.evbetia.player.platform.impl.ui.view.video.VideoPresenterView;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.transition.IPresenterTransition;
import com.evbetia.player.ui.view.IBoxView;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IFileImageView;
import com.evbetia.player.ui.view.ILoadingView;
import com.evbetia.player.ui.view.IModelLoadingView;
import com.evbetia.player.ui.view.IRollingTextPresenter;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.IWebPageView;
import com.evbetia.player.ui.view.IWebVideoPageView;
import com.evbetia.player.ui.view.IYoutubeView;
import com.evbetia.player.ui.view.InputCapture;
import com.evbetia.player.ui.view.InputCaptureView;
import com.evbetia.util.OsUtil;

import java.io.File;
import java.lang.reflect.Method;

public class PlatformUIImpl extends Loggable implements IPlatformUI {

    @Override
    public IFileImageView createFileImageView(IView contextView) {
        return new FileImageView(getContext(contextView)).getFileImageViewBridge();
    }

    @Override
    public IContainerView createContainerView(IView contextView) {

        ContainerView view = new ContainerView(getContext(contextView));
        return view.getContainerBridge();
    }

    @Override
    public IContainerView createContainerView(IView contextView, final ISizeable sizeCallback) {

        // On every measure pass, the subclass reports to sizeCallback the size offered by the
        // parent's measure specs before normal measuring runs; this is the spec size whatever the
        // mode, not the measured size.
        ContainerView view = new ContainerView(getContext(contextView)) {

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

                int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                int heightSize = MeasureSpec.getSize(heightMeasureSpec);
                sizeCallback.setSize(widthSize, heightSize);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        // Fills a FrameLayout parent, so the reported size is the space that parent offers.
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view.getContainerBridge();
    }

    @Override
    public ITextView createUITextView(IView contextView) {

        TextView textView = new TextView(getContext(contextView));

        // The same paint setup as createTextDisplay below: subpixel positioning, hinting,
        // dithering, linear text and antialiasing.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        Paint paint = textView.getPaint();
        paint.setSubpixelText(true);
        paint.setHinting(Paint.HINTING_ON);
        paint.setDither(true);
        paint.setLinearText(true);
        paint.setAntiAlias(true);


        return new TextViewBridge(textView);
    }

    @Override
    public ITextView createTextDisplay(IView contextView, boolean disablePadding) {
        TextView textView;
        if (disablePadding) {
            // Without padding, the text is drawn shifted by top minus ascent, which is zero or
            // negative because top is at or above ascent; e.g. top -30 and ascent -25 move the
            // text up 5 pixels.
            textView = new TextView(getContext(contextView)) {
                Paint.FontMetricsInt fontMetricsInt;

                @Override
                protected void onDraw(Canvas canvas) {
                    // Metrics are read once, at the first draw, so the shift follows the text size
                    // in effect at that time.
                    if (fontMetricsInt == null) {
                        fontMetricsInt = new Paint.FontMetricsInt();
                        getPaint().getFontMetricsInt(fontMetricsInt);
                    }
                    canvas.translate(0, fontMetricsInt.top - fontMetricsInt.ascent);
                    super.onDraw(canvas);
                }
            };
        } else {
            textView = new TextView(getContext(contextView));
        }

        textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        Paint paint = textView.getPaint();
        paint.setSubpixelText(true);
        paint.setHinting(Paint.HINTING_ON);
        paint.setDither(true);
        paint.setLinearText(true);
        paint.setAntiAlias(true);


        return new TextViewBridge(textView);

    }

    @Override
    public void showScreenNotification(final IView fromView, final String message) {

        Context context = getContext(fromView);

        // Toasts are shown on the main thread. From another thread the call reposts itself through
        // the Activity, and when the context is not an Activity nothing is shown or logged.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showScreenNotification(fromView, message);
                    }
                });
            }
        } else
            if (context != null) {
                Toast toast = Toast.makeText(getContext(fromView), message, Toast.LENGTH_LONG);
                toast.show();
            }
            else {
                // A null context, as from a null fromView, only logs the message.
                logError("no context for notification '"+message+"'");
            }
    }


    @Override
    public ILoadingView createLoadingView(IView contextView) {
        return LoadingViewBridge.createLoadingView(contextView);
    }

    @Override
    public IModelLoadingView createModelLoadingView(IView contextView) {

        return new ModelLoadingView(getContext(contextView)).getModelLoadingViewBridge();
    }

    @Override
    public IVideoPresenterView createVideoView(IView contextView, File media) {

        // Unlike the other factories, this reads the Context straight from the cast bridge, so a
        // null contextView throws instead of passing a null Context on.
        return new VideoPresenterView(((ViewBridge)contextView).getContext(), media).getVideoViewBridge();
    }

    @Override
    public IYoutubeView createYoutubeView(IView contextView, String videoId) {

        // The native YouTube view is used unless running on Chrome OS or the env setting
        // disableYoutubeHTML5 is false; the setting defaults to true.
        if (!OsUtil.isChromeOS()
                && AppContext.getInstance().getEnvConf().getBool("disableYoutubeHTML5", true)) {
            return new YoutubeView(getContext(contextView), videoId).getYouTubeViewBridge();
        } else {
            return new YoutubeWebView(getContext(contextView), videoId).getYouTubeViewBridge();
        }
    }

    @Override
    public IWebPageView createWebPageView(IView contextView) {

        return new WebpageView(getContext(contextView)).getWebPageBridge();
    }

    @Override
    public IWebVideoPageView createWebVideoPageView(IView contextView, boolean showDebugBox) {

        return new WebVideoPageView(getContext(contextView), showDebugBox).getWebVideoPageBridge();
    }

    @Override
    public IBoxView createVBox(IView contextView) {

        // The vertical and horizontal boxes differ only in orientation, which BoxViewBridge reads
        // when giving a child the free space.
        LinearLayout view = new LinearLayout(getContext(contextView));
        view.setOrientation(LinearLayout.VERTICAL);
        return new BoxViewBridge(view);
    }

    @Override
    public IBoxView createHBox(IView contextView) {

        LinearLayout view = new LinearLayout(getContext(contextView));
        view.setOrientation(LinearLayout.HORIZONTAL);
        return new BoxViewBridge(view);
    }

    @Override
    public IRollingTextPresenter createRollingTextPresenter(IView contextView,
                                                            RollingTextWidgetModel<?> model,
                                                            PointF scale, boolean isAccelerated) {

        // Both presenters get layout params of the model's integer size. Only the accelerated one
        // takes an OpenGL renderer, the raw float size, and the direction and speed unpacked from
        // the format.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(model.intWidth(), model.intHeight());

        IRollingTextPresenter presenter;
        if (isAccelerated) {
            presenter = new RollingTextPresenter(contextView,
                    RollingTextPresenter.RendererType.OPENGL,
                    model.getFormattedContent(), model.width, model.height, scale, layoutParams, model.rollingTextFormat.isHorizontal(),
                    model.rollingTextFormat.isPositiveDirection(), model.rollingTextFormat.speed);
        } else {
            presenter =
                    new RollingTextOldPresenter(contextView, model.getFormattedContent(),
                            model.intWidth(), model.intHeight(), scale,
                            layoutParams, model.rollingTextFormat);
        }

        return presenter;
    }

    /**
     * Returns null for a null view; any other IView must be a ViewBridge or the cast throws.
     */
    public static Context getContext(IView view) {
        return view != null ? ( (ViewBridge)view).getContext() : null;
    }

    @Override
    public void setTransitionBackground(IView itemView, int color) {
        ShapeDrawable rect = new ShapeDrawable(new RectShape());
        rect.getPaint().setStyle(Paint.Style.FILL);
        rect.getPaint().setColor(color);

        View view = PlatformImpl.convertView(itemView);

        // A ViewGroup gets a full-size colored child at index 0, so it is drawn before, and
        // therefore under, the existing children. Other views get the color as their own
        // background, which replaces any previous one.
        if (view instanceof ViewGroup) {
            android.view.View backgroundView = new View(PlatformImpl.convertView(itemView).getContext());
            backgroundView.setBackground(rect);
            android.widget.FrameLayout.LayoutParams layoutParams =
                    new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT);

            ((ViewGroup) view).addView(backgroundView, 0, layoutParams);
        } else {
            view.setBackground(rect);
        }

    }

    @Override
    public Rect getFullScreenPixelRect(IView view) {

        Rect screenRectOut = new Rect();

        // Casting null is allowed, so a null view still reaches the fallback branch below.
        ViewBridge viewBridge = (ViewBridge) view;

        if (view != null) {
            WindowManager wm;
            Context ctx = viewBridge.getContext();
            if (ctx instanceof Activity) {
                wm = ((Activity) ctx).getWindowManager();
            } else {
                wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            }
            Display display = wm.getDefaultDisplay();

            // Reflection tries getRealSize first, then getRawWidth and getRawHeight, and finally
            // DisplayMetrics, which can leave out system decoration areas; only that last path
            // logs an error. In each path only right and bottom are filled.
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                screenRectOut.right = realSize.x;
                screenRectOut.bottom = realSize.y;
            } catch (Exception e) {
                try {
                    // fall back to the raw size getters
                    Method methodGetRawW = Display.class.getMethod("getRawWidth");
                    Method methodGetRawH = Display.class.getMethod("getRawHeight");

                    screenRectOut.right = ((Integer) methodGetRawW.invoke(display)).intValue();
                    screenRectOut.bottom = ((Integer) methodGetRawH.invoke(display)).intValue();
                } catch (Exception e1) {
                    // last resort: display metrics
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    display.getMetrics(displayMetrics);

                    screenRectOut.right = displayMetrics.widthPixels;
                    screenRectOut.bottom = displayMetrics.heightPixels;

                    logError("can't get full screen size, using display metrics got " + screenRectOut.right + "x" + screenRectOut.bottom);
                }
            }
        } else {
            logWarning("getPixelRect should not be called without active view");
            // Without a view, the result is a fixed 1280x720 rect.
            screenRectOut.set(0, 0, 1280, 720);
        }

        return screenRectOut;
    }

    @Override
    public Object createSlideshowItemBackground(IView slideshowView, 
                                                float ssLeft, float ssTop, float ssWidth, float ssHeight,
                                                IFillData ssFill, IView rootView, float rootScaleX, float rootScaleY) {

        Drawable itemBackground;
        // With no fill, the background is a snapshot of what the root view draws under the
        // slideshow's area; with a fill, it is a shape drawable built from that fill.
        if (ssFill == null) {
            View ssView = ((ViewBridge) slideshowView).getView();
            View ssRoot = ((ViewBridge) rootView).getView();

            Bitmap rootBgImage;

            // bitmap size
            int pixelWidth = Math.round(ssWidth * rootScaleX);
            // Pixel size is the slideshow size in root coordinates times the root scale, e.g.
            // 400x300 at scale 2 gives an 800x600 bitmap; createBitmap throws if either value
            // rounds to 0.
            int pixelHeight = Math.round(ssHeight * rootScaleY);

            // create background bitmap
            rootBgImage = Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(rootBgImage);

            // clip to the bitmap and map root coordinates onto it
            canvas.clipRect(0, 0, pixelWidth, pixelHeight);
            // Scaling then translating maps root point (ssLeft, ssTop) to the bitmap origin; e.g.
            // with ssLeft 100 at scale 2, root x 100 lands at pixel 0 and root x 500 at pixel 800.
            canvas.scale(rootScaleX, rootScaleY);
            canvas.translate(-ssLeft, -ssTop);

            // render root view content
            int visibility = ssView.getVisibility();
            // The slideshow is hidden while the root draws, so the bitmap holds only what lies
            // behind it; its earlier visibility is restored afterwards.
            ssView.setVisibility(View.INVISIBLE);
            ssRoot.draw(canvas);
            ssView.setVisibility(visibility);

            // The BitmapDrawable holds the new bitmap, which destroyBackground recycles.
            itemBackground = new BitmapDrawable(((ViewBridge) slideshowView).getView().getContext().getResources(), rootBgImage);

        } else {
            itemBackground = AndroidGraphicsFactory.instance.createBackground(new RectShape(), ssFill);
        }

        return itemBackground;
    }

    @Override
    public void destroyBackground(Object background) {

        if (background != null) {
            // Recycling frees the bitmap made by createSlideshowItemBackground, so that drawable
            // must not be drawn afterwards. Other drawables are left as they are, and
            // non-drawables are only logged in debug mode.
            if (background instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) background;
                bd.getBitmap().recycle();
            } else if (AppContext.getInstance().getSharedStore().isDebug()
                       && !(background instanceof Drawable)) {
                AppContext.logger().error(this, "destroyBackground is called with non-drawable "+background);
            }
        }
    }

    @Override
    public IPresenterTransition createPresenterTransition() {

        return new PresenterTransition();
    }

    @Override
    public IPresenterTransition createPresenterTransition(int backgroundColor) {

        return new PresenterTransition(backgroundColor);
    }

    @Override
    public InputCaptureView createVideoCaptureView(IContainerView placeholderView, InputCapture.CaptureViewParams params) {

        View view = ((ViewBridge)placeholderView).getView();

        // The capture view receives only the placeholder's Context; the placeholder itself is
        // neither added to nor changed here.
        return CaptureView.createCapture(params, view.getContext()).getCaptureBridge();
    }
}
