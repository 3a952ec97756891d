/*
 * Handles the server's answer to a report upload. A 200 or 204 status only logs success. Any other
 * status, or a transport error, writes the report text to a new JSON file in the given directory,
 * unless that directory is null. The report text and the directory are fixed when the listener is
 * built.
 */
package com.ixravio.ion.operations;

import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

public class ReportResponseListener<T> extends CernResponseListenerImpl<CernResponse<String>> {
  public final String data;
  public final File filesDir;

  public ReportResponseListener(String data, File filesDir) {
    this.data = data;
    this.filesDir = filesDir;
  }

  @Override
  public void onResponse(CernResponse<String> response) {
    int statusCode = response.statusCode;
    // Only 204 and 200 count as success; a 500, for example, falls to the else branch and is
    // archived.
    if (statusCode == HttpURLConnection.HTTP_NO_CONTENT || statusCode == HttpURLConnection.HTTP_OK) {
      Logger.w(VolleyLog.TAG, "checkpoint batch success");
    } else {
      if (filesDir != null) {
        archiveReport();
      }
    }
  }

  @Override
  public void onErrorResponse(VolleyError error) {
    if (filesDir != null) {
      archiveReport();
    }
  }

  /**
   * The file name starts from the current millisecond count and adds one until no file with that
   * name exists, so if report-1000.json is taken the report goes to report-1001.json. A write
   * failure is rethrown as an unchecked exception.
   */
  private void archiveReport() {
    long stamp = System.currentTimeMillis();
    File f = new File(filesDir.getAbsolutePath(), "report-" + stamp + ".json");
    while (f.exists()) {
      stamp++;
      f = new File(filesDir.getAbsolutePath(), "report-" + stamp + ".json");
    }
    try (OutputStreamWriter os = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
      os.write(data);
    } catch (IOException e) {
      throw new RuntimeException("Couldn't write data.", e);
    }
  }
}
