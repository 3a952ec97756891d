package com.ixravio.ion.util;

import android.os.Build;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * Fixes for the weak default SecureRandom of Android 4.1 to 4.3 (API 16 to 18): the OpenSSL PRNG
 * is seeded from /dev/urandom and a SecureRandom provider reading /dev/urandom is installed ahead
 * of all others. Later versions are not affected and are left as they are.
 */
public final class PRNGFixes {
    private static final int VERSION_CODE_JELLY_BEAN = 16;
    private static final int VERSION_CODE_JELLY_BEAN_MR2 = 18;
    private static final File URANDOM_FILE = new File("/dev/urandom");

    private PRNGFixes() {
    }

    /**
     * Applies the fixes where the platform needs them.
     *
     * @throws SecurityException if a fix could not be applied.
     */
    public static void apply() {
        if (Build.VERSION.SDK_INT < VERSION_CODE_JELLY_BEAN || Build.VERSION.SDK_INT > VERSION_CODE_JELLY_BEAN_MR2) {
            return;
        }
        applyOpenSSLFix();
        installLinuxPRNGSecureRandom();
    }

    private static void applyOpenSSLFix() {
        try {
            Class<?> nativeCrypto = Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto");
            nativeCrypto.getMethod("RAND_seed", byte[].class).invoke(null, (Object) generateSeed());
            int bytesRead = (Integer) nativeCrypto.getMethod("RAND_load_file", String.class, long.class).invoke(null, URANDOM_FILE.getPath(),
                    1024L);
            if (bytesRead != 1024) {
                throw new IOException("Unexpected number of bytes read from Linux PRNG: " + bytesRead);
            }
        } catch (Exception e) {
            throw new SecurityException("Failed to seed OpenSSL PRNG", e);
        }
    }

    private static byte[] generateSeed() {
        StringBuilder seed = new StringBuilder();
        seed.append(System.currentTimeMillis()).append(System.nanoTime()).append(android.os.Process.myPid())
                .append(android.os.Process.myUid()).append(Build.FINGERPRINT).append(Build.SERIAL);
        return seed.toString().getBytes();
    }

    private static void installLinuxPRNGSecureRandom() {
        Provider[] providers = Security.getProviders("SecureRandom.SHA1PRNG");
        if (providers == null || providers.length < 1 || !LinuxPRNGSecureRandomProvider.class.equals(providers[0].getClass())) {
            Security.insertProviderAt(new LinuxPRNGSecureRandomProvider(), 1);
        }
        SecureRandom rng = new SecureRandom();
        if (!LinuxPRNGSecureRandomProvider.class.equals(rng.getProvider().getClass())) {
            throw new SecurityException("new SecureRandom() backed by wrong Provider: " + rng.getProvider().getClass());
        }
    }

    /** Provides SHA1PRNG as a SecureRandom reading /dev/urandom. */
    private static class LinuxPRNGSecureRandomProvider extends Provider {
        private static final long serialVersionUID = 1L;

        LinuxPRNGSecureRandomProvider() {
            super("LinuxPRNG", 1.0, "A Linux-specific random number provider that uses /dev/urandom");
            put("SecureRandom.SHA1PRNG", LinuxPRNGSecureRandom.class.getName());
            put("SecureRandom.SHA1PRNG ImplementationType", "Software");
        }
    }

    /** SecureRandom that reads from and mixes seeds into /dev/urandom. */
    public static class LinuxPRNGSecureRandom extends SecureRandomSpi {
        private static final long serialVersionUID = 1L;
        private static final Object LOCK = new Object();

        @Override
        protected void engineSetSeed(byte[] bytes) {
            synchronized (LOCK) {
                try (FileOutputStream out = new FileOutputStream(URANDOM_FILE)) {
                    out.write(bytes);
                    out.flush();
                } catch (IOException e) {
                    // The seed only adds to the kernel pool; the pool stays usable without it.
                }
            }
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            synchronized (LOCK) {
                try (DataInputStream in = new DataInputStream(new FileInputStream(URANDOM_FILE))) {
                    in.readFully(bytes);
                } catch (IOException e) {
                    throw new SecurityException("Failed to read from " + URANDOM_FILE, e);
                }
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
