/*
 * Presents a screen model as a container view that holds one playlist presenter. Size changes,
 * listener registration, start and stop, play and event reports, and slide navigation are all
 * passed on to that playlist. Listeners registered before the playlist presenter exists are kept
 * in lists and copied onto it when updateItemView first creates it; later registrations go to both
 * places. Two web popups can overlay the playlist: a URL popup prepared ahead from WebPopupData
 * and opened by a click, and a WebpagePopup shown from widget properties. Showing either popup
 * suspends the playlist and app-bar hiding, and dismissing it resumes them.
 */
package com.evbetia.player.ui;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.item.WebPopupData;
import com.evbetia.player.model.widget.base.WebPopupProperties;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IModelLoadingView;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.IWebPageView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ScreenPresenter extends ModelPresenterBase<ScreenModel> implements ISizeable {

  /**
   * Last size passed to setSize, starting at 0 by 0; it becomes the initial size of the playlist
   * and of both popups when they are created later.
   */
  int width=0, height = 0;

  public ScreenPresenter(IAppContext appContext) {
    this.appContext = appContext;
  }

  @Override
  public void setSize(int w, int h) {
    // Only a real change is passed on, so calling setSize(1920, 1080) twice resizes the children
    // once.
    if( w != width || h != height ) {
      width = w;
      height = h;

      if( playlistPresenter != null ) {
        playlistPresenter.setSize(w, h);
      }

      // The URL popup is resized whether it is shown or hidden.
      if( webPagePopup != null ) {
        webPagePopup.setDimensions(w,h);
      }

      // resize current popup
      if( widgetWebPagePopup != null ) {
        widgetWebPagePopup.updateSize(w, h);
      }
    }
  }

  protected  IContainerView createPresenterView(IView contextView) {
    return Platform.UI.createContainerView(contextView, this);
  }

  @Override
  protected void updateItemView(ModelUpdateInfo<? extends ScreenModel> modelUpdateInfo) {
    AppContext.logger().trace(this, "updateItemView");

    IContainerView screenView = getPresenterView();

    // The playlist presenter is built only on the first model update, and later updates leave it
    // as it is. Listeners stored before that point are copied onto it so none registered early is
    // lost.
    if( playlistPresenter == null ) {
      playlistPresenter = new PlaylistPresenter(this);

      if( onPlaylistFinishListeners != null && !onPlaylistFinishListeners.isEmpty() ) {

        for( PlaylistPresenter.OnPlaylistFinishListener l : onPlaylistFinishListeners ) {
          playlistPresenter.addOnFinishListener(l);
        }
      }

      if( playListeners != null && !playListeners.isEmpty() ) {
        for( IPlayListener l : playListeners ) {
          playlistPresenter.addPlayListener(l);
        }
      }

      // The stored screen size is applied before the playlist view is created from the model's
      // playlist.
      playlistPresenter.setSize(width, height);

      // create playlist view
      screenView.addView( playlistPresenter.createView(screenView, modelUpdateInfo.getSource().getPlaylist()) );

      // Clicks on the playlist view go to onClickEvent, which may open the prepared URL popup.
      playlistPresenter.getView().addOnClickListener(new IView.OnClickListener() {
        @Override
        public boolean onClick(IView.TouchEvent e) {
          return ScreenPresenter.this.onClickEvent(e);
        }
      });
    }
  }

  IModelLoadingView loadingView;

  @Override
  protected void updateLoadingView() {
    ScreenModel screen = getModel();

    // The overlay is removed when loading is complete with no elements still loading, when there
    // is an error, or when the model asks to hide loading; otherwise it is shown with the current
    // loading list.
    if( (screen.isLoadComplete() && !screen.isLoadingElements()) || screen.hasError() || screen.isHideLoading() ) {
      if (isLogDebug()) {
        logDebug("updateLoadingView ignored, reasons:");
        logDebug("screen.isLoadComplete() == "+screen.isLoadComplete());
        logDebug("screen.isLoadingElements() == "+screen.isLoadingElements());
        logDebug("screen.hasError() == "+screen.hasError());
        logDebug("screen.isHideLoading() == "+screen.isHideLoading());
      }

      if( loadingView != null ) {
        loadingView.removeFromParent();
        loadingView = null;
      }

      return;
    }

    if (isLogDebug()) {
      logDebug("updateLoadingView isLoadingElements=" + screen.isLoadingElements()+" playlist sz="+screen.getLoadingElementList().size());
    }

    // Created and added to the presenter view once; later calls only refresh its list.
    if( loadingView == null ) {
      loadingView = Platform.UI.createModelLoadingView(getPresenterView());
      getPresenterView().addView(loadingView);
    }

    List<ModelLoadInfo> loadingList = screen.getLoadingElementList();
    loadingView.setLoadingList(loadingList);
  }

  PlaylistPresenter playlistPresenter;

  List<PlaylistPresenter.OnPlaylistFinishListener> onPlaylistFinishListeners;

  /**
   * The stored list keeps the listener for a playlist presenter created later, and an existing
   * presenter gets it at once. ArrayList accepts duplicates, so adding the same listener twice
   * registers it twice.
   */
  public synchronized void addOnFinishListener(PlaylistPresenter.OnPlaylistFinishListener finishListener) {
    if( onPlaylistFinishListeners == null ) {
      onPlaylistFinishListeners = new ArrayList<>(1);
    }

    onPlaylistFinishListeners.add(finishListener);

    if( playlistPresenter != null ) {
      playlistPresenter.addOnFinishListener(finishListener);
    }
  }

  public synchronized void removeOnFinishListener(PlaylistPresenter.OnPlaylistFinishListener finishListener) {
    if( onPlaylistFinishListeners != null ) {
      onPlaylistFinishListeners.remove(finishListener);
    }

    if( playlistPresenter != null ) {
      playlistPresenter.removeOnFinishListener(finishListener);
    }
  }

  List<IPlayListener> playListeners;

  /**
   * Same store-and-forward pattern as addOnFinishListener, for play listeners.
   */
  public void addPlayListener(IPlayListener playListener) {
    if( playListeners == null ) {
      playListeners = new ArrayList<>(1);
    }

    playListeners.add(playListener);

    if( playlistPresenter  != null ) {
      playlistPresenter.addPlayListener( playListener );
    }
  }

  public void removePlayListener(IPlayListener playListener) {
    if( playListeners != null ) {
      playListeners.remove(playListener);
    }

    if( playlistPresenter  != null ) {
      playlistPresenter.removePlayListener(playListener );
    }
  }

  @Override
  public void start() {
    // A second start returns here, so onScreenStart fires once for each start after a stop.
    if( isStarted() ) {
      return;
    }

    if (isLogDebug()) {
      logDebug("Screen start" + (isStarted() ? " (already started)" : ""));
    }

    super.start();

    // The events handler points at this screen's playlist presenter while started, and stop sets
    // it back to null; it is null here if updateItemView has not yet run.
    EventsHandler.getInstance().setPlaylistPresenter(playlistPresenter);

    if( playlistPresenter != null ) {
      playlistPresenter.start();
    }

    getAppContext().getPlayerStatus().setScreenStartTime();

    // notify

    if( playListeners != null && !playListeners.isEmpty() ) {
      for (IPlayListener l : playListeners) {
        l.onScreenStart(this);
      }
    }
  }

  @Override
  public void stop() {
    // Playlist and base stop run only when started, but the popup teardown below runs on every
    // call.
    if( isStarted() ) {
      if (isLogDebug()) {
        logDebug("Screen stop" + (!isStarted() ? " (already stopped)" : ""));
      }

      // stop presenters

      if( playlistPresenter != null ) {
        playlistPresenter.stop();
      }

      EventsHandler.getInstance().setPlaylistPresenter(null);
      super.stop();
    }

    if( webPagePopup != null ) {
      // The URL popup view is blanked, detached and destroyed; prepareWebPagePopup builds a new
      // one when it is next needed.
      webPagePopup.loadUrl("about:blank");
      webPagePopup.removeFromParent();
      webPagePopup.destroy();
      webPagePopup = null;
    }

    if( widgetWebPagePopup != null ) {
      // cleanup hides the widget popup, and if it was shown its onDismiss resumes app-bar hiding
      // and the playlist; the field is cleared so the next show creates a new popup.
      widgetWebPagePopup.cleanup();
      widgetWebPagePopup = null;
    }
  }

  /**
   * Reports are keyed by the screen model's key, so nothing is reported while no model is set.
   */
  public void reportPlay(String mainPlaylistKey, String playlistKey, String compositeCreativeKey, String mediaKey, String widgetName, int w, int h, String flags, long duration, int count,int clickCount) {
    ScreenModel screen = getModel();
    if( screen != null ) {
      getAppContext().getReportManager().reportPlay(screen.getKey(), mainPlaylistKey, playlistKey, compositeCreativeKey, mediaKey, widgetName, w,h,flags, duration, count, clickCount);
    }
  }

  public void reportPlay(String mainPlaylistKey, String playlistKey, String creativeKey, long duration, int count) {
    ScreenModel screen = getModel();
    if( screen != null ) {
      getAppContext().getReportManager().reportPlay(screen.getKey(), mainPlaylistKey, playlistKey, creativeKey, duration, count);
    }
  }

  public void reportEvent(String eventType, long count) {
    ScreenModel screen = getModel();
    if( screen != null ) {
      getAppContext().getReportManager().reportEvent( screen.getKey(), eventType, count);
    }
  }

  /**
   * Slide controls are passed to the playlist and do nothing before it exists.
   */
  public void switchToNextSlide() {
    if( playlistPresenter != null ) {
      playlistPresenter.switchToNextSlide();
    }
  }

  public void switchToPrevSlide() {
    if( playlistPresenter != null ) {
      playlistPresenter.switchToPrevSlide();
    }
  }

  public void pauseSlide() {
    if( playlistPresenter != null ) {
      playlistPresenter.pauseSlide();
    }
  }

  public void resumeSlide() {
    if( playlistPresenter != null ) {
      playlistPresenter.resumeSlide();
    }
  }

  /* Webpage popup */

  IWebPageView webPagePopup;
  /**
   * Data for the prepared URL popup; webPagePopupShown tracks whether it is open, which is
   * separate from the view's own visibility.
   */
  WebPopupData webPagePopupData;
  boolean webPagePopupShown;

  protected boolean onClickEvent(IView.TouchEvent e) {
    boolean handled = false;

    // A click opens the popup only when data is prepared, the view exists and it is hidden, and
    // the event is then consumed; otherwise false lets it pass on.
    if( webPagePopupData != null &&  webPagePopup != null && !webPagePopup.isVisible() ) {
      showWebpagePopup();
      return true;
    }

    return handled;
  }

  /**
   * The data is stored even when null. With null data or no URL, the existing view is left as it
   * is.
   */
  public void prepareWebPagePopup(WebPopupData webPopupData) {
    this.webPagePopupData = webPopupData;

    if( webPopupData != null && webPopupData.getWebPagePopupUrl() != null) {
      // The view is rebuilt when there is none, or when its parent is neither this presenter nor
      // null; otherwise it is reused and only gets the new URL.
      if( webPagePopup == null || (webPagePopup.getParent() != this && webPagePopup.getParent() != null) ) {
        if( webPagePopup != null ) {
          webPagePopup.removeFromParent();
          webPagePopup.destroy();
        }

        webPagePopup = Platform.UI.createWebPageView(getView());
        webPagePopup.setDisableEvents( false );
        webPagePopup.setDimensions(width, height);
        webPagePopup.setEnableHardwareLayer(true);
        webPagePopup.setEnableTransitionIn( false );
        webPagePopup.setDisableScrollbars(false);
        webPagePopup.setBackgroundColor( -1 );
        getPresenterView().addView( webPagePopup );

        webPagePopup.addPageListener(new IWebPageView.WebPageListener() {
          @Override
          public void onLocationChange(String url) {
            // dismiss popup when url changed
            // and url matches dismissPattern url
            try {
              if( webPagePopupShown && webPagePopupData != null && webPagePopup != null && webPagePopup.isVisible() ) {
                Pattern urlDismissPattern = webPagePopupData.getDismissUrlPattern();
                if( !webPagePopupData.getWebPagePopupUrl().equals(url) && (urlDismissPattern == null || urlDismissPattern.matcher(url).matches()) ) {
                  dismissWebpagePopupIn( webPagePopupData.getDismissUrlDelay());
                }
              } else {
                dismissWebpagePopup();
              }
            } catch (Throwable e) {
              if( ScreenPresenter.this.isStarted() ) {
                showNotification("Popup data error: " + e);
                e.printStackTrace();
                dismissWebpagePopup();
              }
            }
          }
        });
      }

      // The page loads now while the view stays hidden, so it is ready when a click opens it.
      webPagePopup.setVisible( false );
      webPagePopup.setDisplayed( false );

      // will open later
      webPagePopup.loadUrl(webPagePopupData.getWebPagePopupUrl());
    }
  }

  public void showWebpagePopup() {
    // The shown flag makes repeated calls a no-op until the popup is dismissed.
    if( !webPagePopupShown ) {
      webPagePopupShown = true;

      getControlHandler().suspendAppBarHide();

      if( webPagePopup != null ) {
        webPagePopup.setVisible(true);
        webPagePopup.setDisplayed(true);

        Long dismissDelay = webPagePopupData.getDismissDelay();

        if( dismissDelay != null ) {
          // The inactivity timer starts only when the data gives a dismiss delay.
          dismissWebPagePopupOnInactivity(dismissDelay);
        }
      }

      // pause slideshow
      playlistPresenter.suspend();
    }
  }

  public void dismissWebpagePopup() {
    // Any pending delayed dismissal is cancelled first, even when the popup is not shown.
    if( getView() != null ) {
      getView().removeCallbacks(popupDismissHandler);
    }

    // The flag gate means only an open popup has app-bar hiding and the playlist resumed, so one
    // show is matched by one resume.
    if( webPagePopupShown ) {
      webPagePopupShown = false;

      getControlHandler().resumeAppBarHide();


      if( webPagePopup != null ) {
        webPagePopup.setVisible(false);
        webPagePopup.setDisplayed(false);
      }

      playlistPresenter.resume();
    }
  }

  /**
   * A single runnable instance lets removeCallbacks cancel an earlier posting.
   */
  Runnable popupDismissHandler = new Runnable() {
    @Override
    public void run() {
      dismissWebpagePopup();
    }
  };

  /**
   * Reposting means the last call wins: calling with 3000 and then 1000 dismisses 1000 ms after
   * the second call.
   */
  public void dismissWebpagePopupIn(long delay) {
    getView().removeCallbacks(popupDismissHandler);
    getView().postDelayed(popupDismissHandler, delay);
  }

  Runnable popupDismissOnInactivityHandler = new Runnable() {
    @Override
    public void run() {
      if( webPagePopup != null ) {

        long lastTouchTs = webPagePopup.getLastTouchTimestamp();

        // If the last touch was at 10000, the delay is 30000 and it is now 25000, nextRun is 15000
        // and the check runs again then; with no new touch, the next check gets 0 or less and
        // dismisses.
        long nextRun = lastTouchTs + webPagePopupData.getDismissDelay() - System.currentTimeMillis();
        if( nextRun > 0 ) {


          getView().removeCallbacks(this);
          getView().postDelayed(this, nextRun);
        } else {
          dismissWebpagePopup();
        }
      }
    }
  };

  public void dismissWebPagePopupOnInactivity(long delay) {
    getView().removeCallbacks(popupDismissOnInactivityHandler);
    getView().postDelayed(popupDismissOnInactivityHandler, delay);
  }

  /**
   * Callbacks that let the owner keep the app bar from hiding while a popup is open.
   */
  public interface IScreenControlHandler {
    void suspendAppBarHide();
    void resumeAppBarHide();
 }

  IScreenControlHandler screenControlHandler;

  /**
   * When no handler is set, a no-op handler is created and kept, so callers never check for null;
   * setting null brings back a fresh no-op on the next call.
   */
  public IScreenControlHandler getControlHandler() {
    if( screenControlHandler == null) {
      screenControlHandler = new IScreenControlHandler() {
        @Override
        public void suspendAppBarHide() {
          // nothing
        }

        @Override
        public void resumeAppBarHide() {
          // nothing
        }
      };
    }

    return screenControlHandler;
  }

  public void setControlHandler(IScreenControlHandler handler) {
    this.screenControlHandler = handler;
  }






  // *** new webpage popup
  WebpagePopup widgetWebPagePopup;

  /**
   * Built once at the current screen size. Its onDismiss is the counterpart of
   * showWidgetWebpagePopup and resumes app-bar hiding and the playlist.
   */
  public void prepareWidgetWebPagePopup() {
    if( widgetWebPagePopup == null ) {
      widgetWebPagePopup = new WebpagePopup();
      widgetWebPagePopup.create(this, width, height);

      widgetWebPagePopup.setPopupListener(new WebpagePopup.WebPopupListener() {
        @Override
        public void onDismiss() {
          getControlHandler().resumeAppBarHide();

          // start playlist
          playlistPresenter.resume();
        }
      });
    }
  }

  /**
   * The popup is created if needed and shown before the playlist is suspended and app-bar hiding
   * is held.
   */
  public void showWidgetWebpagePopup(WebPopupProperties popupProperties) {
    prepareWidgetWebPagePopup();

    widgetWebPagePopup.show(popupProperties);

    // stop playlist
    playlistPresenter.suspend();

    // suspend appbar hide
    getControlHandler().suspendAppBarHide();
  }
}
