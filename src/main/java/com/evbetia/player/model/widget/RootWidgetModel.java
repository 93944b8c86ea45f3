/*
 * Root of a creative's widget tree, holding the identity, screen, alignment, content parameters
 * and web fonts shared by everything below it. setup must run before init, because init uses the
 * keys and screen it stores and the font-support flag it decides. init registers the declared
 * fonts into a separate collection whose listener reports load errors, then initialises the
 * children and starts an update. Load status, loading lists, access marking and termination each
 * cover both the fonts and the child widgets.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.VolatileStore;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.base.IAsyncModelListener;
import com.evbetia.player.model.item.CompositeItem;
import com.evbetia.player.model.script.ValueTree;
import com.evbetia.player.model.widget.base.ContainerWidgetModel;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.base.font.FontElement;
import com.evbetia.player.model.widget.base.font.FontReference;
import com.evbetia.player.ui.view.ScaleAlignment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RootWidgetModel extends ContainerWidgetModel<RootWidgetModel> {
  private boolean isFontSupportEnabled;
  String key;
  String playlistKey;
  CompositeItem parentItem;

  @Expose
  List<FontReference> fontReferences = new ArrayList<>();
  @Expose int contentVersion = 0;
  @Expose String socialAuditType = null;
  @Expose String displayAlignV = null;
  @Expose String displayAlignH = null;

  ScaleAlignment scaleAlignH;
  ScaleAlignment scaleAlignV;
  List<String> mediaReferenceKeys = new ArrayList<>();
  WebMediaCollection fontElements = new WebMediaCollection();
  /**
   * Filled in setup and handed out by reference through getContentParameters.
   */
  final Map<String, ValueTree> contentParameters = new HashMap<>();

  VolatileStore volatileStore;
  ScreenModel screen;
  private String volatileStoreKey;
  FontErrorListener fontErrorListener = new FontErrorListener();
  private String fontLoadError = null;

  public void setup(CompositeItem parentItem, ScreenModel screen, String playlistKey, String key, List<String> mediaReferences) {
    // Only with debug logging on, a repeated setup with a different key, playlist key or media
    // list is logged as an error; the new values are stored either way.
    if(isLogDebug()) {
      if ((!StringUtils.isEmpty(this.key) && !StringUtils.equals(key, this.key))
          || (!StringUtils.isEmpty(this.playlistKey) && !StringUtils.equals(playlistKey, this.playlistKey))
          || (!mediaReferenceKeys.isEmpty() && !mediaReferenceKeys.equals(mediaReferences))) {
        logError("init - references differ!");
      }
    }
    this.parentItem = parentItem;
    this.key = key;
    this.playlistKey = playlistKey;
    mediaReferenceKeys = mediaReferences;
    this.screen = screen;
    // Fonts need content version 3 or higher and disableFontSupport unset, so version 2 content
    // never loads fonts.
    isFontSupportEnabled = getContentVersion() >= 3 && !AppContext.getInstance().getEnvConf().getBool("disableFontSupport", false);

    ValueTree creativeProps = new ValueTree();
    creativeProps.createChild("key").setValue(key);
    creativeProps.createChild("creativeKey").setValue(key);
    creativeProps.createChild("playlistKey").setValue(playlistKey);
    contentParameters.put("@creative", creativeProps);
    // Added after "@creative", so a screen parameter with that same name replaces the creative
    // entry.
    contentParameters.putAll(screen.getContentParameters());
  }

  public void init(int order) {
    if(!isInitialized()) {
      scaleAlignH = ScaleAlignment.getAlignH(displayAlignH);
      scaleAlignV = ScaleAlignment.getAlignV(displayAlignV);
      // Fonts are registered, initialised, watched and started before super.init initialises the
      // children.
      if(fontReferences != null && isFontSupportEnabled()) {
        getScreen().getFontManager().addFonts(fontReferences, appContext, fontElements);
        fontElements.init(order);
        fontElements.addItemsModelListener(fontErrorListener);
        fontElements.runItemsUpdate();
      }
      // Example: key k1 and playlist p2 give crvs.k1-pl-p2.vprop; getVolatileStore and
      // markAccessed both rely on this key being set.
      volatileStoreKey = "crvs." + getKey() + "-pl-" + getPlaylistKey() + ".vprop";
      super.init(order);

      runUpdate();
    };
  }

  public String getInfoText() {
    // The parent's notification takes precedence; the last font error shows only when the parent
    // has none.
    String notification = super.getInfoText();
    if(notification == null) {
      notification = fontLoadError;
    }
    return notification;
  }

  private void onFontLoadError(FontElement failedFont, String errorDetail) {
    String error = "Font '" + failedFont.getFont().getFamilyName() + "' loading has failed (" + errorDetail + ")";
    // An identical message is logged and warned only once; it is reported again only after a
    // different error, or after a complete load clears it.
    if(!StringUtils.equals(error, fontLoadError)) {
      fontLoadError = error;
      logError(error);
      dispatchWarning(error, null);
    }
  }

  private void onFontLoadComplete() {
    // When loading is incomplete, the first font carrying error text is reported; if no font
    // carries any, the previous error stays. A fully loaded set clears it.
    if(!fontElements.isCompletelyLoaded()) {
      for (WidgetModel<?> fontElement : fontElements.copyItems()) {
        String fontError = fontElement.getErrorText();
        if(!StringUtils.isEmpty(fontError)) {
          onFontLoadError((FontElement) fontElement, fontError);
          break;
        }
      }
    } else {
      fontLoadError = null;
    }
  }

  @Override
  public void activateUpdate() {
    super.activateUpdate();
  }

  @Override
  public void deactivateUpdate() {
    super.deactivateUpdate();
  }

  public void terminate() {
    // The listener is detached before the fonts terminate, and the children are terminated last.
    fontElements.removeItemsModelListener(fontErrorListener);
    fontElements.terminate();
    super.terminate();
  }

  @Override
  public void preload(int order) {
    super.preload(order);
  }

  @Override
  public void runUpdate() {
    super.runUpdate();
  }

  public String getKey() { return key; }

  public String getPlaylistKey() { return playlistKey; }

  public IPropertyStore getVolatileStore() {
    // Created on the first call with the key built in init, then reused.
    if(volatileStore == null) {
      volatileStore = new VolatileStore(appContext, volatileStoreKey, true);
    }
    return volatileStore;
  }

  @Override
  public boolean isLoadingElementsFinished() {
    // Both this and isCompletelyLoaded require the fonts as well as the child widgets.
    return super.isLoadingElementsFinished() && fontElements.isLoadingElementsFinished();
  }

  @Override
  public boolean isCompletelyLoaded() {
    return super.isCompletelyLoaded() && fontElements.isCompletelyLoaded();
  }

  @Override
  public void getLoadingElements(List<ModelLoadInfo> loadingList) {
    // Fonts enter the list ahead of the children.
    fontElements.getLoadingElements(loadingList);
    super.getLoadingElements(loadingList);
  }

  @Override
  public void markAccessed() {
    // Marks the volatile store's cache entry as recently used, then the fonts and the children.
    appContext.getCacheManager().setAccessTimestamp(volatileStoreKey);
    fontElements.markAccessed();
    super.markAccessed();
  }

  @Override
  public RootWidgetModel getRoot() {
    return this;
  }

  public ScreenModel getScreen() {
    return screen;
  }

  public boolean isFontSupportEnabled() {
    return isFontSupportEnabled;
  }

  public int getContentVersion() {
    return contentVersion;
  }

  public String getSocialAuditType() {
    return socialAuditType;
  }

  public ScaleAlignment getScaleAlignH() {
    return scaleAlignH;
  }

  public ScaleAlignment getScaleAlignV() {
    return scaleAlignV;
  }

  public Map<String, ValueTree> getContentParameters() {
    return contentParameters;
  }

  public CompositeItem getParentItem() {
    return parentItem;
  }

  class FontErrorListener implements IAsyncModelListener<FontElement> {
    /**
     * Nothing happens after updates; all font handling is in onBeforeUpdate.
     */
    @Override
    public void onUpdate(ModelUpdateInfo<? extends FontElement> info) {
    }

    @Override
    public boolean onBeforeUpdate(ModelUpdateInfo<? extends FontElement> info) {
      // An error is handled before LOAD_COMPLETE is checked.
      if(info.hasError()) {
        onFontLoadError(info.getSource(), info.getSource().getErrorText());
      } else if(info.hasUpdateType(ModelUpdateInfo.LOAD_COMPLETE)) {
        onFontLoadComplete();
      }
      return false;
    }
  }
}
