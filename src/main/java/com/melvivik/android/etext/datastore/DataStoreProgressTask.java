package com.melvivik.android.etext.datastore;

import android.os.AsyncTask;

/*
 * Helper class for displaying running tasks to the user
 */
public abstract class DataStoreProgressTask extends AsyncTask<Void, Integer, Boolean> implements DataStore.ProgressListener,DataStore.RunningTaskChecker {
	
	/**
	 * Safe to call from doInBackground. publishProgress hands each value to onProgressUpdate on
	 * the UI thread.
	 */
	public boolean onProgress(int progress) {
		this.publishProgress(progress);
        // false tells the caller to stop once cancel() was called
        return !isCancelled();
    }
	
	@Override  
	protected void onCancelled(Boolean result) {
		
		boolean isSuccess= result == null ? false : result.booleanValue() ;
		
		deliverResult(isSuccess);;
		
		super.onCancelled(result);
	}
	
	@Override
	  public boolean IsTaskCancelled() {
		 return this.isCancelled();
		}	 
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		 
		// Unlike onCancelled, a null result is passed through unchanged.
		deliverResult(result);
	
	}
	
	protected abstract void deliverResult(Boolean result);
}
