/*
 * Static string helpers for URL query building, Base64, hashing, AES text encryption, a
 * decode-only WINDOWS-1255 charset kept in a static map, BOM skipping on streams, Properties
 * round-tripping, glob-to-regex translation and display formatting. cencode and cdecode share one
 * format (base64 IV, an underscore, base64 ciphertext) and derive the same AES key from the MD5 of
 * the key string, so cdecode reverses cencode when given the same key. The glob helpers chain: the
 * delimiter overload splits a list and passes each entry to the StringBuilder overload, which
 * appends into one shared regex. The only shared state is the charset map, filled once at class
 * load, and the random source.
 */
package com.evbetia.player.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.UnsupportedCharsetException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang3.StringUtils;

/**
 * Very global string utilities operations.
 * 
 */
public class Strings {

    public static final String UTF8_NAME = "UTF-8";
    public static final Charset UTF8 = Charset.forName(UTF8_NAME);

    public static final String AES = "AES";
    public static final String DES = "DES";

    private static final String AES_CIPHER = "AES/CBC/PKCS5Padding";

    /** standard name for MD5 algorithm */
    public static final String MD5 = "MD5";

    /**
     * url encoding of parameter, unchecked exception thrown if supported encoding is
     * missing
     */
    public static String encodeUrl(String url) {
        try {
            // URLEncoder uses form encoding, so a space becomes '+' rather than "%20"; UTF-8 is
            // always available, so the catch only turns the checked exception into an unchecked
            // one.
            return URLEncoder.encode(url, UTF8_NAME);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * builds url query string url encoding of name and value used
     */
    public static CharSequence buildQueryString(Map<String, String> parameters) {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> paramEntry : parameters.entrySet()) {
            // Every pair gets a trailing '&' so the loop needs no first-element check; the last
            // one is trimmed below. {a: "x y"} gives "a=x+y". Pair order follows the map's
            // iteration order.
            result.append(encodeUrl(paramEntry.getKey())).append("=").append(encodeUrl(paramEntry.getValue())).append("&");
        }
        if (result.length() > 0) {
            // Only runs when at least one pair was written, so an empty map yields an empty
            // builder instead of failing on a negative length.
            result.setLength(result.length() - 1);
        }
        return result;
    }

    /** return base64 string for specified byte array */
    public static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** return base64 string decoded to byte array */
    public static byte[] base64Decode(String data) {
        return Base64.getDecoder().decode(data);
    }

    /**
     * Keys are the exact spellings registered below; HashMap lookup is case-sensitive, so other
     * spellings are not found.
     */
    private static Map<String, Charset> extraCharsets = CollectionsUtil.newHashMap();
    static {
        Charset windowsHebrew = new Charset("WINDOWS-1255", new String[] { "WINDOWS1255", "WINDOWS_1255" }) {

            @Override
            public CharsetEncoder newEncoder() {
                // This charset only decodes; anything that asks it for an encoder gets an
                // exception.
                throw new NotImplementedException("no encoder supported for " + name());
            }

            @Override
            public boolean contains(Charset cs) {
                // Reports containment only for a charset with the same canonical name.
                return cs.name().equals(this.name());
            }

            @Override
            public CharsetDecoder newDecoder() {
                CharsetDecoder decoder = new CharsetDecoder(this, 1.0F, 1.0F) {

                    @Override
                    protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
                        // Stops when either buffer runs out; each input byte yields exactly one
                        // output char, which is why both average and max chars per byte are 1.0.
                        while (in.remaining() > 0 && out.remaining() > 0) {
                            byte charByteVal = in.get();
                            // Masking turns the signed byte into 0..255 so the range checks below
                            // compare unsigned values.
                            int charByte = (charByteVal & 0xFF);
                            char resultChar = '\0';

                            // Bytes below 0xC0 map to the char with the same value. Bytes 0xD9 to
                            // 0xDF and 0xFB and above fall through both branches and come out as
                            // '\0'.
                            if (charByte < 0xC0) {
                                resultChar = (char) charByte;
                            } else if (charByte < 0xFB && !(charByte <= 0xDF && charByte >= 0xD9)) {
                                if (charByte >= 0xD4 && charByte <= 0xD8) {
                                    resultChar = (char) (charByte + 0x1C);
                                } else {
                                    // Example: 0xE0 minus 0x10 is 0xD0, and OR-ing 0x500 below
                                    // gives 0x5D0. For 0xD4 to 0xD8 the other branch adds 0x1C
                                    // instead, so 0xD4 becomes 0xF0 and then 0x5F0.
                                    resultChar = (char) ((charByte & 0xFF) - 0x10);
                                }
                                resultChar |= 0x500;
                            }
                            out.append(resultChar);
                        }

                        // Input left over means the output buffer filled first, so OVERFLOW tells
                        // the caller to drain output and call again. UNDERFLOW means every byte
                        // was consumed.
                        return in.remaining() != 0 ? CoderResult.OVERFLOW : CoderResult.UNDERFLOW;
                    }

                };
                return decoder;
            }
        };
        extraCharsets.put("WINDOWS-1255", windowsHebrew);
        extraCharsets.put("WINDOWS1255", windowsHebrew);
        extraCharsets.put("WINDOWS_1255", windowsHebrew);
    }

    public static boolean isExtraCharsetSupported(String charset) {
        return extraCharsets.containsKey(charset);
    }

    /**
     * Unlike isExtraCharsetSupported, a missing name is reported by throwing, so callers can use
     * the result without a null check.
     */
    public static Charset getExtraCharset(String charsetName) throws UnsupportedCharsetException {
        Charset charset = extraCharsets.get(charsetName);
        if (charset == null) {
            throw new UnsupportedCharsetException("character set " + charsetName + " is not supported");
        }
        return charset;
    }

    /**
     * Formats an address as Android's WifiInfo.getIpAddress gives it, low byte first.
     */
    public static String intToIpString(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + ((i >> 24) & 0xFF);
    }

    static final Random RANDOM = new SecureRandom();

    public static CharSequence cencode(String key, String data) {
        try {
            byte[] rnd = new byte[16];
            // A fresh random 16-byte IV per call, matching the AES block size CBC requires, so the
            // same text encrypts to different output each time.
            RANDOM.nextBytes(rnd);
            byte[] iv = rnd;
            final IvParameterSpec ivs = new IvParameterSpec(iv);

            // MD5 of the key string gives 16 bytes, so the cipher runs as AES-128 whatever the key
            // length.
            byte[] ck = DigestUtils.md5(key);
            final SecretKeySpec spec = new SecretKeySpec(ck, AES);
            final Cipher cps = Cipher.getInstance(AES_CIPHER);
            cps.init(Cipher.ENCRYPT_MODE, spec, ivs);

            byte[] encData = cps.doFinal(data.getBytes(UTF8_NAME));
            // The underscore separator works because standard Base64 output never contains '_';
            // cdecode splits on it.
            return base64(iv) + "_" + base64(encData);

        } catch (Exception e) {
            // Every failure, from cipher setup to encoding, is rethrown unchecked, so callers get
            // no checked exceptions.
            throw new RuntimeException(e);
        }
    }

    public static CharSequence cdecode(String key, String encdata) {
        try {
            String[] encdataParams = encdata.split("_");
            // Input without an underscore cannot contain both the IV and the ciphertext, so it is
            // rejected before any decoding.
            if (encdataParams.length < 2) {
                throw new Exception("invalid data");
            }
            byte[] iv = base64Decode(encdataParams[0]);
            final IvParameterSpec ivs = new IvParameterSpec(iv);
            String data = encdataParams[1];

            // The key must be derived exactly as in cencode, or the final block's padding check
            // fails and the exception is rethrown below.
            byte[] ck = DigestUtils.md5(key);
            final SecretKeySpec spec = new SecretKeySpec(ck, AES);
            final Cipher cps = Cipher.getInstance(AES_CIPHER);
            cps.init(Cipher.DECRYPT_MODE, spec, ivs);

            byte[] decData = cps.doFinal(base64Decode(data));
            return new String(decData, UTF8);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String md5(String s) {
        // Returns lowercase hex of the digest of the UTF-8 bytes.
        return DigestUtils.md5Hex(s.getBytes(UTF8));
    }

    public static String sha256(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(s.getBytes(UTF8));
            // Hex.encodeHex produces lowercase digits, 64 characters for the 32-byte hash.
            return new String(Hex.encodeHex(hash));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static String ellipsis(String value, int maxSize) {
        // Null and empty both return "", so the result is never null.
        if (StringUtils.isEmpty(value)) {
            value = "";
        } else if (value.length() > maxSize) {
            if (maxSize > 3) {
                // The three dots count toward maxSize: "Hello wonderful" with maxSize 10 gives
                // "Hello w...". When maxSize is 3 or less the result is just "...".
                value = value.substring(0, maxSize - 3) + "...";
            } else {
                value = "...";
            }
        }
        return value;
    }

    public static boolean isBOM(byte[] ch) {
        // Tests the three-byte UTF-8 byte order mark; arrays shorter than three bytes are never a
        // BOM.
        return ch.length > 2 &&
                ch[0] == (byte) 0xEF &&
                ch[1] == (byte) 0xBB &&
                ch[2] == (byte) 0xBF;
    }

    public static boolean skipBOM(InputStream in) throws IOException {
        if (!in.markSupported()) {
            throw new RuntimeException("mark is required to skip BOM");
        }
        // The mark must cover the three bytes read next, so reset can return to the start when
        // they are not a BOM.
        in.mark(3);
        byte[] data = new byte[] { 0, 0, 0 };
        // A stream shorter than three bytes leaves trailing zeros in data, which never match the
        // BOM, so the stream is reset.
        readStream(in, data);
        boolean bomFound;
        if (isBOM(data)) {
            bomFound = true;
        } else {
            in.reset();
            bomFound = false;
        }
        return bomFound;
    }

    public static int readStream(InputStream in, byte[] data) throws IOException {
        int bufPos = 0;
        while (bufPos < data.length) {
            // A single read may return fewer bytes than asked, so the loop keeps reading until the
            // array is full or the stream ends (read returns -1).
            int rd = in.read(data, bufPos, data.length - bufPos);
            if (rd <= 0) {
                break;
            }
            bufPos += rd;
        }
        // The count may be less than data.length if the stream ended early.
        return bufPos;
    }

    public static String propertyToString(Properties properties) {
        StringWriter w = new StringWriter();
        try {
            // Properties.store also writes a timestamp comment line, so the text differs between
            // calls even for equal properties.
            properties.store(w, null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return w.toString();
    }

    public static Properties propertyFromString(String content) {
        StringReader r = new StringReader(content);
        Properties properties = new Properties();
        try {
            properties.load(r);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return properties;
    }

    public static String globToRegex(String globPattern) {
        return globToRegex(globPattern, new StringBuilder()).toString();
    }

    public static StringBuilder globToRegex(String globPattern, StringBuilder outputRegex) {
        int charIndex;
        int blockStart = 0;
        for (charIndex = 0; charIndex < globPattern.length(); charIndex++) {
            char curChar = globPattern.charAt(charIndex);
            // Text between wildcards is quoted so regex metacharacters in it match literally.
            // "a*b?" becomes "\Qa\E.*\Qb\E.{1}".
            if (curChar == '*' || curChar == '?') {
                if (charIndex > blockStart) {
                    outputRegex.append(Pattern.quote(globPattern.substring(blockStart, charIndex)));
                }
                outputRegex.append(curChar == '*' ? ".*" : ".{1}");
                blockStart = charIndex + 1;
            }
        }
        // Appends the literal text after the last wildcard, which the loop never reaches.
        if (blockStart < globPattern.length()) {
            outputRegex.append(Pattern.quote(globPattern.substring(blockStart, charIndex)));
        }

        return outputRegex;
    }

    public static Pattern globToRegex(String globPattern, String delimiter) {
        if (globPattern == null) {
            globPattern = "";
        }

        // Removes one trailing delimiter. Entries made empty by split are skipped in the loop
        // anyway.
        globPattern = globPattern.endsWith(delimiter) ? globPattern.substring(0, globPattern.length() - delimiter.length()) : globPattern;

        // Entries are split on the delimiter and empty ones are skipped. With ';', "*.jpg;*.png" gives
        // "(.*\Q.jpg\E)|(.*\Q.png\E)". A null or empty pattern compiles to an empty regex.
        String[] globPatterns = globPattern.split(Pattern.quote(delimiter));
        StringBuilder regex = new StringBuilder();
        for (String globPatternEntry : globPatterns) {
            if (StringUtils.isEmpty(globPatternEntry)) {
                continue;
            }
            regex.append("(");
            globToRegex(globPatternEntry, regex);
            regex.append(")|");

        }
        // Drops the '|' left after the last alternative; the check guards the case where no entry
        // was added.
        if (regex.length() > 0 && regex.charAt(regex.length() - 1) == '|') {
            regex.setLength(regex.length() - 1);
        }
        return Pattern.compile(regex.toString());
    }

    public static String formatByteSize(long value) {
        return formatByteSize(value, true);
    }

    /**
     * Format byte sizes.
     */
    public static String formatByteSize(long value, boolean addRawValue) {
        float f = value;
        // Thresholds are strictly greater than 1024, so 1024 prints as "1024 bytes" while 1536
        // gives "1.5Kb". String.format uses the default locale, so the decimal separator may be a
        // comma.
        String s = value > 1024 ? value > 1024 * 1024 * 1024 ? String.format("%.1f", f / (1024 * 1024 * 1024)) + "Gb" : value > 1024 * 1024 ? String.format("%.1f", f / (1024 * 1024)) + "Mb" : String.format("%.1f", f / 1024) + "Kb" : value + " bytes";
        // 1536 with addRawValue gives "1.5Kb (1536 bytes)"; values of 1024 or less already show
        // bytes and get no suffix.
        if (addRawValue && value > 1024) {
            s += " (" + value + " bytes)";
        }
        return s;
    }

    /**
     * Formats date in full US date and time format followed by its millisecond
     * value.<br/>
     */
    public static String formatFullDate(Date date) {
        // The millisecond value is appended so the exact instant can still be read even though the
        // full format hides milliseconds.
        return DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.US).format(date) + " (" + date.getTime() + ")";
    }

    /**
     * convert node name to file name, e.g. replace characters other than
     * identifier parts and allowed punctuation with 'x' and truncate to maxLen
     */
    public static String getFileNameFromLabel(String name, int maxLen, boolean allowDots) {
        String validChars;
        if (allowDots) {
            validChars = ".()-^_=";
        } else {
            validChars = "()-^_=";
        }

        StringBuilder validName = new StringBuilder(name);
        for (int i = 0; i < validName.length(); i++) {
            char ch = validName.charAt(i);

            // Letters, digits, '_' and '$' pass as identifier parts; any other char not in
            // validChars becomes 'x'. "my file.txt" without dots gives "myxfilextxt".
            if (!Character.isJavaIdentifierPart(ch) && validChars.indexOf(ch) < 0) {
                validName.setCharAt(i, 'x');
            }
        }

        int len = validName.length();
        if (len > maxLen) {
            // The '~' takes the last slot so the result is exactly maxLen long: "myxfilextxt" with
            // maxLen 6 gives "myxfi~". maxLen must be at least 1 when truncation happens.
            validName.setLength(maxLen - 1);
            validName.append("~");
        }
        return validName.toString();
    }

    public static String systemToString(Object instance) {
        // Uses the identity hash rather than hashCode, so the text is the same even when the class
        // overrides hashCode.
        return instance != null ? instance.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(instance)) : "null";
    }

    public static String quote(String s) {
        // Inner quotes are not escaped.
        return "\"" + s + "\"";
    }

}
