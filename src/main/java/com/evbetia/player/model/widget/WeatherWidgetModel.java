/*
 * Downloads weather data for a location, turns it into a title and body text, and fetches a
 * condition image. init builds an HTTP handler whose cache name depends on the location and the
 * largest forecast range any sibling weather widget needs. On each successful load,
 * WeatherLoadHandler calls updateWeather, which reads the cached file, formats it, and dispatches
 * an update only when the text or image path changed. The refresh interval is 90 minutes after
 * network success and 2 minutes while the host cannot be resolved. weatherContent holds the
 * current text and also serves as the lock that guards both it and imageLoader.
 */
package com.evbetia.player.model.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.base.InternalElement;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.weather.IWeatherService;
import com.evbetia.player.model.widget.weather.LocationData;
import com.evbetia.player.model.widget.weather.WeatherData;
import com.evbetia.player.model.widget.weather.WeatherServiceFactory;
import com.evbetia.player.util.TimeProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.commons.lang.StringUtils;

public class WeatherWidgetModel extends WidgetModel<WeatherWidgetModel> {

    /**
     * 90 minutes = 5,400,000 ms; 2 minutes = 120,000 ms; 2 hours = 7,200,000 ms.
     */
    private static final int REFRESH_PERIOD = 90 * 60 * 1000; // on success
    private static final int OFFLINE_REFRESH_PERIOD = 2 * 60 * 1000; // on no internet connection
    private static final int NA_PERIOD = 2 * 60 * 60 * 1000; // to check cache ts

    private String cacheName = null;

    @Expose
    private String date;
    @Expose
    private LocationData location;
    @Expose
    private String temperatureType;
    @Expose
    private TextFormatData textFormatForTitle;
    @Expose
    private TextFormatData textFormatForContent;

    @Expose
    private boolean showClouds;
    @Expose
    private boolean showHumidity;
    @Expose
    private boolean showVisibility;

    private int locationForecastDays = 0;

    /**
     * Snapshot of what the widget displays; the copy constructor copies references, not
     * characters.
     */
    public static class WeatherEntry {
        public CharSequence titleContent;
        public CharSequence textContent;
        public String titleImagePath;

        public WeatherEntry() {
        }

        public WeatherEntry(WeatherEntry w) {
            titleContent = w.titleContent;
            textContent = w.textContent;
            titleImagePath = w.titleImagePath;
        }
    }

    public TextFormatData getTitleFormat() {
        return textFormatForTitle;
    }

    public TextFormatData getTextFormat() {
        return textFormatForContent;
    }

    private WeatherEntry weatherContent = new WeatherEntry();

    private String imagesCacheDir;

    /**
     * Widgets for the same location share one cached download, so the request must cover the
     * longest forecast among them. E.g. this widget "+1" gives 2 days and a sibling "+3" gives 4,
     * so the result is 4. The loop over the root's children includes this widget itself.
     */
    private int getLocationForecastDays() {
        String locationId = location.getId();
        int result = getForecastDays(date);
        List<WidgetModel<?>> allWidgets = getRoot().children;
        for (WidgetModel<?> widget : allWidgets) {
            if (widget instanceof WeatherWidgetModel) {
                WeatherWidgetModel otherWeatherWidget = (WeatherWidgetModel) widget;
                if (otherWeatherWidget.location.getId().equals(locationId)) {
                    result = Math.max(result, getForecastDays(otherWeatherWidget.date));
                }
            }
        }
        return result;
    }

    /**
     * A null date means 0 days; "+N" means N+1 days, so "+0" gives 1 and "+2" gives 3. Any other
     * form, such as "2" or "+", throws IllegalArgumentException, and digits beyond the int range
     * make parseInt throw.
     */
    private static int getForecastDays(String date) {
        if (date == null) {
            return 0;
        }
        if (!date.matches("\\+[0-9]+")) {
            throw new IllegalArgumentException("date expected format: +<days>, actual date: " + date);
        }
        return Integer.parseInt(date.substring(1)) + 1;
    }


    HttpBinaryUpdateHandler<InternalElement> imageLoader;

    @Override
    public void init(int order) {
        super.init(order);

        // Setup happens only once; a later init with a handler already set leaves the interval and
        // cache name untouched.
        if (getUpdateHandler() == null) {
            locationForecastDays = getLocationForecastDays();
            weatherService = new WeatherServiceFactory().createWeatherService(appContext);
            // The cache name includes the day count, so widgets for one location with different
            // forecast needs would otherwise read different files; getLocationForecastDays aligns
            // them.
            cacheName = "weather" + File.separator + weatherService.getId() + File.separator + HttpBinaryUpdateHandler.createCacheName(location.getQuery()) + "_" + locationForecastDays;
            imagesCacheDir = "weather/" + weatherService.getId() + "/images";

            // The handler reads from cache and loads into cacheName, and WeatherLoadHandler reads
            // that same name back in loadWeather.
            HttpBinaryUpdateHandler<WeatherWidgetModel> weatherHandler = new HttpBinaryUpdateHandler<WeatherWidgetModel>(this, getUrl(), cacheName, true, new JsonHttpResponseValidator(null)){
                @Override
                protected boolean loadFromCache() {
                    return true;
                }

                @Override
                protected boolean onLoadError(Exception error) {
                    // An unknown host is treated as offline and switches to the 2-minute retry.
                    // The check avoids restarting a timer that is already at that value. Any other
                    // error returns to the regular period.
                    if (error instanceof UnknownHostException) {
                        if (getUpdateInterval() != OFFLINE_REFRESH_PERIOD) {
                            restartUpdateInterval(OFFLINE_REFRESH_PERIOD);
                        }
                    } else {
                        restoreUpdateInterval();
                    }
                    return super.onLoadError(error);
                }
            };
            setUpdateHandler(weatherHandler);

            // possibility we need reset update interval to regular value from previous offline
            File cacheFile = AppContext.getInstance().getCacheManager().getCachedFileIfExists(cacheName);
            long modified = cacheFile == null ? 0 : cacheFile.lastModified();

            // The first update is timed from the cache file's age. E.g. 30 minutes old: 5,400,000
            // - 1,800,000 = 3,600,000 ms. If it is 89 minutes old or older, the result is floored
            // at 120,000 ms.
            if (modified > 0) {
                // has cached data - use data timestamp to set proper interval for next update
                long notUpdated = TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime() - modified;
                int updateIn = (int) Math.max(OFFLINE_REFRESH_PERIOD, REFRESH_PERIOD - notUpdated);
                logDebug("setting weather update in "+updateIn+"ms");
                setUpdateInterval(updateIn);
            } else {
                setUpdateInterval(REFRESH_PERIOD);
            }

            // Retries are left to the interval logic above rather than to the handler.
            weatherHandler.setRetryDownloadsEnabled(false);
            weatherHandler.setOnLoadSuccessHandler(new WeatherLoadHandler());
        }
    }

    /**
     * Restarting only on a real change keeps the running timer when the interval is already
     * regular.
     */
    private void restoreUpdateInterval() {
        if (getUpdateInterval() != REFRESH_PERIOD) {
            restartUpdateInterval(REFRESH_PERIOD);
        }
    }

    IWeatherService weatherService;

    private String getUrl() {
        // The URL uses the shared forecast day count, not this widget's own date.
        return weatherService.getUrl(location, getRoot().getKey(), locationForecastDays);
    }
    
    /**
     * Copied under the lock so the caller gets the title, text and image path from one consistent
     * update. setWeather assigns fresh builders instead of mutating them, so the copied references
     * stay unchanged afterwards.
     */
    public WeatherEntry getWeatherContent() {
    	synchronized (weatherContent) {
    		return new WeatherEntry(weatherContent);
		}
    }

    /**
     * Returns false for null data. conditionCode 0 yields title "N/A" with empty text. Otherwise
     * the title is the condition title, a newline, then the temperature: for
     * "celciusAndFahrenheit" with 20 and 68 it reads "20°C (68°F)". An unrecognised
     * temperatureType shows no temperature.
     */
    private boolean setWeather(WeatherData data) {

        boolean changed = false;
        if (data != null) {
            StringBuilder titleContent = new StringBuilder();
            StringBuilder textContent = new StringBuilder();
            if (data.conditionCode != 0) {
                titleContent.append(data.title);
                titleContent.append('\n');

                boolean showCelsius = "celciusAndFahrenheit".equals(temperatureType) || "celcius".equals(temperatureType);
                boolean showFahrenheit = "celciusAndFahrenheit".equals(temperatureType) || "fahrenheit".equals(temperatureType);

                if (showCelsius) {
                    titleContent.append(Integer.toString(data.temperature_c));
                    titleContent.append("°C");
                }

                if (showFahrenheit) {
                    if (showCelsius) {
                        titleContent.append(" (");
                    }
                    titleContent.append(Integer.toString(data.temperature_f));
                    titleContent.append("°F");
                    if (showCelsius) {
                        titleContent.append(")");
                    }
                }

                if (showClouds) {
                    textContent.append(data.conditionsLabel + ": ");
                    textContent.append(data.condition);
                }

                // Body lines are separated by newlines only when an earlier line was written, so
                // there is never a leading newline.
                if (showHumidity) {
                    if (showClouds) {
                        textContent.append("\n");
                    }
                    textContent.append(data.humidityLabel + ": ");
                    textContent.append(Integer.toString(data.humidity));
                    textContent.append("%");
                }

                if (showVisibility) {

                    if (showClouds || showHumidity) {
                        textContent.append("\n");
                    }

                    textContent.append(data.visibilityLabel + ": ");

                    // Visibility units follow the temperature choice: km with Celsius, miles with
                    // Fahrenheit, both as "10 km (6 mi)".
                    if (showCelsius) {
                        textContent.append(Integer.toString(data.visibility_km));
                        textContent.append(" km");
                    }

                    if (showFahrenheit) {

                        if (showCelsius) {
                            textContent.append(" (");
                        }

                        textContent.append(Integer.toString(data.visibility_mi));
                        textContent.append(" mi");

                        if (showCelsius) {
                            textContent.append(")");
                        }

                    }

                }
            } else {
                titleContent.append("N/A");
            }

            synchronized (weatherContent) {
            	// A null previous field counts as changed, so the first call always reports a
            	// change. StringUtils.equals compares image paths null-safely.
            	if (weatherContent.textContent == null || !textContent.toString().contentEquals(weatherContent.textContent)
            			|| weatherContent.titleContent == null || !titleContent.toString().contentEquals(weatherContent.titleContent)
            			|| !StringUtils.equals(data.imagePath, weatherContent.titleImagePath)) {
            		weatherContent.textContent = textContent;
                    weatherContent.titleContent = titleContent;
                    weatherContent.titleImagePath = data.imagePath;
            		changed = true;
            	}
			}

        }
        return changed;
    }

    @Override
    public boolean isLoadComplete() {
        return super.isLoadComplete();
    }

    private void updateWeather() {
        WeatherData weather = loadWeather();
        // Listeners are notified only when the displayed content actually differs.
        if (setWeather(weather)) {
            dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
        } else if (isLogDebug()) {
            logDebug("weather '"+getUrl()+"' not changed");
        }
    }
    
    /**
     * Never returns null. Unreadable, unparsable or stale data becomes an "N/A" result with
     * conditionCode 0 and image "0.png", which setWeather renders as "N/A".
     */
    private WeatherData loadWeather() {
        IContentCacheManager cacheManager = AppContext.getInstance().getCacheManager();
        // The read lock covers both opening and parsing, and is released in finally even when
        // parsing throws.
        cacheManager.lockRead(cacheName);
        WeatherData result = null;
        InputStream is = null;
        try {
            File cachedFile = cacheManager.getCachedFile(cacheName);
            is = new BufferedInputStream(new FileInputStream(cachedFile));
            // Parsing uses this widget's own day count, while the shared download used the maximum
            // across widgets.
            result = weatherService.parseData(is, location, getForecastDays(date));
            result.loadTime = cachedFile.lastModified();

        } catch (Exception e) {
            logError("error parsing weather", e);
            // A missing cache file means nothing was downloaded, so the warning reports a download
            // failure instead of the raw exception.
            if (e instanceof FileNotFoundException) {
                dispatchWarning("error loading weather", new Exception("data download failed"));
            } else {
                dispatchWarning("error loading weather", e);
            }
        } finally {
            IOUtils.closeQuietly(is);
            cacheManager.unlockRead(cacheName);
        }
        if (result != null) {
            long currentTime = TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime();
            // Data whose file is more than 7,200,000 ms old is dropped and shown as N/A.
            if (currentTime - result.loadTime > NA_PERIOD) {
                // older than two hours -> N/A
                logDebug("data is old, setting N/A");
                result = null;
            }
        }

        if (result == null) {
            //default/failure
            result = new WeatherData();
            result.condition = "N/A";
            result.conditionCode = 0;
            result.image = "0.png";
            result.loadTime = TimeProvider.currentTimeMillis();
        }
        result.imagePath = loadImage(result.image, result.condition);

        // Load N/A images too if needed
        String imageFileName = new File(result.image).getName();
        // Builds the "0.png" path in the same directory as the condition image, e.g.
        // "icons/12.png" gives "icons/0.png", so the N/A image is already cached when it is
        // needed.
        String naImage = result.image.substring(0, result.image.length() - imageFileName.length()) + "0.png";
        loadImage(naImage, "N/A");

        return result;
    }

    /**
     * Loads synchronously and returns the absolute path of the cached image, or null after logging
     * and dispatching a warning.
     */
    private String loadImage(String imageUrl, String whatToLog) {
        IContentCacheManager cacheManager = AppContext.getInstance().getCacheManager();
        String imagePath = null;

        String imageCache = getImageCachePath(imageUrl);

        // The placeholder element gives the loading list a named entry while this image downloads.
        InternalElement loadingPlaceholder = new InternalElement(getDisplayName() + " " + whatToLog + " image");
        HttpBinaryUpdateHandler<InternalElement> loader = new HttpBinaryUpdateHandler<InternalElement>(loadingPlaceholder, imageUrl, imageCache, false, null);
        // The loader is published under the lock so getLoadingElements and terminate can see or
        // stop it; it is cleared once loading ends, whether or not it succeeded.
        synchronized (weatherContent) {
            imageLoader = loader;
        }
        try {
            loader.load();
            imagePath = cacheManager.getCachedFile(loader.getCacheName()).getAbsolutePath();
            logDebug("weather condition image loaded to " + imagePath);
        } catch (Exception e) {
            logError("error loading image " + imageUrl, e);
            dispatchWarning("error loading image " + imageUrl, e);
        }
        synchronized (weatherContent) {
            imageLoader = null;
        }
        return imagePath;
    }

    /**
     * Only the file name is kept, e.g. "icons/12.png" maps to "<imagesCacheDir>/12.png", so images
     * with the same name from any path share one cache entry.
     */
    String getImageCachePath(String image) {
        return  imagesCacheDir + "/" + (new File(image)).getName();
    }

    public class WeatherLoadHandler  implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<WeatherWidgetModel> {

        @Override
        public void onLoadSuccess(HttpBinaryUpdateHandler<WeatherWidgetModel> binaryHandler, boolean isFromCache, boolean isFromCacheAfterFail) throws UpdateException {
            // Only a network load proves connectivity, so a cache-only load keeps the current
            // interval.
            if (!isFromCache) {
                // reset to periodic update when no network error analyzed and data were loaded from network
                restoreUpdateInterval();
            }

            binaryHandler.getModel().updateWeather();
        }

    }

    @Override
    public void getLoadingElements(List<ModelLoadInfo> loadingList) {
        super.getLoadingElements(loadingList);
        synchronized (weatherContent) {
            if (imageLoader != null) {
                loadingList.add(new ModelLoadInfo(imageLoader.getModel()));
            }
        }
    }

    @Override
    public void terminate() {
        super.terminate();
        synchronized (weatherContent) {
            if (imageLoader != null) {
                imageLoader.terminate();
                imageLoader = null;
            }
        }
    }

    /**
     * Images live outside cacheName, so their access times are refreshed here, including files in
     * subdirectories, to mark them as in use.
     */
    @Override
    public void markAccessed() {
        super.markAccessed();
        File weatherDir = AppContext.getInstance().getCacheManager().getCachedFile(this.imagesCacheDir);
        if (weatherDir.isDirectory()) {
            Collection<File> weatherFiles = FileUtils.listFiles(weatherDir, FileFileFilter.FILE, DirectoryFileFilter.DIRECTORY);
            for (File file : weatherFiles) {
                AppContext.getInstance().getCacheManager().setAccessTimestamp(file);
            }
        }
    }

}
