/*
 * Singleton that drains the queue on which SecureStringReferences land after their SecureStrings
 * are collected, cleaning each tracked array. freeUpSecureStrings hands one drain to
 * MdaSdkCore.runOnMainThread with a one-second delay argument. It ignores further calls until that
 * drain finishes, and doFreeUpSecureStrings polls without blocking until the queue is empty.
 */
package com.zenvovo.imda.sdk.utils.secure;

import com.zenvovo.imda.sdk.client.MdaSdkCore;
import com.zenvovo.imda.sdk.utils.logger.MdaSdkLogger;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;

public final class SecureStringsManager {
    public static final long SECURE_STRINGS_CLEANING_DELAY_MS = 1 * 1000;

    /**
     * Holder class: the instance is created by JVM class initialization on the first getInstance
     * call.
     */
    public static class Singleton {
        public static final SecureStringsManager sInstance = new SecureStringsManager();
    }

    public ReferenceQueue<SecureString> mReferenceQueue = new ReferenceQueue<SecureString>();
    public boolean mIsReferenceQueueCleaningScheduled;

    private SecureStringsManager() {
    }

    private synchronized void doFreeUpSecureStrings() {
        Reference<? extends SecureString> reference;
        while ((reference = mReferenceQueue.poll()) != null) {
            try {
                ((SecureStringReference) reference).cleanupSecureStringData();
            } catch (ClassCastException ex) {
                // A reference of another type is logged and skipped, so the rest of the queue
                // still drains.
                MdaSdkLogger.x("SecureStringsManager.freeUpSecureStrings() - reference is not SecureStringReference", ex);
            }
        }
    }

    public static SecureStringsManager getInstance() {
        return Singleton.sInstance;
    }

    public void freeUpSecureStrings() {
        if (mIsReferenceQueueCleaningScheduled) {
            return;
        }
        mIsReferenceQueueCleaningScheduled = true;

        MdaSdkCore.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    doFreeUpSecureStrings();
                } catch (Exception ex) {
                    MdaSdkLogger.x("Caught Exception doing SecureString data clearing", ex);
                }

                // The flag is reset after the drain, even when the drain threw, so the next call
                // can schedule again.
                mIsReferenceQueueCleaningScheduled = false;
            }
        }, SECURE_STRINGS_CLEANING_DELAY_MS);
    }

    public ReferenceQueue<SecureString> getCharArrayReferenceQueue() {
        return mReferenceQueue;
    }
}
