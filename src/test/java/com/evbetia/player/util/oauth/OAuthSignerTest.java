/*
 * Checks HMAC-SHA1 signing against the RFC 5849 example: OAuthSigner.sign on a fixed base string,
 * OAuthBuilder's Authorization header for the same request under a pinned clock, and baseUri's
 * normalization. The header's nonce is random, so the header test reads it back and rebuilds the
 * expected signature from it.
 */
package com.evbetia.player.util.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.util.TimeProvider;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The request of RFC 5849 section 1.2, signed with HMAC-SHA1.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthSignerTest {

	/**
	 * {nonce} is replaced in each test, either by the example's nonce or by the one read from a
	 * built header; parameters are sorted by name, file first and size last.
	 */
	static final String BASE_STRING = "GET&http%3A%2F%2Fphotos.example.net%2Fphotos&file%3Dvacation.jpg"
			+ "%26oauth_consumer_key%3Ddpf43f3p2l4k3l03%26oauth_nonce%3D{nonce}%26oauth_signature_method%3DHMAC-SHA1"
			+ "%26oauth_timestamp%3D137131202%26oauth_token%3Dnnpp935s01sl7vtp%26size%3Doriginal";

	/**
	 * A fresh signer on each call, with cs and ts set to the example's values so every signature
	 * uses the same keys.
	 */
	static OAuthSigner signer() {
		OAuthSigner signer = new OAuthSigner();
		signer.cs = "kd94hf93k423kf44";
		signer.ts = "pfkkdhi9sl3r4s00";
		return signer;
	}

	@Test
	public void signsTheRfcExample() throws Exception {
		assertEquals("MdpQcU8iPSUjWoN/UDMsK2sui9I=", signer().sign(BASE_STRING.replace("{nonce}", "chapoH")));
	}

	@Test
	public void headerSignsOauthAndQueryParametersInSortedOrder() throws Exception {
		OAuthBuilder builder = new OAuthBuilder(AppContext.getInstance());
		builder.ck = "dpf43f3p2l4k3l03";
		builder.tk = "nnpp935s01sl7vtp";
		builder.cd = "Photos";
		builder.signer = signer();
		TimeProvider time = TimeProvider.DEFAULT_TIME_PROVIDER;
		// DEFAULT_TIME_PROVIDER is a shared static, so finally restores it; 137131202000 ms / 1000
		// gives the oauth_timestamp 137131202 of the base string.
		TimeProvider.DEFAULT_TIME_PROVIDER = new TimeProvider() {
			@Override
			public synchronized long getCurrentTime() {
				return 137131202000L;
			}
		};
		String header;
		try {
			header = builder.buildAuthorizationHeader("http://photos.example.net/photos?size=original&file=vacation.jpg");
		} finally {
			TimeProvider.DEFAULT_TIME_PROVIDER = time;
		}

		// The nonce is 32 lowercase hex digits.
		Matcher nonce = Pattern.compile("oauth_nonce=\"([0-9a-f]{32})\"").matcher(header);
		assertTrue(header, nonce.find());
		String signature = OAuthBuilder.percentEncode(signer().sign(BASE_STRING.replace("{nonce}", nonce.group(1))));
		// Query parameters only enter the signature; the header holds realm, the oauth parameters
		// by name, then the signature.
		assertEquals("OAuth realm=\"Photos\", oauth_consumer_key=\"dpf43f3p2l4k3l03\", oauth_nonce=\"" + nonce.group(1)
				+ "\", oauth_signature_method=\"HMAC-SHA1\", oauth_timestamp=\"137131202\", oauth_token=\"nnpp935s01sl7vtp\", "
				+ "oauth_signature=\"" + signature + "\"", header);
	}

	/**
	 * The first URI loses its upper case in scheme and host, port 80 and the query, but keeps %20
	 * in the path; 8080 is not the https default, so it stays.
	 */
	@Test
	public void baseUriDropsOnlyTheDefaultPort() throws Exception {
		// RFC 5849 section 3.4.1.2
		assertEquals("http://example.com/r%20v/X", OAuthBuilder.baseUri(new URI("HTTP://EXAMPLE.COM:80/r%20v/X?id=123")));
		assertEquals("https://www.example.net:8080/", OAuthBuilder.baseUri(new URI("https://www.example.net:8080/?q=1")));
	}
}
