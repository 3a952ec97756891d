package com.ixravio.ion.operations;

import android.annotation.SuppressLint;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.cryptonode.jncryptor.AES256JNCryptorOutputStream;
import org.cryptonode.jncryptor.CryptorException;

// 	ENCRYPTION SCHEME
//
// This class generates encryption passwords as the base-32 string of a 130-bit SecureRandom generated BigInteger.
// These passwords are encrypted using a provided public key and stored in one file.
// The same password is then used to encrypt the contents of a different file, separate from the password file.
// A new password/encrypted file pair is started whenever the next write would exceed the max file size passed
// into this class.
//
// THE PASSWORD FILE HAS THE SAME NAME AS THE ENCRYPTED FILE, APPENDED WITH '.pw'.

public class EncryptFileRoller {
	
    public final static String TAG = EncryptFileRoller.class.getSimpleName();

    public static final String RSA_ALGORITHM = "RSA/NONE/OAEPWithMD5AndMGF1Padding";
    public static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Compared against plaintext bytes written, not the encrypted size on disk.
     */
    public final long maxBytes;
	public final String path;
	public final PublicKey publicKey;
	

	public AES256JNCryptorOutputStream crypt;
	public long bytesWritten;
	public String currentPasswordPath;


	public EncryptFileRoller(String path, long maxBytes, PublicKey publicKey) {
		this.path = path;
		this.maxBytes = maxBytes;
		this.publicKey = publicKey;
	}
	
	@SuppressLint("TrulyRandom")
    public static byte[] encrypt(String unencrypted, PublicKey publicKey) throws EncryptRollerException {
		try {
		    Cipher cipher = Cipher.getInstance(RSA_ALGORITHM);
		    cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		    // The password is short, at most 26 characters, so it fits in one RSA-OAEP block for
		    // usual key sizes. Any failure is rethrown as EncryptRollerException.
		    return cipher.doFinal(unencrypted.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new EncryptRollerException("Failed to encrypt password", e);
		}        
    }

    private void initFilePair() throws EncryptRollerException {
		OutputStream outputStream = null;
		try {
		    // For example, path "dir/log" gives "dir/log-" followed by a 15-digit time stamp, and
		    // the password file gets the same name plus ".pw".
		    String now = new SimpleDateFormat("yyMMddHHmmssSSS", Locale.US).format(new Date());
		    String baseFileName = this.path + "-" + now;
		    File logFile = new File(baseFileName);
		    if ((logFile.getParentFile() != null) && !logFile.getParentFile().exists() && !logFile.getParentFile().mkdirs()) {
		        throw new EncryptRollerException("Unable to create parent directory for encrypted files");
		    }

		    outputStream = new BufferedOutputStream(new FileOutputStream(logFile));
		    // 130 random bits written in base 32 give at most 26 digits, since 130 / 5 = 26.
		    // Leading zero bits make the password shorter.
		    String password = new BigInteger(130, EncryptFileRoller.RANDOM).toString(32);
		    // The encrypted password is written before the encrypting stream exists, so every log
		    // file has its password file.
		    savePassword(password, this.publicKey, baseFileName);
		    this.crypt = new AES256JNCryptorOutputStream(outputStream, password.toCharArray());
		} catch (CryptorException | IOException | EncryptRollerException e) {
			String msg = "Failed setup encryption";
			// On failure the raw file stream is closed, so no open handle outlives the failed
			// setup.
			try {
			    if (outputStream != null) {
			        outputStream.close();
			    }
			} catch (Exception closeFailed) {
				throw new EncryptRollerException("Failed to close out stream", e);
			}
			throw new EncryptRollerException(msg, e);
		}
    }

    private void savePassword(String password, PublicKey publicKey, String logPath) throws IOException, EncryptRollerException {
		 byte[] encryptedPassword = encrypt(password, publicKey);
		 this.currentPasswordPath = logPath + ".pw";
		 FileUtils.writeByteArrayToFile(new File(this.currentPasswordPath), encryptedPassword);
    }

    public void doFinal() throws EncryptRollerException {
		// Nothing is open before the first write, so this returns without doing anything.
		if (this.crypt == null) {
			return;
		}

		try {
		    // Clearing the stream makes the next write open a new file pair.
		    bytesWritten = 0l;
		    AES256JNCryptorOutputStream closing = this.crypt;
		    this.crypt = null;
		    closing.close();
		    // Clearing the path lets getEncryptedFilePairs list the pair that was just closed.
		    this.currentPasswordPath = null;
		} catch (IOException e) {
		    throw new EncryptRollerException("Failed to close encryption stream", e);
		}
    }

    /**
     * Get a list of password and encrypted log pairs.
     * The currently active password file is excluded unless includeUploadedFiles is true.
     * @param includeUploadedFiles whether the currently active password file is included
     * @return pairs of the full paths of a password file and its encrypted log file
     */
    public List<Pair<String, String>> getEncryptedFilePairs(boolean includeUploadedFiles) {
		List<Pair<String, String>> filePairs = new ArrayList<Pair<String, String>>();
		// get all the encrypted files
		String directoryPath = new File(path).getParent();
		// A path with no parent directory, or a directory that cannot be listed, gives an empty
		// list.
		if (directoryPath != null) {
			File logDirectory = new File(directoryPath);
			File[] files = logDirectory.listFiles();
			if (files != null) {
				String currentPasswordName = this.currentPasswordPath != null ? new File(this.currentPasswordPath).getName() : null;
				for (File file : files) {
				    String fileName = file.getName();
				    if (fileName.contains(".pw") && (includeUploadedFiles || !fileName.equals(currentPasswordName))) {
				    	String absoluteFilePath = file.getAbsolutePath();
				        // Left is the password file, right is its log file. The log file name is
				        // the text before ".pw".
				        filePairs.add(Pair.of(absoluteFilePath, new File(file.getParent(), fileName.split(Pattern.quote(".pw"))[0]).getAbsolutePath()));
				    }
				}
			}
		}

	    return filePairs;
    }
    
	public void write(String value) throws EncryptRollerException {
		write(value.getBytes(StandardCharsets.UTF_8));
	}

	public void write(byte[] buffer) throws EncryptRollerException {
		// The first write after construction or doFinal opens a new pair.
		if (this.crypt == null) {
		    initFilePair();
		} else if (maxBytes < (bytesWritten + buffer.length)) {
		    doFinal();
		    initFilePair();
		}

		try {
		    this.crypt.write(buffer);
		    // The count grows only after the write succeeds.
		    this.bytesWritten += buffer.length;
		} catch (IOException e) {
			throw new EncryptRollerException("Failed to write bytes", e);
		}
	}
}
