package com.ixravio.ion.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;

import com.ixravio.ion.common.R;
import com.ixravio.ion.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Every cache here is a plain public static field with no locking. Once a value is stored, it is
 * kept for the life of the process.
 */
public final class AppUtils {
	/** PackageInfo cache. */
	public static PackageInfo packageInfo;
	
	/** Last package name. Used to validate cached package info. */
	public static String lastPackageName;
	
	/** The application name. */
	public static String appName;
	
	/** Build date output format. */
	public static final String APP_BUILD_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
	
	/** The application build date in the specified output format. */
	public static String buildDate;
	
    /** The app key **/
    public static String appKey;

    /** Logger tag. */
    public static final String TAG = "AppUtils";

	/**
	 * Cache package info.
	 * @param context
	 */
	public static void cachePackageInfo(Context context) {
		if(context != null) {
			PackageManager pm;
			final String sPackageName = context.getPackageName();
			// Refetch only when nothing is cached, or when the package name differs from the one
			// used for the last fetch.
			if( (packageInfo == null) || ((lastPackageName != null) && (!lastPackageName.contentEquals(sPackageName)))) {
				// This is recorded before the lookup so that a failed lookup still names the
				// package in the log line.
				lastPackageName = sPackageName;
				try {
					pm = context.getPackageManager();
					packageInfo = pm.getPackageInfo(sPackageName, 0);
				} catch (final PackageManager.NameNotFoundException e) {
					Logger.e(TAG, "Error getting package info for" + lastPackageName);
					// Clearing the cache on failure makes getAppVersionString return null and
					// getVersionCode return -1.
					packageInfo = null;
				}
			}
		} else {
			// A null context also clears the cache, so getAppVersionString(null) returns null and
			// getVersionCode(null) returns -1.
			packageInfo = null;
		}
	}

	/**
	 * If the field is null, empty or contains only whitespace, then the default placeholder will be returned.
	 *
	 * @param field a {@link String} to be parsed for HTML and formatted if neccessary.
	 * @return a {@link Spanned} containing the default placeholder for empty fields, or the parsed HTML string otherwise.
	 * 
	 */
	public static Spanned defaultField( final Context activity, final String field) {
		// Whitespace-only text counts as empty. activity is only read when the placeholder is
		// needed.
		return (field == null || field.trim().isEmpty()) ? new SpannableString(activity.getString( R.string.value_default)) : formatTextFromHTML(field);
 	}
	
	/**
	 * @param html A {@link String} with HTML characters to be formatted
	 * @return <code>null</code> if the string is null or empty<br/><br/>
	 *         A {@link Spanned} if fromHtml() executes properly<br/><br/>
	 *         Otherwise, if fromHtml() returns <code>null</code> or an empty result, returns a
	 *         {@link SpannableString} containing the supplied string with
	 *         leading and trailing whitespace trimmed<br/><br/>
	 */
	public static Spanned formatTextFromHTML( String html) {
        if(html == null || html.isEmpty()) {
            return null;
        }

        Spanned spanned = Html.fromHtml(html);
        // When parsing yields nothing for non-empty input, fall back to the trimmed raw text so
        // the caller never gets an empty result.
        if(spanned == null || spanned.toString().isEmpty()) {
            spanned = SpannableString.valueOf(html.trim());
        }
		return spanned;
	}

    /**
     * Finds and caches the applications display name. This name is the running applications
     * name.  (The applications label name in the manifest and other configs.)
     *
     * @param context
     * @return Application name
     */
    public static String getAppName( final Context context) {
        if(appName != null) {
            return appName;
        }
        // Set before the lookup so that an app with no label caches "" and later calls skip the
        // lookup. context must be non-null on the first call.
        appName = "";
        // A labelRes above 0 points to a string resource. Otherwise the literal label is used, if
        // there is one.
        if(context.getApplicationInfo().labelRes > 0) {
            appName = context.getString(context.getApplicationInfo().labelRes);
        } else if(context.getApplicationInfo().nonLocalizedLabel != null) {
            appName = context.getApplicationInfo().nonLocalizedLabel.toString();
        }
        return appName;
    }
    
	/**
	 * @param context
	 * @return The application version string or<br/>
	 *         <code>null</code> if not available.
	 */
	public static String getAppVersionString( final Context context) {
		// The cache is shared, so the result reflects the package of whichever context was passed
		// most recently.
		AppUtils.cachePackageInfo(context);

		return (packageInfo != null) ? packageInfo.versionName : null;
	}

    /**
     * Get the application key
     * @return the application key
     */
    public static String getAppkey() {
        return appKey;
    }

    /**
     * Return build date for the Application.
     * @param context
     * @return the build date
     */
    public static String getBuildDate( final Context context) {
        // Only fetch the package info the first time, cache it from then on
        if(buildDate != null) {
            return buildDate;
        }

        // Cached as "" up front, so a failed or skipped lookup is not retried on later calls.
        buildDate = "";
        PackageInfo p = null;
        try {
            final Context cAppContext = context.getApplicationContext();
            final PackageManager cAppPackageManager = cAppContext != null ? cAppContext.getPackageManager() : null;
            if(cAppPackageManager != null) {
                p = cAppPackageManager.getPackageInfo( context.getPackageName(), PackageManager.GET_META_DATA);
                // lastUpdateTime is in epoch milliseconds, and 0 is treated as unset.
                if( (p == null) || (p.lastUpdateTime == 0l)) {
                    // Without a last update time there is no build date to report
                    Logger.w(TAG, "PackageInfo not configured like an Android OS, returning empty build date.");
                    return buildDate;
                }
                // The reported build date is the package's last update time, formatted in the
                // default locale. The Z pattern appends the offset without a colon, e.g. +0100.
                buildDate = (new SimpleDateFormat( APP_BUILD_DATE_FORMAT, Locale.getDefault())).format( p.lastUpdateTime);
            }
        } catch (final PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "Error getting application build date " + e.getMessage());
        }

        return buildDate;
    }

	/**
	 * @param context
	 * @return The application version code or<br/>
	 *         -1 if not available.
	 */
	public static int getVersionCode( final Context context) {
		AppUtils.cachePackageInfo(context);

		// Also returns -1 when the package lookup in cachePackageInfo fails.
		return (packageInfo != null) ? packageInfo.versionCode : -1;

	}

    public static void setAppKey(String appKey) {
        AppUtils.appKey = appKey;
    }
}
