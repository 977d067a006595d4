// Stand-in for the Google Analytics library, which isn't available here.
package com.google.android.gms.analytics;

import java.util.Collection;

import android.content.Context;

public class StandardExceptionParser {

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable t) {
        return "{" + threadName + "} " + t;
    }
}
