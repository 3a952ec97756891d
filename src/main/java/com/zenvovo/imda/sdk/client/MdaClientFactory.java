/*
 * Picks the client for the device: a stub carrying androidVersionNotSupported below Android M, a
 * real MdaClient when the MDA app is installed, and otherwise a stub carrying mdaIsNotInstalled.
 */
package com.zenvovo.imda.sdk.client;

import android.content.Context;
import android.os.Build;

import com.zenvovo.imda.sdk.common.MdaSdkResult;
import com.zenvovo.imda.sdk.utils.Utils;

import java.security.InvalidParameterException;

public final class MdaClientFactory {
    /**
     * Creates instance of MDA SDK client object
     *
     * @param context Current application context
     * @return .
     */
    public static IMdaClient create(Context context) {
        // The version check comes first, so on older devices even a null context yields a stub
        // instead of an exception.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new MdaStubClient(MdaSdkResult.androidVersionNotSupported);
        }
        if (context == null) {
            throw new InvalidParameterException("Null parameter: context");
        }
        if (Utils.isMdaInstalled(context)) {
            return new MdaClient(context);
        }
        return new MdaStubClient(MdaSdkResult.mdaIsNotInstalled);
    }
}
