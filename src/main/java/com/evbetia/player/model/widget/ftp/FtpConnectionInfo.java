/*
 * Immutable FTP host, login and directory settings whose id string, also returned by toString,
 * names the connection; a null dir is stored as empty.
 */
package com.evbetia.player.model.widget.ftp;

import org.apache.commons.lang3.StringUtils;

public class FtpConnectionInfo {
    public final String host;
    public final String user;
    public final String pswd;
    public final String dir;
    public final String id;
    public FtpConnectionInfo(String host, String user, String pswd, String dir) {
        this.host = host;
        this.user = user;
        this.pswd = pswd;
        this.dir = dir != null ? dir : "";
        this.id = user + (!StringUtils.isEmpty(pswd) ? "" : "(no password)") +
                "@ftp://" + host + '/' + this.dir;
    }

    @Override
    public String toString() {
        return id;
    }
}
