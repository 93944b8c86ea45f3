/*
 * Downloads one FTP file's binary through the inherited update-handler machinery. loadData hands
 * the model's entry, connection info, this handler and the prefixed cache name to the model's
 * FtpService. The overridden protected hooks only forward to the base class, but redeclaring them
 * here makes them callable from FtpService, which sits in this package.
 */
package com.evbetia.player.model.widget.ftp;

import com.evbetia.player.model.update.HttpBinaryUpdateHandler;

public class FtpBinaryUpdateHandler extends HttpBinaryUpdateHandler<FtpMedia> {

    public FtpBinaryUpdateHandler(FtpMedia model, String cacheName, boolean isForcedCacheReload) {
        super(model, model.ftpEntry.id, cacheName, isForcedCacheReload, null);
    }

    @Override
    protected void loadData() throws Exception {
        try {
            final FtpMedia model = getModel();
            model.ftpService.loadData(model.ftpEntry, model.ftpConnInfo, this, model.cacheName);
        } catch (Exception ex) {
            // Errors that onLoadError reports as not handled (false) are rethrown to the caller,
            // and handled ones end the load quietly.
            if (!onLoadError(ex))
                throw ex;
        }
    }

    @Override
    protected void setLoadProgress(int progress) {
        super.setLoadProgress(progress);
    }

    @Override
    protected void setLoadSize(int size) {
        super.setLoadSize(size);
    }

    @Override
    protected void dispatchProgress(long progress) {
        super.dispatchProgress(progress);
    }

    @Override
    protected synchronized void setDownloadFailed(boolean value) {
        super.setDownloadFailed(value);
    }
}
