package com.ixravio.ion.security;

import android.util.AtomicFile;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ixravio.ion.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The local file copy of the device storage map, kept as JSON in the application's private
 * files directory.
 */
public final class DeviceStorageFileUtil {

    public static final String TAG = DeviceStorageFileUtil.class.getSimpleName();
    public static final String DEVICE_STORAGE_FILE = "device_storage.store";

    private DeviceStorageFileUtil() {
    }

    private static AtomicFile getFile() {
        return new AtomicFile(new File(IonApplication.getInstance().getFilesDir(), DEVICE_STORAGE_FILE));
    }

    /**
     * @return the stored map, or null when no map was written yet or the file cannot be read.
     */
    public static synchronized DeviceStorageMap readDeviceStorageFile() {
        AtomicFile file = getFile();
        if (!file.getBaseFile().exists()) {
            return null;
        }
        try {
            String json = new String(file.readFully(), StandardCharsets.UTF_8);
            return new Gson().fromJson(json, DeviceStorageMap.class);
        } catch (IOException | JsonSyntaxException e) {
            Logger.w(TAG, "Failed to read the device storage file", e);
            return null;
        }
    }

    /**
     * Replaces the stored map; a null map deletes the file.
     */
    public static synchronized void writeDeviceStorageFile(DeviceStorageMap map) {
        AtomicFile file = getFile();
        if (map == null) {
            file.delete();
            return;
        }
        FileOutputStream stream = null;
        try {
            stream = file.startWrite();
            stream.write(new Gson().toJson(map).getBytes(StandardCharsets.UTF_8));
            file.finishWrite(stream);
        } catch (IOException e) {
            file.failWrite(stream);
            Logger.e(TAG, "Failed to write the device storage file", e);
        }
    }
}
