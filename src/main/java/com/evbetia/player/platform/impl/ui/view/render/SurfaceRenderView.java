/*
 * Keeps at most one render thread and ties it to the surface callbacks. surfaceChanged stops any
 * running thread, initializes the renderer with the new size and starts a fresh thread.
 * surfaceDestroyed and detaching stop the thread and then pause or destroy the renderer. Because
 * stopRenderThread waits for the thread to end, renderer lifecycle calls never overlap a frame
 * being drawn.
 */
package com.evbetia.player.platform.impl.ui.view.render;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ObjectLogger;

/**
 * Translucent surface on top of the window that a render thread redraws through an
 * ICanvasRenderer while the surface exists.
 */
public class SurfaceRenderView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * The target time per frame, about 25 frames per second; a frame that took 15 ms sleeps 25 ms
     * before the next one.
     */
    static final long FRAME_INTERVAL_MS = 40;

    final ObjectLogger log = new ObjectLogger(AppContext.logger(), this);
    final ICanvasRenderer renderer;
    private RenderThread renderThread;

    public SurfaceRenderView(Context context, ICanvasRenderer renderer) {
        super(context);
        this.renderer = renderer;
        // The surface is placed above the window, and together with the translucent format
        // whatever the renderer leaves transparent shows through.
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        renderer.resume();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The old thread must end before initialize, so it doesn't draw while the renderer is set
        // to the new size.
        stopRenderThread();
        renderer.initialize(width, height);
        renderThread = new RenderThread(holder);
        renderThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopRenderThread();
        renderer.pause();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopRenderThread();
        renderer.destroy();
    }

    /**
     * Waits for the thread to end, so the surface is no longer drawn after this returns.
     */
    private void stopRenderThread() {
        if (renderThread != null) {
            // The flag ends the loop between frames, and the interrupt cuts short a sleep in
            // progress.
            renderThread.running = false;
            renderThread.interrupt();
            try {
                renderThread.join();
            } catch (InterruptedException e) {
                // Restores the caller's interrupt status, which the catch would otherwise lose.
                Thread.currentThread().interrupt();
            }
            renderThread = null;
        }
    }

    class RenderThread extends Thread {
        final SurfaceHolder holder;
        /**
         * Volatile so that a false written by the calling thread is seen by the render loop.
         */
        volatile boolean running = true;

        RenderThread(SurfaceHolder holder) {
            super("SurfaceRenderView");
            this.holder = holder;
        }

        @Override
        public void run() {
            while (running) {
                long frameStart = SystemClock.elapsedRealtime();
                Canvas canvas = holder.lockCanvas();
                // lockCanvas can return null while the surface is unavailable; the frame is then
                // skipped but the loop still sleeps.
                if (canvas != null) {
                    try {
                        renderer.setCanvas(canvas);
                        renderer.onDrawFrame(frameStart);
                    } catch (Exception ex) {
                        log.error("render error", ex);
                        // One failing frame stops rendering until the next surfaceChanged starts a
                        // new thread.
                        running = false;
                    } finally {
                        // Runs on success and on error, so every locked canvas is posted and the
                        // renderer never keeps a stale canvas.
                        renderer.setCanvas(null);
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
                // Subtracts the frame's own drawing time, e.g. a 50 ms frame gives -10 and no
                // sleep at all.
                long sleep = FRAME_INTERVAL_MS - (SystemClock.elapsedRealtime() - frameStart);
                if (sleep > 0) {
                    try {
                        Thread.sleep(sleep);
                    } catch (InterruptedException e) {
                        // An interrupt here comes from stopRenderThread and ends the loop.
                        running = false;
                    }
                }
            }
        }
    }
}
