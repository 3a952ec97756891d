package com.ixravio.ion.session;

import android.content.Context;
import android.util.AtomicFile;

import com.ixravio.ion.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Utilities to interact with the stored session data.
 */
public final class IonSessionUtils {
	public static final String SESSION_STORE_FILE = "session.store";

	public static final String TAG = IonSessionUtils.class.getSimpleName();

	public static final String LOGGING_OUT_TOKEN_KEY = IonSessionUtils.class.getName() + ".LOGGING_OUT_TOKEN_KEY";

	/**
	 * Removes all session data.
	 *
	 * @param context
	 *            to get private file storage.
	 */
	public static void clear(Context context) {
		// Disk data is removed before the in-memory session.
		updateStoredSessionInfo(context, null);
		SessionStore.getInstance().clearSession();
	}

	/**
	 * Returns the token provided during logout if the logout process has
	 * been initiated.
	 *
	 * @return token for logging out.
	 */
	public static String getLoggingOutToken() {
		return SessionStore.getInstance().get(LOGGING_OUT_TOKEN_KEY);
	}

	/**
	 * Returns the encrypted information in the stored session, or null if it
	 * does not exist on disk.
	 *
	 * @param context
	 *            to get the private file storage.
	 * @return the encrypted session info bytes.
	 */
	public static synchronized byte[] getStoredSessionInfo(Context context) {
		// This method and updateStoredSessionInfo are both static synchronized, so they share the
		// class lock and their file reads and writes never overlap.
		Logger.d(TAG, "getStoredSessionInfo");
		File dataFile = new File(context.getFilesDir(), SESSION_STORE_FILE);
		AtomicFile fileData = new AtomicFile(dataFile);
		if (!fileData.getBaseFile().exists()) {
			Logger.d(TAG, "The session file was empty");
			// A missing base file means it was never written
			return null;
		}

		try {
			return fileData.readFully();
		} catch (IOException e) {
			// A read error returns null, the same as a missing file, so callers treat it as no
			// stored session.
			Logger.w(TAG, "Failed to read stored session info from disk", e);
			return null;
		}
	}

	/**
	 * Gets the desired object value from the current user's session.
	 *
	 * @param key to retrieve the value.
	 * @param <T> type of the value expected.
	 * @return the desired value or null of the value was not found in the session.
	 */
	public static <T> T getValue(String key) {
		// The cast is unchecked; a type mismatch surfaces as ClassCastException at the caller's
		// assignment.
		return (T) SessionStore.getInstance().get(key);
	}

	/**
	 * @return <code>true</code> if the user is logging out.
	 */
	public static boolean isLoggingOut() {
		return getLoggingOutToken() != null;
	}

	/**
	 * Stores the given token in to the current user's session during logout.
	 *
	 * @param token
	 *            to store.
	 */
	public static void setLoggingOutToken(String token) {
		SessionStore.getInstance().put(LOGGING_OUT_TOKEN_KEY, token);
	}

	/**
	 * Writes the encrypted information to the stored session, updating the
	 * current one.
	 *
	 * @param context
	 *            to get the private file storage.
	 * @param sessionInfo
	 *            to stored on disk.
	 */
	public static synchronized void updateStoredSessionInfo(Context context, byte[] sessionInfo) {
		Logger.d(TAG, "updateStoredSessionInfo");
		File dataFile = new File(context.getFilesDir(), SESSION_STORE_FILE);
		AtomicFile fileData = new AtomicFile(dataFile);
		// Null and zero-length input both delete the file, so an empty file is never written.
		if (sessionInfo == null || sessionInfo.length == 0) {
			Logger.d(TAG, "Given an empty session to write, deleting file");
			// delete the file.
			fileData.delete();
			return;
		}
		FileOutputStream stream = null;
		try {
			stream = fileData.startWrite();
			stream.write(sessionInfo);
			// finishWrite commits the new contents as a whole. On failure, failWrite discards the
			// partial write and keeps the previous file. Errors are only logged.
			fileData.finishWrite(stream);
		} catch (IOException e) {
			fileData.failWrite(stream);
			Logger.e(TAG, "Failed to update the session store info.", e);
		}
	}
}
