package com.evbetia.player.util.oauth;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA1 request signing of OAuth 1.0 (RFC 5849, section 3.4.2). The key is the encoded
 * consumer secret and token secret joined by '&amp;'.
 */
public class OAuthSigner {

    public static final String SIGNATURE_METHOD = "HMAC-SHA1";

    /**
     * consumer secret
     */
    public String cs;

    /**
     * token secret, empty when the request has no token
     */
    public String ts;

    public String getSignatureMethod() {
        return SIGNATURE_METHOD;
    }

    /**
     * @param baseString signature base string of the request
     * @return the base64 signature, the value of oauth_signature
     */
    public String sign(String baseString) throws Exception {
        String key = OAuthBuilder.percentEncode(cs) + "&" + OAuthBuilder.percentEncode(ts);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        byte[] signature = mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature, Base64.NO_WRAP);
    }
}
