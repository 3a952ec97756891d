/*
 * Serves Volley requests from pre-recorded files under a directory instead of the network.
 * performRequest maps the request URL path under that directory and reads a JSON status record
 * from it. It turns the record's headers into a header list and pairs them with the body that
 * getBytesFromFile reads. A missing record or a non-2xx status both surface as a ServerError.
 */
package com.ixravio.ion.request.security;

import com.android.volley.Header;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Retrieves data from the disk instead of the network if pre-recorded files exist
 */
public class DiskNetwork implements Network {
    public static final String TAG = "DiskNetwork";

    public final Gson gson = new Gson();
    public final String directory;

    public DiskNetwork(String directory) {
        this.directory = directory;
    }

    /**
     * Prefers the per-request reply file and falls back to the method-wide one. A read failure is
     * logged and yields an empty body instead of an exception.
     */
    public static byte[] getBytesFromFile(String directory, String method, String requestKey) {
        File responseFile = new File(directory, requestKey + ".reply");
        try {
            if (responseFile.exists()) {
                return FileUtils.readFileToByteArray(responseFile);
            } else {
                return FileUtils.readFileToByteArray(new File(directory, method + ".reply"));
            }
        } catch (IOException e) {
            Logger.e(TAG, "could not retrieve response", e);
        }

        return new byte[0];
    }

    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        String requestKey = RecordingExecutorDelivery.getRequestKey(request);
        String path;
        String method;
        FileReader reader = null;
        try {
            path = directory + new URL(request.getUrl()).getPath();
            method = RecordingExecutorDelivery.HTTPMethod.get(request.getMethod()).toString();
            // Uses the same key-then-method fallback as the reply file, so one record per method
            // can answer every request to a path.
            File statusFile = new File(path, requestKey);
            if (!statusFile.exists()) {
                statusFile = new File(path, method);
            }
            reader = new FileReader(statusFile);
            ResponseRecord record = gson.fromJson(new JsonReader(reader), ResponseRecord.class);
            List<Header> headers = null;
            // A record without headers leaves headers null, while an empty map gives an empty
            // list.
            if (record.responseHeaders != null) {
                if (record.responseHeaders.isEmpty()) {
                    headers = Collections.emptyList();
                } else {
                    headers = new ArrayList<Header>(record.responseHeaders.size());
                    for (Map.Entry<String, String> entry : record.responseHeaders.entrySet()) {
                        headers.add(new Header(entry.getKey(), entry.getValue()));
                    }
                }
            }
            NetworkResponse response = new NetworkResponse(record.statusCode, getBytesFromFile(path, method, requestKey), false, 0, headers);
            // The response is built first so that a recorded 404 still carries its body and
            // headers inside the error.
            if (record.statusCode < 200 || record.statusCode > 299) {
                throw new ServerError(response);
            }
            return response;
        } catch (FileNotFoundException | MalformedURLException e) {
            Logger.d(TAG, "Failed to load record response for url" + request.getUrl(), e);
            // A missing record or a bad URL becomes a synthetic 500 with no body or headers.
            throw new ServerError(new NetworkResponse(500, new byte[0], false, 0, Collections.<Header>emptyList()));
        } finally {
            // reader stays null if the failure came before the file was opened.
            if (reader != null) {
                // close reader
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.e(TAG, "Could not close file reader" + request.getUrl(), e);
                }
            }
        }
    }
}
