/*
 * Builds OAuth 1.0 Authorization headers and access_token query parameters from compact token
 * strings. At construction, each configured key selects a config binary entry. The entry is
 * decrypted with a key derived from the environment seed and the entry's first three characters,
 * split into ck, sk and cl, and stored under its first two characters. For each request, the
 * token's last two characters pick an entry, falling back to trying every entry. The rest of the
 * token is decoded with that entry's cl and split into the access token parts. When valKeys is
 * given, only entries whose MD5 hex digest is listed are accepted.
 */
package com.evbetia.player.model.base;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.SparseArray;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.oauth.OAuthBuilder;
import com.evbetia.player.util.oauth.OAuthSigner;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

public class OAuthParamBuilder {

   public static final String WWW_AUTH_RESP = "Authorization";
   public static final String WWW_AUTH_PARAM = "access_token";

   /**
    * One decrypted config entry; any failure while building it is rethrown as a RuntimeException.
    */
   private final class CidData {
      String ck;
      String sk;
      String cl;

      public CidData(String key) {
         try {

            // The key bytes are the environment seed values followed by the entry's first three
            // characters, each truncated to a byte. They are hashed with MD5, and DESKeySpec takes
            // the first 8 bytes of the 16-byte digest.
            int[] env = appContext.getEnvSeed();
            String sch = new String(new byte[] { (byte) 'D', (byte) 'E', (byte) 'S' });
            byte[] bkey = new byte[env.length + 3];
            for (int i = 0; i < env.length; ++i) {
               bkey[i] = (byte) env[i];
            }

            bkey[env.length] = (byte) key.charAt(0);
            bkey[env.length + 1] = (byte) key.charAt(1);
            bkey[env.length + 2] = (byte) key.charAt(2);

            MessageDigest mdg = MessageDigest.getInstance("MD5");
            bkey = mdg.digest(bkey);

            DESKeySpec keySpec = new DESKeySpec(bkey);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(sch);
            SecretKey skey = keyFactory.generateSecret(keySpec);

            // Only the algorithm name is given, so the provider's default mode and padding apply.
            Cipher cipher = Cipher.getInstance(sch);
            cipher.init(Cipher.DECRYPT_MODE, skey);

            // Everything after the three key characters is Base64 ciphertext; the plaintext is
            // turned into a string with the platform default charset.
            byte[] decoded1 = Strings.base64Decode(key.substring(3));
            String key1 = new String(cipher.doFinal(decoded1));

            // The plaintext splits into ck (characters 0 to 24), sk (the next 50) and cl (the
            // remainder). Plaintext shorter than 75 characters makes substring throw, which
            // surfaces as the wrapped RuntimeException.
            ck = key1.substring(0, 25);
            sk = key1.substring(25, 75);
            cl = key1.substring(75);
         } catch (Throwable t) {
            throw new RuntimeException("unexpected error", t);
         }
      }
   }

   private final class TkData {
      StringBuilder ak = new StringBuilder();
      StringBuilder as = new StringBuilder();
      StringBuilder ck = new StringBuilder();
      StringBuilder sk = new StringBuilder();
      StringBuilder cd = new StringBuilder();
   }

   /**
    * Keyed by the packed first two characters of each entry.
    */
   SparseArray<CidData> cids = new SparseArray<CidData>();
   int[] keys;
   Set<String> valcid = null;
   private IAppContext appContext;

   public OAuthParamBuilder(IAppContext appContext, int[] keys, String[] valKeys) {
      this.appContext = appContext;
      this.keys = keys;
      if (valKeys != null) {
         valcid = new HashSet<String>(Arrays.asList(valKeys));
      }
      initSeed();
   }

   private final int cidIdx(String id) {
      // Packs the last two characters into one int, e.g. a token ending "AB" gives 0x41 | 0x42<<16
      // = 0x420041. addCidPx packs an entry's first two characters the same way, so a matching
      // token selects that entry directly.
      return id.charAt(id.length() - 2) | (id.charAt(id.length() - 1)<< 0x10);
   }

   private void addCidPx(String cid) {
      cids.put(cid.charAt(0) | (cid.charAt(1) << 0x10), new CidData(cid));
   }

   private void initSeed() {
      for (int k : keys) {
         // Bits 24 to 27 of each key, minus one, index the config binaries, e.g. 0x03000000 reads
         // entry 2.
         addCidPx(appContext.getConfBin((k >> 24 & 0xf) - 1));
      }
   }

   private CidData getCidData(String oauth) {
      CidData cd = cids.get(cidIdx(oauth));
      if (cd == null) {
         // When there is no direct match, each entry's cl is tried on the token without its last
         // two characters. The first entry that decodes without an exception is used. If there are
         // no entries, or none decodes, the method throws.
         Object[] cidValues = cids.getValues();
         for (int i = 0; i < cids.size(); ++i) {
            try {
               CidData probe = (CidData) cidValues[i];
               Strings.cdecode(probe.cl, oauth.substring(0, oauth.length() - 2)).toString();
               cd = probe;
               break;
            } catch (Exception ex) { }
         }
         if (cd == null) {
            throw new RuntimeException("no cid data");
         }
      }
      return cd;
   }

   private TkData getTkData(String oauth) {

      CidData cd = getCidData(oauth);

      if (cd == null) {
         throw new RuntimeException("no cid data");
      }

      // When valKeys was given, the MD5 hex of ck+sk+cl must be in that set.
      if (valcid != null) {
         String key = cd.ck + cd.sk + cd.cl;
         if (!valcid.contains(DigestUtils.md5Hex(key))) {
            throw new RuntimeException("cid data mismatch");
         }
      }


      TkData tk = new TkData();
      tk.ck.append(cd.ck);
      tk.sk.append(cd.sk);
      String s = Strings.cdecode(cd.cl, oauth.substring(0, oauth.length() - 2)).toString();

      // The decoded layout is traced here, e.g. "xyzQQ_abcdef03": '_' is at index 5, at is
      // "abcdef", and the trailing "03" is hex for 3. That gives ak "abc", as "def" and cd "xyz",
      // which drops the two characters before '_'.
      int tkIdx = s.indexOf('_');
      String at = s.substring(tkIdx + 1, s.length() - 2);
      int alen = Integer.parseInt(s.substring(s.length() - 2), 16);
      tk.ak.append(at.substring(0, alen));
      tk.as.append(at.substring(alen));
      tk.cd.append(s.substring(0, tkIdx - 2));

      return tk;
   }

   public String buildOAuthHeader(String url, String oauthToken) throws Exception {
      TkData token = getTkData(oauthToken);

      OAuthBuilder authBuilder = new OAuthBuilder(appContext);
      authBuilder.tk = token.ak.toString();
      authBuilder.cd = token.cd;
      authBuilder.version = "1.0";
      String sk = token.sk.toString();
      authBuilder.ck = token.ck;
      // The anonymous subclass sets cs and ts in an instance initializer from the captured locals
      // sk and token.
      OAuthSigner signer = new OAuthSigner() {
         {
            this.cs = sk;
            this.ts = token.as.toString();
         }
      };
      authBuilder.signer = signer;
      return authBuilder.buildAuthorizationHeader(url);
   }

   public String getOauthParameters(String oauthToken) {
      TkData token = getTkData(oauthToken);
      // Produces "access_token=" followed by ak. Each call builds a fresh TkData, so the inserts
      // do not change other calls' data.
      token.ak.insert(0, WWW_AUTH_PARAM);
      token.ak.insert(WWW_AUTH_PARAM.length(), '=');
      return token.ak.toString();
   }

}
