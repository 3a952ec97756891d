package com.ixravio.ion.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * App data encryption as IonApplication.getEncryption sets it up: salts and seed are made once per
 * prefix and kept, so data encrypted in one launch decrypts in the next, and not with other salts.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptionHelperTest {

    @Test
    public void keysSurviveARestartAndOtherSaltsCannotDecrypt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] salt = EncryptionHelper.getSalt("salt", context);
        byte[] hmacSalt = EncryptionHelper.getSalt("hmacsalt", context);
        String seed = EncryptionHelper.getSecureString("passwordseed", context);
        assertEquals(8, salt.length);
        assertFalse(Arrays.equals(salt, hmacSalt));

        byte[] secret = new Encryption(salt, hmacSalt, seed.toCharArray()).encrypt("authn response");

        // Next launch: the same files give the same keys.
        assertArrayEquals(salt, EncryptionHelper.getSalt("salt", context));
        assertEquals(seed, EncryptionHelper.getSecureString("passwordseed", context));
        Encryption next = new Encryption(EncryptionHelper.getSalt("salt", context), EncryptionHelper.getSalt("hmacsalt", context),
                EncryptionHelper.getSecureString("passwordseed", context).toCharArray());
        assertEquals("authn response", new String(next.decrypt(secret), StandardCharsets.UTF_8));

        // Other salts give another HMAC key, so the data is refused (a wrong AES key alone would
        // now and then unpad without error).
        Encryption other = new Encryption(EncryptionHelper.getSalt("othersalt", context),
                EncryptionHelper.getSalt("otherhmacsalt", context), seed.toCharArray());
        assertThrows(EncryptionException.class, () -> other.decrypt(secret));
    }
}
