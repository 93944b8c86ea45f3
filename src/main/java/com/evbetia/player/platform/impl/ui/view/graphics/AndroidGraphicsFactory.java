package com.evbetia.player.platform.impl.ui.view.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.Shape;

import com.evbetia.player.model.graphics.GradientBaseData;
import com.evbetia.player.model.graphics.GraphicsUtil;
import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;
import com.evbetia.player.model.graphics.RadialGradientData;
import com.evbetia.player.model.graphics.SolidFillData;
import com.evbetia.player.model.graphics.SolidStrokeData;

/**
 * Turns the model's fill and stroke data into Android drawables of a given shape.
 */
public class AndroidGraphicsFactory {

    public static final AndroidGraphicsFactory instance = new AndroidGraphicsFactory();

    public Drawable createBackground(Shape shape, IFillData fill) {
        return createShapeBackground(shape, fill, null);
    }

    /**
     * A null fill leaves the shape unfilled and a null stroke leaves it without outline.
     */
    public Drawable createShapeBackground(Shape shape, IFillData fill, IStrokeData stroke) {
        return new FillStrokeDrawable(shape, fill, stroke);
    }

    /**
     * Solid color, or a gradient whose shader is built for the drawable's size. Other fill types
     * give no fill.
     */
    static Paint createFillPaint(IFillData fill) {
        Paint paint = null;
        if (fill instanceof SolidFillData) {
            SolidFillData solid = (SolidFillData) fill;
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(GraphicsUtil.getColorValue(solid.color, solid.alpha));
        } else if (fill instanceof GradientBaseData) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
        }
        return paint;
    }

    /**
     * The stroke is drawn inside the shape's bounds. Its color is black unless the stroke is a
     * SolidStrokeData.
     */
    static Paint createStrokePaint(IStrokeData stroke) {
        Paint paint = null;
        if (stroke != null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke.getFrameWidth());
            if (stroke instanceof SolidStrokeData) {
                SolidStrokeData solid = (SolidStrokeData) stroke;
                paint.setColor(GraphicsUtil.getColorValue(solid.color, solid.alpha));
            } else {
                paint.setColor(0xff000000);
            }
        }
        return paint;
    }

    /**
     * Linear gradients run through the centre along the rotation angle (degrees) and span the
     * box's extent in that direction. Radial gradients run from the centre to the farthest corner.
     */
    static Shader createGradient(GradientBaseData gradient, float width, float height) {
        int[] colors = gradient.getColors();
        float[] ratios = gradient.getRatios();
        if (colors.length == 1) {
            // Android gradients need two colors at least.
            colors = new int[]{colors[0], colors[0]};
            ratios = new float[]{0f, 1f};
        }
        float[] positions = isValidPositions(ratios) ? ratios : null;
        float cx = width / 2;
        float cy = height / 2;
        if (gradient instanceof RadialGradientData) {
            float radius = Math.max((float) Math.hypot(cx, cy), 1f);
            return new RadialGradient(cx, cy, radius, colors, positions, Shader.TileMode.CLAMP);
        } else {
            double angle = Math.toRadians(gradient.rotation);
            float dx = (float) Math.cos(angle);
            float dy = (float) Math.sin(angle);
            float half = (Math.abs(width * dx) + Math.abs(height * dy)) / 2;
            return new LinearGradient(cx - dx * half, cy - dy * half, cx + dx * half, cy + dy * half,
                    colors, positions, Shader.TileMode.CLAMP);
        }
    }

    /**
     * Usable positions rise from 0 to 1 and do not all equal 0; otherwise the colors are spread
     * evenly.
     */
    private static boolean isValidPositions(float[] ratios) {
        float last = 0;
        for (float ratio : ratios) {
            if (ratio < last || ratio > 1) {
                return false;
            }
            last = ratio;
        }
        return last > 0;
    }

    /**
     * Draws the shape filled and then outlined. The shape is inset by half the stroke width, so
     * the whole outline stays inside the bounds.
     */
    static class FillStrokeDrawable extends Drawable {
        final Shape shape;
        final GradientBaseData gradient;
        final Paint fillPaint;
        final Paint strokePaint;
        final float inset;

        FillStrokeDrawable(Shape shape, IFillData fill, IStrokeData stroke) {
            this.shape = shape;
            this.gradient = fill instanceof GradientBaseData ? (GradientBaseData) fill : null;
            // A gradient without entries fills nothing.
            this.fillPaint = gradient != null && gradient.getColors().length == 0 ? null : createFillPaint(fill);
            this.strokePaint = createStrokePaint(stroke);
            this.inset = strokePaint != null ? strokePaint.getStrokeWidth() / 2 : 0;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            float width = Math.max(bounds.width() - 2 * inset, 0);
            float height = Math.max(bounds.height() - 2 * inset, 0);
            shape.resize(width, height);
            if (gradient != null && fillPaint != null) {
                fillPaint.setShader(createGradient(gradient, width, height));
            }
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            int saveCount = canvas.save();
            canvas.translate(bounds.left + inset, bounds.top + inset);
            if (fillPaint != null) {
                shape.draw(canvas, fillPaint);
            }
            if (strokePaint != null) {
                shape.draw(canvas, strokePaint);
            }
            canvas.restoreToCount(saveCount);
        }

        /**
         * Replaces the alpha of the fill and stroke colors.
         */
        @Override
        public void setAlpha(int alpha) {
            if (fillPaint != null) {
                fillPaint.setAlpha(alpha);
            }
            if (strokePaint != null) {
                strokePaint.setAlpha(alpha);
            }
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            if (fillPaint != null) {
                fillPaint.setColorFilter(colorFilter);
            }
            if (strokePaint != null) {
                strokePaint.setColorFilter(colorFilter);
            }
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
