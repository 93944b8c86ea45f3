/*
 * Maps type identifier strings to the widget model classes that handle them, through one
 * process-wide instance built when the class loads. The private constructor fills a ClassFactory
 * with the built-in identifiers, and registerWidget stays public so more pairs can be added to the
 * same table afterwards. Callers resolve an identifier with getModelClass or take the whole table
 * from getAll, and both read from that one shared ClassFactory.
 */
package com.evbetia.player.model.widget;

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
import com.evbetia.player.model.widget.ftp.FtpWidgetModel;
import com.evbetia.player.model.widget.instagram.InstagramGroupWidgetModel;
import com.evbetia.player.model.widget.instagram.InstagramWidgetModel;
import com.evbetia.player.model.widget.rss.RssGroupWidgetModel;
import com.evbetia.player.model.widget.rss.RssScrollWidgetModel;
import com.evbetia.player.model.widget.twitter.TwitterGroupWidgetModel;
import com.evbetia.player.model.widget.twitter.TwitterScrollWidgetModel;
import com.evbetia.player.model.widget.yammer.YammerGroupWidgetModel;
import com.evbetia.player.model.widget.yammer.YammerScrollWidgetModel;
import com.evbetia.player.util.ClassFactory;

import java.util.Map;

public class WidgetModelFactory {
	/**
	 * Built eagerly in the static initializer, so the built-in table is already filled before the
	 * first getInstance call returns; there is no lazy creation or reset path.
	 */
	private static WidgetModelFactory instance = new WidgetModelFactory();
	
	/**
	 * Keyed by identifier string; getClassBy hands back one class per key, while one class may sit
	 * under several keys.
	 */
	private ClassFactory<String,WidgetModel<?>> modelClasses;
	
	private WidgetModelFactory(){
		// Must be created before the registerWidget calls below, since each of them writes into
		// it.
		modelClasses = new ClassFactory<String, WidgetModel<?>>();
		
		registerWidget("::CreativeRootPlayerVO", RootWidgetModel.class);
        // Two identifiers may point at the same class, as these two text entries do; a model class
        // not registered here cannot be found by identifier unless registerWidget is called for it
        // later.
        registerWidget("::TextPlayerVO", TextWidgetModel.class);
        registerWidget("::TextSimplePlayerVO", TextWidgetModel.class);
        registerWidget("::PhotoPlayerVO", PhotoWidgetModel.class);
        registerWidget("::VideoPlayerVO", VideoWidgetModel.class);
        registerWidget("::SlideshowPlayerVO", SlideshowWidgetModel.class);
        registerWidget("::TickerPlayerVO", TickerWidgetModel.class);
        registerWidget("::RssPlayerVO", RssScrollWidgetModel.class);
        registerWidget("::RssGroupPlayerVO", RssGroupWidgetModel.class);
        registerWidget("...twitter::TwitterScrollPlayerVO", TwitterScrollWidgetModel.class);
        registerWidget("...twitter::TwitterGroupPlayerVO", TwitterGroupWidgetModel.class);
        registerWidget("::ClockPlayerVO", ClockWidgetModel.class);
        registerWidget("::CountdownPlayerVO", CountdownWidgetModel.class);
        registerWidget("::WebPagePlayerVO", WebpageWidgetModel.class);
        registerWidget("::YouTubePlayerVO", YoutubeWidgetModel.class);
        registerWidget("::ShapePlayerVO", ShapeWidgetModel.class);
        registerWidget("::PollsPlayerVO", PollWidgetModel.class);
        registerWidget("::WeatherPlayerVO", WeatherWidgetModel.class);
        registerWidget("::WebImagePlayerVO", WebImage.class);
        registerWidget("...facebook::FacebookAlbumPlayerVO", FacebookAlbumWidgetModel.class);
        registerWidget("...facebook::FacebookAlbumGroupPlayerVO", FacebookAlbumGroupWidgetModel.class);
        registerWidget("...instagram::InstagramPlayerVO", InstagramWidgetModel.class);
        registerWidget("...instagram::InstagramGroupPlayerVO", InstagramGroupWidgetModel.class);
        registerWidget("...yammer::YammerScrollPlayerVO", YammerScrollWidgetModel.class);
        registerWidget("...yammer::YammerGroupPlayerVO", YammerGroupWidgetModel.class);
        registerWidget("::SocialImagePlayerVO", SocialImage.class);
        registerWidget("::UstreamPlayerVO", UstreamWidgetModel.class);
        registerWidget("::QueuePlayerVO", QueueWidgetModel.class);
        registerWidget("::TouchPlayerVO", TouchWidgetModel.class);
        // This identifier is already registered above with WebImage, so which class getModelClass
        // returns for it depends on how ClassFactory treats a repeated key.
        registerWidget("::WebImagePlayerVO", WebImageWidgetModel.class);
        registerWidget("::FtpPlayerVO", FtpWidgetModel.class);
        registerWidget("::EmbedCreativePlayerVO", EmbedCreativeWidgetModel.class);
        registerWidget("::VideoCapturePlayerVO", VideoCaptureWidgetModel.class);
		registerWidget("::GroupPlayerVO", GroupWidgetModel.class);

		registerWidget("...render::TextRenderPlayerVO", TextRenderWidgetModel.class);
		registerWidget("...render::DateRenderPlayerVO", DateRenderWidgetModel.class);
		registerWidget("...render::PhotoRenderPlayerVO", PhotoRenderWidgetModel.class);
		registerWidget("...social::SocialMediaPlayerVO", SocialMediaWidgetModel.class);

	}
	
	/**
	 * Returns whatever ClassFactory holds for the id; what an unregistered id yields is decided by
	 * ClassFactory.
	 */
	public Class<? extends WidgetModel<?>> getModelClass(String id){
		return modelClasses.getClassBy(id);
	}
	
	/**
	 * Public so code outside the constructor can add identifiers to the shared instance; it only
	 * forwards to ClassFactory.registerClass.
	 */
	public void registerWidget(String modelId, Class<? extends WidgetModel<?>> modelClass){
		modelClasses.registerClass(modelId, modelClass);
	}
	
	/**
	 * Forwards ClassFactory's map from every registered identifier to its class.
	 */
	public Map<String, Class<? extends WidgetModel<?>>> getAll(){
		return modelClasses.getAll();
	}
	
	/**
	 * Always returns the single instance created at class load.
	 */
	public static WidgetModelFactory getInstance(){
		return instance;
	}
}
