package com.evbetia.player.app.service.user;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.TimeProvider;

import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Service for content authentication (signing)
 */
public class AccessService implements IAccessService {
    private static final SecureRandom RANDOM = new SecureRandom();

    IAppContext appContext;

    static class FetchParams {
        protected final String sig;
        protected final String ts;
        protected final String rd;

        public FetchParams(String sig, String ts, String rd) {
            this.sig= sig;
            this.ts= ts;
            this.rd= rd;
        }
    }


    public AccessService(IAppContext context) {
        appContext = context;
    }

    FetchParams createFetchParams() {
        String ts = Long.toHexString(TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime());
        String rd = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
        int[] key = appContext.getEnvSeed();
        byte[] sigBytes = DigestUtils.md5((ts + appContext.getFetchKey(key) + rd).getBytes());
        String sig = Strings.base64(sigBytes).replaceAll("[\\+=\\/]+", "");
        FetchParams params = new FetchParams(sig, ts, rd);
        return params;
    }


    /**
     * Return the signed fetch parameters as a URI query string, to be appended to content URIs.
     */
    @Override
    public String getFetchParams() {
        FetchParams params = createFetchParams();
        return "_nc_ftoken=" + params.sig + '&' + "_nc_fts=" + params.ts + '&' + "_nc_frd=" + params.rd;
    }

    /**
     * Return the signed fetch parameters including the creative as a URI query string,
     * to be appended to content URIs.
     */
    @Override
    public String getFetchParams(String creativeKey) {
        return getFetchParams() + "&" + "creative=" + creativeKey;
    }

    /**
     * Return a map of headers for content authentication. It will directly modify
     * the map you handed over. To ease chaining, it will also return the handed over Map.
     * If the handed over header map is null, it will create a new Map.
     *
     * For a HttpURLConnection use {@link #setFetchHeaders(HttpURLConnection)} instead.
     */
    @Override
    public Map<String, String> getFetchHeaders(Map<String, String> headers) {
        FetchParams params = createFetchParams();
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put("nc-ftoken", params.sig);
        headers.put("nc-fts", params.ts);
        headers.put("nc-frd", params.rd);

        return headers;
    }

    /**
     * Return a map of headers including the creative for content authentication.
     * It will directly modify the map you handed over. To ease chaining, it will also return the handed over Map.
     * If the handed over header map is null, it will create a new Map.
     * @see #getFetchHeaders(Map)
     */
    @Override
    public Map<String, String> getFetchHeaders(String creativeKey, Map<String, String> headers) {
        Map<String, String> fetchHeaders = getFetchHeaders(headers);
        fetchHeaders.put("nc-creative", creativeKey);
        return fetchHeaders;
    }

    /**
     * Sets fetch headers to the given connection
     */
    @Override
    public void setFetchHeaders(HttpURLConnection connection) {
        FetchParams params = createFetchParams();
        connection.addRequestProperty("nc-ftoken", params.sig);
        connection.addRequestProperty("nc-fts", params.ts);
        connection.addRequestProperty("nc-frd", params.rd);
    }


    /**
     * Sets fetch headers including the creative to the given connection.
     */
    @Override
    public void setFetchHeaders(String creativeKey, HttpURLConnection connection) {
        setFetchHeaders(connection);
        connection.addRequestProperty("nc-creative", creativeKey);
    }

}
