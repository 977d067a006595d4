/*
 * Every logging method ignores its tag, message and throwable and returns -1, so calls through
 * this class produce no output.
 */
package com.melvivik.android.etext.util;

public class Log {
    public static int d (String tag, String msg) { return -1;}
    public static int d (String tag, String msg, Throwable tr) { return -1;}
    public static int e (String tag, String msg) { return -1;}
    public static int e (String tag, String msg, Throwable tr) { return -1;}
    public static int i (String tag, String msg) { return -1;}
    public static int v (String tag, String msg) { return -1;}
    public static int w (String tag, String msg) { return -1;}
    public static int wtf (String tag, String msg) { return -1;}
    public static int wtf (String tag, String msg, Throwable tr) { return -1;}
}
