/*
 * Holds a Facebook access token with its user and app ids, exposed for Gson serialization. Its
 * checks compare expireTime, in seconds, against TimeProvider's clock.
 */
package com.evbetia.player.model.widget.facebook;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.util.TimeProvider;

import org.apache.commons.lang3.StringUtils;

public class FacebookTokenData extends ModelData {
  public FacebookTokenData() {}
  @Expose
  public String token = "";
  @Expose
  public Long expireTime;
  @Expose
  public String userName;
  @Expose
  public String userId;
  @Expose
  public String appId;
  
  public boolean isExpired() {
    return expiresIn(0);
  }
  public boolean expiresIn(long milliseconds) {
    // The margin in milliseconds is turned into seconds; with expireTime 1000 and a margin of 5000
    // ms, the token counts as expiring once the current second exceeds 995.
    return expireTime - milliseconds/1000 < TimeProvider.currentTimeMillis()/1000;
  }
  public boolean expiresInDays(long days) {
    return expiresIn(1000*60*60*24*days);
  }
  /**
   * All three ids must be non-blank and the token unexpired.
   */
  public boolean isValid() {
    return StringUtils.isNotBlank(userId)
      && StringUtils.isNotBlank(token)
      && StringUtils.isNotBlank(appId)
      && !isExpired();
  }
  public String getUrlToken() {
    return "&access_token=" + token;
  }
}
