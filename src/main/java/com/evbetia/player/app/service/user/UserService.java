/*
 * Logs a user in against the app server, keeps the session across restarts and supplies signed
 * session parameters for other requests. login posts the username and the password run through
 * Strings.sha256. On success it takes the session token from a Set-Cookie entry starting with
 * "_nvs." and stores user, token, server URL and a six-day expiry as LoginData, encoded into the
 * player store. The constructor reads that record back and reuses its user only when it is
 * unexpired and was made for the current server. The user field marks the logged-in state, while
 * getSessionParams depends on loginData.
 */
package com.evbetia.player.app.service.user;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.service.AbstractHttpService;
import com.evbetia.player.app.service.ServiceChangeDispatcher;
import com.evbetia.player.app.service.ServiceResultDispatcher;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.TimeProvider;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.login.LoginException;

import org.apache.commons.codec.binary.Hex;

public class UserService extends AbstractHttpService {
    public static final String LOGIN_URI = "Server/user/sslLogin";
    public static final String USER_URI = "Server/user";


    /**
     * Player store key under which the encoded LoginData JSON is kept; writing null removes the
     * record.
     */
    static final String KEY_LOGIN_DATA= "login.data";

    /**
     * Null means logged out. It is set from restored or fresh login data and cleared by logout, by
     * a server change in validateServer and by any login error.
     */
    User user;

    ServiceResultDispatcher<User> loginListeners;
    ServiceChangeDispatcher loggedoutListeners;
    ServiceChangeDispatcher loggedinListeners;

    static Gson gson = new Gson();

    /**
     * Server reply to the login post; success and message come from ResultEntity, and only user is
     * read here.
     */
    static class LoginResult extends ResultEntity {
        @Expose
        String envType;
        @Expose
        String serverTime;
        @Expose
        User user;
    }

    public UserService(final IAppContext appContext) {
        super(appContext);
        loginListeners = new ServiceResultDispatcher<>(appContext);
        loggedoutListeners= new ServiceChangeDispatcher(appContext);
        loggedinListeners= new ServiceChangeDispatcher(appContext);
        String loginStoredData= appContext.getPlayerStore().getString(KEY_LOGIN_DATA);
        if (loginStoredData!=null) {
            try {
                // Builds the decoding key one char per seed entry by XOR with a factor that starts
                // at 17 and grows by the running index: the factors are 17, 17, 18, 20, 23, and so
                // on.
                StringBuilder keyVal= new StringBuilder();
                int keyFactor= 17;
                int i= 0;

                int[] envSeed = appContext.getEnvSeed();
                for(Integer keyPart : envSeed) {
                    keyVal.append((char)(keyPart ^ keyFactor));
                    keyFactor+= i;
                    i++;
                }
                // Decodes with that key before parsing. Any failure here, in parsing or in the
                // expiry check lands in the catch, which wipes the stored record.
                loginStoredData= Strings.cdecode(keyVal.toString(), loginStoredData).toString();
                loginData= gson.fromJson(new StringReader(loginStoredData), LoginData.class);
                final String server = appContext.getAppServerUrl("");
                // Only user is cleared for stale data; loginData stays set, so validateServer can
                // still compare against it later.
                if (loginData.isExpired() || !server.equals(loginData.server)) {
                    // ignore outdated data
                    this.user= null;
                } else {
                    // reuse loginData
                    this.user= loginData.user;
                }
            } catch (Exception ex) {
                logError("error restoring login data " + ex);
                // Removes the unreadable record so later starts do not hit the same error again.
                appContext.getPlayerStore().putString(KEY_LOGIN_DATA, null);
                loginData= null;
                user= null;
            }

        }
    }

    /**
     * If a configured server url has changed, and the
     * user was already logged in, it will trigger a logout.
     */
    public void validateServer() {
        // The base server URL, obtained with an empty path, serves as the server identity compared
        // with loginData.server.
        final String server = appContext.getAppServerUrl("");
        if (user!=null) {
            // user is only ever set together with loginData, so loginData is non-null in this
            // branch.
            if (!server.equals(loginData.server)) {
                user = null;
                loggedoutListeners.dispatch();
            }
        } else {
            // Switching back to the server the stored login was made for restores that user
            // without a new login, provided it has not expired.
            if (loginData != null && !loginData.isExpired() && server.equals(loginData.server)) {
                user = loginData.user;
            }
        }
    }

    public User getUser() {
        return user;
    }

    public ServiceResultDispatcher<User> getLoginListeners() {
        return loginListeners;
    }

    public ServiceChangeDispatcher getLoggedOutListeners() {
        return loggedoutListeners;
    }

    public ServiceChangeDispatcher getLoggedInListeners() {
        return loggedinListeners;
    }

    public boolean isLoggedIn() {
        return (user != null);
    }

    /**
     * Clears memory and the stored record, then notifies; listeners fire even when nobody was
     * logged in.
     */
    public void logout() {
        user = null;
        loginData = null;
        appContext.getPlayerStore().putString(KEY_LOGIN_DATA, null);
        loggedoutListeners.dispatch();
    }

    public void login(String username, String password) {
        Map<String, String> params = new HashMap<>(2);
        params.put("username", username);
        params.put("password", Strings.sha256(password));
        httpsPost(appContext.getAppServerUrl(LOGIN_URI), params, new IResultHandler() {
            @Override
            public void onResult(AsyncRequestToken request, String data, HttpURLConnection connection) {
                try {
                    LoginResult loginResult= gson.fromJson(new StringReader(data), LoginResult.class);
                    if (!loginResult.isSuccessful()) {
                        onError(request, new LoginException("Login failed: " + data), loginResult.getMessage("Login failed "));
                    } else {
                        String loginToken= null;
                        // Collects every Set-Cookie value, with the header name matched
                        // case-insensitively; if several cookies start with "_nvs.", the last one
                        // wins.
                        Map<String, List<String>> headers = connection.getHeaderFields();
                        List<String> cookies = new ArrayList<String>();
                        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) cookies.addAll(header.getValue());
                        }
                        for (String cookie : cookies) {
                            if (cookie.startsWith("_nvs.")) {
                                loginToken= cookie;
                            }
                        }
                        if (loginToken == null) {
                            // Thrown inside the try, so it reaches the catch below and is reported
                            // with the generic bad-login-data message.
                            throw new LoginException("login cookie is missing");
                        } else {
                            UserService.this.user = loginResult.user;
                            loginData= new LoginData();
                            loginData.user= user;
                            loginData.sessionToken= Strings.base64(extractNvsToken(loginToken).getBytes());
                            // Six days: 6 × 24 × 60 × 60 × 1000 = 518,400,000 ms after now.
                            loginData.expires= TimeProvider.currentTimeMillis() + (6 /*days*/ * 24 /*hours*/ * 60 /*minutes*/ * 60 /*seconds*/ * 1000 /*ms*/);
                            loginData.server= appContext.getAppServerUrl("");
                            // Same key derivation as in the constructor; both must stay identical,
                            // or stored logins can no longer be decoded on restart.
                            StringBuilder keyVal= new StringBuilder();
                            int keyFactor= 17;
                            int i= 0;

                            int[] envSeed= appContext.getEnvSeed();
                            for(Integer keyPart : envSeed) {
                                keyVal.append((char)(keyPart ^ keyFactor));
                                keyFactor+= i;
                                i++;
                            }
                            StringBuilder loginStoredData= new StringBuilder();
                            gson.toJson(loginData, loginStoredData);
                            String loginStoredDataEncoded= Strings.cencode(keyVal.toString(), loginStoredData.toString()).toString();
                            // The record is written before any listener runs, so code reacting to
                            // the login already finds it persisted; login listeners get the user
                            // first, then logged-in listeners fire.
                            appContext.getPlayerStore().putString(KEY_LOGIN_DATA, loginStoredDataEncoded);
                            loginListeners.dispatchResult(request, UserService.this.user);
                            loggedinListeners.dispatch();
                        }
                    }
                } catch (Exception ex) {
                    // Every failure in handling the reply, including a missing cookie or a
                    // malformed one, ends here with the original exception as cause.
                    onError(request, new Exception("Internal error: bad login data", ex), "Internal error: bad login data");
                }
            }
            @Override
            public void onError(AsyncRequestToken request, Exception ex, String errorMessage) {
                // Clears only user; loginData and the stored record from an earlier login remain.
                UserService.this.user = null;
                loginListeners.dispatchError(request, ex, errorMessage);
            }
        });
    }

    /**
     * Takes the text between the first quote after '=' and the next quote: for _nvs.x="abc";
     * Path=/ the '=' is at 6, the token starts at 8, the next quote is at 11, and the result is
     * "abc". Without a closing quote, substring throws.
     */
    private String extractNvsToken(String nvsCookie) {
        int idx= nvsCookie.indexOf('=');
        idx+= 2; // skip to first char of the token
        int idx2= nvsCookie.indexOf('"', idx);
        return nvsCookie.substring(idx, idx2);
    }


    /**
     * Record persisted as JSON in the player store; expires holds epoch milliseconds.
     */
    static class LoginData {
        @Expose
        private Long expires;
        @Expose
        private User user;
        @Expose
        private String sessionToken;
        @Expose
        private String server;

        private boolean isExpired() {
            // expires is unboxed here, so a record without it throws NullPointerException instead
            // of reporting expiry.
            return (TimeProvider.currentTimeMillis() > expires);
        }

        protected User getUser() {
            return user;
        }

        protected String getToken() {
            return sessionToken;
        }

        /**
         * Checked on every getSessionParams call, so an expired session fails with LoginException
         * rather than sending stale parameters.
         */
        public void validate() throws LoginException {
            if (user==null) {
                throw new LoginException("Login error: no user");
            } else if (isExpired()) {
                throw new LoginException("Login expired, please login again");
            }
        }
    }

    LoginData loginData;

    protected static final String CLIENT_KEY= "CLIENT_KEY_PLACEHOLDER";

    /**
     * Adds the parameters to the caller's map rather than returning a new one; fails when there is
     * no login data or when validate rejects it.
     */
    public void getSessionParams(Map<String, String> params) throws LoginException {
        if (loginData==null) {
            throw new LoginException("not logged in");
        }
        loginData.validate();

        params.put("_nc_token", generateClientToken());
        params.put("_nvusc", loginData.sessionToken);
    }

    /**
     * Builds "u=<loginName>&ts=<hex time>&tk=<hex HmacMD5 of loginName+ts>" and returns its Base64
     * form; for example, loginName ann at time 255 signs "annff". The HMAC key is CLIENT_KEY
     * followed by getClientKey().
     */
    private String generateClientToken() throws LoginException {
        String loginName = loginData.getUser().loginName;
        String ts= Long.toHexString(TimeProvider.currentTimeMillis());
        StringBuilder token= new StringBuilder();
        token.append("u=");
        token.append(loginName);
        token.append("&");
        token.append("ts=");
        token.append(ts);
        String sigsource= loginName;

        sigsource+= ts;
        token.append("&tk=");
        Mac mac;
        try {
            mac= Mac.getInstance("HmacMD5");
            SecretKeySpec keySpec= new SecretKeySpec((CLIENT_KEY + getClientKey()).getBytes(), "HmacMD5");
            mac.init(keySpec);
            byte[] tkd= mac.doFinal(sigsource.getBytes(Strings.UTF8));

            token.append(Hex.encodeHex(tkd));

            return Strings.base64(token.toString().getBytes(Strings.UTF8));

        } catch (Exception ex) {
            // Signing errors surface as RuntimeException, not LoginException, so callers of
            // getSessionParams do not receive them as login errors.
            throw new RuntimeException("error encoding", ex);
        }
    }
}
