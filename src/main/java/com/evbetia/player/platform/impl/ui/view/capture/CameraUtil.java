package com.evbetia.player.platform.impl.ui.view.capture;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

/**
 * Camera helpers for the capture views.
 */
class CameraUtil {

    /**
     * The supported preview sizes as "WxH" entries separated by ", ".
     */
    static String getResolutionsString(Camera camera) {
        StringBuilder sb = new StringBuilder();
        for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(size.width).append('x').append(size.height);
        }
        return sb.toString();
    }

    /**
     * Picks the supported preview size for a view of width x height. At a rotation of 90 or 270
     * degrees the view's sides are swapped first, since the preview is turned. The smallest size
     * that covers the view wins; if none covers it, the largest size.
     */
    static Point fitAvailableResolution(Camera camera, int width, int height, int rotation) {
        if (rotation == 90 || rotation == 270) {
            int swap = width;
            width = height;
            height = swap;
        }
        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        Camera.Size best = null;
        Camera.Size largest = null;
        for (Camera.Size size : sizes) {
            if (largest == null || size.width * size.height > largest.width * largest.height) {
                largest = size;
            }
            if (size.width >= width && size.height >= height
                    && (best == null || size.width * size.height < best.width * best.height)) {
                best = size;
            }
        }
        if (best == null) {
            best = largest != null ? largest : camera.getParameters().getPreviewSize();
        }
        return new Point(best.width, best.height);
    }

    /**
     * Degrees to pass to Camera.setDisplayOrientation so the preview is upright on the current
     * display rotation; front cameras are mirrored.
     */
    static int getCameraDisplayOrientation(Context context, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }
}
