// Stand-in for the Google Analytics library, which isn't available here.
package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Sends nothing: hits are dropped.
 */
public class Tracker {

    public void send(Map<String, String> hit) {
    }
}
