/*
 * A base activity for dialog-style screens that finishes when a touch ends outside its window's
 * decor view, and keeps its AsyncTasks in a Stash that the subclass supplies. onDestroy cancels
 * those tasks, with interruption, only when the activity is finishing, not when it is destroyed to
 * be recreated.
 */
package com.melvivik.android.etext.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;

import com.melvivik.android.etext.util.Log;

import java.util.ArrayList;
import java.util.List;

import roboguice.activity.RoboActivity;

public abstract class TouchOutsideDismissableDialog extends RoboActivity {
	public static class Stash {
		private List<AsyncTask<?, ?, ?>> pendingTasks = new ArrayList<AsyncTask<?, ?, ?>>();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public abstract TouchOutsideDismissableDialog.Stash getStash();

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the release of a touch is checked; the event still goes to the superclass whether
		// or not finish was called.
		if( event.getAction() == MotionEvent.ACTION_UP ){
			int[] screenPos = new int[] { getWindow().getAttributes().x, getWindow().getAttributes().y };
			getWindow().getDecorView().getLocationOnScreen(screenPos);
			if( !isPointInsideView(	screenPos[0],
										screenPos[1],
										getWindow().getDecorView().getWidth(),
										getWindow().getDecorView().getHeight(),
										(int)event.getX(), (int)event.getY()) ){
				finish();
			}
		}
		
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if( isFinishing() )
			cancelPendingTasks();
	}
	
	public void addPendingTask(AsyncTask<?, ?, ?> task) {
		// getStash must return non-null here, or the add throws a NullPointerException.
		getStash().pendingTasks.add(task);
	}
	
	public void cancelPendingTasks() {
		Log.d("Pearson TouchOutsideDismissableDialog", "Looking for any pending tasks that ought to be canceled...");
		TouchOutsideDismissableDialog.Stash s = getStash();
		if (s != null) {
			for(AsyncTask<?, ?, ?> task : getStash().pendingTasks) {
				// Null entries and tasks that have already finished are skipped; cancelled tasks
				// stay in the list.
				if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
					Log.d("Pearson TouchOutsideDismissableDialog", "Canceling an AsyncTask before dismissing a dialog");
					task.cancel(true);
				}
			}
		}
	}
	
	/**
	 * Edges count as inside: with a width of 300, x values from 0 to 300 pass and 301 fails.
	 */
	private boolean isPointInsideView(
			int viewX,
			int viewY, 
			int viewWidth,
			int viewHeight,
			int pointX,
			int pointY) {
		// point is inside view bounds; the touch point is relative to the window
		if(( pointX >= 0 && pointX <= viewWidth) &&
		   ( pointY >= 0 && pointY <= viewHeight)) {
			return true;
		}
		return false;		
	}
}
