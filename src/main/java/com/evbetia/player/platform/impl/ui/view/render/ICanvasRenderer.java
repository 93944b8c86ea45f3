package com.evbetia.player.platform.impl.ui.view.render;

import android.graphics.Canvas;

/**
 * Draws frames onto a canvas for SurfaceRenderView, on its render thread.
 */
public interface ICanvasRenderer {

    /**
     * Called with the surface size before the first frame and after every size change.
     */
    void initialize(int width, int height);

    /**
     * The canvas of the frame about to be drawn; valid only until onDrawFrame returns.
     */
    void setCanvas(Canvas canvas);

    /**
     * @param time elapsed realtime of the frame in ms
     */
    void onDrawFrame(long time) throws Exception;

    void pause();

    void resume();

    void destroy();
}
