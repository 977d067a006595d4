/*
 * Shows the user's books in a grid filled by a cursor loader from the data store, and reacts to
 * network changes, logins and logouts. Lifecycle callbacks decide whether to start, restart or
 * skip the loader. onLoadFinished swaps the cursor into the adapter, updates the go-online and
 * hide-expired buttons, and posts dialogs listing removed, republished or new titles, holding them
 * in resumeDialogs while paused. A view binder tags each cell's buttons with the row's data; the
 * click listener turns that data into extras for the book or more-info screens, and thumbnail
 * downloads come back through onImageReceived. A progress dialog is shown before loads and logins
 * and hidden when they finish or when a timeout runs out.
 */
package com.melvivik.android.etext.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.LoaderManager.LoaderCallbacks;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.TextView;
import android.widget.Toast;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.datastore.BookshelfLoader;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.datastore.DataStoreBook;
import com.melvivik.android.etext.datastore.SimpleImageDownloader;
import com.melvivik.android.etext.datastore.SimpleImageDownloader.ImageReceiver;
import com.melvivik.android.etext.datastore.SimpleImageDownloader.ImageRequest;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.DialogHelper;
import com.melvivik.android.etext.model.UserInfo;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.melvivik.android.etext.webservice.PearsonWebService.LogoutResult;
import com.melvivik.android.etext.webservice.callbacks.BookMoreInfoCallback;
import com.melvivik.android.etext.webservice.callbacks.LoginProcessCallback;
import com.melvivik.android.etext.webservice.callbacks.LogoutUserCallback;

import java.util.List;
import java.util.Stack;

/**
 * 
 * The fragment used to show the user's bookshelf.
 *
 */
public class BookshelfFragment extends Fragment implements LoaderCallbacks<Cursor>, ImageReceiver {

	private static final String TAG = "BookshelfFragment";
	public static final String FRAGMENT_TAG = BookshelfFragment.class.getSimpleName();
	/**
	 * Request code for the more-info screen; when it returns data, onActivityResult opens the book
	 * screen with those extras.
	 */
	private static final int ACTIVITY_LAUNCH_CODE = 0;
	/**
	 * Request code for a book opened directly by tryInterstitialLaunch; a result flagged
	 * "interstitiallaunch" reloads the shelf.
	 */
	private static final int ACTIVITY_BOOKSHELF_LAUNCH_CODE = 1;
	/**
	 * One id shared by initLoader, restartLoader and destroyLoader, so all three act on the same
	 * loader.
	 */
	private static final int LOADER_ID = 1;

	/**
	 * Created once in onCreate with no cursor. Because the instance is retained, it outlives each
	 * view and is attached to every new grid.
	 */
	private SimpleCursorAdapter adapter;
	private GridView bookGridView;
	/**
	 * Created in onCreate on the main thread and used to post UI work out of onLoadFinished.
	 */
	private Handler handler;
	/**
	 * True from the moment a load is requested (startLoader or onCreateLoader) until
	 * onLoadFinished or onDestroyView. It blocks a second startLoader and tells onActivityCreated
	 * and onResume whether a load is still pending.
	 */
	private boolean loaderStarted;
	protected DataStore mDataStore;
	/**
	 * Copy of one cursor row, set as the tag on a cell's more-info and image views. The click
	 * listener and the image callback read the book from it without touching the cursor.
	 */
	static class ButtonTag {
		long bookId;
		int bookEditionId;
		int userBookId;
		int lastAccessedCourseId;
		String authors;
		String bookTitle;
		String bookEdition;
		int subscriptionStatus;
		String subscriptionUrl;
		String bookServerUrl;
		boolean isDownloadable;
		int statusid;
		String expirationdate;
		boolean isAssetDownloadable;
	}
	private Button goOnlineButton;
	/**
	 * Toolbar menu item whose title shows the greeting; null until onCreateOptionsMenu runs.
	 */
	private MenuItem greetingTextView;
	private Button hideExpiredButton;
	/**
	 * Sent to the loader as the "showExpiredBooks" argument; set to true in onCreate and flipped
	 * by the hide/show button.
	 */
	private boolean showExpiredBooks;
	private PearsonApplication application;
	/**
	 * Dialogs made while paused wait here until the next onResume. As a stack, they come out in
	 * reverse order of arrival.
	 */
	private Stack<AlertDialogFragment> resumeDialogs = new Stack<AlertDialogFragment>();
	/**
	 * Set in onPause, cleared by onResume, onDestroyView or setupOfflineUI. While true, dialogs
	 * are deferred, and several paths skip one login attempt or loader restart to use up the flag.
	 */
	private boolean paused = false;
	/**
	 * Whether the data store was online at onPause; onResume compares it with the current state to
	 * decide on a reload.
	 */
	private boolean isPreviousStatusOnline = false;
	/**
	 * Set when the go-online button starts a login, so that a failed login shows the
	 * could-not-connect alert instead of quietly staying offline.
	 */
	private boolean fromGoOnlineButton = false;

	/**
	 * Runs the delayed hide of the progress dialog. Its callbacks are cleared before each new load
	 * and in onDestroyView.
	 */
	Handler timeoutHandler = new Handler();
	private int bookShelfTimeout = 90000;//This value gives 1 minutes 30 seconds

	/**
	 * Registered in onStart and unregistered in onStop, so connectivity changes are handled only
	 * while the fragment is started.
	 */
	private ConnectivityBroadcastReceiver connectivityBroadcastReceiver = new BookshelfConnectivityReceiver();

	/**
	 * Same rule as the signout case in onOptionsItemSelected: when application.isEcollege() is
	 * true a confirmation dialog comes first, otherwise logout starts at once.
	 */
	private View.OnClickListener signOutButtonClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(application.isEcollege()) {
				showEcollegeWarning();
			} else {
				logoutUser();
			}
		}
	};

	/**
	 * Carries the prepared more-info intent through the asynchronous book-info fetch. The intent
	 * is launched only if a book came back and the fragment is still attached.
	 */
	private class BookshelfBookMoreInfoCallback extends BookMoreInfoCallback {

		private Intent intent;

		public BookshelfBookMoreInfoCallback(Intent intent) {
			this.intent = intent;
		}

		@Override
		public void bookInfoFetchCompleted(UserBook userBook) {

			if (intent != null && userBook != null && isAdded()) {
				// Replaces the edition id taken from the cell with the one from the freshly
				// fetched book.
				intent.putExtra("bookeditionid", userBook.getBook().getBookEditionId());
				startActivityForResult(intent, ACTIVITY_LAUNCH_CODE);
			}
		}
	}

	/**
	 * Turns connectivity changes into UI updates. Sticky broadcasts delivered at registration are
	 * ignored, so only changes that happen after onStart take effect.
	 */
	private class BookshelfConnectivityReceiver extends ConnectivityBroadcastReceiver {

		@Override
		protected void onNetworkDisconnected() {
			// App has been put in offline mode.
			if (!isInitialStickyBroadcast()) {
				Log.d(TAG, "Lost network connectivity.");

				setupOfflineUI(true,true);

			}
		}

		@Override
		protected void onNetworkConnected() {
			// App has exited offline mode.
			if (!isInitialStickyBroadcast()) {
				Log.d(TAG, "Regained network connectivity.");
				// Without an online session, this either forces the full login screen in the
				// flagged mode or retries the stored-credential login; with a session it only
				// refreshes the online UI.
				if (!application.isUserLoggedInOnline()) {

					SharedPreferences preferences = application.getSharedPreferences("POWERSCHOOLPREFERENCES", 0);
					String appType = preferences.getString("APPTYPE", "");

					// The forced re-login needs all three application flags plus an APPTYPE
					// preference equal, ignoring case, to the expected value. The empty default
					// never matches, so with no stored type the stored-credential login runs
					// instead.
					if(application.isRumba() && application.isPowerSchoolMode()  && application.isPowerRumba()
							&& appType!=null && appType.equalsIgnoreCase("PowerSchool") )
					{
						Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
						// NEW_TASK together with CLEAR_TASK discards the current task, so the
						// bookshelf is not left behind the login screen.
						loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						Toast.makeText(getActivity(), R.string.you_need_login_again_online, Toast.LENGTH_LONG).show();
						startActivity(loginIntent);
					}
					else{
						doOnlineLogin();
					}
				}

				else {

					// isToast is true, so this shows the online toast and, since the user is
					// logged in online, also restarts the loader unless a pause flag is used up.
					setupOfflineUI(false, true);

				}
			}
		}

	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) { 
	    super.onConfigurationChanged(newConfig); 
	    
	    // The column count comes from a resource that can differ by configuration, so it is read
	    // again whenever the activity handles the change itself.
	    final int numColumns = getResources().getInteger(R.integer.bookshelf_gridview_numColumns);
	    if (bookGridView != null) {
	    	bookGridView.setNumColumns(numColumns); 
	    }
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// application and mDataStore are set here, before onCreate, and nearly every other method
		// reads them.
		application = (PearsonApplication) activity.getApplication();
		mDataStore = application.getDataStore();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Starts with no cursor; onLoadFinished swaps the loader's cursor in.
		adapter = createBookshelfAdapter(null);

		setHasOptionsMenu(true);

		// Turns on the framework's loader debug logging, which is a static, process-wide switch.
		LoaderManager.enableDebugLogging(true);

		showExpiredBooks = true;
		Log.d(TAG, "onCreate::showExpiredBooks = " + showExpiredBooks);

		handler = new Handler();

		// Retaining the instance keeps the adapter, flags and deferred dialogs across
		// configuration changes; only the views are rebuilt.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.bookshelf_fragment, container, false);


		bookGridView = (GridView) root.findViewById(R.id.bookshelf_grid);
		// The retained adapter is attached to the new grid, so rows already loaded appear at once.
		bookGridView.setAdapter(adapter);

		// Set up empty view
		final LinearLayout emptyLayout = (LinearLayout) root.findViewById(R.id.bookshelf_empty_view);
		final Button emptyButton = (Button) root.findViewById(R.id.bookshelf_empty_button);

		emptyButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows the progress dialog, then refreshes the offline UI with a toast. When the
				// user is logged in online and not paused, setupOfflineUI also restarts the
				// loader.
				DialogHelper.showDialog(getFragmentManager());

				setupOfflineUI(mDataStore.isOffline(), true);

			}
		});

		// The grid shows this layout on its own while the adapter has no rows; the load methods
		// hide it while a load is running.
		bookGridView.setEmptyView(emptyLayout);

		// The go-online and hide-expired buttons are shown later depending on
		// the offline state and on whether the bookshelf has expired books.
		goOnlineButton = (Button) root.findViewById(R.id.bookshelf_go_online);
		hideExpiredButton = (Button) root.findViewById(R.id.bookshelf_hide_expired);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// restart loader in onResume
		if (!loaderStarted) {
			// If the launching intent or the data store names a book that can be opened, that book
			// screen starts and the shelf load is skipped.
			boolean interstitialLaunch = tryInterstitialLaunch();
			if(interstitialLaunch)
				return;

			// A retained adapter that already holds a cursor needs no new load after its view is
			// rebuilt.
			if (adapter == null || adapter.getCursor() == null) {
				startLoader();
			}
		}
	}

	@Override
	public void onDestroyView() {
		Log.d(TAG, "onDestroyView. Destroying loader (" + loaderStarted + ")");

		// Reset because the loader is destroyed below, so the next onActivityCreated can start a
		// fresh load.
		loaderStarted = false;
		paused = false;

		// Hiding the dialog is skipped while the activity is finishing.
		if(!getActivity().isFinishing())
			DialogHelper.hideDialog(this.getFragmentManager());

		getLoaderManager().destroyLoader(LOADER_ID);
		// Drops any pending timeout so it cannot fire after the view is gone.
		timeoutHandler.removeCallbacksAndMessages(null);

		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Clearing first keeps items from being added twice when the menu is rebuilt.
		menu.clear();

		// Set up a custom view for the sign-out button.
		inflater.inflate(R.menu.bookshelf_toolbar, menu);
		greetingTextView = menu.findItem(R.id.bookshelf_toolbar_greeting);

		MenuItem signOutItem = menu.findItem(R.id.bookshelf_toolbar_signout);
		// The action view replaces the item's default rendering, so taps on this button go to
		// signOutButtonClick, not to onOptionsItemSelected.
		Button customSignOutButton = new Button(getActivity());
		customSignOutButton.setText(R.string.bookshelf_menu_sign_out);
		customSignOutButton.setOnClickListener(signOutButtonClick);
		signOutItem.setActionView(customSignOutButton);

		// Name label may have returned before we get here. Check if we can initialize it.
		launchBookshelf();


	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handles the signout item when it is selected without the custom action view; the rule is
		// the same as in signOutButtonClick.
		if(item.getItemId() == R.id.bookshelf_toolbar_signout) {
			if(application.isEcollege()) {
				showEcollegeWarning();
			} else {
				logoutUser();
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Paired with unregisterReceiver in onStop.
		getActivity().registerReceiver(connectivityBroadcastReceiver, ConnectivityBroadcastReceiver.createConnectivityIntentFilter());

		// Runs only when the data store is online but the user has no online session, the one case
		// where the flagged mode demands a fresh login.
		if (application != null && mDataStore != null && !application.isUserLoggedInOnline() && !mDataStore.isOffline()) {
			SharedPreferences preferences = application.getSharedPreferences("POWERSCHOOLPREFERENCES", 0);


			String appType = preferences.getString("APPTYPE", "");

			if(application.isRumba() && application.isPowerSchoolMode()  && application.isPowerRumba()
					&& appType!=null && appType.equalsIgnoreCase("PowerSchool") )
			{
				Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
				loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				Toast.makeText(getActivity(), R.string.you_need_login_again_online, Toast.LENGTH_LONG).show();
				startActivity(loginIntent);
			}
		}


		// Updates the go-online button to match the current state; a toast appears only when
		// offline.
		offlineCheck();

	}

	@Override
	public void onStop() {
		getActivity().unregisterReceiver(connectivityBroadcastReceiver);
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs first because the offline state may have changed while the other screen was open.
		offlineCheck();

		switch (requestCode) {
		case ACTIVITY_LAUNCH_CODE:
			if (data != null) {
				Intent intent = new Intent(getActivity(), BookActivity.class);
				// All returned extras are copied into the book screen intent.
				intent.putExtras(data.getExtras());

				// set as current book in PearsonApplication
				int userBookId = data.getIntExtra("USER_BOOK_ID", -1);
				// USER_BOOK_ID falls back to -1 when absent. The data store's active book for that
				// id becomes the current book before the book screen starts.
				ActiveBook activeBook = mDataStore.getActiveBook(userBookId);
				application.setCurrentBook(activeBook);

				startActivity(intent);
			}
			break;
		case ACTIVITY_BOOKSHELF_LAUNCH_CODE:
			if (data != null) {
				// The shelf load was skipped when the book opened directly, so a result flagged
				// this way reloads it.
				boolean interstitialLaunch = data.getBooleanExtra("interstitiallaunch", false);
				if(interstitialLaunch){
					restartLoader();
				}
			}

		}
	}

	@Override
	public void onPause() {
		super.onPause();

		paused = true;

		// Recorded so onResume can tell whether the connection state changed while the screen was
		// away.
		if (mDataStore.isOffline()) {
			isPreviousStatusOnline = false;
		}

		else {
			isPreviousStatusOnline = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Shows the dialogs deferred while paused. Popping empties the stack, so each one is shown
		// once.
		while (!resumeDialogs.isEmpty()) {
			resumeDialogs.pop().show(getFragmentManager(), "");
		}

		// Worked cases. Offline after a pause: paused is cleared, and the shelf reloads only if it
		// was online before pausing and nothing is loading. Offline on a first resume: a login
		// attempt is made. Online with an invalid auth hash: a first resume logs in again; after a
		// pause it reloads only if it was offline before. Online with a valid hash: a first resume
		// always reloads; after a pause it reloads only after an offline-to-online change.
		if (mDataStore.isOffline()) {
			if(paused) {
				paused = false;
			} else {
				tryOnlineLogin();
			}
			// Going from online to offline while away needs a reload to show the offline shelf,
			// unless a load is already pending.
			if(isPreviousStatusOnline && !loaderStarted) {
				restartLoader();
			}
		} else {
			if(!mDataStore.isLastAuthHashValid()) {
				Log.i(TAG, "lastAuthHash is no longer valid, reattempting login to fully refresh bookshelf");
				if(paused) {
					paused = false;
					if(!isPreviousStatusOnline) {
						restartLoader();
					}
				} else {
					tryOnlineLogin();
				}
			} else {
				if(paused) {
					paused = false;
					if(!isPreviousStatusOnline) {
						restartLoader();
					}
				} else {
					restartLoader();
				}
			}
		}

		showHideExpiredButton();

		//Check if they are coming from an interstitial launch.
		boolean interstitialLaunch = tryInterstitialLaunch();
		// After a launch, tryInterstitialLaunch replaces the activity intent, so the same book is
		// not reopened on the next resume.
		if(interstitialLaunch)
			return;
	}

	// //////////////////////////////
	// LoaderCallbacks
	// //////////////////////////////

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Marks a load as pending. The data store builds the loader from the id and the
		// showExpiredBooks argument.
		loaderStarted = true;
		return mDataStore.createCursorLoader(id, args);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		// Read as a BookshelfLoader to get the changed title lists and whether its last result was
		// null.
		final BookshelfLoader bookshelfLoader = (BookshelfLoader) loader;

		loaderStarted = false;

		// Posted so the dialog is hidden after this callback returns. The empty view is hidden
		// only when the loader reports a non-null result.
		handler.post(new Runnable() {
			public void run() {
				DialogHelper.hideDialog(getFragmentManager());
				
        		if (bookshelfLoader != null && !bookshelfLoader.isLastResultNull()) {
        			bookGridView.getEmptyView().setVisibility(View.GONE);
        		}
        	}
		});
        
		// When a book opens directly, the cursor is not swapped in and no dialogs are shown.
		boolean interstitialLaunch = tryInterstitialLaunch();
		if(interstitialLaunch)
			return;
		
		showHideExpiredButton();
		if (loader instanceof BookshelfLoader) {
			final List<String> removedTitles = bookshelfLoader.getRemovedBookTitles();
			// swapCursor does not close the old cursor; the loader keeps managing it.
			adapter.swapCursor(data);
			// Nothing to show and no removed books to report
			if(data != null && data.getCount() == 0 && (removedTitles == null || removedTitles.isEmpty())) {
				return;
			}

			// Add a button to return to online mode
			if (mDataStore.isOffline()) {

				// Same go-online behavior as setupOfflineUI: if the attempt cannot start, an alert
				// is shown; if it starts, progress is shown and the attempt is marked for the
				// login callback.
				goOnlineButton.setVisibility(View.VISIBLE);
				goOnlineButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						if(!tryOnlineLogin()){
							AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
							alert.setTitle(R.string.could_not_connect_title);
							alert.setMessage(R.string.could_not_connect_message);
							alert.setPositiveButton(android.R.string.ok, null);
							alert.create().show();

						}else{
							DialogHelper.showDialog(getFragmentManager());
							fromGoOnlineButton = true;

						}

					}
				});


			} else {
				goOnlineButton.setVisibility(View.GONE);
				goOnlineButton.setOnClickListener(null);
			}

			// Each dialog is built on the handler with one title per line and shown after this
			// callback; while paused it waits in resumeDialogs. The separate tags "dialog",
			// "dialog2" and "dialog3" let all three be shown together.
			if (removedTitles != null && !removedTitles.isEmpty()) {
				handler.post(new Runnable() {
					public void run() {
						final AlertDialogFragment dialog = AlertDialogFragment.newInstance(
								getString(R.string.bookshelf_updated_title),
								getString(R.string.bookshelf_removed_message,
										TextUtils.join("\n", removedTitles)));
						if (!paused) {
							dialog.show(getFragmentManager(), "dialog");
						} else {
							resumeDialogs.push(dialog);
						}
					}
				});
			}

			// Books whose content was republished get their own dialog.
			final List<String> republishedTitles = bookshelfLoader.getRepublishedBookTitles();
			if (republishedTitles != null && !republishedTitles.isEmpty()) {
				handler.post(new Runnable() {
					public void run() {
						final AlertDialogFragment dialog = AlertDialogFragment.newInstance(
								getString(R.string.bookshelf_updated_title),
								getString(R.string.bookshelf_updated_message,
										TextUtils.join("\n", republishedTitles)));
						if (!paused) {
							dialog.show(getFragmentManager(), "dialog2");
						} else {
							resumeDialogs.push(dialog);
						}
					}
				});
			}

			// Newly added books get their own dialog.
			final List<String> newTitles = bookshelfLoader.getNewBookTitles();
			if (newTitles != null && !newTitles.isEmpty()) {
				handler.post(new Runnable() {
					public void run() {
						final AlertDialogFragment dialog = AlertDialogFragment.newInstance(
								getString(R.string.bookshelf_updated_title),
								getString(R.string.bookshelf_added_message,
										TextUtils.join("\n", newTitles)));
						if (!paused) {
							dialog.show(getFragmentManager(), "dialog3");
						} else {
							resumeDialogs.push(dialog);
						}
					}
				});
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.d(TAG, "Loader reset");
	}

	/**
	 * Title and message travel in the arguments so the fragment manager can rebuild the dialog
	 * with its text.
	 */
	public static class AlertDialogFragment extends DialogFragment {

		public static AlertDialogFragment newInstance(String title, String message) {
			AlertDialogFragment dialog = new AlertDialogFragment();

			Bundle args = new Bundle();
			args.putString("title", title);
			args.putString("message", message);
			dialog.setArguments(args);

			return dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final String title = getArguments().getString("title");
			final String message = getArguments().getString("message");

			return new AlertDialog.Builder(getActivity())
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dismiss();
				}
			})
			.create();
		}
	}

	// //////////////////////////////
	// private methods
	// //////////////////////////////

	private void startLoader() {
		// Prevents a second init while a load is pending.
		if (loaderStarted) {
			return;
		}
		loaderStarted = true;
		// INVISIBLE hides the empty message while loading but keeps its space.
		bookGridView.getEmptyView().setVisibility(View.INVISIBLE);
		Log.d(TAG, "startLoader::showExpiredBooks = " + showExpiredBooks);
		Bundle args = new Bundle();
		args.putBoolean("showExpiredBooks", showExpiredBooks);
		// initLoader reuses an existing loader with this id and ignores the new args; only
		// restartLoader applies a changed showExpiredBooks.
		getLoaderManager().initLoader(LOADER_ID, args, this);
		timeoutHandler.removeCallbacksAndMessages(null);
		// After 90000 ms the progress dialog is hidden even if loading has not finished. Earlier
		// callbacks are removed so only the newest timeout remains.
		timeoutHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				DialogHelper.hideDialog(getFragmentManager());
				
			}
		}, bookShelfTimeout);
	}

	/**
	 * isOffline decides the go-online button state. isToast shows a status toast and, when the
	 * user is logged in online, restarts the loader or instead uses up a pause flag. Example:
	 * offlineCheck while online passes false, false, which only hides the button.
	 */
	private void setupOfflineUI(boolean isOffline, boolean isToast) {


		if(isToast && application.isUserLoggedInOnline()){

			// A pending pause flag is used up here in place of a reload.
			if(paused){
				paused= false;
			}
			else{
				restartLoader();
			}
		}

		if (isOffline) {
			if (isToast) {
				Toast.makeText(getActivity(), R.string.bookshelf_offline_toast, Toast.LENGTH_LONG).show();
			}

			goOnlineButton.setVisibility(View.VISIBLE);
			goOnlineButton.setOnClickListener(new OnClickListener() {



				@Override
				public void onClick(View v) {


					if(!tryOnlineLogin()){
						AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
						alert.setTitle(R.string.could_not_connect_title);
						alert.setMessage(R.string.could_not_connect_message);
						alert.setPositiveButton(android.R.string.ok, null);
						alert.create().show();

					}else{
						DialogHelper.showDialog(getFragmentManager());
						fromGoOnlineButton = true;

					}

				}
			});


		} else {
			if (isToast) {
				Toast.makeText(getActivity(), R.string.bookshelf_online_toast, Toast.LENGTH_LONG).show();
			}

			goOnlineButton.setVisibility(View.GONE);
			goOnlineButton.setOnClickListener(null);
		}
	}

	/**
	 * Clears the offline flag and reads it back. It returns true and starts a login only if the
	 * data store then reports online; otherwise it returns false and nothing is sent.
	 */
	private boolean tryOnlineLogin() {

		// Try login

		mDataStore.setOffline(false);

		// If still offline, continue in offline mode

		if (!mDataStore.isOffline()) {
			doOnlineLogin();
			return true;

		}
		return false;
	}

	private void doOnlineLogin() {

		UserInfo userInfo = null;

		String[] credentials = mDataStore.getUserCredentials();
		// Login runs only when exactly two values come back, passed in order as the two login
		// arguments.
		if (credentials.length == 2) {
			mDataStore.loginUser(credentials[0], credentials[1], new BookshelfLoginProcessCallback(), userInfo);
		}
	}

	private void offlineCheck() {
		if (mDataStore.isOffline()) {
			setupOfflineUI(true, true);
		} else {
			setupOfflineUI(false, false);
		}
	}

	private void logoutUser() {
		// Progress stays up until the logout callback hides it. The stored app type and the
		// previous-login marker are removed, and commit writes them synchronously before the
		// logout request is sent; the current book is cleared as well.
		DialogHelper.showDialog(this.getFragmentManager());


		SharedPreferences powerschoolpreferences = application.getSharedPreferences("POWERSCHOOLPREFERENCES", 0);
		SharedPreferences.Editor powerschoolPreferencesEditor = powerschoolpreferences.edit();
		powerschoolPreferencesEditor.remove("APPTYPE");
		powerschoolPreferencesEditor.commit();

		SharedPreferences prevlogindatapreferences = application.getSharedPreferences("PREVIOUSLOGINDATA", 0);
		SharedPreferences.Editor prevlogindataEditor = prevlogindatapreferences.edit();
		prevlogindataEditor.remove("ISLOGINDATAAVAILABLE");
		prevlogindataEditor.commit();

		application.setCurrentBook(null);

		application.getDataStore().logoutUser(new BookshelfLogoutUserCallback());
	}

	private void showEcollegeWarning() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle( R.string.notes_alert_title )
		.setMessage( R.string.logout_warning )
		.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				logoutUser();
			}
		} )
		.setNegativeButton( android.R.string.cancel, null )
		.create()
		.show();
	}

	private void launchBookshelf() {
		Activity activity = getActivity();
		// Both onCreateOptionsMenu and the login callback call this, and without an activity there
		// is nothing to update.
		if (activity == null) {
			return;
		}

		PearsonApplication app = (PearsonApplication) activity.getApplication();


		// Online with no web service: this screen ends and the login screen opens.
		if (app.getWebService() == null && !mDataStore.isOffline()) {
			// No web service while online: go back to the login screen
			activity.finish();


			Intent intent = new Intent(activity, LoginActivity.class);
			startActivity(intent);
		} else {
			String[] names = mDataStore.getUserFullName();



			// The greeting is set only when exactly two name parts come back, each decoded from
			// HTML. If the menu item does not exist yet, onCreateOptionsMenu calls this again
			// later.
			if (names.length == 2) {
				@SuppressWarnings("deprecation")
				final String greetingText = getString(R.string.bookshelf_greetingLabel,
						Html.fromHtml(names[0]), Html.fromHtml(names[1]));

				if (greetingTextView != null) {
					greetingTextView.setTitle(greetingText);
				}

			}
		}
	}

	/**
	 * The book id comes from the "bookid" extra. When the data store flags an interstitial launch
	 * and the extra is 0 or less, the stored id is used. Page numbers and course id also prefer
	 * the intent extras and fall back to the stored values only when an extra is absent. Example:
	 * bookid 0 with the flag set uses the stored id. Returns true only after the book screen is
	 * started.
	 */
	private boolean tryInterstitialLaunch(){
		Intent intent = getActivity().getIntent();
		long bookId = intent.getLongExtra("bookid", 0);
		Log.d(TAG, "bookid extra: " + bookId);

		if(application.getDataStore().isInterstitialLaunch() && bookId <= 0){
			bookId = application.getDataStore().getInterstitialBookId();
		}
		String printedPage = null;
		String absolutePage = null;
		int lastaccessedcourseId = -1;
		if(bookId > 0){
			printedPage = intent.getStringExtra("printedPageNumber");
			absolutePage = intent.getStringExtra("absolutePageNumber");

			lastaccessedcourseId = intent.getIntExtra("lastaccessedcourseid", -1);

			if(application.getDataStore().isInterstitialLaunch() && !intent.hasExtra("printedPageNumber")){
				printedPage = application.getDataStore().getInterstitialPrintedPage();
			}
			if(application.getDataStore().isInterstitialLaunch() && !intent.hasExtra("absolutePageNumber")){
				absolutePage = application.getDataStore().getInterstitialAbsolutePage();
			}
			if(application.getDataStore().isInterstitialLaunch() && !intent.hasExtra("lastaccessedcourseid")){
				lastaccessedcourseId = application.getDataStore().getInterstitialCourseId();
			}

			PearsonApplication app = (PearsonApplication)getActivity().getApplication();

			DataStore dataStore = app.getDataStore();
			// Only a positive course id is saved against the book.
			if(lastaccessedcourseId > 0)
				dataStore.setLastAccessedCourseId(bookId, lastaccessedcourseId);
			ActiveBook activeBook = dataStore.getActiveBookByBookId(bookId);

			// No matching active book means no direct launch; the caller goes on with the normal
			// shelf.
			if(activeBook==null)
				return false;

			app.setCurrentBook(activeBook);
			if(activeBook!=null && activeBook.getUserBook()!=null)
			{
				UserBook ub = activeBook.getUserBook();
				DataStoreBook book = ub.getBook();
				int userBookId = ub.getUserBookId();
				int bookEditionId = book.getBookEditionId();

				Intent activityIntent = new Intent(getActivity(), BookActivity.class);

				activityIntent.putExtra("USER_BOOK_ID", userBookId);
				activityIntent.putExtra("bookid", bookId);
				activityIntent.putExtra("bookeditionid", bookEditionId);
				activityIntent.putExtra("lastaccessedcourseid", lastaccessedcourseId);
				activityIntent.putExtra("BOOK_TITLE", book.getTitle());
				activityIntent.putExtra("AUTHORS", ub.getAuthorsString());
				activityIntent.putExtra("EDITION", book.getBookEditionNumber());
				activityIntent.putExtra("SubscriptionStatus", ub.getSubscriptionStatus());
				activityIntent.putExtra("SubscriptionUrl", ub.getSubscriptionUrl());
				activityIntent.putExtra("StatusId", book.getStatusId());

				//for interstitial launch
				activityIntent.putExtra("interstitiallaunch", true);
				activityIntent.putExtra("printedPageNumber", printedPage);
				activityIntent.putExtra("absolutePageNumber", absolutePage);

				startActivityForResult(activityIntent, ACTIVITY_BOOKSHELF_LAUNCH_CODE);
				// An empty replacement intent removes the extras, so later calls return false
				// unless the data store still flags an interstitial launch.
				getActivity().setIntent(new Intent());
				return true;
			}
		}
		return false;
	}

	private SimpleCursorAdapter createBookshelfAdapter(Cursor data) {
		// Columns map by position to the view ids in to. The binder takes over the author,
		// more-info and image views, so only title and edition get plain text binding.
		final String[] from = { 
				"title",
				"authorshort",
				"bookid",
				"bookeditionnumber",
				"_id"
		};

		final int[] to = {
				R.id.bookshelf_book_cell_title, 
				R.id.bookshelf_book_cell_author, 
				R.id.bookshelf_book_cell_moreInfo, 
				R.id.bookshelf_book_cell_edition, 
				R.id.bookshelf_book_cell_image
		};

		SimpleCursorAdapter localAdapter = new SimpleCursorAdapter(getActivity(), R.layout.bookshelf_book_cell, data, from, to);

		// Shared by the more-info and image views. The view id picks the target screen, and the
		// ButtonTag supplies the extras.
		final OnClickListener onButtonClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Object tag = v.getTag();

				if (tag instanceof ButtonTag) {
					ButtonTag buttonTag = (ButtonTag)tag;
					final long bookId = buttonTag.bookId;
					final int bookEditionId = buttonTag.bookEditionId;
					final int userbookId = buttonTag.userBookId;
					final int lastaccessedcourseid = buttonTag.lastAccessedCourseId;
					final int subscriptionStatus = buttonTag.subscriptionStatus;
					final String subscriptionUrl = buttonTag.subscriptionUrl;
					final String BookServerUrl = buttonTag.bookServerUrl;
					final String expirationdate = buttonTag.expirationdate;
					final Boolean isAssetDownloadable = buttonTag.isAssetDownloadable;

					Intent intent = null;

					if (v.getId() == R.id.bookshelf_book_cell_moreInfo) {
						intent = new Intent(getActivity(), BookMoreInfoActivity.class);

						// Disable moreinfo button for 250 ms
						final Button moreInfoButton = (Button)v;
						// Disabled for 250 ms so quick repeated taps do not start several fetches
						// or screens.
						moreInfoButton.setEnabled(false);
						moreInfoButton.postDelayed(new Runnable() {
							@Override
							public void run() {
								moreInfoButton.setEnabled(true);
							}
						}, 250);

					} else if (v.getId() == R.id.bookshelf_book_cell_image) {

						// The first operand requires offline, so the inner !isOffline() is false
						// there. This branch therefore runs only for an offline book that is not
						// available offline, and it reloads the shelf instead of opening the book.
						if(mDataStore.isOffline() && (!mDataStore.isOffline() || !mDataStore.isBookAvailableOffline(bookId, bookEditionId))) {
							restartLoader();
						} else {
							intent = new Intent(getActivity(), BookActivity.class);

							// Reload the current book if it is not the one that was clicked
							ActiveBook activeBook = application.getCurrentBook();

							// The current book is replaced only when it does not match the tapped
							// user book id.
							if (!application.isActiveBookValid(activeBook, userbookId)) {
								Log.d(TAG, "Book not loaded ");
								activeBook = mDataStore.getActiveBook(userbookId);
								application.setCurrentBook(activeBook);
							}
						}
					}

					if (intent != null) {
						intent.putExtra("USER_BOOK_ID", userbookId);
						intent.putExtra("bookid", bookId);
						intent.putExtra("bookeditionid", bookEditionId);
						intent.putExtra("lastaccessedcourseid", lastaccessedcourseid);
						intent.putExtra("BOOK_TITLE", buttonTag.bookTitle);
						intent.putExtra("AUTHORS", buttonTag.authors);
						intent.putExtra("EDITION", buttonTag.bookEdition);
						intent.putExtra("SubscriptionStatus", subscriptionStatus);
						intent.putExtra("SubscriptionUrl", subscriptionUrl);
						intent.putExtra("isdownloadable", buttonTag.isDownloadable);
						intent.putExtra("StatusId", buttonTag.statusid);
						intent.putExtra("bookserverurl", BookServerUrl);
						intent.putExtra("expirationdate", expirationdate);
						intent.putExtra("isAssetsDownloadable", isAssetDownloadable);

						if (v.getId() == R.id.bookshelf_book_cell_moreInfo) {

							// Online, the book info is fetched first and the callback starts the
							// screen with an updated edition id; offline, the screen starts at
							// once.
							if(!mDataStore.isOffline())
								mDataStore.getBookInfo(bookId, bookEditionId, new BookshelfBookMoreInfoCallback(intent));
							else
								startActivityForResult(intent, ACTIVITY_LAUNCH_CODE);

						} else if (v.getId() == R.id.bookshelf_book_cell_image) {
							// Started without a request code, so onActivityResult is not called
							// for it.
							startActivity(intent);
						}
					}
				}
			}
		};

		localAdapter.setViewBinder(new BookshelfViewBinder(onButtonClickListener));

		return localAdapter;
	}

	/**
	 * Shows the toggle only when the data store reports expired books; with none, nothing changes
	 * here. The label reads hide while expired books are shown and show otherwise.
	 */
	private void showHideExpiredButton() {
		if (mDataStore != null && mDataStore.bookshelfHasExpiredBooks()) {

			hideExpiredButton.setText(
					getString(showExpiredBooks ? 
							R.string.bookshelf_hide_expired : 
								R.string.bookshelf_show_expired
							)
					);
			hideExpiredButton.setVisibility(View.VISIBLE);
			hideExpiredButton.setOnClickListener(toggleExpiredBooks);
		}
	}

	private View.OnClickListener toggleExpiredBooks = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showExpiredBooks = !showExpiredBooks;	// toggle
			// A restart rather than an init, so the flipped argument reaches the loader.
			restartLoader();
		}
	};

	// //////////////////////////////
	// ImageReceiver
	// //////////////////////////////

	@SuppressWarnings("unchecked")
	@Override
	public void onImageReceived(ImageRequest request, final Bitmap bitmap) {
		final Object tag = request.getTag();

		// Only requests tagged with a Pair by the binder are handled, and the bitmap is applied on
		// the UI thread.
		if (tag instanceof Pair) {
			final Activity activity = getActivity();

			if (activity == null) {
				return;
			}

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Pair<ButtonTag, ImageView> values = (Pair<ButtonTag, ImageView>)tag;

					ImageView imageView = values.second;

					// Grid cells are recycled, so a download can finish after its ImageView has
					// been rebound to another row. The bitmap is set only if the view's current
					// tag has the same user book id as the request.
					if (values.first.userBookId == ((ButtonTag)imageView.getTag()).userBookId) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
		}
	}

	@Override
	public void onImageError(ImageRequest request, Exception e) {
		if (request != null) {
			Log.e(TAG, "Error downloading bookshelf image for URL " + request.getUrl(), e);
		}
	}

	private final class BookshelfViewBinder implements ViewBinder {

		private final OnClickListener onButtonClickListener;

		private BookshelfViewBinder(OnClickListener onButtonClickListener) {
			this.onButtonClickListener = onButtonClickListener;
		}

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

			// Both the more-info and image views of a row get a ButtonTag holding the same data,
			// as two separate objects.
			if(view.getId() == R.id.bookshelf_book_cell_moreInfo || view.getId() == R.id.bookshelf_book_cell_image) {

				final long bookId = cursor.getLong(cursor.getColumnIndex("bookid"));
				final int bookEditionId = cursor.getInt(cursor.getColumnIndex("bookeditionid"));
				final int userBookId = cursor.getInt(cursor.getColumnIndex("_id"));
				final String globalBookId = cursor.getString(cursor.getColumnIndex("globalbookid"));
				final int lastaccessedcourseid = cursor.getInt(cursor.getColumnIndex("lastaccessedcourseid"));
				final int subscriptionStatus = cursor.getInt(cursor.getColumnIndex("subscriptionstatus"));
				final String subscriptionUrl = cursor.getString(cursor.getColumnIndex("subscriptionurl"));
				final String bookServerUrl = cursor.getString(cursor.getColumnIndex("bookserverurl"));
				// Integer flags count as true only when they equal 1; any other value reads as
				// false.
				final boolean isDownloadable = cursor.getInt(cursor.getColumnIndex("isdownloadable")) == 1;
				final String thumbnailPath = cursor.getString(cursor.getColumnIndex("thumbnailpath"));
				final int statusid = cursor.getInt(cursor.getColumnIndex("statusid"));
				final String expirationdate = cursor.getString(cursor.getColumnIndex("expirationdate"));
				final Boolean isAssetDownloadable = cursor.getInt(cursor.getColumnIndex("isAssetsDownloadable")) == 1;

				ButtonTag tag = new ButtonTag();
				tag.bookId = bookId;
				tag.bookEditionId = bookEditionId;
				tag.userBookId = userBookId;
				tag.lastAccessedCourseId = lastaccessedcourseid;
				// The title is decoded from HTML, so the title extra carries plain text.
				tag.bookTitle = Html.fromHtml(cursor.getString(cursor.getColumnIndex("title"))).toString();
				tag.authors = cursor.getString(cursor.getColumnIndex("authorlong"));
				tag.bookEdition = cursor.getString(cursor.getColumnIndex("bookeditionnumber"));
				tag.subscriptionStatus = subscriptionStatus;
				tag.subscriptionUrl = subscriptionUrl;
				tag.bookServerUrl = bookServerUrl;
				tag.isDownloadable = isDownloadable;
				tag.statusid = statusid;
				tag.expirationdate = expirationdate;
				tag.isAssetDownloadable = isAssetDownloadable;
				view.setTag(tag);

				if (view instanceof Button) {
					Button button = (Button) view;

					button.setOnClickListener(onButtonClickListener);

					// Label order: a status id of 6 wins over a subscription status of 2, and
					// every other row gets the normal label.
					if (statusid == 6) {
						button.setText(R.string.bookshelf_more_info_locked_button);
					}

					else if (subscriptionStatus == 2) {
						button.setText(R.string.bookshelf_more_info_expired_button);
					}

					else {
						button.setText(R.string.bookshelf_more_info_button);
					}

					return true;
				}

				else if (view instanceof ImageButton) {
					ImageButton imageButton = (ImageButton) view;

					// Disable books that are expired, locked or not available offline

					if (subscriptionStatus == 2 || statusid == 6 || 
							(mDataStore.isOffline() && !mDataStore.isBookAvailableOffline(bookId, bookEditionId))) {
						imageButton.setEnabled(false);
						imageButton.setColorFilter(Color.argb(130, 0, 0, 0));
						imageButton.setOnClickListener(null);
					}

					else {
						imageButton.setEnabled(true);
						imageButton.setColorFilter(null);
						imageButton.setOnClickListener(onButtonClickListener);
					}

					// Placeholder until the thumbnail is downloaded
					imageButton.setImageResource(R.drawable.temp_book_icon);

					// URL = server url + "/ebookassets/ebook" + global book id + thumbnail path.
					// For example, server "s", id "G" and path "/t.png" give
					// "s/ebookassets/ebookG/t.png".
					StringBuilder urlBuilder = new StringBuilder(tag.bookServerUrl);

					urlBuilder.append("/ebookassets/ebook");
					urlBuilder.append(globalBookId);
					urlBuilder.append(thumbnailPath);

					SimpleImageDownloader.ImageRequest imageRequest =
							new SimpleImageDownloader.ImageRequest(urlBuilder.toString(), true, new Pair<ButtonTag, ImageView>(tag, imageButton), BookshelfFragment.this);

					SimpleImageDownloader.getInstance().downloadImage(imageRequest);

					return true;
				}
			}

			else if (view.getId() == R.id.bookshelf_book_cell_author) {

				// Show the long author list.

				TextView textView = (TextView) view;

				// The author cell shows authorlong, even though the from array maps authorshort to
				// it.
				final String authorsLong = cursor.getString(cursor.getColumnIndex("authorlong"));

				textView.setText(authorsLong);

				return true;
			}


			return false;
		}
	}

	private void restartLoader() {
		// Unlike startLoader, this always runs and shows the progress dialog. restartLoader
		// discards any running load, so a new showExpiredBooks value takes effect.
		DialogHelper.showDialog(this.getFragmentManager());
		
		// GONE, so the empty view takes no space during the reload.
		bookGridView.getEmptyView().setVisibility(View.GONE);
		Log.d(TAG, "restartLoader::showExpiredBooks = " + showExpiredBooks);
		Bundle args = new Bundle();
		args.putBoolean("showExpiredBooks", showExpiredBooks);
		getLoaderManager().restartLoader(LOADER_ID, args, this);
		timeoutHandler.removeCallbacksAndMessages(null);
		timeoutHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				DialogHelper.hideDialog(getFragmentManager());
				
			}
		}, bookShelfTimeout);
	}

	/**
	 * Handles the result of doOnlineLogin, which both the connectivity receiver and the go-online
	 * paths start.
	 */
	private class BookshelfLoginProcessCallback extends LoginProcessCallback {

		@Override
		public void loginProcessCompleted(boolean success) {
							
			DialogHelper.hideDialog(getFragmentManager());
			
			// On success the go-online button goes away, the greeting is refreshed, and the shelf
			// reloads under a new progress dialog; the hide above first closes the login progress.
			if (success && !mDataStore.isOffline()) {
				goOnlineButton.setVisibility(View.GONE);
				goOnlineButton.setOnClickListener(null);

				launchBookshelf();

				DialogHelper.showDialog(getFragmentManager());
				
				// Restart loader to update dataset
				if (isAdded()) {
					restartLoader();
				}

				fromGoOnlineButton = false;

			} else {
				// On failure the shelf still reloads. The user sees an alert only if the attempt
				// came from the go-online button; otherwise the offline UI is set without a toast.
				if (isAdded()) {
					restartLoader();
				}

				if(fromGoOnlineButton) {
					fromGoOnlineButton = false;
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setTitle(R.string.could_not_connect_title);
					alert.setMessage(R.string.could_not_connect_message);
					alert.setPositiveButton(android.R.string.ok, null);
					alert.create().show();
				} else {
					setupOfflineUI(true, false);
				}

			}
		}
	}

	/**
	 * The progress dialog is hidden either way. On success the login screen opens with a
	 * logged-out extra and this activity finishes; on failure the error is logged and the user
	 * stays on the shelf.
	 */
	private class BookshelfLogoutUserCallback extends LogoutUserCallback {

		@Override
		public void logoutCompleted(LogoutResult result) {
			DialogHelper.hideDialog(getFragmentManager());

			Activity activity = getActivity();

			if (result.success) {
				// Go to login page
				Toast.makeText(activity, R.string.logged_out_message, Toast.LENGTH_LONG).show();

				final Intent intent = new Intent(activity, LoginActivity.class);

				// Tell the login screen that the user logged out
				intent.putExtra("LoginActivity.EXTRA_LOGGED_OUT", true);

				startActivity(intent);

				activity.finish();

			} else {
				Log.e(TAG, "Logout failed: " + result.error);

				Toast.makeText(activity, R.string.logged_out_failure, Toast.LENGTH_LONG).show();
			}
		}
	}
}
