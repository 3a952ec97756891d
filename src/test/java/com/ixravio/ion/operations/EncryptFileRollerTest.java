/*
 * Each test makes a fresh 2048-bit RSA key pair and a roller writing under a temporary folder,
 * writes lines, calls doFinal and then reads getEncryptedFilePairs. Each pair is a password file
 * (left) and a data file (right). The first test decrypts each password with the private key and
 * each data file with that password through AES256JNCryptor; the second checks how the two files
 * of a pair are named.
 */
package com.ixravio.ion.operations;

import static org.junit.Assert.assertEquals;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.cryptonode.jncryptor.AES256JNCryptor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;

/**
 * EncryptFileRoller writes encrypted file pairs and rolls to a new pair past maxBytes; with the
 * private key each password, and with it each file, is read back.
 */
public class EncryptFileRollerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void rollsPastMaxBytesAndEachPairDecrypts() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // maxBytes is 16: "first line" is 10 bytes and adding "second line" (11) would make 21, so
        // the second line goes to a second pair.
        EncryptFileRoller roller = new EncryptFileRoller(new File(folder.getRoot(), "logs/app").getPath(), 16, keys.getPublic());

        roller.write("first line");
        // The pair's name has millisecond resolution.
        Thread.sleep(5);
        // The sleep gives the second pair a name different from the first's.
        roller.write("second line");
        roller.doFinal();

        List<String> contents = new ArrayList<>();
        for (Pair<String, String> pair : roller.getEncryptedFilePairs(false)) {
            // Each pair's password is decrypted with the same RSA_ALGORITHM the roller encrypts
            // with.
            Cipher cipher = Cipher.getInstance(EncryptFileRoller.RSA_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            String password = new String(cipher.doFinal(FileUtils.readFileToByteArray(new File(pair.getLeft()))), StandardCharsets.UTF_8);
            byte[] data = new AES256JNCryptor().decryptData(FileUtils.readFileToByteArray(new File(pair.getRight())), password.toCharArray());
            contents.add(new String(data, StandardCharsets.UTF_8));
        }
        // Sorted so the check does not depend on the order of the pairs.
        Collections.sort(contents);
        assertEquals(List.of("first line", "second line"), contents);
    }

    @Test
    public void pairsPointAtTheLogFileWhenTheDirectoryNameHoldsPw() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // The path holds "pw" in "com.ixravio.pwapp", and 1024 bytes leave everything in one pair.
        EncryptFileRoller roller = new EncryptFileRoller(new File(folder.getRoot(), "com.ixravio.pwapp/logs/app").getPath(), 1024, generator.generateKeyPair().getPublic());

        roller.write("line");
        roller.doFinal();

        List<Pair<String, String>> pairs = roller.getEncryptedFilePairs(false);
        assertEquals(1, pairs.size());
        // The password file is the data file's path plus ".pw", even with "pw" elsewhere in the
        // path.
        assertEquals(pairs.get(0).getLeft(), pairs.get(0).getRight() + ".pw");
    }
}
