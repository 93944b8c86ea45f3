package com.evbetia.player.util.oauth;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.TimeProvider;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.codec.binary.Hex;

/**
 * Builds the OAuth 1.0 "Authorization" header of a GET request (RFC 5849): the oauth_* protocol
 * parameters and the query parameters of the url are signed with {@link #signer}.
 */
public class OAuthBuilder {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * consumer key
     */
    public CharSequence ck;

    /**
     * token
     */
    public String tk;

    /**
     * realm of the protected resource, sent unsigned when not empty
     */
    public CharSequence cd;

    /**
     * oauth_version, "1.0"; left out when null
     */
    public String version;

    public OAuthSigner signer;

    final IAppContext appContext;

    public OAuthBuilder(IAppContext appContext) {
        this.appContext = appContext;
    }

    /**
     * @param url full url of the GET request, query included
     * @return the header value, "OAuth oauth_consumer_key=\"...\", ..."
     */
    public String buildAuthorizationHeader(String url) throws Exception {
        List<String[]> oauthParams = new ArrayList<String[]>();
        oauthParams.add(new String[]{"oauth_consumer_key", ck.toString()});
        oauthParams.add(new String[]{"oauth_nonce", Hex.encodeHexString(nextNonce())});
        oauthParams.add(new String[]{"oauth_signature_method", signer.getSignatureMethod()});
        oauthParams.add(new String[]{"oauth_timestamp", Long.toString(TimeProvider.currentTimeMillis() / 1000L)});
        if (tk != null) {
            oauthParams.add(new String[]{"oauth_token", tk});
        }
        if (version != null) {
            oauthParams.add(new String[]{"oauth_version", version});
        }

        URI uri = new URI(url);
        // Parameters are sorted on their encoded names, then values (section 3.4.1.3.2).
        List<String[]> encodedParams = new ArrayList<String[]>();
        for (String[] param : oauthParams) {
            encodedParams.add(new String[]{percentEncode(param[0]), percentEncode(param[1])});
        }
        String query = uri.getRawQuery();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                encodedParams.add(new String[]{percentEncode(URLDecoder.decode(name, "UTF-8")),
                        percentEncode(URLDecoder.decode(value, "UTF-8"))});
            }
        }
        Collections.sort(encodedParams, new Comparator<String[]>() {
            @Override
            public int compare(String[] p1, String[] p2) {
                int byName = p1[0].compareTo(p2[0]);
                return byName != 0 ? byName : p1[1].compareTo(p2[1]);
            }
        });
        StringBuilder normalized = new StringBuilder();
        for (String[] param : encodedParams) {
            if (normalized.length() > 0) {
                normalized.append('&');
            }
            normalized.append(param[0]).append('=').append(param[1]);
        }

        String baseString = "GET&" + percentEncode(baseUri(uri)) + "&" + percentEncode(normalized.toString());
        if (appContext.getLogger().isTrace(this)) {
            appContext.getLogger().trace(this, "signature base string: " + baseString);
        }
        oauthParams.add(new String[]{"oauth_signature", signer.sign(baseString)});

        StringBuilder header = new StringBuilder("OAuth ");
        if (cd != null && cd.length() > 0) {
            header.append("realm=\"").append(percentEncode(cd.toString())).append("\", ");
        }
        for (int i = 0; i < oauthParams.size(); i++) {
            if (i > 0) {
                header.append(", ");
            }
            String[] param = oauthParams.get(i);
            header.append(percentEncode(param[0])).append("=\"").append(percentEncode(param[1])).append('"');
        }
        return header.toString();
    }

    private static byte[] nextNonce() {
        byte[] nonce = new byte[16];
        RANDOM.nextBytes(nonce);
        return nonce;
    }

    /**
     * Scheme and host in lower case, the port only when it is not the default one, and the path
     * (section 3.4.1.2).
     */
    static String baseUri(URI uri) {
        String scheme = uri.getScheme().toLowerCase(Locale.US);
        StringBuilder base = new StringBuilder(scheme).append("://").append(uri.getHost().toLowerCase(Locale.US));
        int port = uri.getPort();
        if (port != -1 && !("http".equals(scheme) && port == 80) && !("https".equals(scheme) && port == 443)) {
            base.append(':').append(port);
        }
        String path = uri.getRawPath();
        base.append(path == null || path.isEmpty() ? "/" : path);
        return base.toString();
    }

    /**
     * Encodes every character but the unreserved ones (ALPHA, DIGIT, '-', '.', '_', '~') as UTF-8
     * %XX (section 3.6); null gives "".
     */
    public static String percentEncode(String value) throws Exception {
        if (value == null) {
            return "";
        }
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
