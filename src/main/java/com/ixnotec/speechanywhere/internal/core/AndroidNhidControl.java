/*
 * Saves and reads a private XML properties file holding a zero-config link and a random instance
 * GUID. enableNHID extracts a token from the link through the SDK core. If a token is present and
 * the manager's context is set, it writes a new file unless the saved link already equals this
 * one. loadNhidCredentials reads the file into nhidUrl and nhidGuid, which the getters report as
 * empty strings until then.
 */
package com.ixnotec.speechanywhere.internal.core;

import android.content.Context;

import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.SpeechAnywhereManager;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

public class AndroidNhidControl {

    public AndroidSdkCore _core;

    /**
     * Filled only by loadNhidCredentials; enableNHID writes the file but does not update these
     * fields.
     */
    public String nhidUrl;
    public String nhidGuid;

    public final long _native = initializeNative();

    private native long initializeNative();

    public AndroidNhidControl(AndroidSdkCore androidSdkCore) {
        _core = androidSdkCore;
    }

    public long getNative() {
        return _native;
    }

    public String getNhidUrl() {
        return (nhidUrl == null ? "" : nhidUrl);
    }

    public String getNhidGuid() {
        return (nhidGuid == null ? "" : nhidGuid);
    }

    /**
     * Returns an empty string on success, or when the same link is already saved, and a readable
     * reason otherwise. Failures are reported in the returned text rather than thrown.
     */
    public String enableNHID(String zeroConfigLink) {
        String result;

        String nhidToken = _core.ExtractNHIDToken(zeroConfigLink);
        if (nhidToken == null || nhidToken.isEmpty())
        {
            Logger.debug("Android", String.format("NHID token was not present in the url (\"%1$s\"), exiting method...", zeroConfigLink));
            result = String.format("NHID was not enabled on the device because the NHID token was not present in the zero-config link (\"%1$s\")!", zeroConfigLink);
        } else {

            Context ctx = SpeechAnywhereManager.getInstance().getContext();
            if (ctx == null) {
                result = "NHID was not enabled on the device because the application context has not been set into the SDK!";
            } else {
                result = "";
                boolean enabled = false;

                Properties nhid_settings = getStoredNhidCredentials();
                if (nhid_settings != null) {
                    String nhidUrl = nhid_settings.getProperty(NhidUrl, "");
                    // An unchanged link keeps the stored GUID; any other link rewrites the file
                    // with a new random GUID.
                    if (zeroConfigLink.equals(nhidUrl)) {
                        Logger.debug("Android", "NHID credentials already saved for the url");
                        enabled = true;
                    }
                }

                if (!enabled) {

                    FileOutputStream output = null;
                    try {
                        // MODE_PRIVATE replaces any existing file, so only the newest link and
                        // GUID are kept.
                        output = ctx.openFileOutput(NhidCredentialsFileName, Context.MODE_PRIVATE);

                        UUID uuid = UUID.randomUUID();

                        Properties properties = new Properties();
                        properties.setProperty(NhidUrl, zeroConfigLink);
                        properties.setProperty(NhidInstanceGuid, uuid.toString());
                        properties.storeToXML(output, "");

                        Logger.debug("Android", "NHID credentials successfully saved to file: " + NhidCredentialsFileName);
                    } catch (Exception e) {
                        Logger.verbose("Android", "Unable to write the NHID credentials to device: " + e.toString());

                        // The exception text is carried in the returned message as well as logged.
                        result = "NHID was not enabled because there was an error writing the NHID credentials: " + e.toString();
                    } finally {
                        if (output != null)
                            closeQuietly(output);
                    }
                }
            }
        }

        return result;
    }

    public void loadNhidCredentials() {

        Logger.debug("Android", "loadNhidCredentials()");

        Properties nhid_settings = getStoredNhidCredentials();
        // A missing context or unreadable file leaves both fields unchanged, so the getters keep
        // their previous values (empty strings if never loaded).
        if (nhid_settings == null) {
            Logger.verbose("Android", "Unable to read the NHID credentials from the file: " + NhidCredentialsFileName);
            return;
        }

        nhidUrl = nhid_settings.getProperty(NhidUrl, "");
        nhidGuid = nhid_settings.getProperty(NhidInstanceGuid, "");
    }

    private void closeQuietly(Closeable aCloseable) {
        if (aCloseable != null) {
            try {
                aCloseable.close();
            } catch (IOException ex) {
                // ignore
            }
        }
    }

    /**
     * Returns null when no context is set or the file cannot be opened. A file that opens but
     * fails to parse yields a possibly empty Properties, so callers fall back to their getProperty
     * defaults.
     */
    private Properties getStoredNhidCredentials() {
        Properties properties = null;
        FileInputStream input = null;

        Context ctx = SpeechAnywhereManager.getInstance().getContext();
        if (ctx == null) {
            Logger.verbose("Android", "Context object is not set");
            return null;
        }

        try {
            input = ctx.openFileInput(NhidCredentialsFileName);
            properties = new Properties();
            properties.loadFromXML(input);
        } catch (Exception e) {
            // null if the file could not be opened, otherwise whatever was loaded
        } finally {
            if (input != null)
                closeQuietly(input);
        }

        return properties;
    }

    /**
     * The file name and both keys are used for reading and writing alike. Changing any of them
     * means previously saved credentials are no longer found.
     */
    public final static String NhidCredentialsFileName = "nhid_credentials.xml";
    public final static String NhidUrl = "NHIDUrl";
    public final static String NhidInstanceGuid = "NHIDInstanceGUID";

}
