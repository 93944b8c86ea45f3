package com.evbetia.player.app.service.user;

import com.google.gson.annotations.Expose;

/**
 * Logged in user, as sent by the login service. This class is used by GSON.
 */
public class User {
    @Expose
    public String loginName;
    @Expose
    public String companyKey;
}
