package com.bignerdranch.android.view.util;

/**
 * Temporary log class to stub out logging.
 */
public class Log {

    /**
     * Discards both arguments and always returns -1; nothing is logged.
     */
    public static int d(String str1, String str2) {
        return -1;
    }
}
