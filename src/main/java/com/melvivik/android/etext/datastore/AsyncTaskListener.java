package com.melvivik.android.etext.datastore;

/**
 * Both callbacks do nothing here; a subclass overrides the ones it uses.
 */
public class AsyncTaskListener {
	
	public void taskStarted() { };
	
	public void taskCompleted() { };
	
}
