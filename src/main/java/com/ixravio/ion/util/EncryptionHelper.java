package com.ixravio.ion.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.util.AtomicFile;

import com.ixravio.ion.log.Logger;
import com.google.common.base.Charsets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * This class provides the ability to consistently generate encryption keys and secure strings.  String are generated based on parameter keys.
 * The seeds and salts for these keys are stored and reused when requested.
 */

public final class EncryptionHelper {
    public static final String TAG = EncryptionHelper.class.getSimpleName();

    public static final SecureRandom RANDOM = new SecureRandom();

    public static final String SEED_FILE_SUFFIX = "_seed";
    public static final String SALT_FILE_SUFFIX = "_salt";

    /**
     * Create a device specific string for in app encryption.
     *
     * @param context Application context
     * @return value based upon the device's Android ID
     */
    public static String generateV1Hash(Context context) {
        // Generate the hash
        StringBuilder secureString = new StringBuilder();

        @SuppressWarnings("HardCodedStringLiteral") String uuid =
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (uuid == null) {
            //Used for the emulator.
            uuid = "emulator";
        }

        //noinspection HardCodedStringLiteral,MagicNumber
        secureString.append(1152).append(uuid).append(24582D);
        // The double literal 24582D is appended as "24582.0". A null ANDROID_ID gives every such
        // device the same string.
        return secureString.toString();
    }

    /**
     * Get a unique salt to hash input values
     *
     * @param keyPrefix Key associated with the requested salt
     * @param context   Application context
     * @return salt value for the specified key, or null if the salt file could not be read or written
     */
    @SuppressLint("TrulyRandom")
    public static byte[] getSalt(final String keyPrefix, final Context context) {
        // The file name is keyPrefix + "_salt" in the app files directory. It is created on first
        // use and then reused, so the same prefix returns the same salt.
        AtomicFile seedfile = getFile(keyPrefix, SALT_FILE_SUFFIX, context);

        if (seedfile.getBaseFile().exists()) {
            try {
                return seedfile.readFully();
            } catch (IOException e) {
                Logger.e(TAG, "Could not read the salt file.", e);
                // A read failure returns null. It does not generate a new salt, so an existing
                // salt file is never replaced.
                return null;
            }
        }

        // 8 random bytes are created only when no salt file exists yet.
        byte[] salt = new byte[8];
        RANDOM.nextBytes(salt);

        FileOutputStream fos = null;

        try {
            fos = seedfile.startWrite();
            fos.write(salt);
            seedfile.finishWrite(fos);
        } catch (IOException e) {
            // Discards the partial write, so the next call generates a new salt.
            seedfile.failWrite(fos);
            Logger.e(TAG, "Could not write to the salt file.", e);
            return null;
        }

        return salt;
    }

    public static byte[] getSecureBytes(final String keyPrefix, final Context context) {
        // A null seed is appended as the text "null".
        return (EncryptionHelper.generateHash() + getSeed(keyPrefix, context)).getBytes(Charsets.UTF_8);
    }

    public static String getSecureString(final String keyPrefix, final Context context) {
        return EncryptionHelper.generateHash() + getSeed(keyPrefix, context);
    }

    public static String getSeed(final String keyPrefix, final Context context) {
        AtomicFile atomicFile = getFile(keyPrefix, SEED_FILE_SUFFIX, context);

        if (atomicFile.getBaseFile().exists()) {
            try {
                return new String(atomicFile.readFully(), Charsets.UTF_8);
            } catch (IOException e) {
                Logger.e(TAG, "Could not read the seed file.", e);
                return null;
            }
        }

        // 65 random bits, non-negative, in base 32: at most 13 digits.
        String seed = new BigInteger(65, RANDOM).toString(32);
        FileOutputStream fos = null;

        try {
            fos = atomicFile.startWrite();
            // Base-32 digits are ASCII, so they read back unchanged as UTF-8.
            fos.write(seed.getBytes());
            atomicFile.finishWrite(fos);
        } catch (IOException e) {
            atomicFile.failWrite(fos);
            Logger.e(TAG, "Could not write to the seed file.", e);
            return null;
        }

        return seed;
    }

    private static AtomicFile getFile(final String keyPrefix, final String fileSuffix, final Context context) {
        File keyFile = new File(context.getFilesDir(), keyPrefix + fileSuffix);
        return new AtomicFile(keyFile);
    }

    /**
     * Returns the fixed prefix that is combined with a seed to form a secure string.
     */
    public static String generateHash() {
        // A constant that does not depend on the device or the context.
        return "1152Unable to read salt file24582.0";
    }
}
