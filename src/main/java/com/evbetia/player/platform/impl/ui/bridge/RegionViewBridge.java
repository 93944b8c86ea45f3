/*
 * Adds background handling to a view bridge. It sets a solid, rounded, shape-based, image or given
 * Drawable background on the wrapped view, and returns the current background typed as Object.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;
import com.evbetia.player.platform.impl.ui.view.graphics.AndroidGraphicsFactory;
import com.evbetia.player.ui.view.IRegionView;

import java.io.File;

public class RegionViewBridge extends ViewBridge implements IRegionView {

    public RegionViewBridge(View view) {

        super(view);
    }

    @Override
    public Object getBackground() {

        return view.getBackground();
    }

    @Override
    public void setBackgroundColor(int color) {

        view.setBackgroundColor(color);
    }

    @Override
    public void setRoundedBackgroundColor(int color, int cornerRadius) {

        // RoundRectShape takes eight values, an x and a y radius for each corner clockwise from
        // top-left. All of them get cornerRadius, and the null inset and inner radii give a solid
        // shape.
        ShapeDrawable bkg = new ShapeDrawable(
                new RoundRectShape(new float[]{cornerRadius, cornerRadius, cornerRadius,cornerRadius,cornerRadius, cornerRadius, cornerRadius,cornerRadius},
                    null, null));
        bkg.getPaint().setColor(color);
        view.setBackground(bkg);
    }

    @Override
    public void setBackground(Object background){

        // Only Drawables are applied; null leaves the current background in place, and any other
        // object is logged and ignored.
        if (background instanceof Drawable) {
            view.setBackground((Drawable)background);
        } else
        if (background != null){
            logError("unsupported background object "+background);
        }
    }

    @Override
    public void setBackground(IFillData fill, IStrokeData frame) {

        view.setBackground(AndroidGraphicsFactory.instance.createShapeBackground(new RectShape(), fill, frame));
    }

    @Override
    public void setBackgroundImage(File backgroundImage) {

        view.setBackground(Drawable.createFromPath(backgroundImage.getPath()));
    }

}
