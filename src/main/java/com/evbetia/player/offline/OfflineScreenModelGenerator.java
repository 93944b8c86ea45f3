/*
 * Builds an offline playlist from a local directory and stores it as JSON in the content cache, so
 * the player can run without a server playlist. getOfflinePlaylistKey lists the supported files
 * and sorts them. It then calls cleanCacheDir and has generatePlaylist walk the files in that
 * order: composite archives are unpacked into content and media cache entries, fonts.zip fills a
 * font folder, and images and videos are copied under random keys. Items get running order keys,
 * and the serialized channel is stored under OFFLINE_SCREEN_KEY_FILE. If the path is not a
 * directory, the key is returned only when a previously stored playlist is still cached.
 */
package com.evbetia.player.offline;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.Toast;

import com.google.common.base.Joiner;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.util.TimeProvider;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OfflineScreenModelGenerator {
    public static final String OFFLINE_PLAYLIST_KEY = "offline-playlist-key";
    public static final String OFFLINE_SCREEN_KEY = "offline-player-key";
    /**
     * Cache name of the stored playlist JSON; callers only ever get OFFLINE_SCREEN_KEY back, never
     * this file name.
     */
    public static final String OFFLINE_SCREEN_KEY_FILE = "screen."+OFFLINE_SCREEN_KEY;

    /**
     * Entries are lowercase extensions without the dot, matched against lowercased file
     * extensions; the union of the four sets decides which directory files are listed at all.
     */
    private static Set<String> imageExtensions = new HashSet<String>(new ArrayList<String>(Arrays.asList("jpg", "jpeg", "png")));
    private static Set<String> videoExtensions = new HashSet<String>(new ArrayList<String>(Arrays.asList("mp4")));
    private static Set<String> compositeExtensions = new HashSet<String>(new ArrayList<String>(Arrays.asList("nvc")));
    /**
     * Matches any zip, but only a file named exactly fonts.zip is used; other zips are listed and
     * then skipped.
     */
    private static Set<String> fontsZipExtensions = new HashSet<String>(new ArrayList<String>(Arrays.asList("zip")));

    private static final ObjectLogger LOGGER = new ObjectLogger(AppContext.logger(), OfflineScreenModelGenerator.class);
    /**
     * One builder is shared by every creative.xml parse; it stays null if the factory cannot
     * create one.
     */
    private static final DocumentBuilder DOCUMENT_BUILDER;
    static {
        DocumentBuilder documentBuilder = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // creative.xml comes from user supplied files, so external entities are not resolved
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
            }
            documentBuilder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
        }
        DOCUMENT_BUILDER = documentBuilder;
    }

    /**
     * Returns OFFLINE_SCREEN_KEY when a playlist was generated or one is already cached, otherwise
     * null; any exception is logged and also gives null.
     */
    public static String getOfflinePlaylistKey(String playlistDirStr, final IAppContext appContext, final Context context)
    {
        String result = null;

        try {
            File playlistDir = new File(playlistDirStr);
            if (playlistDir != null && playlistDir.isDirectory())
            {
                List<File> playlistDirContents = getPlaylistDirContents(playlistDir);
                // An existing directory with no supported files gives null without looking at the
                // cache; the cached-file check runs only when the path is not a directory.
                if (playlistDirContents.isEmpty()==false) {
                    generateOfflinePlaylist(playlistDirContents, appContext, context);
                    result = OFFLINE_SCREEN_KEY;
                }
            }
            else
            {
                if (appContext.getCacheManager().getCachedFileIfExists(OFFLINE_SCREEN_KEY_FILE)!=null)
                    result = OFFLINE_SCREEN_KEY;
            }
        } catch (Exception e) {
            LOGGER.error("", e);
        }
        
        return (result);
    }

    private static List<File> getPlaylistDirContents(File playlistDir) throws IOException
    {
        final List<String> supportedExtensionsList = new ArrayList<String>();
        supportedExtensionsList.addAll(imageExtensions);
        supportedExtensionsList.addAll(videoExtensions);
        supportedExtensionsList.addAll(compositeExtensions);
        supportedExtensionsList.addAll(fontsZipExtensions);

        File[] files = new ArrayList<File>().toArray(new File[0]);
        files = playlistDir.listFiles(new FileFilter()
        {
            public boolean accept(File file)
            {
                if(file.exists())
                {
                    // Lowercased with Locale.ROOT, so "PHOTO.JPG" is kept, while "clip.tar.gz"
                    // yields "gz" and is dropped.
                    String ext = FilenameUtils.getExtension(file.getName()).toLowerCase(Locale.ROOT);
                    if(supportedExtensionsList.contains(ext)) return true;
                }
                return false;
            }
        });

        List<File> result = Arrays.asList(files);
        // The sorted order becomes the play order, because items and their order keys follow this
        // list.
        Collections.sort(result, new WindowsExplorerStringComparator());
        return result;
    }

    private static void generateOfflinePlaylist(List<File> playlistDirContents, IAppContext appContext, Context context) throws IOException
    {
        // Runs before anything is copied, so the files written below are not affected by this
        // cleanup.
        appContext.getCacheManager().cleanCacheDir(TimeProvider.currentTimeMillis());
        PlaylistChannelVO playlistChannel = generatePlaylist(playlistDirContents, appContext, context);
        Gson gson = new Gson();
        // Stored only after every file has been copied, so the JSON never lists an item whose
        // cache file was not yet written.
        appContext.getCacheManager().store(OFFLINE_SCREEN_KEY_FILE, gson.toJson(playlistChannel));
    }

    /**
     * Each .nvc file and each plain media file adds items in directory order. fonts.zip only fills
     * the font cache and adds no item. Any other .zip is left out.
     */
    private static PlaylistChannelVO generatePlaylist(final List<File> playlistDirContents, final IAppContext appContext, final Context context) throws IOException
    {
        PlaylistChannelVO result = new PlaylistChannelVO();
        PlaylistChannelItemsVO playlist = new PlaylistChannelItemsVO();
        playlist.playlistKey = OFFLINE_PLAYLIST_KEY;
        result.playlists.add(playlist);

        playlist.playlistItems = new ArrayList<PlaylistItemDTO>();
        for(File mediaFile : playlistDirContents)
        {
            // Taken from the full path, but only the part after the last dot of the name matters.
            String extension = FilenameUtils.getExtension(mediaFile.toString()).toLowerCase(Locale.ROOT);

            if (compositeExtensions.contains(extension))
            {
                addCompositeFileToItems(mediaFile, extension, playlist.playlistItems, appContext, context);
            } else
            if (mediaFile.getName().equals("fonts.zip")) {
                copyFontsZipToCache(mediaFile, appContext);
            } else
            if (!fontsZipExtensions.contains(extension))
            {
                addMediaFileToItems(mediaFile, extension, playlist.playlistItems, appContext, context);
            }
        }

        // Keys are assigned after all files are processed, so they run 0, 1, 2 across composites
        // and media alike; a composite with two creatives followed by a jpg gives 0, 1 and 2.
        long currentKey = 0;
        for (PlaylistItemDTO item : playlist.playlistItems)
        {
            item.setOrderKey(currentKey++);
        }

        // Toast needs the UI thread. The count is of listed files, including fonts.zip and skipped
        // zips, not of playlist items.
        appContext.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Finished copying "+playlistDirContents.size()+" files to the cache directory", Toast.LENGTH_LONG).show();
            }
        });

        return (result);
    }

    private static void addMediaFileToItems(File mediaFile, String extension, List<PlaylistItemDTO> items, IAppContext appContext, Context context) throws IOException
    {
        IContentCacheManager cacheManager = appContext.getCacheManager();

        // The creative key is a random UUID plus the extension, such as "<uuid>.mp4"; the duration
        // is read from the original file before the copy.
        PlaylistItemDTO item = generateItem(UUID.randomUUID().toString()+"."+extension, mediaFile.getName(), getDuration(mediaFile, appContext, context));
        items.add(item);

        String cacheName = "media."+item.getCreativeKey();
        File cachedFile = new File(cacheManager.getContentCacheDir().getAbsolutePath() + File.separator + cacheName);
        // The third argument keeps the source file's last-modified date on the cached copy.
        FileUtils.copyFile(mediaFile, cachedFile, true);
        cacheManager.setModifiedTimestamp(cacheName, TimeProvider.currentTimeMillis());
        cacheManager.setAccessTimestamp(cacheName);
    }

    /**
     * Only entries ending in ".ttf" (case-sensitive) are extracted, flattened into sysfonts/, so
     * "a/b/Roboto.ttf" becomes "sysfonts/Roboto.ttf"; equal names from different folders overwrite
     * each other. No playlist item is added.
     */
    private static void copyFontsZipToCache(File fontsZip, IAppContext appContext) throws IOException {
        IContentCacheManager cacheManager = appContext.getCacheManager();

        final String fontDirectory = "sysfonts/";
        new File(cacheManager.getContentCacheDir(), fontDirectory).mkdirs();

        ZipInputStream zip = new ZipInputStream(new FileInputStream(fontsZip));
        try {
            ZipEntry entry;
            while ( (entry = zip.getNextEntry()) != null)
            {
                String simpleName = getSimpleFileName(entry.getName());
                if (simpleName.endsWith(".ttf"))
                {
                    String cacheName = fontDirectory + simpleName;
                    File cachedFile = new File(cacheManager.getContentCacheDir(), cacheName);
                    OutputStream cachedFileOutput = new FileOutputStream(cachedFile);
                    try {
                        // Reading from the ZipInputStream stops at the end of the current entry,
                        // so only this font's bytes are copied.
                        IOUtils.copy(zip, cachedFileOutput);
                    }
                    finally {
                        cachedFileOutput.close();
                    }

                    cacheManager.setModifiedTimestamp(cacheName, TimeProvider.currentTimeMillis());
                    cacheManager.setAccessTimestamp(cacheName);
                }
            }
        }
        finally {
            zip.close();
        }
    }

    /**
     * Each creative.xml in the archive adds one item; the other entries become media cache files
     * referenced by creatives and add no item themselves.
     */
    private static void addCompositeFileToItems(File mediaFile, String extension, List<PlaylistItemDTO> items, IAppContext appContext, Context context) throws IOException
    {
        final IContentCacheManager cacheManager = appContext.getCacheManager();

        ZipInputStream zip = new ZipInputStream(new FileInputStream(mediaFile));
        // copyInputStreamToFile closes its input, and the parser may as well; closing the real zip
        // stream would end the entry loop, so close is ignored here and the zip is closed once in
        // the finally block.
        InputStream uncloseableZip = new FilterInputStream(zip) {
            @Override
            public void close() {
                //ignoring close() call
            }
        };

        try {
            ZipEntry entry;
            while ( (entry = zip.getNextEntry()) != null)
            {
                String simpleName = getSimpleFileName(entry.getName());
                // Names are compared after directories are stripped, so a creative.xml at any
                // depth is parsed.
                if (simpleName.equals("creative.xml"))
                {
                    try {
                        ExportedCreative creativeData = new ExportedCreative(DOCUMENT_BUILDER.parse(uncloseableZip));
                        // A creative without its own modified date takes the zip entry's
                        // timestamp.
                        if (creativeData.data.modifiedDate == null)
                            creativeData.data.modifiedDate = new Date(entry.getTime());

                        String cacheName = "content." + creativeData.key;
                        File cachedFile = new File(cacheManager.getContentCacheDir().getAbsolutePath(), cacheName);
                        // The key comes from the archive; a key such as "/../../x" makes
                        // "content./../../x" resolve above the cache directory, so that creative
                        // is logged and skipped with no item added.
                        if (!isInsideDirectory(cacheManager.getContentCacheDir(), cachedFile)) {
                            LOGGER.error("creative key points outside the cache directory: " + creativeData.key, null);
                            continue;
                        }
                        FileUtils.write(cachedFile, creativeData.generateContentFile());
                        // The cached content file carries the creative's modified date rather than
                        // the copy time.
                        cachedFile.setLastModified(creativeData.data.modifiedDate.getTime());

                        PlaylistItemDTO item =
                                generateItem(creativeData.key, creativeData.name, creativeData.getDuration());
                        items.add(item);

                        cacheManager.setModifiedTimestamp(cacheName, TimeProvider.currentTimeMillis());
                        cacheManager.setAccessTimestamp(cacheName);
                    } catch (SAXException e) {
                        LOGGER.error("failed to parse creative.xml", e);
                    }
                }
                else
                if (!entry.isDirectory() && !simpleName.endsWith(".xml") && !simpleName.contains(".ico") && !simpleName.contains(".prv"))
                {
                    // Entries with the same simple name in different folders map to the same cache
                    // file, and the later one wins.
                    String cacheName = "media."+simpleName;
                    File cachedFile = new File(cacheManager.getContentCacheDir().getAbsolutePath(), cacheName);
                    FileUtils.copyInputStreamToFile(uncloseableZip, cachedFile);
                    cachedFile.setLastModified(entry.getTime());

                    cacheManager.setModifiedTimestamp(cacheName, TimeProvider.currentTimeMillis());
                    cacheManager.setAccessTimestamp(cacheName);
                }
            }
        }
        finally {
            zip.close();
        }
    }

    /**
     * File key equals creative key, statistics are off, and every offline item gets the same fixed
     * start and expire strings with empty recurrence fields.
     */
    private static PlaylistItemDTO generateItem(String creativeKey, String label, long duration)
    {
        PlaylistItemDTO item = new PlaylistItemDTO();
        item.setCollectStatistics(false);
        item.setCreativeKey(creativeKey);
        item.setFileKey(creativeKey);
        item.setDuration(duration);
        item.setCreativeLabel(label);
        item.setExpireDate("9999-12-30 00:00:00");
        item.setStartDate("0000-00-00 00:00:00");
        item.setStartReccurenceTime(null);
        item.setExpireReccurenceTime(null);
        item.setSelectedReccurenceDays(null);
        return item;
    }

    /**
     * Reads an exported creative from creative.xml: key and name from the root attributes, JSON
     * metadata from the first data element, and the optional duration and content text from the
     * first playerContent element.
     */
    private static class ExportedCreative
    {
        private String key;
        private String name;
        private Data data;
        private Long duration;
        private String playerContentJson;
        private List<String> mediaReferences;

        private ExportedCreative(Document document)
        {
            // DOM getAttribute returns an empty string, not null, when the attribute is absent.
            key = document.getDocumentElement().getAttribute("key");
            name = document.getDocumentElement().getAttribute("name");

            String dataText = document.getElementsByTagName("data").item(0).getTextContent();
            // Dates in the data JSON must match this pattern, including the fractional-second
            // part, or Gson fails to parse them.
            data = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss.S").create().fromJson(dataText, Data.class);

            Node playerContentNode = document.getElementsByTagName("playerContent").item(0);
            Node durationNode = playerContentNode.getAttributes().getNamedItem("duration");
            if (durationNode!=null)
                duration = Long.valueOf(durationNode.getTextContent());
            playerContentJson = playerContentNode.getTextContent();

            mediaReferences = new ArrayList<String>();
            NodeList mediaRefNodes = document.getElementsByTagName("mediaRef");
            for (int i=0; i<mediaRefNodes.getLength(); i++)
            {
                // Each mediaRef must carry a key attribute; one without it makes getNamedItem
                // return null here.
                mediaReferences.add(mediaRefNodes.item(i).getAttributes().getNamedItem("key").getTextContent());
            }
        }

        /**
         * The content text is escaped as a JSON string; media references become an array such as
         * ["a","b"], or [] when there are none.
         */
        private String generateContentFile()
        {
            String contentFormat = "{\"playerContent\":{\"key\":\"%s\",\"duration\":%d,\"modifiedDate\":%d,\"mediaReferences\":%s,\"content\":\"%s\"}}";
            return String.format(contentFormat, key, getDuration(), data.modifiedDate.getTime(), mediaReferences.isEmpty() ? "[]" : "[\""+ Joiner.on("\",\"").join(mediaReferences)+"\"]", StringEscapeUtils.escapeJson(playerContentJson));
        }

        /**
         * Duration precedence: the data JSON's duration, then the playerContent attribute, then
         * the configured image duration. With no data duration and an attribute of "15", the
         * result is 15.
         */
        private long getDuration()
        {
            IAppContext appContext = AppContext.getInstance();
            return (data.duration!=null ? data.duration : (duration!=null ? duration : appContext.getSharedStore().getImagePlayDuration()));
        }

        /**
         * Gson fills these fields by name from the data JSON; other keys in that JSON are ignored.
         */
        private static class Data
        {
            private Long duration;
            private Date modifiedDate;
        }
    }

    /**
     * Returns seconds. Images use the configured image duration. For mp4 the metadata milliseconds
     * are divided by 1000, truncated, with a minimum of 3: 7900 ms gives 7 and 2500 ms gives 3; an
     * mp4 without duration metadata gives 10, as does any other extension.
     */
    private static Long getDuration(File mediaFile, IAppContext appContext, Context context)
    {
        long result=10;

        String fileExtension = FilenameUtils.getExtension(mediaFile.toString()).toLowerCase(Locale.ROOT);
        if (imageExtensions.contains(fileExtension))
        {
            result = appContext.getSharedStore().getImagePlayDuration();
        }
        else if (videoExtensions.contains(fileExtension))
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            final String time;
            try {
                retriever.setDataSource(context, Uri.fromFile(mediaFile));
                time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            }
            finally {
                // Release happens even if setDataSource throws; that exception still leaves
                // getDuration.
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
            // Without metadata the fallback is result * 1000 = 10000 ms, which the check below
            // turns back into 10.
            final long timeInMillisec = time != null ? Long.parseLong( time ) : result * 1000;

            if(timeInMillisec>3000)
                result = timeInMillisec/1000;
            else
                result=3;
        }

        return (result);
    }

    /**
     * Both paths are made canonical, so ".." segments and links are resolved before comparing.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException
    {
        String directoryPath = directory.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/cache2/x" from matching the directory
        // "/cache".
        if (!directoryPath.endsWith(File.separator))
            directoryPath = directoryPath + File.separator;
        return file.getCanonicalPath().startsWith(directoryPath);
    }

    private static String getSimpleFileName(String fileName)
    {
        // The greedy pattern removes everything up to the last slash or backslash, so
        // "dir\\sub/Arial.ttf" becomes "Arial.ttf".
        return (fileName.replaceAll(".*[\\\\/]", ""));
    }
}
