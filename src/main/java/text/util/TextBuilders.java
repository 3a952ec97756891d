/*
 * Static helpers that join strings, numbers and objects into a new String, StringBuilder or
 * StringBuffer. Some instead append to a builder the caller passes in and return its whole
 * contents. Two of them also log the result, and two do plain integer arithmetic. There is no
 * shared state, and nothing needs to be called in any order.
 */
package text.util;

import android.util.Log;

import androidx.fragment.app.Fragment;

import java.io.File;

import org.apache.sanselan.util.Debug;
import org.xmlpull.v1.XmlPullParser;

/**
 * Shared helpers for building strings.
 */
public class TextBuilders {
    public static String concat2(String a, String b) {
        // A null argument is written as "null"; for example, concat2(null, "x") gives "nullx".
        return a + b;
    }

    public static String concat3(String a, String b, String c) {
        return a + b + c;
    }

    /**
     * Appends to the caller's builder, so the returned string also holds whatever sb held before,
     * and sb stays changed afterward.
     */
    public static String appendAndBuild(StringBuilder sb, String append, String finalSuffix) {
        sb.append(append);
        sb.append(finalSuffix);
        return sb.toString();
    }

    public static String appendPositionDescription(XmlPullParser parser, StringBuilder sb, String suffix) {
        sb.append(parser.getPositionDescription());
        sb.append(suffix);
        return sb.toString();
    }

    /**
     * The int is written in decimal; for example, (42, "px") gives "42px".
     */
    public static StringBuffer formatStringBuffer(int decimal, String then) {
        return new StringBuffer().append(decimal).append(then);
    }

    public static StringBuffer newStringBuffer(String str) {
        return new StringBuffer().append(str);
    }

    public static StringBuffer concatStringBuffer(String a, String b) {
        return new StringBuffer().append(a).append(b);
    }

    public static StringBuilder newStringBuilder(String str) {
        return new StringBuilder().append(str);
    }

    public static StringBuilder formatStringBuilder(String a, int decimal, String afterDecimal) {
        return new StringBuilder().append(a).append(decimal).append(afterDecimal);
    }

    public static StringBuilder concatStringBuilder(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }

    public static StringBuilder concatStringBuilder3(String a, String b, String c) {
        return new StringBuilder().append(a).append(b).append(c);
    }

    public static void logHexValue(int val, StringBuffer sb, String then, String logPrefix) {
        // Negative values print in two's-complement form: -1 gives "ffffffff", while 255 gives
        // "ff".
        sb.append(Integer.toHexString(val));
        sb.append(then);
        Debug.debug(logPrefix, sb.toString());
    }

    public static void logFragment(StringBuilder sb, Fragment f, String logPrefix) {
        // The fragment is written through its toString, or as "null" when f is null, and the
        // logged text includes sb's earlier contents.
        sb.append(f);
        Log.d(logPrefix, sb.toString());
    }

    public static void appendWithSeparator(StringBuilder sb, String a, char separator, String b) {
        sb.append(a);
        sb.append(separator);
        sb.append(b);
    }

    public static String appendClassName(Class c, StringBuilder sb, String suffixText) {
        sb.append(c.getName());
        sb.append(suffixText);
        return sb.toString();
    }

    public static String concatInt(String a, int num) {
        return a + num;
    }

    public static String concatWithInt(String a, int num, String b) {
        return a + num + b;
    }

    public static String concatWithIntPair(String a, int num1, String b, int num2) {
        return a + num1 + b + num2;
    }

    public static String concatLong(String a, long num) {
        return a + num;
    }

    public static String concatFragment(String a, Fragment f, String b) {
        return a + f + b;
    }

    public static String concatFile(String a, File f, String b) {
        return a + f + b;
    }

    public static int rotateLeftSum(int a, int b, int c, int i) {
        // The sum wraps on overflow, and only the low five bits of i count. For example, (1, 0, 0,
        // 33) rotates by 1 and gives 2.
        return Integer.rotateLeft(a + b + c, i);
    }

    public static int affineSum(int a, int b, int MULTIPLIER, int c) {
        // For example, (2, 3, 4, 1) gives (2+3)*4+1 = 21. On overflow the result wraps without any
        // error.
        return (a + b) * MULTIPLIER + c;
    }
}
