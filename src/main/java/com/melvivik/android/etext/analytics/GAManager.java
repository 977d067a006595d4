package com.melvivik.android.etext.analytics;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders$EventBuilder;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

public class GAManager {

	/**
	 * Both fields are static and set only by initilize.
	 */
	private static GoogleAnalytics analytics;
	private static Tracker mTracker;

	
	 /**
     * Initializes the analytics, must be called in the Application.
     * 
     * @param app
     */
    public static void initilize(Application app, String code) {
    	// Must run before sendEvent; until then events are silently dropped.
    	analytics = GoogleAnalytics.getInstance(app);
    	mTracker = analytics.newTracker(code);
    	
    	// To send GA analytics events on an app-initiated interval, call setLocalDispatchPeriod().
    	analytics.setLocalDispatchPeriod(5);
    	
    	// GA exception tracking code
    	ExceptionReporter myHandler = new ExceptionReporter(mTracker, Thread.getDefaultUncaughtExceptionHandler(), app.getApplicationContext());
    	// Crash descriptions are the thread name in braces followed by the full stack trace.
    	myHandler.setExceptionParser(new StandardExceptionParser(app.getApplicationContext(), null)
    	  { @Override
    	  public String getDescription(String thread, Throwable t) {
    	    return "{" + thread + "} " + Log.getStackTraceString(t);
    	  }
    	  } );
    	// The reporter was built around the previous default handler, so uncaught exceptions still
    	// reach it after reporting. Each call wraps the current default again.
    	Thread.setDefaultUncaughtExceptionHandler(myHandler);

    }

    /**
     * Does nothing if initilize has not run.
     */
    public static void sendEvent(String category, String action, String label) {
        // The tracker is null until initilize has been called
    	if (mTracker != null) {
    		HitBuilders$EventBuilder eventBuilder = new HitBuilders$EventBuilder();
    		eventBuilder.setCategory(category);
    		eventBuilder.setAction(action);
    		eventBuilder.setLabel(label);
    		mTracker.send(eventBuilder.build());
    	}
    }
}
