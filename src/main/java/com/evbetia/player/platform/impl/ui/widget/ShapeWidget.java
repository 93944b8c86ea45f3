package com.evbetia.player.platform.impl.ui.widget;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.shapes.Shape;

import com.evbetia.player.model.widget.ShapeWidgetModel;
import com.evbetia.player.platform.impl.ui.view.graphics.AndroidGraphicsFactory;
import com.evbetia.player.ui.widget.base.WidgetBase;

/**
 * Draws the model's shape with its background fill and frame stroke, in place of the rectangular
 * background other widgets get. An unknown shape draws nothing.
 */
public class ShapeWidget extends WidgetBase<ShapeWidgetModel> {

    @Override
    protected void updateBackground() {
        ShapeWidgetModel.ShapeId shapeId = getModel().getShapeId();
        if (shapeId != null) {
            getPresenterView().setBackground(
                    AndroidGraphicsFactory.instance.createShapeBackground(new ModelShape(shapeId), backgroundFill, frameStroke));
        } else {
            getPresenterView().setBackgroundColor(0);
        }
    }

    /**
     * The shape's outline for the current size. Square and circle use the largest centred square;
     * lines are open paths that only the stroke draws.
     */
    static class ModelShape extends Shape {
        final ShapeWidgetModel.ShapeId shapeId;
        final Path path = new Path();

        ModelShape(ShapeWidgetModel.ShapeId shapeId) {
            this.shapeId = shapeId;
        }

        @Override
        protected void onResize(float width, float height) {
            path.rewind();
            float side = Math.min(width, height);
            float cx = width / 2;
            float cy = height / 2;
            switch (shapeId) {
                case square:
                    path.addRect(cx - side / 2, cy - side / 2, cx + side / 2, cy + side / 2, Path.Direction.CW);
                    break;
                case triangleUp:
                    polygon(width, height, 0.5f, 0f, 1f, 1f, 0f, 1f);
                    break;
                case triangleDown:
                    polygon(width, height, 0f, 0f, 1f, 0f, 0.5f, 1f);
                    break;
                case triangleLeft:
                    polygon(width, height, 0f, 0.5f, 1f, 0f, 1f, 1f);
                    break;
                case triangleRight:
                    polygon(width, height, 0f, 0f, 1f, 0.5f, 0f, 1f);
                    break;
                case oval:
                    path.addOval(new RectF(0, 0, width, height), Path.Direction.CW);
                    break;
                case circle:
                    path.addCircle(cx, cy, side / 2, Path.Direction.CW);
                    break;
                case line:
                    line(0, cy, width, cy);
                    break;
                case lineLeft:
                    line(0, 0, 0, height);
                    break;
                case lineTop:
                    line(0, 0, width, 0);
                    break;
                case lineBottom:
                    line(0, height, width, height);
                    break;
                // Block arrows: a shaft of half the arrow's thickness and a head of 40% of its
                // length.
                case rightArrow:
                    polygon(width, height, 0f, 0.25f, 0.6f, 0.25f, 0.6f, 0f, 1f, 0.5f, 0.6f, 1f, 0.6f, 0.75f, 0f, 0.75f);
                    break;
                case leftArrow:
                    polygon(width, height, 1f, 0.25f, 0.4f, 0.25f, 0.4f, 0f, 0f, 0.5f, 0.4f, 1f, 0.4f, 0.75f, 1f, 0.75f);
                    break;
                case downArrow:
                    polygon(width, height, 0.25f, 0f, 0.25f, 0.6f, 0f, 0.6f, 0.5f, 1f, 1f, 0.6f, 0.75f, 0.6f, 0.75f, 0f);
                    break;
                case upArrow:
                    polygon(width, height, 0.25f, 1f, 0.25f, 0.4f, 0f, 0.4f, 0.5f, 0f, 1f, 0.4f, 0.75f, 0.4f, 0.75f, 1f);
                    break;
                case circarrowleftdown:
                    curvedArrow(width, height, true);
                    break;
                case circarrowrightdown:
                    curvedArrow(width, height, false);
                    break;
                default:
                    // box
                    path.addRect(0, 0, width, height, Path.Direction.CW);
                    break;
            }
        }

        /**
         * Points are given as fractions of the size, x and y in turn.
         */
        private void polygon(float width, float height, float... points) {
            path.moveTo(points[0] * width, points[1] * height);
            for (int i = 2; i < points.length; i += 2) {
                path.lineTo(points[i] * width, points[i + 1] * height);
            }
            path.close();
        }

        private void line(float x1, float y1, float x2, float y2) {
            path.moveTo(x1, y1);
            path.lineTo(x2, y2);
        }

        /**
         * A band along the upper half of an ellipse, from one side over the top to the other,
         * ending in a head that points down. "Left down" ends on the left.
         */
        private void curvedArrow(float width, float height, boolean endLeft) {
            float band = Math.min(width, height) * 0.2f;
            float head = band * 2;
            // The ellipse is inset by half a band, so the head, twice the band wide, fits.
            float inset = band / 2;
            float baseY = height - head;
            RectF outer = new RectF(inset, 0, width - inset, baseY * 2);
            RectF inner = new RectF(inset + band, band, width - inset - band, baseY * 2 - band);
            Path arrow = new Path();
            arrow.moveTo(width - inset - band, baseY);
            arrow.lineTo(width - inset, baseY);
            arrow.arcTo(outer, 0, -180);
            arrow.lineTo(0, baseY);
            arrow.lineTo(band, height);
            arrow.lineTo(head, baseY);
            arrow.lineTo(inset + band, baseY);
            arrow.arcTo(inner, 180, 180);
            arrow.close();
            if (!endLeft) {
                Matrix mirror = new Matrix();
                mirror.setScale(-1, 1, width / 2, 0);
                arrow.transform(mirror);
            }
            path.addPath(arrow);
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            canvas.drawPath(path, paint);
        }
    }
}
