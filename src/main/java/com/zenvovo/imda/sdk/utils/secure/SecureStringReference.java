/*
 * Phantom reference that keeps its own pointer to a SecureString's char array, because a phantom
 * reference cannot return its referent. It registers on SecureStringsManager's queue so the array
 * can be cleaned once the SecureString is collected.
 */
package com.zenvovo.imda.sdk.utils.secure;

import java.lang.ref.PhantomReference;
import java.util.HashSet;
import java.util.Set;

public class SecureStringReference extends PhantomReference<SecureString> {
    public char[] mACharArray;

    /**
     * This set holds every live reference strongly, because an unreachable phantom reference would
     * never be enqueued.
     */
    public static Set<SecureStringReference> sAllSecureStringsSet = new HashSet<>();

    public SecureStringReference(SecureString referent) {
        super(referent, SecureStringsManager.getInstance().getCharArrayReferenceQueue());
        mACharArray = referent.internalGetCharString();
        sAllSecureStringsSet.add(this);
    }

    public void cleanupSecureStringData() {
        sAllSecureStringsSet.remove(this);
        SecureStringUtils.cleanup(mACharArray);
        mACharArray = null;
    }
}
