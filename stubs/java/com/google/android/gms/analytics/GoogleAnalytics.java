// Stand-in for the Google Analytics library, which isn't available here.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The tracking id is ignored here, while the library's tracker sends its hits under it.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    public void setLocalDispatchPeriod(int seconds) {
    }
}
