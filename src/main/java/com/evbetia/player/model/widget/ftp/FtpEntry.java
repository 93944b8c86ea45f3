/*
 * Describes one remote FTP file by name, extension, timestamp, size, URL, cache file name and
 * identity key. Entries are built from a listed FTPFile plus its connection, or restored from the
 * JSON that toJson writes. Equality and hashing rest on id alone, and id embeds size and
 * timestamp, so a changed remote file gives a different entry.
 */
package com.evbetia.player.model.widget.ftp;

import com.google.gson.JsonObject;
import com.evbetia.util.StringUtil;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.ftp.FTPFile;

public class FtpEntry {
    public final String name;
    public final String ext;
    public final long timestamp;
    public final long size;
    public final String ftpUrl;
    public final String cacheName;
    public final String id;


    /**
     * Restores an entry from toJson output; a missing key makes get return null, so the getAs call
     * then throws.
     */
    FtpEntry(JsonObject obj) {
        this(
            obj.get("ftpUrl").getAsString(),
            obj.get("id").getAsString(),
            obj.get("cacheName").getAsString(),
            obj.get("name").getAsString(),
            obj.get("timestamp").getAsLong(),
            obj.get("size").getAsLong()
        );
    }

    FtpEntry(String ftpUrl, String id, String cacheName, String name, long timestamp, long size) {
        this.name = name;
        this.ext = FilenameUtils.getExtension(this.name);
        this.timestamp = timestamp;
        this.size = size;
        this.ftpUrl = ftpUrl;
        this.id = id;
        this.cacheName = cacheName;
    }

    FtpEntry(FtpConnectionInfo conn, FTPFile file) {
        this.name = file.getName();
        this.ext = FilenameUtils.getExtension(this.name);
        this.timestamp = file.getTimestamp().getTimeInMillis();
        this.size = file.getSize();
        this.ftpUrl = conn.toString() + "/" + this.name;

        final String nameNoExt;
        // Strips the extension and its dot, so "clip.mp4" gives "clip" and a name without an
        // extension stays whole.
        if (!ext.isEmpty())
            nameNoExt = this.name.substring(0, this.name.length() - this.ext.length() -1);
        else
            nameNoExt = this.name;

        String cacheNamePostfix = (!ext.isEmpty() ? "." + ext : "");
        // Example: "clip.mp4" with size 500 and timestamp 1000 gives "clip_500_1000.mp4", so a new
        // size or time maps to a new cache file.
        this.cacheName = nameNoExt + '_' + this.size + '_' + this.timestamp + cacheNamePostfix;
        this.id = this.ftpUrl + "?s=" + this.size + "&t=" + this.timestamp + "&fname=" + cacheName;
    }

    String toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        json.addProperty("timestamp", timestamp);
        json.addProperty("size", size);
        json.addProperty("cacheName", cacheName);
        json.addProperty("id", id);
        json.addProperty("ftpUrl", ftpUrl);
        return json.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // && binds tighter than ||, so this reads as the same instance, or a non-null object of
        // exactly this class with an equal id.
        return
                obj == this || obj != null &&
                        this.getClass().equals(obj.getClass()) &&
                        StringUtil.equal(this.id, ((FtpEntry)obj).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
