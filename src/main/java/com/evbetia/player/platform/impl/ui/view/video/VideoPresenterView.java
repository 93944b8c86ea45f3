/*
 * A FrameLayout that plays one local video file in a VideoPlayerView child. It can show a cached
 * first-frame cover image until playback is visible. It loops through the device player, by
 * rewinding, or by tearing the player down and reloading it. It recreates the player when the
 * mediaserver dies, and sizes the player to the root scale it is given. Callers use the order
 * init(), beforeStart(), start(), then suspend() or stop(), usually through the
 * VideoPresenterViewBridge. The fields view, suspendedView, coverImage, coverBitmap, isPrepared,
 * _isStarted and isLoopRestartPending are shared by these methods, the MediaPlayer listeners and
 * the Runnables posted to this view's message queue.
 */
package com.evbetia.player.platform.impl.ui.view.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evbetia.player.app.RtDebug;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.platform.impl.media.FrameLoader;
import com.evbetia.player.platform.impl.media.FrameManager;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.util.StringDateUtil;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.TimeCounter;
import com.evbetia.player.util.ntp.ClockTime;

import java.io.File;

public class VideoPresenterView extends FrameLayout {

    /**
     * Holds the MediaPlayer reported by the latest accepted prepared or error callback. Completion
     * events count only when they come from this instance. Destroying or suspending the player
     * view resets it to null, so the next prepared callback from a new player is accepted.
     */
    MediaPlayer mediaPlayer = null;
    /**
     * Holds the active player view. It is null until createVideoView or beforeStart creates it,
     * and again after a destroy or suspend, so every posted Runnable must check it or its started
     * state first.
     */
    VideoPlayerView view;

    /**
     * Holds the ImageView that shows coverBitmap in compatibility mode. It is added after any
     * existing children, so it sits above a player view created ahead. A player view added later
     * goes in at index 0 or 1, so it sits beneath the cover.
     */
    ImageView coverImage;

    /**
     * Measures playing time between start and completion or stop. reportPlayEnd hands it to the
     * listener, then resets it.
     */
    TimeCounter playCounter = new TimeCounter(1000);
    /**
     * Counts mediaserver-died recreations since the last init(). The error listener stops
     * restarting once this reaches MAX_RESTART_ERRORS (3).
     */
    int restartErrorCount = 0;
    static final int MAX_RESTART_ERRORS = 3;

    IVideoPresenterView.IVideoPlayerListener playListener = null;

    /**
     * Owns the cover frame. The old bitmap is recycled when a different one replaces it, and at
     * stop().
     */
    Bitmap coverBitmap;

    /**
     * Copied from the transition mode in createVideoView. When true, the player is faded in with
     * alpha, and a cover ImageView may be layered above it.
     */
    boolean isCompatibilityMode;
    /**
     * When true, the player view is created in init() instead of in beforeStart(), and start()
     * plays it at once instead of posting the start.
     */
    boolean isCreateAheadMode;
    /**
     * Set by fireSuspended. It makes loadCover throw, and it stops a delayed start runnable from
     * starting the player.
     */
    boolean isSuspended;
    boolean isCoverEnabledMode;
    boolean keepAspectRatio = true;

    int scaleGravity = Gravity.CENTER;
    boolean createViewLayout = true;

    File media;

    /**
     * The unscaled size and the root scale stay zero until setRootScale or updateRootScale stores
     * them. A root scale of zero or below makes updateFrameViewLayout fall back to a match-parent
     * layout.
     */
    float unscaledWidth;
    float unscaledHeight;
    float rootScaleX;
    float rootScaleY;

    Drawable backgroundDrawable = null;

    /**
     * Holds the last error text. While it is non-null, start() does not start playCounter. An
     * accepted prepared callback clears it.
     */
    String error = null;

    /**
     * Both defaults are replaced by the app context values when createVideoView builds the player.
     */
    VideoTransitionMode transitionMode = VideoTransitionMode.PERFORMANCE;
    VideoLoopMode loopMode = VideoLoopMode.REWIND;
    private boolean isLooping = true;
    /**
     * Set by suspend(). It keeps the completion listener from starting any further rewind or
     * reload loop.
     */
    private boolean isLoopingSuspended = false;
    /**
     * True from the loop-reload recreation until loopRestartPlayInvoker restarts playback. While
     * it is set, onPrepared posts the restart instead of firing prepared, and onCompletion does
     * not start a second reload.
     */
    private boolean isLoopRestartPending = false;
    /**
     * A negative value means no volume was requested, so the player keeps its own level. Any value
     * of zero or more is applied to every player view created later.
     */
    float volume = -1;
    ObjectLogger log = new ObjectLogger(AppContext.logger(), this);

    VideoPresenterViewBridge viewBridge = new VideoPresenterViewBridge(this);

    /**
     * The clock time at which a synchronized start should begin. Zero or less means no sync
     * target.
     */
    long syncStartTime;

    /**
     * These single listener instances are attached to every player view created, and they are
     * detached again on destroy or suspend.
     */
    OnPlayerErrorListener onErrorListener = new OnPlayerErrorListener(this);
    OnPlayerPreparedListener onPreparedListener = new OnPlayerPreparedListener(this);
    OnPlayerCompletionListener onCompletionListener = new OnPlayerCompletionListener();

    public VideoPresenterView(Context context, File media) {
        this(context, media, null);
    }

    public VideoPresenterView(Context context, File media, Drawable backgroundDrawable) {
        super(context);

        this.media = media;
        this.backgroundDrawable = backgroundDrawable;
        // Both -1 values are MATCH_PARENT, so the presenter fills its parent.
        FrameLayout.LayoutParams frameLayout = new FrameLayout.LayoutParams(-1, -1);
        this.setLayoutParams(frameLayout);
    }

    public VideoPresenterViewBridge getVideoViewBridge(){
        return viewBridge;
    }

    protected void setCoverEnabled(boolean enabled){
        isCoverEnabledMode = enabled;
    }

    public void setPlayListener(IVideoPresenterView.IVideoPlayerListener playerListener){
        playListener = playerListener;
    }

    /**
     * These getters read the app context on each call. createVideoView takes the modes when it
     * builds the player, and createPlayerView takes the compensation values for each new player
     * view.
     */
    protected VideoTransitionMode getVideoTransitionMode(){
        return AndroidAppContext.getInstance().getVideoTransitionMode();
    }

    protected VideoLoopMode getVideoLoopMode(){
        return AndroidAppContext.getInstance().getVideoLoopMode();
    }

    protected int getVideoTransitionCompDelay(){
        return AndroidAppContext.getInstance().getSharedStore().videoTransitionCompDelay();
    }

    protected int getVideoTransitionCompCount(){
        return AndroidAppContext.getInstance().getSharedStore().videoTransitionCompCount();
    }

    protected boolean getVideoTransitionCompAuto(){
        return AndroidAppContext.getInstance().getSharedStore().videoTransitionCompAuto();
    }

    /**
     * Builds the presentation for the current media from the configured transition and loop modes.
     * It does nothing if a player view already exists or there is no media. Prepared is signalled
     * in one of three places: right here, in coverReadyListener, or in the player's onPrepared
     * callback.
     */
    protected void createVideoView(){

        if (view == null && media != null){

            log.debug("createVideoView: creating video view on " + media.getName());

            transitionMode = getVideoTransitionMode();
            loopMode = getVideoLoopMode();
            // A loop mode with looping disabled overrides any earlier setLooping(true).
            if (!loopMode.isLoopEnabled())
                isLooping = false;

            isCompatibilityMode = transitionMode.isCompatibilityMode();

            if (log.isLogTrace()) log.trace("coverCompatibilityMode:" + isCompatibilityMode);

            // Grants read permission to all users, not only the owner, before the file path goes
            // to the player.
            media.setReadable(true, false);

            // Covers are only tried before the first start. Error restarts and loop reloads call
            // this while started, so they reuse the bitmap already loaded instead of loading it
            // again.
            if (transitionMode.isCoverEnabled() && !isStarted()){
                FrameManager frameManager = getFrameManager();
                FrameLoader cover = frameManager.createFrameLoader(media, 0); // position
                // The cover is enabled only when a cached first frame exists. Loading it is
                // asynchronous, and its callback is what fires prepared.
                if (cover.cacheImageExists()){
                    setCoverEnabled(transitionMode.isCoverEnabled());
                    loadCover(frameManager, cover);
                }else{
                    setCoverEnabled(false);
                }
            }

            if (log.isLogTrace()) log.trace("coverEnabled:" + isCoverEnabledMode);

            isCreateAheadMode = transitionMode.isCreateAheadMode();

            if (isCreateAheadMode){
                createPlayerView();

                // A player created ahead stays invisible in compatibility mode until the
                // cover-remove listener set in start() reveals it.
                if (isCompatibilityMode)
                    view.setAlpha(0);
            }

            if (isCompatibilityMode){

                // Without a cover there is nothing to wait for, so prepared fires at once. With a
                // cover, prepared waits for coverReadyListener.
                if (isCoverEnabledMode)
                    createCoverImage();
                else
                    firePrepared();
            }

        }else{

            // This logs which precondition stopped creation.
            if (view != null){

                log.debug("createVideoView: already created, skipping");

            }else if (media == null){

                log.debug("createVideoView: no media, skipping");

            }else{

                log.debug("createVideoView: no parent view, skipping");

            }


        }
    }

    /**
     * The cover starts out stretched to fill its parent. updateFrameViewLayout may later set
     * FIT_XY or FIT_CENTER once a size is known.
     */
    protected void createCoverImage(){
        coverImage = new ImageView(getContext());
        createPlacementLayout(coverImage);
        coverImage.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(coverImage);
    }

    /**
     * Creates the player view, wires the shared listeners and gives it the media path. Device
     * looping is enabled only when looping is wanted and the loop mode delegates it to the device.
     */
    protected void createPlayerView(){
        view = createPlayerViewInstance();
        updatePlayerViewLayout();

        view.setKeepAspectRatio(isKeepAspectRatio());
        view.setFocusable(false);
        view.setZOrderMediaOverlay(false);
        view.setZOrderOnTop(false);
        view.setOnErrorListener(onErrorListener);
        view.setOnPreparedListener(onPreparedListener);
        view.setOnCompletionListener(onCompletionListener);
        view.setVideoPath(media.getAbsolutePath());
        view.setTransitionDrawable(backgroundDrawable);
        view.setLooping(isLooping && loopMode.isLoopByDevice());
        view.setMonitorParams(getVideoTransitionCompAuto(), getVideoTransitionCompDelay(), getVideoTransitionCompCount());

        if (volume >= 0)
            view.setVolume(volume);

        // While a suspended view is still attached, the new view goes in at position 1 so it is
        // not the bottom child. Otherwise it goes in at position 0, beneath any cover image.
        addView(view, suspendedView != null ? 1 : 0);

    }

    /**
     * Removes every pending loop, rewind and error Runnable first, so none of them runs against
     * the cleared view. Listeners are detached before playback stops, so late callbacks from this
     * player do not reach the presenter. It does not touch suspendedView or the cover.
     */
    protected void destroyVideoView(){
        if (view != null){
            log.debug("destroy VideoView: removing and stopping video (" + media.getName() + ")  mp instance " + mediaPlayer);
            removeCallbacks(videoRewindInvoker);
            removeCallbacks(loopRestartInitiateInvoker);
            removeCallbacks(loopRestartRecreateInvoker);
            removeCallbacks(loopRestartCreateInvoker);
            removeCallbacks(loopRestartPlayInvoker);
            removeCallbacks(errorRestartInvoker);

            view.setOnErrorListener(null);
            view.setOnPreparedListener(null);
            view.setOnCompletionListener(null);
            view.stopPlayback();
            if (view.getParent() != null)
                ((ViewGroup)view.getParent()).removeView(view);
            view = null;
        }
        mediaPlayer = null;
    }

    /**
     * Keeps the player attached and paused as suspendedView, so its frame stays on screen while a
     * replacement loads. Unlike destroyVideoView, it does not remove pending Runnables.
     */
    protected void suspendVideoView(){
        if (view != null){
            log.debug("destroy VideoView: removing and stopping video (" + media.getName() + ")  mp instance " + mediaPlayer);

            view.setOnErrorListener(null);
            view.setOnPreparedListener(null);
            view.setOnCompletionListener(null);
            view.pause();
            suspendedView = view;
            view = null;
        }
        mediaPlayer = null;
    }

    /**
     * Hides the suspended view and detaches it. The suspendedView field keeps its reference.
     */
    protected void destroySuspendedView(){
        if (suspendedView != null) {

            suspendedView.setAlpha(0);

            if (suspendedView.getParent() != null)
                ((ViewGroup) suspendedView.getParent()).removeView(suspendedView);
        }
    }

    /**
     * Returns a new FrameManager on every call. Subclasses can override this.
     */
    protected FrameManager getFrameManager(){
        return new FrameManager();
    }

    /**
     * Only a first-frame cover loaded before suspension is accepted, and any other request throws.
     * The frame arrives asynchronously through coverReadyListener.
     */
    protected void loadCover(FrameManager frameManager, FrameLoader cover){
        if (isSuspended || cover.getTargetPosition() != 0){
            throw new RuntimeException("middle cover not supported");
        }else{
            if (log.isLogDebug()) log.debug("loading cover for '" + (isSuspended ? "suspend" : "prepare") + "' at position " + cover.getTargetPosition());
            frameManager.loadCachedFrame(cover, this, AppContext.getInstance().getUpdateManager(), coverReadyListener);
        }
    }

    /**
     * Installs a non-null frame as coverBitmap on the cover image and the player, then relays out
     * both views, because getVideoWidth and getVideoHeight fall back to the bitmap size before the
     * video reports its own. A null frame turns cover mode off. Either way prepared fires, so
     * preparation always finishes.
     */
    FrameManager.OnFrameReady coverReadyListener = new FrameManager.OnFrameReady() {
        @Override
        public void onFrameReady(Bitmap frame) {
            if (frame != null){
                if (coverBitmap != null && coverBitmap != frame)
                    coverBitmap.recycle();

                coverBitmap = frame;

                if (coverImage != null)
                    coverImage.setImageBitmap(coverBitmap);

                if (view != null)
                    view.setCover(coverBitmap);

                updatePlayerViewLayout();

                log.debug("loading cover for '" + (isSuspended ? "suspend" : "prepare") + "' ready");
            }else{
                log.warning("no cover for '" + (isSuspended ? "suspend" : "prepare") + "' ready");
                setCoverEnabled(false);
            }
            firePrepared();
        }
    };

    /**
     * A factory hook for subclasses that need a different player view.
     */
    protected VideoPlayerView createPlayerViewInstance(){
        VideoPlayerView view =  new VideoPlayerView(getContext());

        return view;
    }

    /**
     * Only acts when createViewLayout is set. It gives the view a full-size layout with the
     * current gravity, which updateFrameViewLayout may later replace with an exact size.
     */
    protected void createPlacementLayout(View v){
        if (createViewLayout){
            FrameLayout.LayoutParams viewLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            viewLayout.gravity = scaleGravity;
            v.setLayoutParams(viewLayout);
        }
    }

    /**
     * Notifies the listener only on the first call. isPrepared becomes true even when no listener
     * is set, so a listener attached afterwards never receives onPrepared.
     */
    protected void firePrepared(){
        final boolean wasPrepared = isPrepared;
        isPrepared = true;
        if (!wasPrepared && playListener != null) {
            if (log.isLogDebug()) log.debug("firePrepared: calling listener");
            playListener.onPrepared();
        }else if (wasPrepared && log.isLogDebug()) {
            log.debug("firePrepared: already prepared");
        }
    }

    private void fireSuspended(){
        isSuspended = true;
        if (playListener != null)
            playListener.onSuspended();
    }

    /**
     * Discards any earlier player, its suspended view and its counted time before building again.
     * It also restores the full error-restart budget.
     */
    public void init(){

        if (view != null){
            playCounter.reset();
            destroySuspendedView();
            destroyVideoView();
        }
        restartErrorCount = 0;
        createVideoView();

    }

    /**
     * A transition into this presenter is allowed only when cover mode is on, which means a cached
     * first frame was found.
     */
    public boolean canTransitTo(){
        return isCoverEnabledMode;
    }

    /**
     * Rendering a cover on suspend is refused, which matches suspend() throwing for renderCover.
     */
    public boolean canTransitFrom(boolean renderCover){
        return !renderCover;
    }

    boolean isPrepared = false;
    /**
     * Ends every kind of looping. Device looping stops, completion-driven loops are blocked, and
     * pending rewind or create steps are cancelled. A second suspend only notifies the listener
     * again. A first suspend that asks for a cover throws.
     */
    public void suspend(boolean renderCover){
        isLoopingSuspended = true;
        if (view != null)
            view.setLooping(false);
        removeCallbacks(videoRewindInvoker);
        removeCallbacks(loopRestartCreateInvoker);
        if (isSuspended && playListener != null){
            playListener.onSuspended();
        }else if (renderCover){
            throw new RuntimeException("suspended cover not supported yet");
        }else{
            fireSuspended();
        }

    }

    /**
     * Creates the player here when it was not created ahead in init(). The cached cover is handed
     * over so the player has a frame before the video renders.
     */
    public void beforeStart(){
        if (view == null){
            createPlayerView();
            if (coverBitmap != null)
                view.setCover(coverBitmap);
        }
    }


    public void start(){
        start(false);
    }

    /**
     * Repeated plain starts are ignored while started, but loop and error restarts pass true to go
     * through. Calling this also cancels a pending loop restart flag.
     */
    public void start(boolean isLoopRestart){

        isLoopRestartPending = false;

        if (_isStarted && !isLoopRestart)
            return;

        final String logPrefix = !isLoopRestart ? "" : "loop ";

        if (RtDebug.isActive(this))
            RtDebug.setAction(this, logPrefix + "start() lp=" + isLoopRestart);
        _isStarted = true;
        if (log.isLogDebug()) log.debug(logPrefix + "video start " + media );

        // Needs a player view, so init() and, when not in create-ahead mode, beforeStart() must
        // come first.
        if (view != null && media != null){

            // The play counter starts on any start with no recorded error, as completion resets
            // it before a loop restart.
            if (error == null)
                playCounter.start();

            // In compatibility mode, the player tells this listener when it is ready to be
            // revealed. With a cover image, the player is shown, the old suspended view is
            // discarded, and the cover is hidden 50 ms later. Without one, the layout is updated,
            // the player is shown, and the suspended view fades out and is removed in steps.
            if (isCompatibilityMode){

                view.setOnCoverRemoveListener(new VideoPlayerView.OnCoverRemoveListener() {
                    @Override
                    public void onCoverRemove(final VideoPlayerView view) {

                        // Inside this listener, view is the callback parameter, which shadows the
                        // presenter's field.
                        if (log.isLogDebug()) log.debug(logPrefix + "PositionMonitor removing cover at postion " + view.getCurrentPosition());

                        if (coverImage != null){
                            destroySuspendedView();

                            if (view.getAlpha() != 1)
                                view.setAlpha(1);
                            view.postDelayed(new Runnable(){
                                @Override
                                public void run() {
                                    if (coverImage != null){
                                        coverImage.setVisibility(ImageView.INVISIBLE);
                                        // When looping by reload, the cover image is kept so
                                        // loopRestartInitiateInvoker can show it again over the
                                        // next reload. Otherwise it is removed.
                                        if (!loopMode.isLoopByReload()){
                                            removeView(coverImage);
                                            coverImage = null;
                                        }
                                    }
                                }
                            }, 50);
                        }else{
                            Runnable showInvoker = new Runnable() {
                                @Override
                                public void run() {
                                    if (view != null) {
                                        if (view.getAlpha() != 1)
                                            view.setAlpha(1);

                                        if (suspendedView != null)
                                            view.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (suspendedView != null) {
                                                        suspendedView.setAlpha(0);
                                                        suspendedView.setVisibility(View.INVISIBLE);
                                                        view.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                destroySuspendedView();
                                                            }
                                                        }, 100);
                                                    }
                                                }
                                            }, 10);
                                    }else
                                        destroySuspendedView();
                                }
                            };

                            // A true result means the layout changed, so the reveal waits 10 ms
                            // for the new size to apply.
                            if (updateFrameViewLayout(view))
                                view.postDelayed(showInvoker, 10);
                            else
                                showInvoker.run();
                        }
                    }
                });


                // A view created ahead was made invisible in createVideoView, and it becomes
                // visible here.
                if (isCreateAheadMode)
                    view.setAlpha(1);
            }

            // A view created ahead is already loaded and starts at once. Otherwise the view is
            // hidden and the start is posted. Under clock sync, a first start is delayed until
            // syncStartTime. For example, a target of 10500 with the clock at 10200 gives a delay
            // of 300 ms. With the clock at 10600 the delay is -100, which is clamped to 0, so the
            // start is posted at once.
            if (isCreateAheadMode) {
                view.start();
            }else{
                view.setAlpha(0);

                long postDelay = 0;
                if (!isLoopRestart && AppContext.getInstance().isClockSyncMode() && syncStartTime > 0){
                    postDelay = syncStartTime - AppContext.getInstance().getClockTime();
                    if (postDelay < 0)
                        postDelay = 0;
                }
                Runnable startInvoker = new Runnable() {
                    @Override
                    public void run() {
                        // The delay can outlast a suspend() or stop(), so a suspended or
                        // stopped presenter never starts.
                        if (!isSuspended && view != null) {
                            if (RtDebug.isActive(VideoPresenterView.this))
                                RtDebug.setAction(VideoPresenterView.this, logPrefix + "start: view start");
                            view.start();
                        }
                    }
                };

                // This only records diagnostics for the runtime debugger.
                if (AppContext.getInstance().isClockSyncMode() && RtDebug.isActive(this)){
                    if (!isLoopRestart)
                        RtDebug.setAction(this, logPrefix + "start: post delay=" + postDelay + (syncStartTime > 0 ? " syncTime=" + StringDateUtil.formatDateTime(syncStartTime) + " (N" + ClockTime.formatLogTime(syncStartTime)+ ")" : " (no sync time)"));
                    else
                        RtDebug.setAction(this, logPrefix + "loop restart");
                }

                if (postDelay > 0)
                    postDelayed(startInvoker, postDelay);
                else
                    post(startInvoker);
            }
        }else{

            log.error(logPrefix + "video is not initialized: init was not called prior to start or media is not set, skip starting");
            error = "video is not initialized";
        }
    }

    /**
     * Reports play time once for each start, removes both player views and frees the cover bitmap.
     * Pending Runnables are removed only when a player view still exists.
     */
    public void stop(){
        isLoopRestartPending = false;
        if (_isStarted){
            reportPlayEnd();
            _isStarted = false;
        }

        destroySuspendedView();
        destroyVideoView();

        if (coverBitmap != null) {
            coverBitmap.recycle();
            coverBitmap = null;
        }
    }

    boolean _isStarted = false;
    public boolean isStarted(){
        return _isStarted;
    }

    /**
     * Reports only when time was counted, and always resets the counter. Completion calls this
     * too, so a later stop reports only the time since the loop restarted.
     */
    protected void reportPlayEnd(){
        playCounter.end();
        if (playCounter.getCount() > 0 && playListener != null){
            playListener.onPlayEnd(playCounter);
        }
        playCounter.reset();
    }

    public TimeCounter getPlayerCounter(){
        return playCounter;
    }

    /**
     * Checks what first for the two codes it knows, then extra for the detail codes, and otherwise
     * joins both numbers. For example, what MEDIA_ERROR_UNKNOWN (1) with extra -1007 gives
     * "corrupted file or codec mismatch", while what 1 with extra 5 gives "1,5".
     */
    public static String getVideoErrorText(MediaPlayer mp, int what, int extra){
        String errorMsg = null;
        switch (what){
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                errorMsg = "mediaserver died";
                break;
            case android.media.MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                errorMsg = "format does not support streaming";
                break;
        }

        if (errorMsg == null) {
            switch (extra){
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    errorMsg = "framework timeout";
                    break;
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    errorMsg = "unsupported codec";
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    errorMsg = "corrupted file or codec mismatch";
                    break;
                case MediaPlayer.MEDIA_ERROR_IO:
                    errorMsg = "media io error";
                    break;
                case MEDIA_ERROR_DECODE_ERROR:
                    errorMsg = "decode timeout or corrupted video";
                    break;
                default:
                    errorMsg =  what + "," + extra;
                    break;
            }
        }
        return errorMsg;
    }

    public File getMedia(){
        return media;
    }

    public VideoPlayerView getVideoView(){
        return view;
    }

    public boolean isKeepAspectRatio() {
        return keepAspectRatio;
    }

    public void setKeepAspectRatio(boolean keepAspectRatio) {
        this.keepAspectRatio = keepAspectRatio;
    }

    public void setScaleGravity(int scaleGravity) {
        this.scaleGravity = scaleGravity;
    }

    public int getScaleGravity(){
        return scaleGravity;
    }


    public boolean isCreateViewLayout() {
        return createViewLayout;
    }

    public void setCreateViewLayout(boolean createViewLayout) {
        this.createViewLayout = createViewLayout;
    }

    public boolean isCreateAheadMode(){
        return isCreateAheadMode;
    }

    public boolean isCoverEnabledMode(){
        return isCoverEnabledMode;
    }

    /**
     * The value is kept for players created later. It is applied now only when it is zero or more
     * and a player exists.
     */
    public void setVolume(float volume){
        this.volume = volume; // save for video create

        if (volume >= 0 && view != null)
            view.setVolume(volume);
    }

    /**
     * Ignores calls that change nothing. While a player exists, the new values are stored now, but
     * the layout is applied 10 ms later through LayoutUpdater on the player's queue. Because the
     * fields already hold the new values, a setRootScale call with the same values meanwhile does
     * nothing.
     */
    public void updateRootScale(float unscaledWidth, float unscaledHeight, float rootScaleX, float rootScaleY){
        if (this.unscaledWidth != unscaledWidth || this.unscaledHeight != unscaledHeight || this.rootScaleX != rootScaleX || this.rootScaleY != rootScaleY){

            if (view != null){  // delay the layout update while a video view exists
                this.unscaledWidth = unscaledWidth;
                this.unscaledHeight = unscaledHeight;
                this.rootScaleX = rootScaleX;
                this.rootScaleY = rootScaleY;
                view.postDelayed(new LayoutUpdater(this), 10);
            }else
                setRootScale(unscaledWidth, unscaledHeight, rootScaleX, rootScaleY);

        }
    }

    /**
     * Stores the values and relays out immediately, but only when something changed.
     */
    public void setRootScale(float unscaledWidth, float unscaledHeight, float rootScaleX, float rootScaleY){
        if (this.unscaledWidth != unscaledWidth || this.unscaledHeight != unscaledHeight || this.rootScaleX != rootScaleX || this.rootScaleY != rootScaleY){

            this.unscaledWidth = unscaledWidth;
            this.unscaledHeight = unscaledHeight;
            this.rootScaleX = rootScaleX;
            this.rootScaleY = rootScaleY;
            updatePlayerViewLayout();

        }
    }

    /**
     * Lays out the player view first, then the cover image, with the same rules.
     */
    protected void updatePlayerViewLayout(){
        updateFrameViewLayout(getVideoView());
        updateCoverImageScale();
    }

    /**
     * Uses the player's reported width once it is positive, which it is only after the player is
     * prepared. Before that it uses the cover bitmap width, and it returns 0 when neither is
     * available.
     */
    protected int getVideoWidth(){
        int videoWidth;
        if (view != null){
            videoWidth = view.getVideoWidth();
            if (videoWidth > 0)
                return videoWidth;
        }
        videoWidth = (coverBitmap != null) ? coverBitmap.getWidth() : 0;

        return videoWidth;
    }

    protected int getVideoHeight(){
        int videoHeight;
        if (view != null){
            videoHeight = view.getVideoHeight();
            if (videoHeight > 0)
                return videoHeight;
        }

        videoHeight = (coverBitmap != null) ? coverBitmap.getHeight() : 0;

        return videoHeight;
    }


    /**
     * Sizes a child view and returns true only when it changed the layout or the scale. With a
     * positive root scale, the box is the unscaled size times the root scale, and the view is then
     * scaled by the inverse. For example, 960x540 at scale 2 gives a 1920x1080 box at scale 0.5.
     * Without a root scale, the view matches its parent.
     */
    boolean updateFrameViewLayout(View view){
        if (view != null){

            int videoWidth = getVideoWidth();
            int videoHeight = getVideoHeight();

            if (rootScaleX > 0 && rootScaleY > 0 ){
                int newWidth = (int)(unscaledWidth * rootScaleX);
                int newHeight = (int)(unscaledHeight * rootScaleY);
                float newScaleX = 1.0f / rootScaleX;
                float newScaleY = 1.0f / rootScaleY;

                // Shrinks one side of the box to the video's aspect ratio by cross-multiplying. In
                // a 1920x1080 box, a 2000x500 video fits the width, and the height becomes
                // 1920*500/2000 = 480. A 1000x1000 video fits the height, and the width becomes
                // 1080. A 1280x720 video matches the box, so neither side changes.
                if (keepAspectRatio && videoWidth > 0 && videoHeight > 0){
                    if (videoWidth * newHeight > newWidth * videoHeight){

                        // fit width
                        int vHeight = (int)((float)newWidth * videoHeight / videoWidth);
                        if (vHeight < newHeight)
                            newHeight = vHeight;

                    }else if (videoWidth * newHeight < newWidth * videoHeight){
                        // fit height
                        int vWidth = (int)((float)newHeight * videoWidth / videoHeight);
                        if (vWidth < newWidth)
                            newWidth = vWidth;
                    }
                    if (this.view != null)
                        this.view.setForceMeasureByLayout(true);
                }

                FrameLayout.LayoutParams oldLayout = (FrameLayout.LayoutParams)view.getLayoutParams();
                if (oldLayout == null
                        || oldLayout.width != newWidth
                        || oldLayout.height != newHeight
                        || oldLayout.gravity != scaleGravity

                        || view.getScaleX() != newScaleX
                        || view.getScaleY()  != newScaleY
                        ){

                    // The cover's box already has the video's aspect ratio, so stretching the
                    // bitmap to fill the box keeps its proportions.
                    if (view != this.view && (view instanceof ImageView) && keepAspectRatio){
                        ImageView imageView = (ImageView)view;
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    }

                    view.setScaleX(newScaleX);
                    view.setScaleY(newScaleY);

                    FrameLayout.LayoutParams viewLayout;

                    if (oldLayout == null)
                        viewLayout = new FrameLayout.LayoutParams(0, 0);
                    else
                        viewLayout = oldLayout;

                    // Changing the size only takes effect when the view already had a positive
                    // width. The view briefly gets a size one pixel smaller, and the real size
                    // follows 10 ms later, so the size always changes. Before that width is known,
                    // the existing or new params are set directly.
                    if (oldLayout != null && oldLayout.width > 0 ){

                        if (log.isLogTrace()) log.trace("updateFrameViewLayout force surface redraw by layout change");
                        final int x = newWidth;
                        final int y = newHeight;

                        // force surface redraw with a temporary layout resize
                        view.setLayoutParams(new FrameLayout.LayoutParams(x -1 , y -1, scaleGravity));
                        view.postDelayed(new Runnable(){
                            @Override
                            public void run() {
                                if (view != null){
                                    if (log.isLogTrace()) log.trace("updateFrameViewLayout forced redraw " + Strings.systemToString(view) + " updateFrameViewLayout " + x + "x" + y  + " " + rootScaleX +":"+ rootScaleY);
                                    view.setLayoutParams(new FrameLayout.LayoutParams(x , y, scaleGravity));
                                }
                            }}, 10);

                    } else {
                        viewLayout.width = newWidth;
                        viewLayout.height = newHeight;
                        viewLayout.gravity = scaleGravity;

                        if (log.isLogTrace()) log.trace("updateFrameViewLayout " + Strings.systemToString(view) + " updateFrameViewLayout " + newWidth + "x" + newHeight  + " " + rootScaleX +":"+ rootScaleY);
                        view.setLayoutParams(viewLayout);
                    }


                    return true;
                }
            }else{

                // Without a root scale, the view fills its parent. The cover switches to
                // FIT_CENTER so the image keeps its own aspect ratio inside the larger box.
                FrameLayout.LayoutParams oldLayout = (FrameLayout.LayoutParams)view.getLayoutParams();
                if (oldLayout == null
                        || oldLayout.gravity != scaleGravity
                        || oldLayout.width != ViewGroup.LayoutParams.MATCH_PARENT
                        || oldLayout.height != ViewGroup.LayoutParams.MATCH_PARENT){
                    if (log.isLogTrace()) log.trace("updateFrameViewLayout " + Strings.systemToString(view) + ": no scale, setting match parent");

                    if (view != this.view && (view instanceof ImageView) && keepAspectRatio){
                        ImageView imageView = (ImageView)view;

                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }

                    FrameLayout.LayoutParams viewLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, scaleGravity);
                    view.setLayoutParams(viewLayout);

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The cover image is sized only when it exists.
     */
    protected void updateCoverImageScale(){
        if (coverImage != null)
            updateFrameViewLayout(coverImage);
    }

    /**
     * Used only by a first start that is not in create-ahead mode while clock sync mode is on.
     */
    public void setTargetStartTime(long syncClockTime) {
        syncStartTime = syncClockTime;
    }

    public boolean isLooping(){
        return isLooping;
    }

    /**
     * Before a player exists, the value is stored as given and checked against the loop mode later
     * in createVideoView. With a player, a loop mode that disables looping forces false, and
     * device looping is set only when the mode delegates looping to the device.
     */
    public void setLooping(boolean isLooping){
        this.isLooping = isLooping;
        if (view != null){
            if (!loopMode.isLoopEnabled())
                this.isLooping = false;
            view.setLooping(this.isLooping && loopMode.isLoopByDevice());
        }
    }

    /**
     * Runs once. After the first run it clears its reference, so any later run does nothing.
     */
    protected static class LayoutUpdater implements Runnable{
        protected VideoPresenterView view;

        public LayoutUpdater(VideoPresenterView presenterView){
            view = presenterView;
        }

        @Override
        public void run() {
            if (view != null){
                view.updatePlayerViewLayout();
                view = null;
            }
        }
    }

    /**
     * Holds the previous player, paused, during a create-ahead reload loop. It stays visible until
     * the new player is revealed and destroySuspendedView detaches it.
     */
    VideoPlayerView suspendedView = null;

    /**
     * Posted by the error listener after it has incremented restartErrorCount, and it checks the
     * count again here. The player is torn down first, and 100 ms later it is rebuilt and started
     * as a restart, unless stop() ran in between. createVideoView skips the cover reload because
     * the presenter is still started.
     */
    Runnable errorRestartInvoker = new Runnable(){
        @Override
        public void run() {

            if (isStarted()){
                if (restartErrorCount < MAX_RESTART_ERRORS){

                    log.debug("RestartOnErrorInvoker: restarting video on error (attempt " + restartErrorCount + ")");

                    destroySuspendedView();
                    destroyVideoView();

                    VideoPresenterView.this.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isStarted()){
                                createVideoView();
                                beforeStart();
                                start(true);
                            }
                        }
                    }, 100);
                }

            }else{
                log.debug("RestartOnErrorInvoker: not in started state, skipping");
            }
        }
    };

    /**
     * Loops by rewinding the same player. It restarts the play counter that the completion handler
     * has just reported and reset.
     */
    Runnable videoRewindInvoker = new Runnable() {
        @Override
        public void run() {

            if (isStarted()){
                log.debug("rewinding video");
                playCounter.start();
                view.rewind();
            }else{
                log.debug("not in started state, skip rewind");
            }
        }
    };

    /**
     * First step of a reload loop. The cover is shown over the player, creating the cover image if
     * needed. The player is hidden unless a create-ahead reload keeps its last frame visible. In a
     * create-ahead reload with no cover, the recreate runs at once; otherwise it is posted, so the
     * view changes above are applied first.
     */
    Runnable loopRestartInitiateInvoker = new Runnable() {
        @Override
        public void run() {
            if (isStarted()) {
                log.debug("destroying video view");

                if (coverBitmap != null){
                    if (coverImage == null){
                        createCoverImage();
                        if (coverImage != null) {
                            updateCoverImageScale();
                            coverImage.setImageBitmap(coverBitmap);
                        }
                    }

                    if (coverImage != null)
                        coverImage.setVisibility(ImageView.VISIBLE);
                }

                if (!loopMode.isLoopByReloadCreateAhead())
                    view.setAlpha(0);

                if (coverImage == null && loopMode.isLoopByReloadCreateAhead()) {
                    loopRestartRecreateInvoker.run();
                }else {
                    post(loopRestartRecreateInvoker);
                }

            }else{
                log.debug("not in started state, skip loop");
            }
        }
    };

    /**
     * A create-ahead reload keeps the old player as suspendedView, while every other reload
     * destroys it. destroyVideoView also removes the pending loop Runnables. Create-ahead modes
     * build the new player immediately; other modes build it 10 ms later. Outside compatibility
     * mode the cover is hidden here, because no cover-remove listener will hide it.
     */
    Runnable loopRestartRecreateInvoker = new Runnable() {
        @Override
        public void run() {

            if (loopMode.isLoopByReloadCreateAhead() && _isStarted)
                suspendVideoView();
            else
                destroyVideoView();

            if (_isStarted){
                isLoopRestartPending = true;

                if (isCreateAheadMode || loopMode.isLoopByReloadCreateAhead()){
                    beforeStart();
                    if (loopMode.isLoopByReloadCreateAhead())
                        view.setAlpha(0);
                    if (!isCompatibilityMode && coverImage != null)
                        coverImage.setVisibility(INVISIBLE);
                }else
                    postDelayed(loopRestartCreateInvoker, 10);
            }
        }
    };

    /**
     * Skips creation when a start() or stop() has cleared the pending flag during the 10 ms delay.
     * The new player stays hidden until it is revealed after being restarted.
     */
    Runnable loopRestartCreateInvoker = new Runnable() {
        @Override
        public void run() {
            if (isLoopRestartPending){

                log.debug("creating video view");

                beforeStart();
                view.setAlpha(0);
            }else{
                log.debug("not in loop pending state, skip loop");
            }
        }
    };

    /**
     * Posted by onPrepared of the reloaded player. It restarts playback as a loop restart only if
     * the presenter is still started. In every case it clears the flag afterwards.
     */
    Runnable loopRestartPlayInvoker = new Runnable() {
        @Override
        public void run() {
            if (_isStarted && isLoopRestartPending)
                start(true);
            isLoopRestartPending = false;
        }
    };

    /**
     * Handles player errors. A mediaserver death while started, with restart budget left,
     * schedules a rebuild. Any other error drops the counted time, reports a readable message, and
     * fires prepared if it has not fired yet and no cover is pending, so a caller waiting for
     * preparation is released. Returning true marks the error as handled, so MediaPlayer does not
     * follow it with a completion callback.
     */
    static class OnPlayerErrorListener implements MediaPlayer.OnErrorListener {
        protected VideoPresenterView thisPlayer;

        public OnPlayerErrorListener(VideoPresenterView player){
            thisPlayer = player;
        }

        @Override
        public boolean onError(MediaPlayer mp, int what,
                               int extra) {

            // Cancels any restart or rewind already queued, so this error decides alone what
            // happens next.
            thisPlayer.removeCallbacks(thisPlayer.errorRestartInvoker);
            thisPlayer.removeCallbacks(thisPlayer.videoRewindInvoker);
            thisPlayer.mediaPlayer = mp;

            if (thisPlayer.isStarted() && thisPlayer.mediaPlayer != null && what == MediaPlayer.MEDIA_ERROR_SERVER_DIED
                    && thisPlayer.restartErrorCount < MAX_RESTART_ERRORS){

                thisPlayer.restartErrorCount++;

                thisPlayer.error = "mediaserver died,  attempt " + thisPlayer.restartErrorCount + " to recreate video " + thisPlayer.media.getName();
                thisPlayer.log.error(thisPlayer.error);

                thisPlayer.postDelayed(thisPlayer.errorRestartInvoker, 10);

            }else{

                thisPlayer.playCounter.reset();

                thisPlayer.error = getVideoErrorText(mp, what, extra);
                thisPlayer.log.error("could not play video " + thisPlayer.media.getName() + ", " + thisPlayer.error);
                if (thisPlayer.playListener != null)
                    thisPlayer.playListener.onPlayError(thisPlayer.error, what, extra);

                if (!thisPlayer.isCoverEnabledMode && !thisPlayer.isPrepared) {
                    thisPlayer.firePrepared();
                }
            }

            return true;
        }
    }

    static final int MEDIA_ERROR_TIMED_OUT = -110;
    static final int  MEDIA_ERROR_IO = -1004;
    static final int  MEDIA_ERROR_MALFORMED = -1007;
    static final int  MEDIA_ERROR_UNSUPPORTED = -1010;
    static final int MEDIA_ERROR_DECODE_ERROR = 0x80000000;

    static class OnPlayerPreparedListener implements MediaPlayer.OnPreparedListener {
        protected VideoPresenterView thisPlayer;

        OnPlayerPreparedListener(VideoPresenterView player){
            thisPlayer = player;
        }

        /**
         * Accepts the callback only while a player view exists and either no player is recorded
         * yet or it is the recorded one. After a destroy or suspend, mediaPlayer is null, so the
         * new player is accepted. During a reload loop, the restart is posted instead of firing
         * prepared.
         */
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (thisPlayer.view != null && (thisPlayer.mediaPlayer == null || thisPlayer.mediaPlayer == mp)){
                thisPlayer.error = null;
                thisPlayer.mediaPlayer = mp;
                if (thisPlayer.log.isLogDebug()) thisPlayer.log.debug("onPrepareListener video ready " + thisPlayer.media.getName() + " mp instance " + mp);

                if (!thisPlayer.isLoopRestartPending){
                    if (!thisPlayer.isCoverEnabledMode && !thisPlayer.isPrepared){
                        thisPlayer.firePrepared();
                    }
                }else
                    thisPlayer.post(thisPlayer.loopRestartPlayInvoker);

            }else{
                // A rejected callback clears the recorded player and ends the counter.
                thisPlayer.log.error("onPrepareListener: no view or not started");
                thisPlayer.mediaPlayer = null;
                thisPlayer.playCounter.end(); // wrong prepare, stop counter
            }
        }
    }


    /**
     * Unlike the other listeners, this is an inner class, so it reads the presenter's fields
     * directly. Completions from any player other than the recorded one are ignored.
     */
    class OnPlayerCompletionListener implements MediaPlayer.OnCompletionListener {
        protected VideoPresenterView thisPlayer = VideoPresenterView.this;

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (thisPlayer.mediaPlayer != null && thisPlayer.mediaPlayer == mp){

                if (log.isLogDebug()) log.debug("onCompletion: video completed " + media.getName() + " mp instance " + mp);

                // Every completion reports its play time before any loop starts, so each pass
                // through a loop is reported separately.
                thisPlayer.reportPlayEnd();

                // Loops here only while started, looping, not suspended and not already looped by
                // the device. Rewind mode rewinds 10 ms later. Reload mode pauses the player and
                // starts a reload, unless one is already pending.
                if (thisPlayer.isStarted() && thisPlayer.isLooping && !isLoopingSuspended && !loopMode.isLoopByDevice()){
                    if (log.isLogDebug()) log.debug("restarting video");

                    if (!loopMode.isLoopByReload()){
                        if (log.isLogDebug()) log.debug("onCompletion: looping by rewind");
                        thisPlayer.postDelayed(videoRewindInvoker, 10);
                    } else if (isLoopRestartPending){
                        // a loop restart is already pending
                    }else{
                        if (log.isLogDebug()) log.debug("onCompletion: looping by destroy");
                        if (view != null)
                            view.pause();
                        thisPlayer.post(loopRestartInitiateInvoker);
                    }
                }
            }
        }
    }

    /**
     * Exposes the presenter through IVideoPresenterView by forwarding each call to the same-named
     * presenter method. The two transition hooks do nothing.
     */
    static class VideoPresenterViewBridge extends ViewBridge implements IVideoPresenterView {
        VideoPresenterView view;

        public VideoPresenterViewBridge(VideoPresenterView view){
            super(view);
            this.view = view;
        }

        @Override
        public void setPlayListener(IVideoPresenterView.IVideoPlayerListener playerListener){
            view.setPlayListener(playerListener);
        }

        @Override
        public void init(){
            view.init();
        }

        @Override
        public void suspend(boolean renderCover){
            view.suspend(renderCover);
        }

        @Override
        public void beforeStart(){
            view.beforeStart();
        }

        @Override
        public void start(){
            view.start();
        }

        @Override
        public void stop(){
            view.stop();
        }

        @Override
        public boolean canTransitTo(){
            return view.canTransitTo();
        }

        @Override
        public boolean canTransitFrom(boolean renderCover){
            return view.canTransitFrom(renderCover);
        }

        @Override
        public void setVolume(float volume){
            view.setVolume(volume);
        }

        @Override
        public File getMedia(){
            return view.getMedia();
        }

        @Override
        public void updateRootScale(float unscaledWidth, float unscaledHeight, float rootScaleX, float rootScaleY){
            view.updateRootScale(unscaledWidth, unscaledHeight, rootScaleX, rootScaleY);
        }

        @Override
        public void setKeepAspectRatio(boolean keepAspectRatio){
            view.setKeepAspectRatio(keepAspectRatio);
        }

        @Override
        public void setRootScale(float unscaledWidth, float unscaledHeight, float rootScaleX, float rootScaleY){
            view.setRootScale(unscaledWidth, unscaledHeight, rootScaleX, rootScaleY);
        }

        @Override
        public boolean isCreateAheadMode(){
            return view.isCreateAheadMode();
        }

        @Override
        public void beforeTransitionTo(TransitionType transitionType){
        }

        @Override
        public void beforeTransitionFrom(TransitionType transitionType){
        }

        /**
         * The computed gravity is read only when placement or sizing next runs, so it does not
         * relay out the views by itself.
         */
        @Override
        public void setScaleType(ScaleAlignment scaleTypeX, ScaleAlignment scaleTypeY){
            view.setScaleGravity(scaleTypeToGravity(scaleTypeX, scaleTypeY));
        }

        @Override
        public void setTargetStartTime(long syncClockTime){
            view.setTargetStartTime(syncClockTime);
        }

        @Override
        public void setLooping(boolean isLooping){
            view.setLooping(isLooping);
        }
    }

}
