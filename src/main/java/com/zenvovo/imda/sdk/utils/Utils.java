/*
 * Reports whether the iMDA package is installed by scanning the full installed-package list for a
 * case-insensitive name match.
 */
package com.zenvovo.imda.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zenvovo.imda.sdk.utils.logger.MdaSdkLogger;

import java.security.InvalidParameterException;
import java.util.List;

public final class Utils {
	
	public static boolean isMdaInstalled(Context context) {
		
		// A null context is treated as a caller error and throws, unlike a missing PackageManager,
		// which returns false.
		if (context == null)
			throw new InvalidParameterException("Null parameter: context");
		
		PackageManager pm = context.getPackageManager();
		if (pm == null) {
			MdaSdkLogger.e("Error obtaining PackageManager");
			return false;
		}
		// Flags 0 requests only basic package info, which includes the package name.
		List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
		for (PackageInfo packageInfo : packageInfos) {
			if (packageInfo.packageName.equalsIgnoreCase("com.zenvovo.imda"))
				return true;
		}
		return false;
	}
}
