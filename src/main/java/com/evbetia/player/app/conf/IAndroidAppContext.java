/*
 * Extends the application context with Android-specific members: the viewer activity, the
 * application services, the Android Context, a cache directory chosen by a location preference,
 * set and clear pairs of restart flags, and the video loop and transition modes.
 */
package com.evbetia.player.app.conf;

import android.content.Context;

import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.services.IApplicationServices;
import com.evbetia.player.platform.impl.ui.view.video.VideoLoopMode;
import com.evbetia.player.platform.impl.ui.view.video.VideoTransitionMode;

import java.io.File;

/** Contract for the App specific to Android */
public interface IAndroidAppContext extends IAppContext {
    public void setPlayerActivity(ViewerActivity activity);
    
    public IApplicationServices getApplicationServices();
    
    public Context getContext();
    
    /**
     * Takes the location preference explicitly, unlike the argument-free getCacheDirectory that
     * ContentCacheManager.init calls.
     */
    public File getCacheDirectory(String cacheLocationPref);
    
    boolean isUpgradeRestart();
    void setUpgradeRestart();
    boolean clearUpgradeRestart();
    
    void setFastRestart();
    boolean clearFastRestart();
    
    VideoLoopMode getVideoLoopMode();
    void updateVideoLoopMode();
    
    VideoTransitionMode getVideoPresentationMode();
    
    VideoTransitionMode getVideoTransitionMode();
    void updateVideoTransitionMode();
}
