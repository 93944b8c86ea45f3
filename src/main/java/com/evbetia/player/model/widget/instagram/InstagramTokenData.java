package com.evbetia.player.model.widget.instagram;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.util.TimeProvider;

public class InstagramTokenData extends ModelData {

    @Expose
    public String userName;

    @Expose
    public String userId;

    @Expose
    public Long expireTime;

    @Expose
    public String token = "";

    @Expose
    public String appId;

    public boolean isExpired() {
        return expiresIn(0);
    }

    /**
     * @return true if the token expires within the given number of milliseconds
     */
    public boolean expiresIn(long milliseconds) {
        // expireTime is in seconds and must not be null. The given milliseconds are truncated to
        // whole seconds, so 1500 ms subtracts 1.
        return expireTime - milliseconds/1000 < TimeProvider.currentTimeMillis()/1000;
    }

    /**
     * @return true if the token expires within the given number of days
     */
    public boolean expiresInDays(long days) {
        // Example: 7 days becomes 604,800,000 ms.
        return expiresIn(24*60*60*1000*days);
    }

    public boolean isValid() {
        return userName != null && userId != null && token != null && appId != null && !isExpired();
    }

    public String getUrlToken() {
        // Starts with '&' so it can follow existing query parameters.
        return "&access_token=" + token;
    }
}
