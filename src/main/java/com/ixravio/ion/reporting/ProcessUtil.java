package com.ixravio.ion.reporting;

import android.app.ActivityManager;
import android.content.Context;

import com.ixravio.ion.log.Logger;

import java.util.List;

/**
 * Class for providing utilities around processes.
 */
public final class ProcessUtil {
    public static final String TAG = ProcessUtil.class.getSimpleName();

    /**
     * Returns the name of the process this code currently resides in. It is determined by iterating
     * through the list of running app processes and cross referencing with the PID of the current
     * process. If no matching process is found, the package name is returned.
     * 
     * @param context Current context of the application.
     * @return Name of the process we are currently in.
     */
    public static String getProcessName(Context context) {
        // The PID of this process is matched against the running app processes; the first entry
        // with the same PID supplies the name.
        int currentPid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // getSystemService may return null, and then the list stays null and the package name is
        // kept.
        List<ActivityManager.RunningAppProcessInfo> processes = null;
        if (manager != null) {
            processes = manager.getRunningAppProcesses();
        }

        // Fall back to the package name, which is the name of the default process.
        String processName = context.getPackageName();
        // If the list is null or has no entry for this PID, the package name set above is returned
        // unchanged.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (currentPid == info.pid) {
                    processName = info.processName;
                    break;
                }
            }
        }
        Logger.i(TAG, "getProcessName found " + processName);
        return processName;
    }

    /**
     * Whether or not the process is considered to be remote, that is, its process name contains
     * a colon.
     * 
     * @param context Context of the application.
     * @return True if the process is considered to be remote, false otherwise.
     */
    public static boolean isRemote(Context context) {
        String processName = getProcessName(context);
        // A process declared with a leading colon runs as "<package>:<name>", so any colon marks a
        // process other than the default one.
        return processName != null && processName.contains(":");
    }
}
