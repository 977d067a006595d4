/*
 * Shows and hides a single indeterminate progress dialog fragment, found by the "progressDialog"
 * tag in the given fragment manager. showDialog adds it only when no fragment with that tag
 * exists, and hideDialog removes it only when it is found and added. A static flag makes a call
 * that arrives while another showDialog is running return without doing anything.
 */
package com.melvivik.android.etext.view;

import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.IndeterminateProgressDialogFragment;
import com.melvivik.android.etext.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A helper class to handle dialogs
 */
public class DialogHelper {

	public static final String TAG = "DialogHelper";

	/**
	 * Set for the duration of showDialog; a call that sees it true returns without adding a
	 * dialog.
	 */
	private static final AtomicBoolean processing = new AtomicBoolean(false);

	/**
	 * Shows the progress dialog
	 * 
	 */
	public static void showDialog(FragmentManager fragmentManager) {
		Log.d(TAG, "DialogHelper.showDialog");
		if (fragmentManager != null && !processing.get()) {
			processing.set(true);

			IndeterminateProgressDialogFragment newFragment = 
					(IndeterminateProgressDialogFragment)fragmentManager.findFragmentByTag("progressDialog");
			if (newFragment == null) {
				newFragment = IndeterminateProgressDialogFragment.newInstance(R.string.loading);
				FragmentTransaction mFragTransaction = fragmentManager.beginTransaction();
				mFragTransaction.add(newFragment, "progressDialog");
				// commitAllowingStateLoss commits even after the activity has saved its state, at
				// the cost of the add being lost if that state is restored.
				mFragTransaction.commitAllowingStateLoss();
				try {
					// Runs the add now, so later lookups by tag find the dialog. A manager that is
					// already executing transactions (a fragment's onResume) runs it right after.
					fragmentManager.executePendingTransactions();
				} catch (IllegalStateException e) {
					Log.d(TAG, "add left pending: " + e.getMessage());
				}
			}
			// Cleared whether or not a dialog was added.
			processing.set(false);
		}
	}

	/**
	 * Hides the progress dialog
	 * 
	 */
	public static void hideDialog(FragmentManager fragmentManager) {
		if (fragmentManager == null) {
			return;
		}

		IndeterminateProgressDialogFragment newFragment = (IndeterminateProgressDialogFragment) fragmentManager
				.findFragmentByTag("progressDialog");

		// Not found, or not attached yet, means there is nothing to remove.
		if (newFragment == null || !newFragment.isAdded()) {
			return;
		}

		FragmentTransaction mFragTransaction = fragmentManager
				.beginTransaction();
		try {
			mFragTransaction.remove(newFragment);
			mFragTransaction.commitAllowingStateLoss();
		} catch (IllegalStateException e) {
			Log.e(TAG, "Exception during background processing", e);
		}
	}

}
