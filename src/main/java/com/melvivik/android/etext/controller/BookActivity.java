/*
 * Hosts the book reader. onCreate sends a "Book clicked" analytics event with the BOOK_TITLE
 * extra, then attaches a retained BookFragment under the tag "BookFragment" unless one is already
 * attached. Touches are forwarded to that fragment, and Back clears the saved launch URI before
 * the normal handling.
 */
package com.melvivik.android.etext.controller;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.analytics.GAManager;
import com.melvivik.android.etext.util.Log;

public class BookActivity extends Activity {

	private BookFragment fragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("Reader BookActivity", "BookActivity oncreate called");
		// The overlay action bar feature has to be requested before setContentView.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.book_container);

		// Analytics singleton repository
		GAManager.sendEvent("Book", "Book clicked", getIntent().getStringExtra("BOOK_TITLE"));
		
		FragmentManager fm = getFragmentManager();
		// After a configuration change, the retained fragment is found by its tag, so a second one
		// is not added.
		fragment = (BookFragment) fm.findFragmentByTag("BookFragment");

		if (fragment == null) {
			// Add the fragment to the 'book_fragment' container
			FragmentTransaction ft = fm.beginTransaction();
			fragment = new BookFragment();
			fragment.setRetainInstance(true);
			ft.add(R.id.book_fragment, fragment, "BookFragment");
			ft.commit();
		}

	}

	@Override
	public void onBackPressed() {

		((PearsonApplication) getApplication()).getDataStore().saveLaunchURI(null);
		super.onBackPressed();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.d("Reader BookActivity", "BookActivity onTouchEvent ");
		// Both branches of onCreate assign fragment, so it is set by the time touches arrive.
		return fragment.onTouchEvent(event);
	}
	
	
}
