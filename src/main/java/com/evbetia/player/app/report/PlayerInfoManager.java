/*
 * Tracks the last uploaded player info and player update, builds fresh snapshots from the app
 * context, and decides whether each must be uploaded again. init must run before the rest: it
 * creates the monitor/info folder under the storage directory and reloads both last values from
 * files there. The IfChanged getters return the fresh snapshot when nothing was recorded yet, when
 * it differs from the recorded one, or when the matching force flag is set; otherwise they return
 * null. Callers then record an upload through the setLastUploaded methods, which persist it and
 * clear force flags. All file access for a cache id happens between the cache manager's lockWrite
 * and unlockWrite for that id.
 */
package com.evbetia.player.app.report;

import com.evbetia.collector.data.IMonitorPlayerInfo;
import com.evbetia.collector.data.IMonitorPlayerUpdate;
import com.evbetia.collector.data.IReportEntry;
import com.evbetia.collector.data.impl.MonitorEntryParser;
import com.evbetia.collector.data.impl.MonitorPlayerInfo;
import com.evbetia.collector.data.impl.MonitorPlayerUpdate;
import com.evbetia.collector.data.impl.ReportEntryReader;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IPlayerInfo;

import java.io.File;
import java.io.PrintWriter;

public class PlayerInfoManager {

    public static final String MONITOR_INFO_DIR = "monitor/info";

    /**
     * A null lastInfo means no info has been recorded, which is what hasUploadedPlayerInfo
     * reports.
     */
    IMonitorPlayerInfo lastInfo;
    IMonitorPlayerUpdate lastUpdate;
    File reportStorage;

    /**
     * Info force dominates update force: setting info force clears update force, and update force
     * cannot be turned on while info force is on.
     */
    boolean updateForce = false;
    boolean infoForce = false;

    /**
     * Each cache id serves both as the file name inside reportStorage and as the cache manager
     * lock key.
     */
    final String lastInfoCacheId = "monitpr.lastInfo";
    final String lastUpdateCacheId = "monitor.lastUpdate";


    public void init() {
        reportStorage = new File(AppContext.getInstance().getStorageDirectory(), MONITOR_INFO_DIR);
        reportStorage.mkdirs();
        lastInfo = loadLastInfo();
        lastUpdate = loadLastUpdate();
    }


    public boolean hasUploadedPlayerInfo() {
        return lastInfo != null;
    }

    public boolean getInfoForced() {
        return infoForce;
    }

    protected void setInfoForced(boolean forced) {
        infoForce = forced;
        if (infoForce)
            updateForce = false;
    }

    public boolean getUpdateForced() {
        return updateForce;
    }

    protected void setUpdateForced(boolean forced) {
        if (!infoForce)
            updateForce = forced;
        else
            updateForce = false;

    }

    protected IMonitorPlayerInfo getLastPlayerInfoIfChanged() {
        IMonitorPlayerInfo result = getPlayerInfo();

        if (lastInfo != null) {
            // Info uses nonUpdateEquals while updates use plain equals, so the two snapshots are
            // judged unchanged by different comparisons.
            if (result.nonUpdateEquals(lastInfo)) {
                if (!getInfoForced()) {
                    result = null;
                }
            }
        }

        return result;
    }


    protected IMonitorPlayerUpdate getLastPlayerUpdateIfChanged() {
        IMonitorPlayerUpdate result = getPlayerUpdate();

        if (lastUpdate != null) {
            if (result.equals(lastUpdate)) {
                if (!getUpdateForced()) {
                    result = null;
                }
            }
        }

        return result;
    }


    /**
     * Recording an info upload clears both force flags; passing null clears only the in-memory
     * value, so the older file is left in place and init reloads it.
     */
    protected void setLastUploadedPlayerInfo(IMonitorPlayerInfo info) {
        lastInfo = info;
        if (lastInfo != null) {
            saveEntity(info, lastInfoCacheId);
        } else {
            lastInfo = null;
        }
        setInfoForced(false);
        setUpdateForced(false);
    }

    protected void setLastUploadedPlayerUpdate(IMonitorPlayerUpdate info) {
        lastUpdate = info;
        // Only update force is cleared here; a pending info force stays set.
        saveEntity(info, lastUpdateCacheId);
        setUpdateForced(false);
    }

    public IMonitorPlayerInfo getPlayerInfo() {
        IAppContext conf = AppContext.getInstance();
        IPlayerInfo info = conf.getPlayerInfo();

        // The full info combines player identity and device fields, the shared store's screen key
        // and the current player status JSON.
        IMonitorPlayerInfo playerInfo = new MonitorPlayerInfo(
                info.getPlayerId(),
                info.getPlayerName(),
                conf.getSharedStore().getScreenKey(),
                info.getDeviceName(),
                info.getOsName(),
                info.getOsVersion(),
                info.getPlayerVersion(),
                info.getPlayerBrand(),
                info.getPlayerType(),
                info.getAddressInfo(),
                conf.getPlayerStatus().getPlayerStatusJson()
        );
        return playerInfo;

    }

    public IMonitorPlayerUpdate getPlayerUpdate() {
        IAppContext conf = AppContext.getInstance();
        IPlayerInfo info = conf.getPlayerInfo();

        // The update carries only the identity, screen key, address and status JSON subset of the
        // full info.
        IMonitorPlayerUpdate playerInfo = new MonitorPlayerUpdate(
                info.getPlayerId(),
                info.getPlayerName(),
                conf.getSharedStore().getScreenKey(),
                info.getAddressInfo(),
                conf.getPlayerStatus().getPlayerStatusJson()
        );
        return playerInfo;
    }


    public String getPlayerState() {
        return AppContext.getInstance().getPlayerStatus().getPlayState().toString();
    }

    /**
     * The parameter type is IMonitorPlayerUpdate, yet info objects are also saved here, so
     * IMonitorPlayerInfo must be a subtype of it.
     */
    protected boolean saveEntity(IMonitorPlayerUpdate entity, String cacheId) {
        IAppContext appContext = AppContext.getInstance();
        appContext.getCacheManager().lockWrite(cacheId);
        try {
            File dataFile = new File(reportStorage, cacheId);
            try {
                // Any failure while opening or writing is logged and yields false; the outer
                // finally still releases the lock.
                PrintWriter out = new PrintWriter(dataFile);
                try {
                    entity.writeReportEntry(out);
                } finally {
                    out.close();
                }
            } catch (Exception ex) {
                AppContext.logger().wtf(this, "error serializing entity", ex);
                return false;
            }
        } finally {
            appContext.getCacheManager().unlockWrite(cacheId);
        }
        return true;
    }

    /**
     * Loads the last uploaded player info, or null if it is missing or of an unexpected type.
     */
    protected IMonitorPlayerInfo loadLastInfo() {
        IReportEntry entry = loadEntity(lastInfoCacheId);
        // A missing file is expected before the first upload, so it only warns and returns null.
        if (entry == null) {
            AppContext.logger().warn(this, "no last entry for monitor player info");
            entry = null;
        } else if (!(entry instanceof IMonitorPlayerInfo)) {
            AppContext.logger().wtf(this, "unexpected type " + entry);
            entry = null;
        } else
            entry = (IMonitorPlayerInfo)entry;

        return (IMonitorPlayerInfo)entry;
    }


    protected IMonitorPlayerUpdate loadLastUpdate() {
        IReportEntry entry = loadEntity(lastUpdateCacheId);
        if (entry == null) {
            AppContext.logger().warn(this, "no last entry for monitor player update");
            entry = null;
        } else if (!(entry instanceof IMonitorPlayerUpdate)) {
            AppContext.logger().wtf(this, "unexpected type " + entry);
            entry = null;
        } else
            entry = (IMonitorPlayerUpdate)entry;

        return (IMonitorPlayerUpdate)entry;
    }


    /**
     * Reads only the first entry of the cache file and returns null when the file is absent or
     * cannot be parsed; the write lock is taken even for reading so a concurrent saveEntity on the
     * same id cannot interleave.
     */
    protected IReportEntry loadEntity(String cacheId) {
        IReportEntry entry = null;

        IAppContext appContext = AppContext.getInstance();
        appContext.getCacheManager().lockWrite(cacheId);
        try {
            File dataFile = new File(reportStorage, cacheId);
            if (dataFile.exists()) {
                ReportEntryReader entityReader = null;
                try {
                    entityReader = new ReportEntryReader(dataFile, new MonitorEntryParser(), false);
                    entry = entityReader.readEntry();
                } catch (Exception ex) {
                    AppContext.logger().wtf(this, "error deserializing entity", ex);
                } finally {
                    if (entityReader != null) {
                        try {
                            // Errors on close are swallowed so they cannot discard an entry that
                            // was already read.
                            entityReader.close();
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        } finally {
            appContext.getCacheManager().unlockWrite(cacheId);
        }

        return entry;
    }
}
