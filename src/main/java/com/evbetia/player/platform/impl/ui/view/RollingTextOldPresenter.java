package com.evbetia.player.platform.impl.ui.view;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evbetia.player.model.widget.base.rollingtext.RollingTextFormatData;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.platform.impl.ui.view.animation.RollingAnimationFactory;
import com.evbetia.player.platform.impl.ui.view.animation.TranslateAnimationPausable;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.view.IRollingTextPresenter;
import com.evbetia.player.ui.view.IView;

/**
 * Rolling text made of a TextView moved by a repeating translate animation inside a clipping box.
 * The text enters at one edge of the box and leaves past the opposite one. The speed is in screen
 * pixels per second, so the duration takes the root scale into account. The animation pauses
 * while the box is off the window.
 */
public class RollingTextOldPresenter implements IRollingTextPresenter {

    final RollingBox box;
    final TextView textView;
    final ViewBridge viewBridge;
    final RollingTextFormatData format;
    final boolean horizontal;
    final int width;
    final int height;
    final PointF scale;

    private TranslateAnimationPausable animation;
    private boolean running = false;

    public RollingTextOldPresenter(IView contextView, CharSequence content, int width, int height, PointF scale,
                                   FrameLayout.LayoutParams layoutParams, RollingTextFormatData format) {
        Context context = ((ViewBridge) contextView).getContext();
        this.format = format;
        this.horizontal = format.isHorizontal();
        this.width = width;
        this.height = height;
        this.scale = new PointF(scale.x, scale.y);

        box = new RollingBox(context);
        box.setLayoutParams(layoutParams);
        box.setClipChildren(true);

        textView = new TextView(context);
        textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        textView.setIncludeFontPadding(false);
        if (horizontal) {
            textView.setSingleLine(true);
        }
        textView.setText(content);
        textView.setVisibility(View.INVISIBLE);
        box.addView(textView, new FrameLayout.LayoutParams(
                horizontal ? FrameLayout.LayoutParams.WRAP_CONTENT : FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        // A new text size needs a new animation, since the distance depends on it.
        textView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (running && (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)) {
                    startAnimation();
                }
            }
        });
        viewBridge = new ViewBridge(box);
    }

    @Override
    public IView getView() {
        return viewBridge;
    }

    @Override
    public void updateText(CharSequence text) {
        textView.setText(text);
    }

    @Override
    public void updateScale(float scaleX, float scaleY) {
        if (!scale.equals(scaleX, scaleY)) {
            scale.set(scaleX, scaleY);
            if (running) {
                startAnimation();
            }
        }
    }

    @Override
    public void resume() {
        running = true;
        if (animation != null && animation.isPaused()) {
            animation.resume();
        } else {
            startAnimation();
        }
    }

    /**
     * Stops and hides the text. A later resume starts it from the edge again.
     */
    @Override
    public void terminate() {
        running = false;
        animation = null;
        textView.clearAnimation();
        textView.setVisibility(View.INVISIBLE);
    }

    /**
     * Waits for the first layout when the text is not measured yet; the layout listener then
     * starts it.
     */
    private void startAnimation() {
        int textWidth = textView.getWidth();
        int textHeight = textView.getHeight();
        if (textWidth == 0 && textHeight == 0) {
            return;
        }
        animation = (TranslateAnimationPausable) RollingAnimationFactory.getInstance()
                .getAnimationFactory(null).createAnimation(format.getDirection(), textWidth, textHeight);
        // The whole path runs from outside one edge of the box to past the other one.
        float distance = horizontal ? (width + textWidth) * scale.x : (height + textHeight) * scale.y;
        animation.setDuration(Math.max(1, Math.round(distance * 1000 / format.speed)));
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        textView.setVisibility(View.VISIBLE);
        textView.startAnimation(animation);
    }

    /**
     * Measures the text without limit along the rolling direction, so a long text keeps its full
     * size instead of wrapping or clipping to the box.
     */
    class RollingBox extends FrameLayout {

        RollingBox(Context context) {
            super(context);
        }

        @Override
        protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                               int parentHeightMeasureSpec, int heightUsed) {
            int unlimited = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            super.measureChildWithMargins(child,
                    horizontal ? unlimited : parentWidthMeasureSpec, widthUsed,
                    horizontal ? parentHeightMeasureSpec : unlimited, heightUsed);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (running && animation != null) {
                animation.resume();
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            if (animation != null) {
                animation.pause();
            }
            super.onDetachedFromWindow();
        }
    }
}
