/*
 * Encrypts and decrypts byte arrays with the JNCryptor AES-256 cryptor in one of two modes fixed
 * at construction. The salted constructor derives an encryption key and an HMAC key from the
 * password up front. The password-only constructor leaves both keys null, so each call hands the
 * password to the cryptor instead. encrypt and decrypt pick the mode with the same null check on
 * encryptionKey, so an instance reads back what it wrote.
 */
package com.ixravio.ion.util;

import com.ixravio.ion.log.Logger;
import com.google.common.base.Charsets;

import javax.crypto.SecretKey;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;

public class Encryption {

    public static final String TAG = Encryption.class.getSimpleName();

    /**
     * Null when built with the password-only constructor; that null is what switches encrypt and
     * decrypt to the password path.
     */
    public SecretKey encryptionKey;
    public SecretKey hmacKey;

    /**
     * Iteration count passed to the cryptor.
     */
    public static final int ITERATIONS = 1000;
    public final char[] password;

    public Encryption(final byte[] encryptionSalt, final byte[] hmacSalt, final char[] password) throws EncryptionException {
        this.password = password;

        try {
            // Both keys come from one cryptor with the same password and iteration count; only the
            // salt differs, so distinct salts give distinct keys.
            AES256JNCryptor cryptor = new AES256JNCryptor(ITERATIONS);
            encryptionKey = cryptor.keyForPassword(password, encryptionSalt);
            hmacKey = cryptor.keyForPassword(password, hmacSalt);
        } catch (CryptorException e) {
            throw new EncryptionException(e);
        }
    }

    public Encryption(final char[] password) {
        this.password = password;
    }

    public byte[] decrypt(final byte[] value) throws EncryptionException {
        Logger.d(TAG, "decrypting data");
        try {
            if (encryptionKey != null) {
                AES256JNCryptor cryptor = new AES256JNCryptor(ITERATIONS);
                return cryptor.decryptData(value, encryptionKey, hmacKey);
            } else {
                AES256JNCryptor cryptor = new AES256JNCryptor(ITERATIONS);
                return cryptor.decryptData(value, password);
            }
        } catch (CryptorException e) {
            throw new EncryptionException(e);
        }
    }

    /**
     * Encrypt the UTF-8 bytes of the given string with this encryptor.
     *
     * @param value the string to be encrypted.
     */
    public byte[] encrypt(final String value) throws EncryptionException {
        // Decrypting returns bytes, so a caller must decode them as UTF-8 to get this string back.
        return encrypt(value.getBytes(Charsets.UTF_8));
    }

    /**
     * Encrypt the given byte array with this encryptor.
     *
     * @param value the bytes to be encrypted.
     */
    public byte[] encrypt(final byte[] value) throws EncryptionException {
        Logger.d(TAG, "encrypting data");
        try {
            if (encryptionKey != null) {
                AES256JNCryptor cryptor = new AES256JNCryptor(ITERATIONS);
                return cryptor.encryptData(value, encryptionKey, hmacKey);
            } else {
                AES256JNCryptor cryptor = new AES256JNCryptor(ITERATIONS);
                return cryptor.encryptData(value, password);
            }
        } catch (CryptorException e) {
            throw new EncryptionException(e);
        }
    }
}
