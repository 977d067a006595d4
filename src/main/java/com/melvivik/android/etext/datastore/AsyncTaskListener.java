package com.melvivik.android.etext.datastore;

/**
 * Both callbacks throw NullPointerException here, so a subclass must override each one it uses.
 */
public class AsyncTaskListener {
	
	public void taskStarted() { throw null; };
	
	public void taskCompleted() { throw null; };
	
}
