package com.evbetia.player.util;

import android.os.Build;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * Works around the weak seeding of SecureRandom on Android 4.3 and older: the OpenSSL generator
 * is seeded from /dev/urandom, and a provider reading /dev/urandom directly is put first, so every
 * new SecureRandom (and "SHA1PRNG") takes its bytes from the kernel.
 */
public final class AndroidRandomFix {

    private static final int MAX_FIXED_SDK = 18;
    private static final File URANDOM = new File("/dev/urandom");

    private AndroidRandomFix() {
    }

    /**
     * Applies both fixes; does nothing on newer releases.
     *
     * @throws SecurityException when a fix can't be applied
     */
    public static void apply() {
        if (Build.VERSION.SDK_INT > MAX_FIXED_SDK) {
            return;
        }
        seedOpenSsl();
        installUrandomProvider();
    }

    /**
     * The OpenSSL generator exists from Android 4.1 (API 16).
     */
    private static void seedOpenSsl() {
        if (Build.VERSION.SDK_INT < 16) {
            return;
        }
        try {
            Class<?> crypto = Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto");
            crypto.getMethod("RAND_seed", byte[].class).invoke(null, (Object) deviceSeed());
            int loaded = (Integer) crypto.getMethod("RAND_load_file", String.class, long.class)
                    .invoke(null, URANDOM.getPath(), 1024L);
            if (loaded != 1024) {
                throw new IOException("read " + loaded + " bytes from " + URANDOM + " instead of 1024");
            }
        } catch (Exception ex) {
            throw new SecurityException("failed to seed the OpenSSL random generator", ex);
        }
    }

    private static void installUrandomProvider() {
        Provider[] providers = Security.getProviders("SecureRandom.SHA1PRNG");
        if (providers == null || providers.length == 0 || !(providers[0] instanceof UrandomProvider)) {
            Security.insertProviderAt(new UrandomProvider(), 1);
        }
        String algorithm = new SecureRandom().getProvider().getName();
        if (!UrandomProvider.NAME.equals(algorithm)) {
            throw new SecurityException("new SecureRandom() comes from " + algorithm + ", not " + UrandomProvider.NAME);
        }
    }

    /**
     * Bytes that differ between devices and starts, mixed into the OpenSSL pool.
     */
    private static byte[] deviceSeed() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(System.currentTimeMillis());
        out.writeLong(System.nanoTime());
        out.writeInt(Process.myPid());
        out.writeInt(Process.myUid());
        out.writeUTF(String.valueOf(Build.FINGERPRINT));
        out.writeUTF(String.valueOf(Build.SERIAL));
        out.close();
        return bytes.toByteArray();
    }

    static class UrandomProvider extends Provider {
        static final String NAME = "UrandomPRNG";

        UrandomProvider() {
            super(NAME, 1.0, "SecureRandom backed by /dev/urandom");
            put("SecureRandom.SHA1PRNG", UrandomSecureRandomSpi.class.getName());
            put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
        }
    }

    /**
     * Reads every random byte from /dev/urandom; seeds are written to it, which only adds to the
     * kernel pool.
     */
    public static class UrandomSecureRandomSpi extends SecureRandomSpi {
        private static final Object LOCK = new Object();
        private static DataInputStream urandomIn;
        private static OutputStream urandomOut;

        public UrandomSecureRandomSpi() {
        }

        @Override
        protected void engineSetSeed(byte[] seed) {
            try {
                synchronized (LOCK) {
                    if (urandomOut == null) {
                        urandomOut = new FileOutputStream(URANDOM);
                    }
                    urandomOut.write(seed);
                    urandomOut.flush();
                }
            } catch (IOException ex) {
                // Not fatal: the kernel pool is seeded anyway.
            }
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            try {
                synchronized (LOCK) {
                    if (urandomIn == null) {
                        urandomIn = new DataInputStream(new FileInputStream(URANDOM));
                    }
                    urandomIn.readFully(bytes);
                }
            } catch (IOException ex) {
                throw new SecurityException("failed to read from " + URANDOM, ex);
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int size) {
            byte[] seed = new byte[size];
            engineNextBytes(seed);
            return seed;
        }
    }
}
