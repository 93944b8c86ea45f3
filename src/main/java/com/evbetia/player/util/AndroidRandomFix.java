package com.evbetia.player.util;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * App calls this on the releases before API level 18, whose SecureRandom is seeded weakly: it
 * puts first a provider whose SecureRandom takes its bytes from /dev/urandom.
 */
public final class AndroidRandomFix {

    private AndroidRandomFix() {
    }

    public static void apply() {
        Provider urandom = new Provider("Urandom", 1.0, "SecureRandom from /dev/urandom") {
        };
        urandom.put("SecureRandom.SHA1PRNG", UrandomRandom.class.getName());
        Security.insertProviderAt(urandom, 1);
    }

    /**
     * Every byte comes from /dev/urandom; a seed given to it is not needed, the kernel seeds it.
     */
    public static class UrandomRandom extends SecureRandomSpi {

        @Override
        protected void engineSetSeed(byte[] seed) {
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            try (DataInputStream in = new DataInputStream(new FileInputStream("/dev/urandom"))) {
                in.readFully(bytes);
            } catch (IOException ex) {
                throw new SecurityException("can't read /dev/urandom", ex);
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
