package com.evbetia.player.model.graphics;

import com.evbetia.player.util.ClassFactory;

/**
 * Process-wide registry that maps the graphics objectType names sent in the widget content to
 * the data classes they are parsed into.
 */
public class GraphicsDataFactory {

    private static final GraphicsDataFactory instance = new GraphicsDataFactory();

    private final ClassFactory<String, IGraphicsData> dataClasses = new ClassFactory<String, IGraphicsData>();

    private GraphicsDataFactory() {
        dataClasses.registerClass(SolidFillData.TYPE, SolidFillData.class);
        dataClasses.registerClass(LinearGradientData.TYPE, LinearGradientData.class);
        dataClasses.registerClass(RadialGradientData.TYPE, RadialGradientData.class);
        dataClasses.registerClass(SolidStrokeData.TYPE, SolidStrokeData.class);
    }

    public Class<? extends IGraphicsData> getClassBy(String objectType) {
        return dataClasses.getClassBy(objectType);
    }

    public static GraphicsDataFactory getInstance() {
        return instance;
    }
}
