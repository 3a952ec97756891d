/*
 * Holds text in a char array instead of a String, so the characters can be handed to
 * SecureStringUtils.cleanup when no longer needed. Every constructor pairs its array with a
 * SecureStringReference registered on SecureStringsManager's queue, so the array can also be
 * cleaned after this object is collected. eraseData and finalize clean it directly. concat,
 * subSequence and createBase64Encoded pass their temporary buffers to cleanup once the data is
 * copied. toString returns a fixed mask instead of the content, and the class also supports
 * Android parceling.
 */
package com.zenvovo.imda.sdk.utils.secure;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.Arrays;

public final class SecureString implements CharSequence, Parcelable {
    /**
     * eraseData installs this shared zero-length array; since it has no elements, it cannot carry
     * data between instances.
     */
    public static final char[] EMPTY_CHAR_ARRAY = new char[]{};

    public static final Parcelable.Creator<SecureString> CREATOR = new Parcelable.Creator<SecureString>() {
        @Override
        public SecureString createFromParcel(Parcel in) {
            return new SecureString(in);
        }

        @Override
        public SecureString[] newArray(int size) {
            return new SecureString[size];
        }
    };

    public char[] mCharString;
    public SecureStringReference mThisPhantomRef;

    /**
     * The array must be assigned before the reference is built, because SecureStringReference
     * captures it through internalGetCharString in its constructor. In the other order, the
     * reference would capture the previous array or null.
     */
    private void allocateCharArray(int size) {
        mCharString = new char[size];
        mThisPhantomRef = new SecureStringReference(this);
    }

    public SecureString() {
        allocateCharArray(0);
    }

    private SecureString(Parcel in) {
        readFromParcel(in);
    }

    public SecureString(int size) {
        if (size < 0) {
            throw new IllegalArgumentException("Negative length parameter for SecureString object creation");
        }
        allocateCharArray(size);
    }

    public SecureString(CharSequence charSequence) {
        if (charSequence == null) {
            allocateCharArray(0);
        } else {
            allocateCharArray(charSequence.length());

            for (int i = 0; i < charSequence.length(); ++i) {
                mCharString[i] = charSequence.charAt(i);
            }
        }
    }

    public SecureString(byte[] utf8ByteString) {
        // This follows the same ordering as allocateCharArray: the decoded array is stored before
        // the reference captures it.
        mCharString = toCharArray(utf8ByteString);
        mThisPhantomRef = new SecureStringReference(this);
    }

    public SecureString(char[] charSequence) {
        allocateCharArray(charSequence.length);

        for (int i = 0; i < charSequence.length; ++i) {
            mCharString[i] = charSequence[i];
        }
    }

    public static SecureString concat(CharSequence... strings) {
        // Lengths are summed first so one buffer can be sized, and a null element throws
        // NullPointerException here. For ("ab", "c"), size is 3 and result is abc.
        int size = 0;
        for (CharSequence str : strings) {
            size += str.length();
        }

        char[] result = new char[size];
        int position = 0;
        for (CharSequence str : strings) {
            for (int i = 0; i < str.length(); ++i) {
                result[position++] = str.charAt(i);
            }
        }

        SecureString secureString = new SecureString(result);
        SecureStringUtils.cleanup(result);
        return secureString;
    }

    public static SecureString createBase64Encoded(PublicKey key) {
        byte[] encodedData = key.getEncoded();
        // NO_WRAP keeps the output on one line, and since Base64 output is ASCII, the byte
        // constructor's US-ASCII decoding keeps every character.
        byte[] base64byteArray = Base64.encode(encodedData, Base64.NO_WRAP);

        SecureString base64 = new SecureString(base64byteArray);
        SecureStringUtils.cleanup(encodedData);
        SecureStringUtils.cleanup(base64byteArray);
        return base64;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private void readFromParcel(Parcel in) {
        // The length written first by writeToParcel is read here to size the array before
        // readCharArray fills it, so the read order must match the write order.
        int length = in.readInt();
        allocateCharArray(length);
        in.readCharArray(mCharString);
    }

    public static char[] toCharArray(byte[] byteArray) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(byteArray);
        // US-ASCII decoding gives one char per byte, and bytes above 127 decode to the replacement
        // character.
        CharBuffer charBuffer = StandardCharsets.US_ASCII.decode(byteBuffer);
        return charBuffer.array();
    }

    @Override
    public char charAt(int index) {
        if (0 <= index && index < this.length()) {
            return mCharString[index];
        }
        throw new IllegalArgumentException();
    }

    public byte[] cloneAsByteArray() {
        CharBuffer charBuffer = CharBuffer.wrap(mCharString);
        ByteBuffer encodedBuffer = StandardCharsets.US_ASCII.encode(charBuffer);
        // The encoder's backing array can be longer than the encoded bytes, so only position to
        // limit is copied; the whole backing array is then passed to cleanup.
        byte[] byteArray = Arrays.copyOfRange(encodedBuffer.array(), encodedBuffer.position(), encodedBuffer.limit());
        SecureStringUtils.cleanup(encodedBuffer.array());
        return byteArray;
    }

    public char[] cloneAsCharArray() {
        return mCharString.clone();
    }

    @Override
    public boolean equals(Object other) {
        // This requires the exact SecureString class, so a String with the same characters is not
        // equal. equalsIgnoreCase accepts any CharSequence but also ignores case.
        if (other == null || SecureString.class != other.getClass()) {
            return false;
        }

        SecureString otherSecureString = (SecureString) other;

        if (mCharString.length != otherSecureString.mCharString.length) {
            return false;
        }

        for (int i = 0; i < mCharString.length; i++) {
            if (mCharString[i] != otherSecureString.mCharString[i]) {
                return false;
            }
        }

        return true;
    }

    public boolean equalsIgnoreCase(Object other) {
        if (!(other instanceof CharSequence)) {
            return false;
        }

        CharSequence otherCharSequence = (CharSequence) other;

        if (this.length() != otherCharSequence.length()) {
            return false;
        }

        for (int i = 0; i < this.length(); ++i) {
            // Each pair is compared after Character.toLowerCase, so Ab matches aB.
            if (Character.toLowerCase(this.charAt(i)) != Character.toLowerCase(otherCharSequence.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    public void eraseData() {
        // Clearing the reference here means finalize will not clean the array a second time.
        if (mThisPhantomRef != null) {
            mThisPhantomRef.cleanupSecureStringData();
            mThisPhantomRef = null;
        }
        mCharString = EMPTY_CHAR_ARRAY;
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        // This covers objects that were never passed to eraseData; for those that were, the
        // reference field is already null.
        if (mThisPhantomRef != null) {
            mThisPhantomRef.cleanupSecureStringData();
        }
    }

    @Override
    public int hashCode() {
        int hash = 1;

        for (char i : mCharString) {
            // Each step computes hash = hash * 18 + c with int wraparound, and it depends only on
            // the chars in order, matching equals. For a (97), this gives 1 * 18 + 97 = 115.
            hash += hash * 17 + i;
        }

        return hash;
    }

    public char[] internalGetCharString() {
        return mCharString;
    }

    public boolean isEmpty() {
        return mCharString.length == 0;
    }

    @Override
    public int length() {
        return mCharString.length;
    }

    public String toInsecureString() {
        // The String copy is not tracked by any SecureStringReference, so it stays outside the
        // cleanup path.
        return new String(mCharString);
    }

    public SecureString toLowerCase() {
        SecureString result = new SecureString(this.length());

        for (int i = 0; i < this.length(); ++i) {
            result.mCharString[i] = Character.toLowerCase(mCharString[i]);
        }

        return result;
    }

    public SecureString toUpperCase() {
        SecureString result = new SecureString(this.length());

        for (int i = 0; i < this.length(); ++i) {
            result.mCharString[i] = Character.toUpperCase(mCharString[i]);
        }

        return result;
    }

    public SecureString trim() {
        if (mCharString.length == 0) {
            return this;
        }

        // Fast path: with no space at either end, this same instance is returned rather than a
        // copy.
        if (!Character.isSpaceChar(mCharString[0]) && !Character.isSpaceChar(mCharString[mCharString.length - 1])) {
            return this;
        }

        int start = 0;

        // Character.isSpaceChar matches Unicode space separators, so tabs and newlines are not
        // trimmed.
        while (start < mCharString.length && Character.isSpaceChar(mCharString[start])) {
            start++;
        }

        if (start == mCharString.length) {
            return new SecureString();
        } else {
            int end;
            // Walk back past trailing spaces
            for (end = mCharString.length - 1; end >= 0 && Character.isSpaceChar(mCharString[end]); end--) {

            }

            // Here end is inclusive: for " ab ", start is 1 and end is 2, giving ab. The backward
            // loop always stops at or after start, because the char at start is not a space.
            return subSequence(start, end);
        }
    }

    // Both bounds are inclusive
    @Override
    public SecureString subSequence(int start, int end) {
        boolean startIsInvalid = start < 0 || start >= this.length();
        boolean endIsInvalid = end < 0 || end >= this.length();

        // Both bounds must lie inside the string and start cannot exceed end, so every result has
        // at least one char and any call on an empty string throws.
        if (startIsInvalid || endIsInvalid || start > end) {
            throw new IllegalArgumentException();
        }

        char[] subString = new char[end - start + 1];

        int j = 0;
        for (int i = start; i <= end; ++i, ++j) {
            subString[j] = mCharString[i];
        }

        SecureString secureString = new SecureString(subString);
        // The constructor copied subString, so the temporary array can be cleaned before
        // returning.
        SecureStringUtils.cleanup(subString);
        return secureString;
    }

    @Override
    public String toString() {
        return "*SecureString*";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mCharString.length);
        dest.writeCharArray(mCharString);
    }
}
