/*
 * Gathers a diagnostic snapshot of the running player and packs it into a temporary zip on a
 * background thread, then hands the finished file to a caller-supplied callback. The snapshot
 * covers device, memory, disk, settings, report-folder stats, a content cache listing, thread
 * stack traces and a screenshot. The zip also holds the log and monitor files and a size-limited
 * selection of cached content. It can then be sent to the bug-report server as a multipart upload
 * whose JSON reply gives the report id and link, either after logging in to obtain session cookies
 * or directly with cookies the caller already holds. Every entry sits under one folder named after
 * the player and the creation time, and one set of used paths is shared by the file writers so no
 * file path is added twice.
 */
package com.evbetia.player.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.ContentCacheManager;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IEnvConf;
import com.evbetia.player.app.conf.IHardwareInfo;
import com.evbetia.player.app.conf.IPlayerInfo;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.platform.IPlatform;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.IView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class DebugInfoUtil {

    private static final ObjectLogger logger = new ObjectLogger(AppContext.getInstance().getLogger(), DebugInfoUtil.class.getName());

    private static final String LOGIN_PAGE = "/api/auth/in";
    
    /**
     * Pretty-printing Gson used for the report JSON entries, for quoting the login credentials and
     * for parsing the upload reply.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    
    /**
     * Builds the device and settings section of info.json; a LinkedHashMap keeps the keys in
     * insertion order, so the JSON lists them in the order they are put here.
     */
    private static Map<String, Object> info(IView view) {
        IAppContext appContext = AppContext.getInstance();
        IPlatform platform = Platform.INSTANCE;
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        IPlayerInfo playerInfo = appContext.getPlayerInfo();
        IHardwareInfo hardwareInfo = platform.getHardwareInfo();
        Runtime runtime = Runtime.getRuntime();
        result.put("reportTime", Strings.formatFullDate(new Date()));
        result.put("playerName",        playerInfo.getPlayerName());
        result.put("playerId",          playerInfo.getPlayerId());
        result.put("playerVersion",     playerInfo.getPlayerVersion());
        result.put("playerType",        playerInfo.getPlayerType());
        result.put("playerBrand",       playerInfo.getPlayerBrand());
        result.put("osName",            playerInfo.getOsName());
        result.put("osVersion",         playerInfo.getOsVersion());
        result.put("deviceName",        playerInfo.getDeviceName());
        result.put("cpuCount",          playerInfo.getCpuCount());
        result.put("addressInfo",       playerInfo.getAddressInfo());
        // Stored under this key is the second element of the pair returned by getLocalIpAddress.
        result.put("macAddress", NetworkUtil.instance().getLocalIpAddress().second);

        result.put("miscOsParams",     hardwareInfo.getMiscParameters(view));
        result.put("totalMemory",       Strings.formatByteSize(hardwareInfo.getTotalMemory()));
        result.put("freeMemory",        Strings.formatByteSize(hardwareInfo.getFreeMemory()));
        result.put("totalHeap",         Strings.formatByteSize(runtime.totalMemory()));
        result.put("freeHeap",          Strings.formatByteSize(runtime.freeMemory()));

        File storageDirectory = appContext.getStorageDirectory();
        result.put("diskTotalSpace",    Strings.formatByteSize(storageDirectory.getTotalSpace ()));
        result.put("diskFreeSpace",     Strings.formatByteSize(storageDirectory.getFreeSpace()));
        result.put("storageDirectory",  storageDirectory.getAbsolutePath());
        
        IEnvConf envConf = appContext.getSharedStore().getEnvConf();
        result.put("preferences", envConf.getPreferences().getAll());
        result.put("configuration", envConf.getConfiguration().getAll());
        
        result.put("reportsDirData", reportsInfo());
        result.put("systemInfo", playerInfo.getSystemInfo());
        // The glInfo key is added only when GL details are available; otherwise it is absent from
        // the JSON rather than null.
        if(playerInfo.getGlInfo() != null){
            Map<String, String> glInfo = new HashMap<>();
            glInfo.put("glVersion", playerInfo.getGlInfo().getGlVersion());
            glInfo.put("glVendor", playerInfo.getGlInfo().getGlVendor());
            glInfo.put("glRenderer", playerInfo.getGlInfo().getGlRenderer());
            glInfo.put("glExtensions", playerInfo.getGlInfo().getGlExtensions());
            result.put("glInfo", glInfo);
        }
        return result;
    }
    
    /**
     * Counts every file under storage/reports, searched recursively. When there is at least one,
     * it also records the oldest and newest modification times as raw epoch milliseconds, not
     * formatted dates. Starting from Long.MAX_VALUE and Long.MIN_VALUE lets the first file set
     * both bounds; files modified at 1000 and 5000 give earliest 1000 and latest 5000.
     */
    private static Map<String, Object> reportsInfo() {
        IAppContext appContext = AppContext.getInstance();
        Map<String, Object> reportsInfo = new LinkedHashMap<>();
        File reportsDir = new File(appContext.getStorageDirectory(), "reports");
        // No reports written yet: the folder is missing, which listFiles does not take.
        Collection<File> reportFiles = reportsDir.isDirectory() ? FileUtils.listFiles(reportsDir, null, true) : Collections.<File>emptyList();
        reportsInfo.put("fileCount", reportFiles.size());
        if(!reportFiles.isEmpty()) {            
            long earliestModification = Long.MAX_VALUE;
            long latestModification = Long.MIN_VALUE;
            for(File reportFile : reportFiles) {
                if(reportFile.lastModified() < earliestModification) earliestModification = reportFile.lastModified();
                if(reportFile.lastModified() > latestModification) latestModification = reportFile.lastModified();
            }
            reportsInfo.put("earliestModification", earliestModification);
            reportsInfo.put("latestModification", latestModification);
        }
        return reportsInfo;
    }
    
    /**
     * Per-file limit of 10 MiB (10,485,760 bytes) and running total limit of 50 MiB (52,428,800
     * bytes) for cached content copied into the zip.
     */
    private final static long MAXIMUM_CACHE_FILE_SIZE = 10 * 1024 * 1024;
    private final static long MAXIMUM_CACHE_TOTAL_SIZE = 50 * 1024 * 1024;
    
    /**
     * Suffixes of side files kept next to each cached file that are copied along with it: the
     * cache manager's meta suffixes minus ".part" and ".tmp". The list is built once with an
     * anonymous ArrayList and then made unmodifiable.
     */
    private static final List<String> ALLOWED_SUFFIXES = Collections.unmodifiableList(new ArrayList<String>() {{
            addAll(Arrays.asList(ContentCacheManager.META_SUFFIXES));
            remove(".part");
            remove(".tmp");
        }});
    
    /**
     * Each cached file is found through its ".accessed" marker. Stripping that suffix gives the
     * content file, which is skipped when it is missing or not a regular file. The name is
     * relative to the cache folder with forward slashes, so cache dir /c and marker
     * /c/a/b.js.accessed give "a/b.js". The access time is the marker's modification time.
     */
    private static List<Map<String, Object>> cacheFilesInfo() {
        IAppContext appContext = AppContext.getInstance();
        List<Map<String, Object>> cacheFilesInfo = new ArrayList<Map<String, Object>>();
        File cacheStorage = appContext.getCacheManager().getContentCacheDir();
        // An extensions array of {"accessed"} matches files ending in ".accessed"; the true flag
        // searches all subfolders.
        Collection<File> accessedFiles = FileUtils.listFiles(cacheStorage, new String[]{"accessed"}, true);
        for(File accessedFile : accessedFiles) {
            String name = accessedFile.getName().replaceAll("\\.accessed$", "");
            File cacheFile = new File(accessedFile.getParentFile(), name);
            if (!cacheFile.isFile()) continue;
            Map<String, Object> props = new LinkedHashMap<>();
            props.put("name", cacheFile.toString().substring(cacheStorage.toString().length() + 1).replace('\\', '/'));
            props.put("accessed", Strings.formatFullDate(new Date(accessedFile.lastModified())));
            props.put("modified", Strings.formatFullDate(new Date(cacheFile.lastModified())));
            props.put("size", Strings.formatByteSize(cacheFile.length()));
            cacheFilesInfo.add(props);
        }
        return cacheFilesInfo;
    }
    
    /**
     * One entry per live thread with its name and state. Each frame becomes "Class::method (line
     * N)", and the line part is dropped when the number is not positive. Threads with no frames
     * get no stackTrace key at all.
     */
    private static List<Map<String, Object>> stackTracesInfo() {
        Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();
        List<Map<String, Object>> stackTracesInfo = new ArrayList<Map<String, Object>>();
        for(Map.Entry<Thread, StackTraceElement[]> stackTrace : stackTraces.entrySet()) {
            Map<String, Object> threadInfo = new LinkedHashMap<>();
            Thread thread = stackTrace.getKey();
            threadInfo.put("name", thread.getName());
            threadInfo.put("state", thread.getState());
            List<String> trace = new ArrayList<String>();
            for(StackTraceElement traceElement : stackTrace.getValue()) {
                String level = traceElement.getClassName() + "::" + traceElement.getMethodName();
                if(traceElement.getLineNumber() > 0) level += " (line " + traceElement.getLineNumber() +")";
                trace.add(level);
            }
            if(!trace.isEmpty()) {
                threadInfo.put("stackTrace", trace);
            }
            stackTracesInfo.add(threadInfo);
        }
        return stackTracesInfo;
    }
    
    /**
     * Expects file to lie under dir. It cuts dir's absolute path plus one separator from the front
     * and turns backslashes into slashes, so dir /s/log and file /s/log/a/x.txt give "a/x.txt" on
     * every OS.
     */
    private static String getPathInDir(File dir, File file) {
        return file.getAbsolutePath().substring(dir.getAbsolutePath().length() + 1).replace('\\', '/');
    }
    
    /**
     * Only the input is closed here; the output stream stays open, which the zip writer needs so
     * later entries can follow.
     */
    private static void writeFileToOutputStream(File file, OutputStream outputStream) throws IOException {
        try (
            InputStream input = new FileInputStream(file);
        ) {
            IOUtils.copy(input, outputStream);
        }
    }
    
    /**
     * Set.add returns false for a path already used, and that file is then skipped with a debug
     * log instead of making putNextEntry fail on a duplicate name. The entry carries the file's
     * own modification time.
     */
    private static void writeFileToZip(File file, ZipOutputStream outputStream, String zipPath, Set<String> filesInZip) throws IOException {
        if(!filesInZip.add(zipPath)) {
            logger.debug("the file is already added to the zip: " + zipPath);
            return;
        }
        ZipEntry zipEntry = new ZipEntry(zipPath);
        zipEntry.setTime(file.lastModified());
        // No size is declared: the entry is deflated and its size is written after the data, so
        // a file that grows while it is being zipped does not make closeEntry throw.
        outputStream.putNextEntry(zipEntry);
        writeFileToOutputStream(file, outputStream);
        outputStream.closeEntry();
    }
    
    /**
     * The JSON is encoded to UTF-8 bytes first so the entry size is known before writing. These
     * paths are not recorded in the shared path set.
     */
    private static void writeJsonToZip(Object object, ZipOutputStream outputStream, String zipPath) throws IOException {
        byte[] json = GSON.toJson(object).getBytes(Strings.UTF8);
        ZipEntry zipEntry = new ZipEntry(zipPath);
        zipEntry.setSize(json.length);
        outputStream.putNextEntry(zipEntry);
        outputStream.write(json);
        outputStream.closeEntry();
    }
    
    /**
     * Receives the finished zip; anything it throws is caught and reported like a failure to
     * create the zip.
     */
    public static interface ZipCallback {
        void act(File zipFile) throws Exception;
    }

    /**
     * Returns at once and does all the work on a fresh single-thread executor. shutdown still lets
     * the submitted task run to the end, and then the worker thread exits. The callback runs on
     * that worker thread.
     */
    public static void getDebugInfoZip(final IView view, final ZipCallback callback) {
        ExecutorService zipCreatorService = Executors.newSingleThreadExecutor();
        zipCreatorService.submit(new Runnable() {
            @Override public void run() {
                final IAppContext appContext = AppContext.getInstance();
                appContext.getLogger().info(this, "creating debug report");
                Platform.UI.showScreenNotification(view, "creating debug info zip, please wait...");
                try {
                    // The format pattern starts with an underscore, so the separator becomes a
                    // double underscore. hh is a 12-hour clock with no AM/PM marker.
                    String zipDir = Strings.getFileNameFromLabel(appContext.getPlayerInfo().getPlayerName(), 25, true) 
                            + "_" + FastDateFormat.getInstance("_dd_MM_yy__hh_mm_ss").format(System.currentTimeMillis()) + "/";
                    // Created in the default temp folder and not deleted here; what happens to the
                    // file after the callback is left to the callback.
                    File zip = File.createTempFile("debugInfo", ".zip");
                    try (OutputStream fOut = new FileOutputStream(zip);
                         ZipOutputStream zipOut = new ZipOutputStream(fOut);){
                        Set<String> filesInZip = new HashSet<String>();
                        writeJsonToZip(info(view), zipOut, zipDir + "info.json");
                        writeJsonToZip(cacheFilesInfo(), zipOut, zipDir + "cacheFilesInfo.json");
                        writeJsonToZip(stackTracesInfo(), zipOut, zipDir + "stackTracesInfo.json");
                        // The hardware info writes the screenshot bytes straight into the open
                        // entry, which is closed right after.
                        zipOut.putNextEntry(new ZipEntry(zipDir + "screenshot.png"));
                        Platform.INSTANCE.getHardwareInfo().writeScreenshot(view, zipOut);
                        zipOut.closeEntry();
                        listFilesToZip(new File(appContext.getStorageDirectory(), "log"), zipOut, zipDir, "logs/", filesInZip);
                        listFilesToZip(new File(appContext.getStorageDirectory(), "monitor/info"), zipOut, zipDir, "monitor/", filesInZip);
                        List<FileInfo> filesInfo = new ArrayList<>();
                        File cacheStorage = appContext.getCacheManager().getContentCacheDir();
                        // The FileInfo is built before the existence check; entries for missing
                        // files or folders are dropped at the continue.
                        Collection<File> accessedFiles = FileUtils.listFiles(cacheStorage, 
                            new String[]{"accessed"}, true);
                        for(File accessedFile : accessedFiles) {
                            String name = accessedFile.getName().replaceAll("\\.accessed$", "");
                            File cacheFile = new File(accessedFile.getParentFile(), name);
                            FileInfo fileInfo = new FileInfo(cacheFile, cacheFile.getAbsolutePath());
                            fileInfo.setAccessFile(accessedFile);
                            fileInfo.setAccessedTimestamp(accessedFile.lastModified());
                            if(!cacheFile.exists() || cacheFile.isDirectory()) continue;
                            filesInfo.add(fileInfo);
                        }
                        // most recently accessed files first
                        Collections.sort(filesInfo, new Comparator<FileInfo>() {
                            @Override public int compare(FileInfo f1, FileInfo f2) {
                                return Long.compare(f2.getAccessedTimestamp(), f1.getAccessedTimestamp());
                            }
                        });
                        long totalSize = 0;
                        // Side files listed in ALLOWED_SUFFIXES are copied for every cached file
                        // before any type or size check, so they are added even when the content
                        // itself is skipped. The loop stops only at the break.
                        for(FileInfo file : filesInfo) {
                            String extension = file.extension;
                            String relativePath = getPathInDir(cacheStorage, file.getFile());
                            for(String suffix : ALLOWED_SUFFIXES) {
                                File metaFile = new File(file.getFile().getParentFile(), file.getFile().getName() + suffix);
                                if(metaFile.isFile()) {
                                    writeFileToZip(metaFile, zipOut, zipDir + "cache/" + relativePath + suffix, filesInZip);
                                }
                            }
                            // The extension checks are case-sensitive; only these exact lowercase
                            // strings are left out.
                            if(extension.equals("mp4")) continue;
                            if(extension.equals("png")) continue;
                            if(extension.equals("jpg")) continue;
                            if(extension.equals("jpeg")) continue;
                            if(extension.equals("ttf")) continue;
                            long fileSize = file.getFile().length();
                            // An oversized file is skipped without counting toward the total, and
                            // later smaller files can still fit.
                            if(fileSize > MAXIMUM_CACHE_FILE_SIZE) continue;
                            totalSize += fileSize;
                            // The size is added before writing, so the file that would cross the
                            // limit is not written and the loop ends. With 45 MiB already written,
                            // an 8 MiB file makes 53 MiB, so it and every later file, side files
                            // included, are left out.
                            if(totalSize > MAXIMUM_CACHE_TOTAL_SIZE) break;
                            writeFileToZip(file.getFile(), zipOut, zipDir + "cache/" + relativePath, filesInZip);
                        }
                    }
                    // Called only after the try-with-resources has closed the zip streams, so the
                    // file is complete on disk.
                    callback.act(zip);
                } catch (Throwable ex) {
                    logger.error("failed to create debug info zip", ex);
                    Platform.UI.showScreenNotification(view, "failed to create debug info zip: " + ex.getMessage());
                }
            }
        });
        zipCreatorService.shutdown();
    }
    
    /**
     * Adds every file under dir, including subfolders.
     */
    static void listFilesToZip(File dir, ZipOutputStream zipOut, String zipDir, String zipSubDir, Set<String> filesInZip) throws IOException {
        listFilesToZip(dir, zipOut, zipDir, zipSubDir, filesInZip, null, true);
    }
    
    /**
     * A missing folder adds nothing. Each file goes to zipDir + zipSubDir + its path relative to
     * dir, and paths already in filesInZip are skipped by writeFileToZip.
     */
    static void listFilesToZip(File dir, ZipOutputStream zipOut, String zipDir, String zipSubDir, Set<String> filesInZip, String ext, boolean recursive) throws IOException {
        if(!dir.exists()) return;
        Collection<File> files = FileUtils.listFiles(dir, null, true);
        for(File file : files) {
            String relativePath = DebugInfoUtil.getPathInDir(dir, file);
            writeFileToZip(file, zipOut, zipDir + zipSubDir + relativePath, filesInZip);
        }
    }
    
    /**
     * Posts the credentials as JSON to the login endpoint. Gson quotes and escapes each string, so
     * quotes or backslashes in the password keep the body valid JSON. Any status other than 200 is
     * logged and thrown together with the error body, or "<empty>" when there is none.
     */
    public static BugReportData loginAndUploadZip(String login, String password, File zip, String description) throws MalformedURLException, IOException {
        IAppContext appContext = AppContext.getInstance();
        String loginUrl = appContext.getBugReportUrl() + "/api/auth/in";
        String loginJson = String.format("{\"username\": %s, \"password\": %s}", GSON.toJson(login), GSON.toJson(password));
        byte[] loginJsonBytes = loginJson.getBytes(Strings.UTF8);
        HttpURLConnection connection = (HttpURLConnection) new URL(loginUrl).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Content-Length", "" + loginJsonBytes.length);
        connection.setDoOutput(true);
        connection.getOutputStream().write(loginJsonBytes);
        if(connection.getResponseCode() != 200) {
            String errorText = connection.getErrorStream() == null ? "<empty>" 
                    : IOUtils.toString(connection.getErrorStream(), Strings.UTF8);
            String message = "login request response code is not 200: " 
                        + connection.getResponseCode() + " " + connection.getResponseMessage() 
                        + "\nresponse text: " + errorText;
            logger.error(message);
            throw new RuntimeException(message);
        }
        // Header names are matched ignoring case, and every Set-Cookie value is collected.
        List<String> setCookies = new ArrayList<String>();
        for(Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if("Set-Cookie".equalsIgnoreCase(header.getKey())) setCookies.addAll(header.getValue());
        }
        // Each cookie is cut to its name=value part before the first ';', and the parts are joined
        // with ';'. "SID=abc; Path=/; HttpOnly" and "X=1; Secure" become "SID=abc;X=1".
        StringBuilder cookies = new StringBuilder();
        for(String setCookie : setCookies) {
            if(cookies.length() != 0) cookies.append(';');
            cookies.append(setCookie.replaceAll(";.*", ""));
        }
        return uploadZip(zip, cookies.toString(), description);
    }
    
    /**
     * Sends the zip as a single multipart part named binaryFile, with the description URL-encoded
     * into the query string. A status other than 200 throws; otherwise the JSON reply is parsed
     * into BugReportData.
     */
    public static BugReportData uploadZip(File zip, String cookies, String description) throws MalformedURLException, IOException {
        IAppContext appContext = AppContext.getInstance();
        String address = appContext.getBugReportUrl() + "/bugreport/submit?description=" 
                   + URLEncoder.encode(description, "UTF-8");
        
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // A random 20-character alphanumeric boundary separates the part from the rest of the
        // body.
        String boundary = RandomStringUtils.randomAlphanumeric(20);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setRequestProperty("Cookie", cookies);
        try (OutputStream output = connection.getOutputStream();
             PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, Strings.UTF8), true);){
            writer.append("--").append(boundary).append("\r\n");
            writer.append("Content-Disposition: form-data; name=\"binaryFile\"; filename=\"debugInfo.zip\"\r\n");
            writer.append("Content-Type: application/zip\r\n");
            writer.append("Content-Transfer-Encoding: binary\r\n\r\n");
            // The writer and the raw copy share one output stream, so the part headers must be
            // flushed before the zip bytes are copied in, or they would end up after them.
            writer.flush();
            FileUtils.copyFile(zip, output);
            // Flushing the zip bytes before writing the trailer keeps the closing "--boundary--"
            // after the file data.
            output.flush();
            writer.append("\r\n");
            writer.append("--").append(boundary).append("--").flush();
        }
        if(connection.getResponseCode() != 200) {
            throw new RuntimeException("failed to upload zip: " 
                    + connection.getResponseCode() + " " + connection.getResponseMessage());
        }
        try (InputStream input = connection.getInputStream();){
            return GSON.fromJson(IOUtils.toString(input, Strings.UTF8), BugReportData.class);
        }
    }

    /**
     * Gson fills id and link from the upload reply's fields of the same names; a field missing
     * from the reply stays null.
     */
    public static class BugReportData {
        private String id;
        private String link;
        public String getId() { return id; }
        public String getLink() { return link; }
    }
}
