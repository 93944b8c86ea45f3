/*
 * Shows an image file scaled into the view. loadImage hands an ImageLoadTask to the update
 * manager. The task reads only the bounds first, picks a power-of-two sample size from them and
 * the requested size, decodes the file, and posts the bitmap or an error message to the main
 * looper. onImageLoaded accepts a result only from the task that is still current, swaps the
 * bitmap and tells the listener. updateImageMatrix recomputes the placement after a successful
 * load, a size change, or a change of the aspect flag or the alignments.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.platform.impl.ui.bridge.RegionViewBridge;
import com.evbetia.player.ui.view.IFileImageView;
import com.evbetia.player.ui.view.ScaleAlignment;

/**
 * Image view for an image file. The file is decoded on the update thread pool, sub-sampled to
 * about the requested pixel size, and shown on the UI thread. The image is placed by a matrix: it
 * is fitted into the view (or stretched without aspect ratio) and aligned per axis.
 */
public class FileImageView extends ImageView {

    /**
     * Bound to the main looper, so runnables posted from pool threads run on the UI thread.
     */
    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    private final FileImageViewBridge bridge;
    private IFileImageView.IImageLoadListener loadListener;

    private boolean keepAspectRatio = true;
    private ScaleAlignment scaleTypeX = ScaleAlignment.FIT_CENTER;
    private ScaleAlignment scaleTypeY = ScaleAlignment.FIT_CENTER;

    /**
     * Owned by this view: it is recycled when a newer image replaces it and on destroy.
     */
    private Bitmap bitmap;
    /**
     * Size of the file before sub-sampling, read in the bounds pass, so it can be larger than the
     * bitmap.
     */
    private int originalWidth;
    private int originalHeight;
    /**
     * The load in progress. A newer load or destroy replaces it, so older results are dropped.
     */
    private ImageLoadTask currentTask;

    public FileImageView(Context context) {
        super(context);
        // MATRIX makes ImageView apply the matrix from updateImageMatrix instead of scaling the
        // image itself.
        setScaleType(ScaleType.MATRIX);
        bridge = new FileImageViewBridge(this);
    }

    public IFileImageView getFileImageViewBridge() {
        return bridge;
    }

    public void setKeepAspectRatio(boolean keepAspectRatio) {
        this.keepAspectRatio = keepAspectRatio;
        updateImageMatrix();
    }

    public void setScaleType(ScaleAlignment scaleTypeX, ScaleAlignment scaleTypeY) {
        this.scaleTypeX = scaleTypeX;
        this.scaleTypeY = scaleTypeY;
        updateImageMatrix();
    }

    public void setImageLoadListener(IFileImageView.IImageLoadListener listener) {
        loadListener = listener;
    }

    /**
     * A size of 0 or less on either side decodes the image at full size.
     */
    public void loadImage(String path, int maxWidth, int maxHeight, boolean keepAspectRatio) {
        // The matrix is not recomputed here; the flag takes effect at the next matrix update, such
        // as the one after this load succeeds.
        this.keepAspectRatio = keepAspectRatio;
        // Replacing currentTask makes the result of any earlier task stale, but that task still
        // runs to its end.
        currentTask = new ImageLoadTask(path, maxWidth, maxHeight);
        AppContext.getInstance().getUpdateManager().execute(-1, currentTask);
    }

    /**
     * Drops any pending load and frees the shown bitmap.
     */
    public void destroy() {
        // With the task cleared, a result that arrives later is recycled, and no listener hears of
        // it.
        currentTask = null;
        loadListener = null;
        // The drawable is cleared before the bitmap is recycled, so the view does not keep a
        // recycled bitmap.
        setImageDrawable(null);
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    public int getOriginalWidth() {
        return originalWidth;
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateImageMatrix();
    }

    /**
     * Runs on the UI thread. Results of replaced or destroyed loads are recycled unseen.
     */
    void onImageLoaded(ImageLoadTask task, Bitmap loaded, String error) {
        // Compared by reference: a task replaced by a newer load or by destroy no longer matches.
        if (task != currentTask) {
            if (loaded != null) {
                loaded.recycle();
            }
            return;
        }
        currentTask = null;
        IFileImageView.IImageLoadListener listener = loadListener;
        if (loaded != null) {
            // The old bitmap is recycled only after the new one is on the view.
            Bitmap old = bitmap;
            bitmap = loaded;
            // Sizes are copied only on success, so after a failure they still describe the
            // previous image.
            originalWidth = task.originalWidth;
            originalHeight = task.originalHeight;
            setImageBitmap(loaded);
            updateImageMatrix();
            if (old != null) {
                old.recycle();
            }
            if (listener != null) {
                listener.onSuccess(bridge);
            }
        } else if (listener != null) {
            listener.onFailure(bridge, error);
        }
    }

    private void updateImageMatrix() {
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before layout the view has no size; onSizeChanged calls this again once it has one.
        if (bitmap == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();
        float scaleX = (float) viewWidth / imageWidth;
        float scaleY = (float) viewHeight / imageHeight;
        // keepAspectRatio false, or FIT_XY on either axis, scales each axis on its own to fill the
        // view.
        boolean stretch = !keepAspectRatio || scaleTypeX == ScaleAlignment.FIT_XY || scaleTypeY == ScaleAlignment.FIT_XY;
        if (!stretch) {
            // For example, a 400x200 image in a 200x200 view has scaleX 0.5 and scaleY 1; both
            // become 0.5, giving 200x100 with 100 px free vertically.
            scaleX = scaleY = Math.min(scaleX, scaleY);
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY);
        // The free space is what the scaled image leaves, negative when the image is larger than
        // the view; when stretched it is about 0.
        matrix.postTranslate(alignOffset(scaleTypeX, viewWidth - imageWidth * scaleX),
                alignOffset(scaleTypeY, viewHeight - imageHeight * scaleY));
        setImageMatrix(matrix);
    }

    /**
     * Start keeps the image at the top or left, end moves it by the whole free space, center by
     * half of it.
     */
    private static float alignOffset(ScaleAlignment align, float freeSpace) {
        if (align == ScaleAlignment.FIT_START) {
            return 0;
        } else if (align == ScaleAlignment.FIT_END) {
            return Math.round(freeSpace);
        } else {
            // Every other alignment, FIT_CENTER and FIT_XY included, centers the image; for
            // example, 100 px of free space gives an offset of 50.
            return Math.round(freeSpace / 2);
        }
    }

    class ImageLoadTask implements Runnable {
        final String path;
        final int maxWidth;
        final int maxHeight;
        int originalWidth;
        int originalHeight;

        ImageLoadTask(String path, int maxWidth, int maxHeight) {
            this.path = path;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }

        @Override
        public void run() {
            Bitmap loaded = null;
            String error = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This pass fills outWidth and outHeight without allocating pixels, so the sample
                // size is known before the full decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                originalWidth = options.outWidth;
                originalHeight = options.outHeight;
                // Bounds that are not positive mean BitmapFactory could not read the file.
                if (originalWidth <= 0 || originalHeight <= 0) {
                    error = "unsupported image format";
                } else {
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = getSampleSize(originalWidth, originalHeight, maxWidth, maxHeight);
                    loaded = BitmapFactory.decodeFile(path, options);
                    if (loaded == null) {
                        error = "image can't be decoded";
                    }
                }
            } catch (OutOfMemoryError e) {
                error = "out of memory";
            }
            final Bitmap result = loaded;
            final String resultError = error;
            // The result goes to the UI thread, where currentTask is checked and cleared.
            UI_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    onImageLoaded(ImageLoadTask.this, result, resultError);
                }
            });
        }
    }

    /**
     * The largest power of two that keeps both sides at or above the wanted size, e.g. 4000x3000
     * for 1280x720 gives 2 (2000x1500).
     */
    static int getSampleSize(int width, int height, int maxWidth, int maxHeight) {
        int sampleSize = 1;
        if (maxWidth > 0 && maxHeight > 0) {
            // The doubling stops as soon as either side would drop below its wanted size; the
            // integer division rounds down.
            while (width / (sampleSize * 2) >= maxWidth && height / (sampleSize * 2) >= maxHeight) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /**
     * Exposes the view through IFileImageView by forwarding each call; the single-argument
     * setScaleType applies one alignment to both axes.
     */
    static class FileImageViewBridge extends RegionViewBridge implements IFileImageView {
        final FileImageView imageView;

        FileImageViewBridge(FileImageView view) {
            super(view);
            this.imageView = view;
        }

        @Override
        public void setKeepAspectRatio(boolean keepAspectRatio) {
            imageView.setKeepAspectRatio(keepAspectRatio);
        }

        @Override
        public void setScaleType(ScaleAlignment scaleType) {
            imageView.setScaleType(scaleType, scaleType);
        }

        @Override
        public void setScaleType(ScaleAlignment scaleTypeX, ScaleAlignment scaleTypeY) {
            imageView.setScaleType(scaleTypeX, scaleTypeY);
        }

        @Override
        public void setImageLoadListener(IImageLoadListener listener) {
            imageView.setImageLoadListener(listener);
        }

        @Override
        public void loadImage(String path, int maxWidth, int maxHeight, boolean keepAspectRatio) {
            imageView.loadImage(path, maxWidth, maxHeight, keepAspectRatio);
        }

        @Override
        public int getOriginalWidth() {
            return imageView.getOriginalWidth();
        }

        @Override
        public int getOriginalHeight() {
            return imageView.getOriginalHeight();
        }

        @Override
        public void destroy() {
            imageView.destroy();
        }
    }
}
