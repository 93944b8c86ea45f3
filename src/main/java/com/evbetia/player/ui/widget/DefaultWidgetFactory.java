/*
 * Maps each widget model class to the widget class that presents it, filling one ClassFactory
 * registry in the constructor and answering lookups through getWidgetClass and getAll. Most pairs
 * are fixed here, but the shape and social-image widget classes come from abstract hooks, so each
 * concrete subclass picks those two implementations. Callers may add more pairs with
 * registerWidget after construction. The error-widget pair is added last, through a separate raw
 * registration path.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.ClockWidgetModel;
import com.evbetia.player.model.widget.CountdownWidgetModel;
import com.evbetia.player.model.widget.PhotoWidgetModel;
import com.evbetia.player.model.widget.PollWidgetModel;
import com.evbetia.player.model.widget.QueueWidgetModel;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.model.widget.ShapeWidgetModel;
import com.evbetia.player.model.widget.SlideshowWidgetModel;
import com.evbetia.player.model.widget.TextWidgetModel;
import com.evbetia.player.model.widget.TickerWidgetModel;
import com.evbetia.player.model.widget.TouchWidgetModel;
import com.evbetia.player.model.widget.UstreamWidgetModel;
import com.evbetia.player.model.widget.VideoCaptureWidgetModel;
import com.evbetia.player.model.widget.VideoWidgetModel;
import com.evbetia.player.model.widget.WeatherWidgetModel;
import com.evbetia.player.model.widget.WebImageWidgetModel;
import com.evbetia.player.model.widget.WebpageWidgetModel;
import com.evbetia.player.model.widget.YoutubeWidgetModel;
import com.evbetia.player.model.widget.base.ErrorWidgetModel;
import com.evbetia.player.model.widget.base.GroupWidgetModel;
import com.evbetia.player.model.widget.base.SocialImage;
import com.evbetia.player.model.widget.base.SocialMediaWidgetModel;
import com.evbetia.player.model.widget.base.WebImage;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.base.render.DateRenderWidgetModel;
import com.evbetia.player.model.widget.base.render.PhotoRenderWidgetModel;
import com.evbetia.player.model.widget.base.render.TextRenderWidgetModel;
import com.evbetia.player.model.widget.embed.EmbedCreativeWidgetModel;
import com.evbetia.player.model.widget.facebook.FacebookAlbumGroupWidgetModel;
import com.evbetia.player.model.widget.facebook.FacebookAlbumWidgetModel;
import com.evbetia.player.model.widget.ftp.FtpMedia;
import com.evbetia.player.model.widget.ftp.FtpWidgetModel;
import com.evbetia.player.model.widget.instagram.InstagramGroupWidgetModel;
import com.evbetia.player.model.widget.instagram.InstagramWidgetModel;
import com.evbetia.player.model.widget.rss.RssGroupWidgetModel;
import com.evbetia.player.model.widget.rss.RssScrollWidgetModel;
import com.evbetia.player.model.widget.twitter.TwitterGroupWidgetModel;
import com.evbetia.player.model.widget.twitter.TwitterScrollWidgetModel;
import com.evbetia.player.model.widget.yammer.YammerGroupWidgetModel;
import com.evbetia.player.model.widget.yammer.YammerScrollWidgetModel;
import com.evbetia.player.ui.widget.base.GroupWidget;
import com.evbetia.player.ui.widget.base.SocialMediaWidget;
import com.evbetia.player.ui.widget.base.render.DateRenderWidget;
import com.evbetia.player.ui.widget.base.render.PhotoRenderWidget;
import com.evbetia.player.ui.widget.base.render.TextRenderWidget;
import com.evbetia.player.ui.widget.embed.EmbedCreativeWidget;
import com.evbetia.player.util.ClassFactory;

import java.util.Map;

/**
 * Abstract only because of the two hook methods; a subclass supplies the shape and social-image
 * widget classes and inherits the rest of the table from this constructor.
 */
public abstract class DefaultWidgetFactory implements IWidgetMapper {

    /**
     * Single registry shared by every method, keyed by model class with widget class as value. Its
     * initializer runs before the constructor body, so the registrations below always have a
     * registry to write into.
     */
    private ClassFactory<Class<? extends WidgetModel<?>>, IWidget<?>> widgetClasses = new ClassFactory<>();

    /**
     * The abstract hooks are called here, before a subclass's own field initializers and
     * constructor body have run, so their implementations must return a class without relying on
     * subclass instance state.
     */
    protected DefaultWidgetFactory() {
        registerWidget(RootWidgetModel.class, RootWidget.class);
        registerWidget(TextWidgetModel.class, TextWidget.class);
        registerWidget(PhotoWidgetModel.class, PhotoWidget.class);
        registerWidget(VideoWidgetModel.class, VideoWidget.class);
        registerWidget(SlideshowWidgetModel.class, SlideshowWidget.class);
        registerWidget(TickerWidgetModel.class, TickerWidget.class);
        registerWidget(RssScrollWidgetModel.class, RssScrollWidget.class);
        registerWidget(RssGroupWidgetModel.class, RssGroupWidget.class);
        registerWidget(TwitterScrollWidgetModel.class, TwitterScrollWidget.class);
        registerWidget(TwitterGroupWidgetModel.class, TwitterGroupWidget.class);
        registerWidget(ClockWidgetModel.class, ClockWidget.class);
        registerWidget(CountdownWidgetModel.class, CountdownWidget.class);
        registerWidget(WebpageWidgetModel.class, WebpageWidget.class);
        registerWidget(YoutubeWidgetModel.class, YoutubeWidget.class);
        // First of the two pairs whose widget type is chosen by the subclass instead of being
        // fixed here.
        registerWidget(ShapeWidgetModel.class, getShapeWidgetClass());
        registerWidget(PollWidgetModel.class, PollWidget.class);
        registerWidget(WeatherWidgetModel.class, WeatherWidget.class);
        registerWidget(WebImage.class, WebImageWidget.class);
        registerWidget(FacebookAlbumWidgetModel.class, FacebookAlbumWidget.class);
        registerWidget(FacebookAlbumGroupWidgetModel.class, FacebookAlbumGroupWidget.class);
        registerWidget(InstagramWidgetModel.class, InstagramWidget.class);
        registerWidget(InstagramGroupWidgetModel.class, InstagramGroupWidget.class);
        registerWidget(YammerScrollWidgetModel.class, YammerScrollWidget.class);
        registerWidget(YammerGroupWidgetModel.class, YammerGroupWidget.class);
        registerWidget(SocialImage.class, getSocialImageWidgetClass());
        // Ustream models reuse the generic webpage widget, so two model types map to the same
        // widget class.
        registerWidget(UstreamWidgetModel.class, WebpageWidget.class);
        registerWidget(QueueWidgetModel.class, QueueWidget.class);
        registerWidget(TouchWidgetModel.class, TouchWidget.class);
        // WebImageWidgetModel gets the standalone image widget, while WebImage, registered above,
        // gets WebImageWidget; the two keys are distinct classes.
        registerWidget(WebImageWidgetModel.class, WebImageStandaloneWidget.class);
        registerWidget(FtpWidgetModel.class, FtpWidget.class);
        // FTP image and video entries map to the nested widget classes declared inside FtpWidget.
        registerWidget(FtpMedia.FtpImage.class, FtpWidget.FtpImageWidget.class);
        registerWidget(FtpMedia.FtpVideo.class, FtpWidget.FtpVideoWidget.class);
        registerWidget(EmbedCreativeWidgetModel.class, EmbedCreativeWidget.class);
        registerWidget(VideoCaptureWidgetModel.class, VideoCaptureWidget.class);

        registerWidget(GroupWidgetModel.class, GroupWidget.class);
        registerWidget(TextRenderWidgetModel.class, TextRenderWidget.class);
        registerWidget(DateRenderWidgetModel.class, DateRenderWidget.class);
        registerWidget(PhotoRenderWidgetModel.class, PhotoRenderWidget.class);
        registerWidget(SocialMediaWidgetModel.class, SocialMediaWidget.class);

        // Runs last, after every regular pair is in place.
        registerSystemWidgets();
    }

    @Override
    public Class<? extends IWidget<?>> getWidgetClass(Class<? extends WidgetModel<?>> modelType) {
        return widgetClasses.getClassBy(modelType);
    }

    /**
     * Public so callers can add pairs after construction. The constructor also routes every
     * built-in pair through this method, so an override would see each of those registrations.
     */
    public void registerWidget(Class<? extends WidgetModel<?>> modelType, Class<? extends IWidget<?>> widgetType) {
        widgetClasses.registerClass(modelType, widgetType);
    }

    /**
     * Uses registerRawClass instead of registerWidget, so this pair bypasses registerWidget's
     * typed signature and any override of it.
     */
    private void registerSystemWidgets() {
        widgetClasses.registerRawClass(ErrorWidgetModel.class, ErrorWidget.class);
    }

    /**
     * Supplies the widget for ShapeWidgetModel; called from the constructor.
     */
    protected abstract Class<? extends IWidget<? extends ShapeWidgetModel>> getShapeWidgetClass();

    /**
     * Supplies the widget for SocialImage; called from the constructor.
     */
    protected abstract Class<? extends IWidget<? extends SocialImage>> getSocialImageWidgetClass();

    /**
     * Exposes the full model-to-widget mapping as returned by ClassFactory.getAll.
     */
    public Map<Class<? extends WidgetModel<?>>, Class<? extends IWidget<?>>> getAll() {
        return widgetClasses.getAll();
    }


}
