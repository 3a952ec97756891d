package com.ixravio.ion.operations;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.ProcessUtil;
import com.ixravio.ion.util.Validate;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;


/**
 * The purpose of this class is to start the ReportingService to upload data to the server.
 */
public class RemoteErrorLog {
  /**
   * Layout of a report: createReport returns an outer array wrapping one inner array of header,
   * stack trace, debug statements and logcat sections. Non-crash reports are archived and then
   * sent by starting ReportingService; crash reports are only archived.
   */
  public static final String TAG = RemoteErrorLog.class.getSimpleName();
  public static final String CRASH_REPORT_VERSION = "2.1";
  public static final String APP_BUILD_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

  public static final String CRASHREPORT_VERSION = "CrashReportVersion";
  public static final String APP_VERSION = "AppVersion";
  public static final String MESSAGE_TYPE = "MessageType";
  public static final String PROCESS_ID = "PID";
  public static final String THREAD_ID = "ThreadId";
  public static final String BUILD_DATE_TIME = "BuildDateTime";
  public static final String DEVICE_NAME = "DeviceName";
  public static final String DEVICE_MODEL = "DeviceModel";
  public static final String DEVICE_OS = "DeviceOS";
  public static final String APP_NAME = "AppName";
  public static final String TIME_STAMP = "TimeStamp";
  public static final String EXCEPTION_REASON = "ExceptionReason";
  public static final String EXCEPTION_NAME = "ExceptionName";
  public static final String IP_ADDRESS = "IpAddress";
  public static final String WEBVIEW_VERSION = "WebviewVersion";
  public static final String NETWORK_STATUS = "NetworkStatus";
  public static final String EVENT_ID = "EventIdentifier";
  public static final String TAB_AS_SPACES = "  ";

  public static String webViewVersion = "None Available";

  public final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

  /**
   * Constructor.
   */
  public RemoteErrorLog() {
  }

  /**
   * This method can be used to preemptively start the reportData method, without having to queue up a new
   * report.
   *
   * @param context Context to use when sending the log data
   */
  public void flush(Context context) {
    Logger.i(TAG, "flush");
    // A null report skips archiving, so this only starts the service to upload whatever is already
    // archived.
    reportData(context, null);
  }

  /**
   * Archives the given report, if it is not empty, and starts the reporting service.
   */
  public void reportData(Context context, JsonArray report) {
    Logger.v(TAG, "reportData start");
    Intent uploadData = new Intent(ReportingService.REPORT_INTENT);
    // Null or empty reports are not archived, but the service is still started.
    if (report != null && report.size() > 0) {
      ReportingService.archiveReport(context, gson.toJson(report));
    }
    // Restricting the intent to this package makes it explicit, which startService requires for
    // services on Android 5.0 and later.
    uploadData.setPackage(context.getPackageName());
    try {
      context.startService(uploadData);
    } catch (IllegalStateException e) {
      Logger.d(TAG, "Reporting service called from backgrounded app.");
    }
    Logger.v(TAG, "reportData finish");
  }


  /**
   * Use this method to store individual error events for upload.
   *
   * @param context      Context to use when sending the log data
   * @param errorMessage Message to report
   */
  public void report(Context context, String errorMessage) {
    createAndSendReport(context, errorMessage, null, null, false);
  }

  /**
   * Use this method to store individual exceptions for upload.
   *
   * @param context      Context to use when sending the log data
   * @param errorMessage Message to report
   * @param ex           The exception that occurred
   */
  public void report(Context context, String errorMessage, Throwable ex) {
    createAndSendReport(context, errorMessage, null, ex, false);
  }

  /**
   * Use this method to store individual errors for upload.
   *
   * @param context   Context to use when sending the log data
   * @param exception The exception that occurred
   */
  public void report(Context context, Thread thread, Throwable exception) {
    createAndSendReport(context, "IonExceptionReporter", thread, exception, false);
  }

  /**
   * Use this method to report the crash of the application. This data is only saved for future
   * upload.
   *
   * @param context      Context to use when sending the log data
   * @param errorMessage Message to report
   * @param ex           The exception that caused the crash
   */
  public void reportCrash(Context context, String errorMessage, Throwable ex) {
    createAndSendReport(context, errorMessage, null, ex, true);
  }

  /**
   * Use this method to report the crash of the application. This data is only saved for future
   * upload.
   *
   * @param context      Context to use when sending the log data
   * @param errorMessage Message to report
   * @param exception    The exception that caused the crash
   */
  public void reportCrash(Context context, String errorMessage, Thread thread, Throwable exception) {
    createAndSendReport(context, errorMessage, thread, exception, true);
  }

  /**
   * Creates a report; a crash report is archived synchronously, any other report is handed to
   * reportData.
   *
   * @param context      Context to use when sending the log data
   * @param errorMessage Message to report
   * @param isCrash      Boolean signifying if this is an error or crash, true if crash else false
   */
  private void createAndSendReport(Context context, String errorMessage, Thread thread, Throwable ex, boolean isCrash) {
    Logger.v(TAG, "createAndSendReport start");

    // A null thread is replaced by the calling thread.
    if (thread == null) {
      thread = Thread.currentThread();
    }

    JsonArray logArray = createReport(context, errorMessage, thread, ex, isCrash);

    // Crash data is written through archiveReportSynch and no service is started, so it is only
    // saved for a later upload.
    if (!isCrash) {
      reportData(context, logArray);
    } else {
      File fileDirectory = context.getFilesDir();
      ReportingService.ArchiveReportTask.archiveReportSynch(fileDirectory, gson.toJson(logArray));
    }

    Logger.v(TAG, "createAndSendReport finish");
  }

  /**
   * Exposes the ability to set the WebView version. This version will be sent along in the report.
   *
   * @param versionString Webview version string
   */
  public static void setWebViewVersion(String versionString) {
    Validate.notNullOrBlank(versionString, "versionString");
    webViewVersion = versionString;
  }

  /**
   * Replaces tabs in the message parameter with spaces, splits it on line breaks and form feeds
   * and appends each resulting string to the array.
   *
   * @param lines   JSON array to add strings to
   * @param message String to add to the array.
   */
  public static void addLineWithoutControlCharacters(JsonArray lines, String message) {
    // Tabs become two spaces before splitting. Runs of CR, LF and FF count as one break, so
    // "a\r\n\r\nb" gives ["a", "b"]. A leading break gives an empty first element, and an empty
    // message gives [""]. A null message throws.
    message = message.replaceAll("\t", TAB_AS_SPACES);
    String[] tokens = message.split("[\\n\\r\\f]+");
    for (String token : tokens) {
      lines.add(new JsonPrimitive(token));
    }
  }

  /**
   * Iterates through each String in the messages collection, removing control characters, and adds
   * the resulting strings to the maintained JSON array.
   *
   * @param lines    JSON array to add strings to
   * @param messages Strings that will be added to the array.
   */
  public static void addLinesWithoutControlCharacters(JsonArray lines,
                                                      Collection<String> messages) {
    // The collection and each of its strings must be non-null.
    for (String message : messages) {
      addLineWithoutControlCharacters(lines, message);
    }
  }

  /**
   * This method creates an error document to be uploaded.
   *
   * @param context      Context to use when sending the log data
   * @param errorMessage Message to report
   * @param thread       The current thread
   * @param exception    The exception that occurred
   * @param isCrash      Boolean signifying if this is an error or crash, true if crash else false
   * @return JSON representation of the runtime information.
   */
  @SuppressLint("HardwareIds")
  public JsonArray createReport(Context context, String errorMessage, Thread thread, Throwable exception, boolean isCrash) {
    JsonArray logArray = new JsonArray();

    JsonObject headerSection = new JsonObject();
    logArray.add(headerSection);
    headerSection.addProperty(APP_VERSION, AppUtils.getAppVersionString(context));
    if (isCrash) {
      headerSection.addProperty(CRASHREPORT_VERSION, CRASH_REPORT_VERSION);
      headerSection.addProperty(MESSAGE_TYPE, "CrashReport");
    } else {
      headerSection.addProperty(MESSAGE_TYPE, "ErrorReport");
    }
    // The reason falls back from the given message to the exception's message, then to "".
    if (errorMessage == null) {
      if ((exception == null) || (exception.getMessage() == null)) {
        errorMessage = "";
      } else {
        errorMessage = exception.getMessage();
      }
    }
    headerSection.addProperty(EXCEPTION_REASON, errorMessage);
    headerSection.addProperty(DEVICE_MODEL, String.format("%s %s", Build.MANUFACTURER, Build.MODEL));
    headerSection.addProperty(BUILD_DATE_TIME, AppUtils.getBuildDate(context));
    headerSection.addProperty(DEVICE_NAME, String.format("%s %s %s", Build.USER, Build.SERIAL, Build.PRODUCT));
    headerSection.addProperty(DEVICE_OS, String.format(Locale.getDefault(), "Android %d", Build.VERSION.SDK_INT));
    headerSection.addProperty(APP_NAME, AppUtils.getAppName(context));
    headerSection.addProperty(IP_ADDRESS, new NetworkUtil().getIpAddress());
    headerSection.addProperty(PROCESS_ID, ProcessUtil.getProcessName(context));
    headerSection.addProperty(THREAD_ID, (thread != null ? thread : Thread.currentThread()).toString());
    headerSection.addProperty(WEBVIEW_VERSION, webViewVersion);
    headerSection.addProperty(EVENT_ID, UUID.randomUUID().toString());
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // NetworkStatus is left out of the header when no ConnectivityManager is returned.
    if (manager != null) {
      headerSection.addProperty(NETWORK_STATUS,
          CheckpointService.getNetworkStatus(manager.getActiveNetworkInfo()));
    }

    long now = new Date().getTime();
    // The timestamp uses the device's default time zone, with a numeric offset without a colon,
    // such as "-0800".
    SimpleDateFormat sdf = new SimpleDateFormat(APP_BUILD_DATE_FORMAT, Locale.getDefault());
    String timestamp = sdf.format(now);

    headerSection.addProperty(TIME_STAMP, timestamp);

    JsonObject crashSection = new JsonObject();
    logArray.add(crashSection);

    JsonArray stackTraceArray = new JsonArray();
    crashSection.add("StackTrace", stackTraceArray);
    // ExceptionName is present only when an exception is given. Log.getStackTraceString includes
    // the cause chain, and it returns "" when that chain holds an UnknownHostException, which
    // leaves one empty line.
    if (exception != null) {
      headerSection.addProperty(EXCEPTION_NAME, exception.getClass().getName());
      addLineWithoutControlCharacters(stackTraceArray, Log.getStackTraceString(exception));
    } else {
      // Without an exception, the current thread's stack is recorded instead, including the frames
      // of this method.
      StackTraceElement[] elements = Thread.currentThread().getStackTrace();
      for (StackTraceElement element : elements) {
        stackTraceArray.add(new JsonPrimitive(element.toString()));
      }
    }

    JsonObject cernLogSection = new JsonObject();
    List<String> statements = Logger.getLogs(3);

    JsonArray cernLogArray = new JsonArray();
    addLinesWithoutControlCharacters(cernLogArray, statements);
    cernLogSection.add("DebugStatements", cernLogArray);

    logArray.add(cernLogSection);

    JsonObject logcatSection = new JsonObject();
    logArray.add(logcatSection);

    JsonArray logcatArray = new JsonArray();
    logcatSection.add("LogcatStatements", logcatArray);

    ArrayList<String> commandLine = new ArrayList<>();
    commandLine.add("logcat");


    // The command runs as "logcat -t 100 -v time". It prints at most the last 100 lines with
    // timestamps and then exits, so the read loop below ends.
    int maxReadSize = 100;
    ArrayList<String> collectedLines = new ArrayList<>(
        Arrays.asList(
            "-t",
            Integer.toString(maxReadSize),
            "-v",
            "time"
        )
    );
    List<String> tmpList = new LinkedList<>();
    commandLine.addAll(collectedLines);

    Process process;
    BufferedReader reader = null;

    try {
      process = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));
      reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 8192);
      String line;

      Logger.v("LogCatCollector", "Retrieving logcat output...");
      final Process finalProcess = process;
      // This call runs on its own thread so that the read loop here is not held up by it.
      new Thread(() -> discardErrorStream(finalProcess)).start();

      // The loop blocks until logcat closes its output.
      while ((line = reader.readLine()) != null) {
        tmpList.add(line);
      }
    } catch (IOException e) {
      Logger.e("LogCatCollector", "collectLogCat could not retrieve data.", e);
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          Logger.e("LogCatCollector", "Error closing reader: ", e);
        }
      }
    }

    addLinesWithoutControlCharacters(logcatArray, tmpList);

    JsonArray reportArray = new JsonArray();
    reportArray.add(logArray);

    return reportArray;
  }

  /**
   * Reads logcat's error output to its end and drops it, so a full stderr pipe cannot stall it.
   */
  static void discardErrorStream(Process process) {
    try (InputStream stderr = process.getErrorStream()) {
      byte[] buffer = new byte[8192];
      while (stderr.read(buffer) >= 0) {
        // dropped
      }
    } catch (IOException e) {
      Logger.e("LogCatCollector", "Error reading logcat's error stream", e);
    }
  }
}
