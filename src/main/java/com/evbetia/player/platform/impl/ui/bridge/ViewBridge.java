/*
 * Wraps an Android View behind the player's IView interface and stores itself in the view's tag,
 * so getParent can find the bridge of a parent view again. Size, margins and layout gravity are
 * written into the view's layout params, creating FrameLayout params when none exist yet.
 * Alignment and ScaleAlignment values are turned into Gravity bit masks by static helpers that
 * subclasses and other bridges can reuse. Click listeners share one touch listener on the view
 * that is installed when the first listener is added.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.ScaleAlignment;

import java.util.ArrayList;
import java.util.List;

public class ViewBridge extends Loggable implements IView {

  protected View view;
  List<OnClickListener> onClickListeners;

  public ViewBridge(View view) {
    this.view = view;

    // getParent relies on this tag to recognise parent bridges, so the tag must not be replaced
    // elsewhere.
    view.setTag(this);
  }

  public View getView() {
    return view;
  }

  public Context getContext() {
    return view.getContext();
  }

  @Override
  public void setAlpha(float alpha) {
    view.setAlpha(alpha);
  }

  @Override
  public IContainerView getParent() {
    // Assumes the parent is a ViewGroup; any other ViewParent would fail this cast.
    ViewGroup parent = (ViewGroup) view.getParent();

    ContainerViewBridge parentBridge = null;
    if (parent != null) {
      Object tag = parent.getTag();
      if (tag instanceof ContainerViewBridge) {
        parentBridge = (ContainerViewBridge) tag;
      } else {
        logError("parent tag is not a view bridge");
        // The parent's tag was not a ContainerViewBridge, so a fresh bridge is wrapped around the
        // parent and returned on this call.
        parentBridge = new ContainerViewBridge(parent);
      }
    }

    return parentBridge;
  }


  @Override
  public void removeFromParent() {
    ViewGroup parent = (ViewGroup) view.getParent();
    if (parent != null) {
      parent.removeView(this.view);
    }
  }

  @Override
  public void setPosition(float x, float y) {
    view.setX(x);
    view.setY(y);
  }

  @Override
  public void setDimensions(float width, float height) {
    // Sizes are rounded to whole pixels, e.g. 10.5 by 20.4 becomes 11 by 20.
    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
    if (layoutParams == null) {
      layoutParams = new FrameLayout.LayoutParams(Math.round(width), Math.round(height));
    } else {
      layoutParams.width = Math.round(width);
      layoutParams.height = Math.round(height);
    }
    view.setLayoutParams(layoutParams);
  }

  @Override
  public void setMargins(float left, float top, float right, float bottom) {
    ViewGroup.LayoutParams viewParams = view.getLayoutParams();
    ViewGroup.MarginLayoutParams layoutParams = null;
    // Only margin-capable params are changed; params of another type are left alone and only
    // logged.
    if (viewParams instanceof ViewGroup.MarginLayoutParams) {
      layoutParams = (ViewGroup.MarginLayoutParams) viewParams;
    } else if (viewParams == null) {
      // A view with no params gets match-parent FrameLayout params so the margins have somewhere
      // to live.
      layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    if (layoutParams != null) {
      layoutParams.setMargins(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
      view.setLayoutParams(layoutParams);
    } else {
      logError("can't set margins to layout params " + viewParams);
    }
  }

  @Override
  public boolean post(Runnable action) {
    return view.post(action);
  }

  @Override
  public boolean postDelayed(Runnable action, long delayMs) {
    return view.postDelayed(action, delayMs);
  }

  @Override
  public boolean removeCallbacks(Runnable action) {
    return view.removeCallbacks(action);
  }

  protected void setLayoutGravity(int gravity) {
    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
    if (null == layoutParams) {
      layoutParams = new FrameLayout.LayoutParams(
              FrameLayout.LayoutParams.MATCH_PARENT,
              FrameLayout.LayoutParams.MATCH_PARENT);
    }

    // Only FrameLayout and LinearLayout params carry a gravity field; others are logged yet still
    // set back on the view.
    if (layoutParams instanceof FrameLayout.LayoutParams) {
      ((FrameLayout.LayoutParams) layoutParams).gravity = gravity;
    } else if (layoutParams instanceof LinearLayout.LayoutParams) {
      ((LinearLayout.LayoutParams) layoutParams).gravity = gravity;
    } else {
      logError("can't assign gravity in " + layoutParams);
    }

    view.setLayoutParams(layoutParams);
  }

  @Override
  public void setPositionAlign(Alignment alignment) {
    int gravity = alignToGravity(alignment);
    setLayoutGravity(gravity);
  }

  /**
   * Null and unknown constants give 0, CENTER keeps Gravity.CENTER, and each of the other eight
   * positions joins one horizontal and one vertical bit, e.g. BOTTOM_RIGHT gives RIGHT | BOTTOM.
   */
  public static int alignToGravity(Alignment alignment) {
    int gravity = Gravity.CENTER;

    if (Alignment.CENTER.equals(alignment)) ;
    else if (null == alignment)
      gravity = 0;
    else switch (alignment) {
      case TOP_LEFT:
        gravity = Gravity.LEFT | Gravity.TOP;
        break;
      case TOP_CENTER:
        gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        break;
      case TOP_RIGHT:
        gravity = Gravity.RIGHT | Gravity.TOP;
        break;
      case CENTER_LEFT:
        gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        break;
      case CENTER:
        break;
      case CENTER_RIGHT:
        gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        break;
      case BOTTOM_LEFT:
        gravity = Gravity.LEFT | Gravity.BOTTOM;
        break;
      case BOTTOM_CENTER:
        gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        break;
      case BOTTOM_RIGHT:
        gravity = Gravity.RIGHT | Gravity.BOTTOM;
        break;
      default:
        gravity = 0;
        break;
    }

    return gravity;
  }

  @Override
  public void setVisible(boolean visible) {
    // Hiding only turns VISIBLE into INVISIBLE, so a view that is GONE stays GONE; showing always
    // sets VISIBLE, which also undoes GONE.
    if (!visible) {
      if (view.getVisibility() == View.VISIBLE)
        view.setVisibility(View.INVISIBLE);
    } else {
      view.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public boolean isVisible() {
    return view.getVisibility() == View.VISIBLE;
  }

  @Override
  public boolean isDisplayed() {
    // An INVISIBLE view still counts as displayed here though isVisible returns false for it.
    return view.getVisibility() != View.GONE;
  }

  @Override
  public void setDisplayed(boolean displayed) {
    if (displayed) {
      // Only GONE becomes VISIBLE, so a view hidden with setVisible(false) stays invisible after
      // setDisplayed(true).
      if (view.getVisibility() == View.GONE)
        view.setVisibility(View.VISIBLE);
    } else {
      view.setVisibility(View.GONE);
    }
  }

  @Override
  public void setScale(float sx, float sy) {
    view.setScaleX(sx);
    view.setScaleY(sy);
  }

  @Override
  public void setUnrestrictedMargins() {
    // Right and bottom margins become -1073741824, Integer.MIN_VALUE halved; the pivots at 0 make
    // later setScale calls grow the view from its top-left corner instead of its center.
    setMargins(0, 0, Integer.MIN_VALUE / 2, Integer.MIN_VALUE / 2);
    view.setPivotX(0);
    view.setPivotY(0);
  }

  @Override
  public void dispose() {
    //nothing by default
  }

  @Override
  public void bringToFront() {
    view.bringToFront();
  }

  @Override
  public boolean prepare(Runnable readyCallback) {
    // Reports ready at once without running readyCallback.
    return true;
  }

  @Override
  public void addOnClickListener(final OnClickListener listener) {
    // The first listener added creates the list and installs the one shared touch listener; later
    // adds only append, and the same listener may appear more than once.
    if (onClickListeners == null) {
      onClickListeners = new ArrayList<>(1);
      view.setOnTouchListener(new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

          boolean stop = false;
          // Every MotionEvent action is passed on, not only a completed tap, with coordinates
          // relative to this view.
          TouchEvent touchEvent = new TouchEvent(ViewBridge.this, event.getX(), event.getY());

          // Iterates over a copy so a handler can add or remove listeners during dispatch without
          // a ConcurrentModificationException.
          OnClickListener[] handlers = onClickListeners.toArray(new OnClickListener[onClickListeners.size()]);

          // Every handler runs even after one returns true; the event counts as consumed if any
          // handler returned true.
          for (OnClickListener handler : handlers) {
            if (handler.onClick(touchEvent)) {
              stop = true;
            }
          }

          return stop;
        }
      });
    }

    onClickListeners.add(listener);
  }

  @Override
  public void removeOnClickListener(OnClickListener listener) {
    if (onClickListeners != null) {
      // Removes one occurrence; the touch listener stays on the view even when the list becomes
      // empty, and then returns false.
      onClickListeners.remove(listener);
    }
  }

  /**
   * The type must not be null, since a switch on null throws. FIT_START is "left" and FIT_END is
   * "right", so both map to absolute gravities.
   */
  public static int scaleTypeToGravityX(ScaleAlignment type) {
    int result;
    switch (type) {
      case FIT_START:
        result = Gravity.LEFT;
        break;
      case FIT_END:
        result = Gravity.RIGHT;
        break;
      default:
        result = Gravity.CENTER_HORIZONTAL;
        break;
    }
    return result;
  }

  /**
   * The vertical twin of scaleTypeToGravityX: FIT_START is top, FIT_END is bottom and every other
   * type centers vertically.
   */
  public static int scaleTypeToGravityY(ScaleAlignment type) {
    int result;
    switch (type) {
      case FIT_START:
        result = Gravity.TOP;
        break;
      case FIT_END:
        result = Gravity.BOTTOM;
        break;
      default:
        result = Gravity.CENTER_VERTICAL;
        break;
    }
    return result;
  }

  /**
   * Joins the two axes, e.g. FIT_START and FIT_END give LEFT | BOTTOM.
   */
  public static int scaleTypeToGravity(ScaleAlignment typeX, ScaleAlignment typeY) {
    return scaleTypeToGravityX(typeX) | scaleTypeToGravityY(typeY);
  }
}
