package com.zenvovo.imda.sdk.utils.secure;

import java.util.Arrays;

/**
 * Wipes buffers that held secret text; a null buffer is left alone.
 */
public final class SecureStringUtils {
    private SecureStringUtils() {
    }

    public static void cleanup(char[] chars) {
        if (chars != null) {
            Arrays.fill(chars, '\0');
        }
    }

    public static void cleanup(byte[] bytes) {
        if (bytes != null) {
            Arrays.fill(bytes, (byte) 0);
        }
    }
}
