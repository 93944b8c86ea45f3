/*
 * Runs rolling text for one box. The constructor sets up a translucent GLSurfaceView above the
 * window and a TextRenderer, and the presenter methods only change the renderer's synchronized
 * state and the surface's render mode. resume switches to continuous rendering, where each frame
 * computes the offset from the time since the run started. terminate goes back to on-demand
 * rendering and requests one frame, which comes out empty because the renderer draws nothing while
 * stopped. Tiles are rebuilt on the GL thread at the next frame after the content or scale
 * changes.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.FrameLayout;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.view.IRollingTextPresenter;
import com.evbetia.player.ui.view.IView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Rolling text drawn with OpenGL ES 2. The text is rendered once, at screen pixel size, into
 * bitmap tiles that fit the texture size limit; every frame draws the tiles at the current offset.
 * The surface is laid out at the box size times the root scale and scaled back by the view, so
 * it renders in real pixels. It is a translucent surface on top of the window, so the text shows
 * over whatever lies behind the box. The speed is in screen pixels per second.
 */
public class RollingTextPresenter implements IRollingTextPresenter {

    public enum RendererType {
        OPENGL
    }

    /**
     * Upper bound on a tile's length along the rolling direction; onSurfaceCreated lowers it to
     * GL_MAX_TEXTURE_SIZE when the device reports less.
     */
    static final int MAX_TILE_SIZE = 2048;

    final ObjectLogger log = new ObjectLogger(AppContext.logger(), this);
    final GLSurfaceView glView;
    final ViewBridge viewBridge;
    final TextRenderer renderer;
    /**
     * width and height are the box size in model units, before the root scale.
     */
    final float width;
    final float height;
    final boolean horizontal;
    /**
     * True rolls toward growing coordinates, left to right or top to bottom, as the start offset
     * in onDrawFrame shows.
     */
    final boolean positiveDirection;
    /**
     * Screen pixels per second; onDrawFrame multiplies the elapsed milliseconds by it and divides
     * by 1000.
     */
    final float speed;

    public RollingTextPresenter(IView contextView, RendererType rendererType, CharSequence content,
                                float width, float height, PointF scale, FrameLayout.LayoutParams layoutParams,
                                boolean horizontal, boolean positiveDirection, float speed) {
        Context context = ((ViewBridge) contextView).getContext();
        this.width = width;
        this.height = height;
        this.horizontal = horizontal;
        this.positiveDirection = positiveDirection;
        this.speed = speed;
        log.debug("creating " + rendererType + " rolling text renderer");

        glView = new GLSurfaceView(context);
        // The shaders are ES 2. The config asks for 8 bits per channel, alpha included, so the
        // surface can be translucent, and for no depth or stencil buffer.
        glView.setEGLContextClientVersion(2);
        glView.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        glView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // Places the surface above the window, so views of the window cannot draw over the text.
        glView.setZOrderOnTop(true);
        // Keeps the context, and with it the uploaded textures, across a pause where the device
        // allows it; otherwise onSurfaceCreated resets the texture ids.
        glView.setPreserveEGLContextOnPause(true);
        renderer = new TextRenderer(content, scale.x, scale.y);
        glView.setRenderer(renderer);
        // Frames are drawn only on request until resume switches to continuous rendering.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        glView.setLayoutParams(layoutParams);
        // Scaling about the top-left corner keeps the view at its layout position when
        // updateViewLayout applies the inverse scale.
        glView.setPivotX(0);
        glView.setPivotY(0);
        updateViewLayout(scale.x, scale.y);

        viewBridge = new ViewBridge(glView);
    }

    @Override
    public IView getView() {
        return viewBridge;
    }

    @Override
    public void updateText(CharSequence text) {
        // Only marks the content; the tiles are rebuilt on the GL thread when the requested frame
        // runs.
        renderer.setContent(text);
        glView.requestRender();
    }

    @Override
    public void updateScale(float scaleX, float scaleY) {
        // The layout changes on the UI thread at once, while the renderer rebuilds its tiles at
        // the new pixel size in the next frame; an equal scale leaves the tiles as they are.
        updateViewLayout(scaleX, scaleY);
        renderer.setScale(scaleX, scaleY);
        glView.requestRender();
    }

    @Override
    public void resume() {
        // The run state is set before the mode switch, so the first continuous frame already sees
        // the run and its start time.
        renderer.setRunning(true);
        glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    /**
     * Stops and clears the text. A later resume starts it from the edge again.
     */
    @Override
    public void terminate() {
        renderer.setRunning(false);
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // One more frame is needed so the renderer clears the surface now that running is false.
        glView.requestRender();
    }

    /**
     * The layout size is in screen pixels and the view scale undoes the root scale, e.g. a 400
     * wide box at scale 1.5 is laid out 600 wide and drawn at scale 0.667.
     */
    private void updateViewLayout(float scaleX, float scaleY) {
        // A zero or negative scale would give an empty layout and a division by zero, so the
        // previous layout is kept.
        if (scaleX > 0 && scaleY > 0) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) glView.getLayoutParams();
            params.width = Math.round(width * scaleX);
            params.height = Math.round(height * scaleY);
            glView.setLayoutParams(params);
            glView.setScaleX(1f / scaleX);
            glView.setScaleY(1f / scaleY);
        }
    }

    /**
     * One texture-sized piece of the rendered text, at its offset along the rolling direction.
     */
    static class TextTile {
        /**
         * Owned by the renderer; releaseTiles recycles it and deletes its texture.
         */
        final Bitmap bitmap;
        final int offset;
        /**
         * 0 means not uploaded in the current GL context; drawTile uploads on first use.
         */
        int textureId = 0;

        TextTile(Bitmap bitmap, int offset) {
            this.bitmap = bitmap;
            this.offset = offset;
        }
    }

    /**
     * Maps pixel coordinates with a top-left origin to clip space, flipping y; e.g. in a 600 by
     * 100 view the point (300, 0) becomes (0, 1).
     */
    static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "uniform vec2 uViewSize;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  vTexCoord = aTexCoord;\n"
            + "  gl_Position = vec4(aPosition.x / uViewSize.x * 2.0 - 1.0, 1.0 - aPosition.y / uViewSize.y * 2.0, 0.0, 1.0);\n"
            + "}\n";

    /**
     * Copies the texel unchanged; the blend function set in onSurfaceCreated combines it with what
     * lies behind.
     */
    static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D uTexture;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "}\n";

    /**
     * Runs on the GL thread. Content, scale and run state come from the UI thread and are applied
     * at the next frame.
     */
    class TextRenderer implements GLSurfaceView.Renderer {

        private CharSequence content;
        private float scaleX;
        private float scaleY;
        private boolean running = false;
        /**
         * Starts true so the first frame builds tiles from the constructor's content.
         */
        private boolean tilesChanged = true;
        /**
         * elapsedRealtime of the last change from stopped to running; every frame's offset is
         * counted from it.
         */
        private long runStartTime = 0;

        private final List<TextTile> tiles = new ArrayList<>();
        /**
         * Text length in screen pixels along the rolling direction; 0 when there is nothing to
         * draw.
         */
        private int textLength;
        private int tileSize = MAX_TILE_SIZE;
        private int viewWidth;
        private int viewHeight;

        private int program;
        private int positionHandle;
        private int texCoordHandle;
        private int viewSizeHandle;
        private int textureHandle;
        /**
         * Four vertices of four floats each (x, y, u, v); drawTile refills it for every tile.
         */
        private final FloatBuffer vertices = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

        TextRenderer(CharSequence content, float scaleX, float scaleY) {
            this.content = content;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
        }

        synchronized void setContent(CharSequence content) {
            this.content = content;
            tilesChanged = true;
        }

        synchronized void setScale(float scaleX, float scaleY) {
            if (this.scaleX != scaleX || this.scaleY != scaleY) {
                this.scaleX = scaleX;
                this.scaleY = scaleY;
                tilesChanged = true;
            }
        }

        /**
         * Every run starts with the text outside the box.
         */
        synchronized void setRunning(boolean run) {
            // Only a change from stopped to running resets the start time, so repeated resumes do
            // not restart the text.
            if (run && !running) {
                runStartTime = SystemClock.elapsedRealtime();
            }
            running = run;
        }

        @Override
        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            int[] maxSize = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
            // A failed query leaves 0, which would give no tile any length.
            if (maxSize[0] > 0) {
                tileSize = Math.min(MAX_TILE_SIZE, maxSize[0]);
            }
            program = createProgram();
            positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
            texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
            viewSizeHandle = GLES20.glGetUniformLocation(program, "uViewSize");
            textureHandle = GLES20.glGetUniformLocation(program, "uTexture");
            // A new context has none of the old textures.
            for (TextTile tile : tiles) {
                tile.textureId = 0;
            }
            GLES20.glEnable(GLES20.GL_BLEND);
            // Bitmap pixels are premultiplied.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            // A fully transparent clear color, so cleared areas show what lies under the
            // translucent surface.
            GLES20.glClearColor(0f, 0f, 0f, 0f);
        }

        @Override
        public void onSurfaceChanged(GL10 unused, int width, int height) {
            viewWidth = width;
            viewHeight = height;
            // viewWidth and viewHeight are in screen pixels, matching the layout size from
            // updateViewLayout and the tile sizes.
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 unused) {
            boolean run;
            long rolled;
            // UI-thread state is read under the same lock the setters use, and createTiles runs
            // inside it, so a text change cannot land halfway through a rebuild.
            synchronized (this) {
                if (tilesChanged) {
                    tilesChanged = false;
                    createTiles(content, scaleX, scaleY);
                }
                run = running;
                rolled = running ? SystemClock.elapsedRealtime() - runStartTime : 0;
            }
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // Not running, empty text, or a surface without a size leaves only the cleared frame.
            // Past this check textLength and boxLength are positive, so the modulo below never
            // divides by zero.
            if (!run || tiles.isEmpty() || viewWidth <= 0 || viewHeight <= 0) {
                return;
            }
            int boxLength = horizontal ? viewWidth : viewHeight;
            // One round: from outside one edge until fully past the other.
            int roundLength = boxLength + textLength;
            // Example: box 600, text 900, speed 120. After 10 s the position is 1200 % 1500 =
            // 1200, and in the positive direction textStart is 1200 - 900 = 300. Doing the product
            // in double keeps it precise over long runs.
            float position = (float) ((rolled * (double) speed / 1000) % roundLength);
            // The negative direction mirrors this: the text enters at boxLength and moves toward
            // 0, so the same example gives 600 - 1200 = -600.
            float textStart = positiveDirection ? position - textLength : boxLength - position;

            GLES20.glUseProgram(program);
            GLES20.glUniform2f(viewSizeHandle, viewWidth, viewHeight);
            // The sampler reads texture unit 0, which is made active before the tiles bind their
            // textures.
            GLES20.glUniform1i(textureHandle, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            for (TextTile tile : tiles) {
                int tileLength = horizontal ? tile.bitmap.getWidth() : tile.bitmap.getHeight();
                float tileStart = textStart + tile.offset;
                // Tiles wholly outside the box are skipped, so only visible ones get uploaded and
                // drawn; e.g. at textStart -600 a 2048-long tile at offset 0 spans -600 to 1448
                // and is drawn.
                if (tileStart < boxLength && tileStart + tileLength > 0) {
                    // A whole-pixel position puts each texel on one screen pixel, since tiles are
                    // sized in screen pixels.
                    drawTile(tile, Math.round(tileStart));
                }
            }
        }

        private void drawTile(TextTile tile, int start) {
            // Uploads lazily, including after a new context has reset the id to 0.
            if (tile.textureId == 0) {
                tile.textureId = uploadTexture(tile.bitmap);
            }
            float left = horizontal ? start : 0;
            float top = horizontal ? 0 : start;
            float right = left + tile.bitmap.getWidth();
            float bottom = top + tile.bitmap.getHeight();
            vertices.position(0);
            // Triangle strip order is top left, bottom left, top right, bottom right, with v = 0
            // at the bitmap's top row as GLUtils uploads it.
            vertices.put(new float[]{
                    left, top, 0f, 0f,
                    left, bottom, 0f, 1f,
                    right, top, 1f, 0f,
                    right, bottom, 1f, 1f});
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tile.textureId);
            vertices.position(0);
            // A 16-byte stride is one vertex of four floats; buffer positions 0 and 2 pick the xy
            // and uv pairs out of the same data.
            GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 16, vertices);
            GLES20.glEnableVertexAttribArray(positionHandle);
            vertices.position(2);
            GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 16, vertices);
            GLES20.glEnableVertexAttribArray(texCoordHandle);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }

        /**
         * Lays the text out in model units (one line when horizontal, wrapped to the box width
         * when vertical) and draws it scaled to screen pixels into tiles of at most tileSize
         * along the rolling direction.
         */
        private void createTiles(CharSequence text, float scaleX, float scaleY) {
            releaseTiles();
            TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
            int layoutWidth = horizontal
                    ? (int) Math.ceil(Layout.getDesiredWidth(text, paint))
                    : Math.round(width);
            // Empty text or a zero size leaves textLength at 0 and no tiles, since releaseTiles
            // already emptied the list; onDrawFrame then draws nothing.
            if (text.length() == 0 || layoutWidth <= 0 || scaleX <= 0 || scaleY <= 0) {
                textLength = 0;
                return;
            }
            StaticLayout layout = new StaticLayout(text, paint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            // Example: horizontal text with desired width 500 at scale 1.5 gives pixelWidth 750,
            // which is one tile at size 2048, or at size 512 two tiles at offsets 0 and 512, the
            // second 238 long.
            int pixelWidth = (int) Math.ceil((horizontal ? layoutWidth : width) * scaleX);
            int pixelHeight = (int) Math.ceil((horizontal ? height : layout.getHeight()) * scaleY);
            textLength = horizontal ? pixelWidth : pixelHeight;
            for (int offset = 0; offset < textLength; offset += tileSize) {
                int length = Math.min(tileSize, textLength - offset);
                Bitmap bitmap = horizontal
                        ? Bitmap.createBitmap(length, pixelHeight, Bitmap.Config.ARGB_8888)
                        : Bitmap.createBitmap(pixelWidth, length, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // The shift comes before the scale because offset is in pixels. Each tile draws
                // the whole layout, and whatever falls outside its bitmap is clipped.
                canvas.translate(horizontal ? -offset : 0, horizontal ? 0 : -offset);
                canvas.scale(scaleX, scaleY);
                layout.draw(canvas);
                tiles.add(new TextTile(bitmap, offset));
            }
        }

        private void releaseTiles() {
            for (TextTile tile : tiles) {
                if (tile.textureId != 0) {
                    // Needs the GL thread with the current context, which holds because
                    // createTiles runs from onDrawFrame.
                    GLES20.glDeleteTextures(1, new int[]{tile.textureId}, 0);
                }
                // A recycled bitmap cannot be used again, so the list is cleared right after the
                // loop.
                tile.bitmap.recycle();
            }
            tiles.clear();
        }

        private int uploadTexture(Bitmap bitmap) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
            // Linear filtering without mipmaps, plus edge clamping, because tile sizes need not be
            // powers of two, and ES 2 allows such textures only with those settings.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            return ids[0];
        }

        private int createProgram() {
            int result = GLES20.glCreateProgram();
            GLES20.glAttachShader(result, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
            GLES20.glAttachShader(result, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
            GLES20.glLinkProgram(result);
            int[] status = new int[1];
            GLES20.glGetProgramiv(result, GLES20.GL_LINK_STATUS, status, 0);
            // A failure is only logged; the program id is returned either way.
            if (status[0] == 0) {
                log.error("rolling text program link error: " + GLES20.glGetProgramInfoLog(result));
            }
            return result;
        }

        private int compileShader(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] status = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
            if (status[0] == 0) {
                log.error("rolling text shader compile error: " + GLES20.glGetShaderInfoLog(shader));
            }
            return shader;
        }
    }
}
