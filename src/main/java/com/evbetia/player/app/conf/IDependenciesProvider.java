package com.evbetia.player.app.conf;

import com.evbetia.player.app.api.IPlayerApiServiceClient;
import com.evbetia.player.app.report.IReportManager;
import com.evbetia.player.app.service.content.AppContentService;
import com.evbetia.player.app.service.user.IAccessService;
import com.evbetia.player.app.service.user.UserService;
import com.evbetia.player.app.status.PlayerStatus;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.propstore.RemoteEventPropertiesStore;
import com.evbetia.player.model.update.IMediaProcessor;
import com.evbetia.player.model.update.IThreadManager;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Gives access to the shared services and stores of the application.
 */
public interface IDependenciesProvider {

	SharedStore getSharedStore();

	IContentCacheManager getCacheManager();

	/**
	 * @return the thread manager running content updates
	 */
	IThreadManager getUpdateManager();

	IReportManager getReportManager();

	/**
	 * @return the reporting interval in ms
	 */
	int getReportInterval();

	PlayerStatus getPlayerStatus();

	/**
	 * @return runtime values of the player kept between starts
	 */
	IPropertyStore getPlayerStore();

	/**
	 * @return values of the logged-in user
	 */
	IPropertyStore getUserProfileProperties();

	UserService getUserService();

	IAccessService getAccessService();

	AppContentService createAppContentService();

	ScheduledExecutorService getRemoteEventsExecutor();

	RemoteEventPropertiesStore getRemoteEventPropertiesStore();

	/**
	 * @return the key used to sign content fetches
	 */
	String getFetchKey(int[] data);

	IPlayerApiServiceClient getPlayerApi();

	/**
	 * @return the processor run on downloaded media
	 */
	IMediaProcessor getMediaPreprocessor();
}
