/*
 * Builds a full-screen overlay inside a container added to the screen presenter's view: an
 * optional title bar with a caption and close button above a web page view. create must run before
 * show, which applies the properties, sizes the children, reveals the container, loads the URL and
 * may start an inactivity timer. hide cancels the timers, hides the container, blanks the page and
 * notifies the listener once for each show.
 */
package com.evbetia.player.ui;

import com.evbetia.player.model.graphics.GraphicsUtil;
import com.evbetia.player.model.widget.base.WebPopupProperties;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.IBoxView;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.IWebPageView;

public class WebpagePopup {
  private IContainerView container;
  private IWebPageView webView;
  IBoxView controlBar;
  ITextView caption;
  ITextView closeBtn;
  private float width;
  private float height;
  private WebPopupListener popupListener;
  private WebPopupProperties popupProperties;
  private boolean popupShown;
  protected ScreenPresenter screen;
  /**
   * Title bar height; when the bar is displayed it is taken off the web view's height.
   */
  final int controlBarHeight =  40;

  public void setPopupListener(WebPopupListener popupListener) {
    this.popupListener = popupListener;
  }

  /**
   * Inactivity delay in milliseconds taken from the properties; null means there is no automatic
   * dismissal.
   */
  private Long dismissDelay = null;

  private Runnable popupDismissHandler = new Runnable() {
    @Override
    public void run() {
      hide();
    }
  };

  /**
   * Cancels any earlier posting of the same runnable, so the last delay wins.
   */
  protected void dismissPopupIn(long delay) {
    container.removeCallbacks(popupDismissHandler);
    container.postDelayed(popupDismissHandler, delay);
  }

  private Runnable popupDismissOnInactivityHandler = new Runnable() {
    @Override
    public void run() {
      if( webView != null && dismissDelay != null ) {

        long lastTouchTs = webView.getLastTouchTimestamp();

        // With a dismiss delay of 20 seconds (20000 ms), a last touch at 5000 and the time now
        // 15000, the check runs again in 10000 ms; a result of 0 or less hides the popup.
        long nextRun = lastTouchTs + dismissDelay - System.currentTimeMillis();
        if( nextRun > 0 ) {


          container.removeCallbacks(this);
          container.postDelayed(this, nextRun);
        } else {
          hide();
        }
      }
    }
  };

  protected void dismissPopupOnInactivity(long delay) {
    container.removeCallbacks(popupDismissOnInactivityHandler);
    container.postDelayed(popupDismissOnInactivityHandler, delay);
  }

  /**
   * The container starts hidden and not displayed. The title bar sits at the top, the web view
   * starts blank, and the caption text is a placeholder replaced in show.
   */
  public void create(ScreenPresenter screen, int width, int height) {
    this.width=width;
    this.height=height;

    container = Platform.UI.createContainerView(screen.getPresenterView());

    container.setVisible(false);
    container.setDisplayed(false);
    container.setDimensions(width, height);

    // controlbar

    controlBar = Platform.UI.createHBox(container);
    controlBar.setDimensions(width, controlBarHeight);
    controlBar.setPosition(0, 0);

    caption = Platform.UI.createUITextView( controlBar );
    caption.setTextSize( 22 );
    caption.setContent( "Caption" );
    caption.setPositionAlign( IView.Alignment.CENTER_LEFT );
    caption.setDimensions( -2, -2 );
    caption.setPadding( 10, 0, 0, 0);

    controlBar.addView(caption);

    IView spacer = Platform.UI.createContainerView( controlBar );
    controlBar.addView( spacer );
    spacer.setPositionAlign(IView.Alignment.CENTER);
    // The caption is aligned left and the close button right, with the spacer set as the bar's
    // fill view between them.
    controlBar.setSpaceFill(spacer);

    // close button
    closeBtn = Platform.UI.createUITextView( controlBar );
    closeBtn.setContent( '\u274C' +"");
    closeBtn.setTextSize( 22 );
    closeBtn.setPadding( 2, 2, 10, 2);

    closeBtn.setPositionAlign(IView.Alignment.CENTER_RIGHT);
    closeBtn.setDimensions(-2,-2);

    closeBtn.addOnClickListener(new IView.OnClickListener() {
      @Override
      public boolean onClick(IView.TouchEvent e) {
        // A click on the close button hides the popup and consumes the event.
        hide();
        return true;
      }
    });

    controlBar.addView( closeBtn );

    container.addView(controlBar);

    // webview

    webView = Platform.UI.createWebPageView( container);
    webView.setDisableEvents( false );
    webView.setEnableHardwareLayer(true);
    webView.setEnableTransitionIn( false );
    webView.setDisableScrollbars(false);
    webView.setBackgroundColor(-1);
    webView.setDimensions(width, height);
    webView.loadUrl("about:blank");

    container.addView(webView);

    screen.getPresenterView().addView(container);
  }

  public void show(WebPopupProperties props) {
    popupShown=true;
    popupProperties = props;

    // dismissDelay is given in seconds
    dismissDelay = popupProperties.dismissDelay == null ? null : popupProperties.dismissDelay.longValue() * 1000L;

    // Without titleBar the whole bar is hidden, and caption and button settings from an earlier
    // show are left as they were.
    boolean showControlBar = props.titleBar != null;

    controlBar.setDisplayed( showControlBar );
    controlBar.setVisible(showControlBar);

    if( showControlBar ) {
      // When the bar colour is null a fixed default is used; the text colour for the caption and
      // button comes from GraphicsUtil based on the bar colour.
      int barColor = props.titleBar.color != null ? props.titleBar.color : -16777216;
      int textColor = GraphicsUtil.getTextColorForBg(barColor);

      controlBar.setBackgroundColor( GraphicsUtil.getColorValue(barColor,1f) );

      if( props.titleBar.caption != null ) {
        caption.setContent(props.titleBar.caption);
        caption.setDisplayed( true );
        caption.setVisible( true );
        caption.setTextColor(textColor);
      } else {
        caption.setDisplayed(false);
        caption.setVisible(false);
      }

      if( props.titleBar.closeButton ) {
        closeBtn.setVisible(true);
        closeBtn.setTextColor(textColor);
      } else {
        closeBtn.setVisible(false);
      }
    }

    // Called after the bar's display state is set, so the web view height is right: with a height
    // of 1080 and the bar shown, the web view is 1040 high at y 40.
    updateSize(width, height);

    container.setVisible(true);
    container.setDisplayed(true);

    webView.loadUrl(props.url);

    // dismiss
    if( dismissDelay != null ) {
      dismissPopupOnInactivity(dismissDelay);
    }
  }

  public void hide() {

    // Timers are cancelled and the container is hidden whenever it exists.
    if( container != null ) {
      container.removeCallbacks(popupDismissHandler);
      container.removeCallbacks(popupDismissOnInactivityHandler);

      container.setVisible(false);
      container.setDisplayed(false);
    }

    // popupShown gates the blank page, the listener and clearing the properties, so a second hide
    // only hides the view again.
    if( popupShown ) {
      popupShown = false;
      webView.loadUrl("about:blank");

      if( popupListener != null ) {
        popupListener.onDismiss();
      }

      popupProperties = null;
    }
  }

  /**
   * Only hides the popup; the views stay attached to the screen view.
   */
  public void cleanup() {
    hide();
  }

  /**
   * The size is stored even before create and is then used by show.
   */
  public void updateSize(float width, float height) {
    this.width=width;
    this.height=height;

    if( container != null ) {

      container.setDimensions(width, height);

      int barHeight = controlBar.isDisplayed() ? controlBarHeight : 0;

      controlBar.setDimensions(width, barHeight);

      webView.setDimensions(width, height - barHeight);
      webView.setPosition(0, barHeight);
    }
  }

  /**
   * Null before the first show and after hide.
   */
  WebPopupProperties getProperties() {
    return popupProperties;
  }

  public interface WebPopupListener {
    void onDismiss();
  }


}
