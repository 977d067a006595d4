package com.melvivik.android.etext.controller;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bignerdranch.android.view.ScrollViewController;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.datastore.AsyncTaskListener;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.service.MediaPlayerService1;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.MultipageAnnotatedScrollView;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.melvivik.android.etext.webservice.callbacks.BookMoreInfoCallback;
import com.melvivik.android.etext.webservice.callbacks.LoginProcessCallback;
import com.solvalio.android.pdfViewer.fonts.StandardFontTF;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BookFragment extends Fragment implements
	LoaderManager.LoaderCallbacks<ActiveBook>,
	ScrollViewController.ScrollViewEventListener,
	MediaPlayerService.MediaPlayerProgressListener,
	NoteController.OnNoteChangeListener,
	HighlightController.OnHighlightChangeListener,
	LinkController.OnLinkChangeListener,
	AudioBlockController.OnAudioBlockTapListener {

	/**
	 * Background looper thread at the lowest priority for tile loading. It hands its looper to the
	 * view once the looper exists and withdraws it on quit, so the view never gets a looper whose
	 * thread has stopped.
	 */
	private final static class TileLoadingThread extends HandlerThread {
		private MultipageAnnotatedScrollView annotationsView;

		private TileLoadingThread(MultipageAnnotatedScrollView annotationsView) {
			super("TileLoadingThread", Process.THREAD_PRIORITY_LOWEST);
			this.annotationsView = annotationsView;
		}

		@Override
		protected void onLooperPrepared() {
			// This runs on the new thread after its looper is prepared, so getLooper() returns at
			// once instead of blocking.
			annotationsView.setTileLoadingLooper(getLooper());
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.HandlerThread#quit()
		 */
		@Override
		public boolean quit() {
			// The view's looper is cleared before quitting, so later tile requests are not posted
			// to a queue that is shutting down.
			annotationsView.setTileLoadingLooper(null);
			return super.quit();
		}
	}

	protected boolean isAttached;

	private MultipageAnnotatedScrollView annotationsView;
	private MediaPlayerService mediaPlayerService;

	private MediaPlayerService1 mediaPlayerService1;

	private ActiveBook activeBook;
	private boolean landscape;
	private boolean showActionBar;
	private ActionBar ab;
	private Handler mainThreadHandler;
	private Runnable actionBarRunnable;
	private long actionBarHideDelay;

	private PearsonApplication app;

	private DataStore dataStore;

	private ImageButton pageLeft;

	private ImageButton pageRight;
	private ImageButton audioPlay;

	private RelativeLayout audioplayerview;
	private NoteController nc;
	private HighlightController hc;
	private LinkController lc;
	private AudioBlockController bc;
	private ScrollViewController<MultipageAnnotatedScrollView> svc;

	private boolean mediaBookRotated = false;

	private boolean notesShowing = true;

	private boolean highlightsShowing = true;
	private boolean linksShowing = true;
	private boolean isWaitingForVisibleAnnotationsFragment;
	private String audioTextPath;
	private boolean isLoaderInitialized = false;
	private boolean audioFlowActive = false;
	private boolean bookWasRotated;

	private List<ActivePage> activePages = new ArrayList<ActivePage>();
	private HandlerThread tileLoadingThread;
	private BookFragmentConnectivityReceiver connectivityReciever;
	private HashMap<ActivePage, BASetBookmarkCompletion> bookmarkTasks;

	private BroadcastReceiver visibleAnnotationsChangedListener;
	private boolean wasViewingRightPage;
	private AsyncTaskListener taskListener;
	private Runnable metricsTask;

	/**
	 * Closes the hosting activity when no user book comes back, when the book status id is 6, or
	 * when the subscription status is 2. Otherwise it records the book's local session id on the
	 * current web session.
	 */
	private class BookInfoCallback extends BookMoreInfoCallback {

		@Override
		public void bookInfoFetchCompleted(UserBook ub) {
			if(ub == null || ub.getBook().getStatusId() == 6 ||
					ub.getSubscriptionStatus() == 2){
				//finish the activity
				BookFragment.this.getActivity().finish();
			}
			else{
				PearsonWebService service = ((PearsonApplication)BookFragment.this.getActivity().getApplication()).getWebService();
				service.getCurrentSession().addLocalSessionId(ub.getBook().getBookId(), ub.getLocalSessionId());
			}
		}
	}

	/**
	 * Wires the controllers, action bar and receivers. It then either reuses an already loaded
	 * book or starts loader 0 for the book named by USER_BOOK_ID.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Activity activity = getActivity();
		Configuration configuration = getResources().getConfiguration();
		landscape = (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE);

		bookmarkTasks = new HashMap<ActivePage, BASetBookmarkCompletion>();

		Intent starter = activity.getIntent();
		Context context = activity.getApplicationContext();

		app = (PearsonApplication) activity.getApplication();
		dataStore = app.getDataStore();
		connectivityReciever = new BookFragmentConnectivityReceiver();

		annotationsView.setDataStore(dataStore);

		//Get book from Model.
		activeBook = app.getCurrentBook();

		// Each controller is created only once and is kept across calls. Only its annotations view
		// is re-pointed, since the view may be a new instance.
		if (nc == null) {
			nc = new NoteController(context, annotationsView);
			nc.setOnNoteChangeListener(this);
		}
		nc.setAnnotationsView(annotationsView);

		if (hc == null) {
			hc = new HighlightController(context, annotationsView, dataStore, activeBook);
			hc.setOnHighlightChangeListener(this);
		}
		hc.setAnnotationsView(annotationsView);

		if (lc == null) {
			lc = new LinkController(activity, annotationsView);
			lc.setOnLinkChangeListener(this);
		}
		lc.setAnnotationsView(annotationsView);

		if (bc == null) {
			bc = new AudioBlockController(activity, annotationsView);
			bc.setOnAudioBlockTapListener(this);
		}
		bc.setAnnotationsView(annotationsView);

		ab = activity.getActionBar();
		ab.hide();
		showActionBar = false;
		ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_black)));
		ab.setCustomView(R.layout.book_actionbar);
		ab.setDisplayOptions( 0
			| ActionBar.DISPLAY_USE_LOGO
			| ActionBar.DISPLAY_SHOW_HOME
			| ActionBar.DISPLAY_HOME_AS_UP
			| ActionBar.DISPLAY_SHOW_TITLE
			| ActionBar.DISPLAY_SHOW_CUSTOM);
		setupActionBarLabels(activeBook);

		mainThreadHandler = new Handler();
		actionBarRunnable = new Runnable() {
			@Override
			public void run() {
				Log.d("Pearson BookActivity", "ActionBarRunnable fired");
				moveAudioControls(false);
				ab.hide();
			}
		};
		// onResume posts actionBarRunnable with this delay. The bar and audio controls therefore
		// hide three seconds after resume, unless audio is already playing or paused.
		actionBarHideDelay = 3000; //millis

		pageLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				removeAnnotationControls(false);
				previousPage();
			}
		});

		pageRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				removeAnnotationControls(false);
				nextPage();
			}
		});

		visibleAnnotationsChangedListener = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each broadcast applies one toggle, checked in the order links, notes,
				// highlights. Only the first extra present is read, but all three current flags
				// are pushed to the view.
				if (intent.hasExtra("Show Links")) {
					linksShowing = intent.getBooleanExtra("Show Links", false);
				} else if (intent.hasExtra("Show Notes")) {
					notesShowing = intent.getBooleanExtra("Show Notes", false);
				} else if (intent.hasExtra("Show Highlights")) {
					highlightsShowing = intent.getBooleanExtra("Show Highlights", false);
				}

				if (annotationsView != null) {
					annotationsView.setShowLinks(linksShowing);
					annotationsView.setShowNotes(notesShowing);
					annotationsView.setShowHighlights(highlightsShowing);
					annotationsView.invalidate();
				}
			}
		};
		// The receiver is always built but is registered only while this flag is set.
		if (isWaitingForVisibleAnnotationsFragment) {
			activity
				.registerReceiver(visibleAnnotationsChangedListener, new IntentFilter("Annotation Visibility Changed"));
		}

		taskListener = new AsyncTaskListener() {
			@Override
			public void taskStarted() {
				showLoadingIndicator();
			}

			@Override
			public void taskCompleted() {
				hideLoadingIndicator();
			}
		};

		// This static asset manager is set before any page is displayed or loaded further down in
		// this method.
		StandardFontTF.mAssetMgr = activity.getAssets();

		metricsTask = new Runnable() {
			@Override
			public void run() {
				setPageViewMetrics();
			}
		};

		// -1 means the intent has no book id. In that case the app's current book is shown if
		// there is one; with no current book, nothing is displayed.
		int userBookId = starter.getIntExtra("USER_BOOK_ID", -1);
		if (userBookId != -1) {
			if (activeBook != null && activeBook.getUserBook() != null
				&& activeBook.getUserBook().getUserBookId() == userBookId
				&& activeBook.getUserBook().getBook() != null
				&& activeBook.getUserBook().getBook().getAudioTextPath() != null) {
				audioTextPath = activeBook.getUserBook().getBook().getAudioTextPath();
			}

			// Reuse path, taken when the loader already ran and cover art is not still loading. An
			// offset of 1 restores the right-hand page of a spread, and the flag is cleared so
			// this happens only once.
			if (isLoaderInitialized && !dataStore.getCoverArtLoaded().equals("COVER_ART_LOADING")) {
				dataStore.setCoverArtLoaded("COVER_ART_LOADED");
				dataStore.getLastAccessedAbsolutePageNumberForBook(activeBook);
				if (wasViewingRightPage) {
					wasViewingRightPage = false;
					displayPageOffsetFromCurrent(1);
				} else {
					displayPageOffsetFromCurrent(0);
				}
			} else {
				showLoadingIndicator();
				Bundle args = new Bundle();
				args.putInt("USER_BOOK_ID", userBookId);

				// Initialize a background loader for the book.
				getActivity().getLoaderManager().initLoader(0, args, this);
				// Set after initLoader so that later passes through this method take the reuse
				// path instead of starting the loader again.
				isLoaderInitialized = true;
			}
		}
		else {
			if (activeBook != null) {
				dataStore.setCoverArtLoaded("COVER_ART_LOADED");
				if (activeBook.getUserBook() != null && activeBook.getUserBook().getBook() != null
					&& activeBook.getUserBook().getBook().getAudioTextPath() != null) {
					audioTextPath = activeBook.getUserBook().getBook().getAudioTextPath();
				}
				displayPageOffsetFromCurrent(0);
			}
		}
	}

	/**
	 * Only low-priority tiles are dropped here; the rest of each page's tile cache is kept.
	 * Progress listeners are cleared before unbinding, so neither service calls back into a
	 * detached fragment.
	 */
	@Override
	public void onDetach() {
		super.onDetach();

		//clear low-priority cached tiles
		for (ActivePage page : activePages) {
			page.getTileProvider().getTileCache().clearLowPriority();
		}

		//unbind media player service
		if (mediaPlayerService != null) {
			mediaPlayerService.setMediaPlayerProgressListener(null);
			getActivity().unbindService(mediaPlayerServiceConnection);
			mediaPlayerService = null;
		}

		//unbind media player service
		if (mediaPlayerService1 != null) {
			mediaPlayerService1.setMediaPlayerProgressListener(null);
			getActivity().unbindService(mediaPlayerServiceConnection1);
			mediaPlayerService1 = null;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		delegateOnAttach(activity);
	}

	/**
	 * Both player services are started as foreground services and bound with BIND_AUTO_CREATE, so
	 * each one exists before its connection callback fires.
	 */
	private void delegateOnAttach(Context activity) {
		//start Media Player Service
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			Intent intent = new Intent(activity, MediaPlayerService.class);
			ContextCompat.startForegroundService(activity, intent);
			activity.bindService(intent, mediaPlayerServiceConnection, Context.BIND_AUTO_CREATE);

			//AUDIO
			Intent intent1 = new Intent(activity, MediaPlayerService1.class);
			ContextCompat.startForegroundService(activity, intent1);
			activity.bindService(intent1, mediaPlayerServiceConnection1, Context.BIND_AUTO_CREATE);
		} else {
			Intent intent = new Intent(activity, MediaPlayerService.class);
			ContextCompat.startForegroundService(activity, intent);
			activity.bindService(intent, mediaPlayerServiceConnection, Context.BIND_AUTO_CREATE);

			//AUDIO
			Intent intent1 = new Intent(activity, MediaPlayerService1.class);
			ContextCompat.startForegroundService(activity, intent1);
			activity.bindService(intent1, mediaPlayerServiceConnection1, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		delegateOnAttach(activity);
	}

	@Override
	public void onStart() {
		super.onStart();

		// This registration is paired with the unregister in onStop.
		getActivity().registerReceiver(
			connectivityReciever, ConnectivityBroadcastReceiver.createConnectivityIntentFilter());
		PearsonApplication app = (PearsonApplication) getActivity().getApplication();
		if (app != null && dataStore != null) {
			// A user who is not logged in online while the store is not offline must log in again
			// in PowerSchool mode. NEW_TASK together with CLEAR_TASK drops the whole back stack,
			// so this book cannot be returned to.
			if (!app.isUserLoggedInOnline() && !dataStore.isOffline()) {
				SharedPreferences settings = app
					.getSharedPreferences("POWERSCHOOLPREFERENCES",
						Context.MODE_PRIVATE);
				String apptype = settings.getString("APPTYPE", "");
				if (app.isRumba() && app.isPowerSchoolMode() && app.isPowerRumba() && apptype != null && apptype.equalsIgnoreCase("PowerSchool")) {
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					Toast.makeText(getActivity(), R.string.you_need_login_again_online, Toast.LENGTH_LONG).show();
					startActivity(intent);
				}
			}
		}

		// A new thread is made on every start because onStop quits the old one and nulls it, and a
		// HandlerThread cannot be restarted.
		tileLoadingThread = new TileLoadingThread(annotationsView);
		tileLoadingThread.start();

		annotationsView.resumeBackgroundLoading();
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(connectivityReciever);

		// The second player is stopped only while its player view is visible.
		isAttached = false;

		//stop audio playback
		if (mediaPlayerService != null) {
			mediaPlayerService.stopAudio();
		}

		if (mediaPlayerService1 != null && audioplayerview.getVisibility() == View.VISIBLE) {
			stopAudio1();
		}

		annotationsView.pauseBackgroundLoading();

		if (tileLoadingThread != null) {
			tileLoadingThread.quit();
			tileLoadingThread = null;
		}
	}

	@Override
	public void onResume() {
		Log.d("Pearson BookActivity", "Calling onResume");
		super.onResume();
		getActivity().getIntent();
		isAttached = true;

		// When online, relaunch an interstitial book or check that the book is still valid.
		if (!dataStore.isOffline()) {
			// A pending interstitial launch wins over everything else. Stored values are copied
			// only when present: non-empty page strings, a course id other than -3, and a non-zero
			// book id. The flag is cleared before starting so the relaunch happens once, and the
			// return skips the rest of resume. If building or starting the intent throws, resume
			// continues with the checks below.
			if(dataStore.isInterstitialLaunch()) {
				try {
					Intent interstitialBookIntent =  new Intent(getActivity(), HomeActivity.class);
					String printedPageNumber = dataStore.getInterstitialPrintedPage();
					String absolutePageNumber = dataStore.getInterstitialAbsolutePage();
					int intCourseId = dataStore.getInterstitialCourseId();
					long bookid = dataStore.getInterstitialBookId();
					if(!TextUtils.isEmpty(printedPageNumber)) {
						interstitialBookIntent.removeExtra("printedPageNumber");
						interstitialBookIntent.putExtra("printedPageNumber", printedPageNumber);
					}

					if(!TextUtils.isEmpty(absolutePageNumber)) {
						interstitialBookIntent.removeExtra("absolutePageNumber");
						interstitialBookIntent.putExtra("absolutePageNumber", absolutePageNumber);
					}
					if (intCourseId != -3) {
						interstitialBookIntent.removeExtra("lastaccessedcourseid");
						interstitialBookIntent.putExtra("lastaccessedcourseid", intCourseId);
					}

					if(bookid != 0) {
						interstitialBookIntent.removeExtra("bookid");
						interstitialBookIntent.putExtra("bookid", bookid);

					}

					interstitialBookIntent.removeExtra("interstitiallaunch");
					interstitialBookIntent.putExtra("interstitiallaunch", true);
					dataStore.setInterstitialLaunch(false);
					startActivity(interstitialBookIntent);
					getActivity().finish();
					return;
				} catch (Exception e) {
				}

			}
			if (dataStore.isRenewLoginRequired()) {
				final String [] credentials = dataStore.getUserCredentials();
				// The callback ignores the success flag. It records the current session id as the
				// book's local session id and then checks that the book is still available.
				dataStore.loginUser(credentials[0], credentials[1], new LoginProcessCallback() {
					@Override
					public void loginProcessCompleted(boolean success) {
						PearsonApplication app = (PearsonApplication)getActivity().getApplication();
						PearsonWebService service = app.getWebService();
						UserBook ub = activeBook.getUserBook();
						service.getCurrentSession().addLocalSessionId(ub.getBook().getBookId(), service.getCurrentSession().getId());

						// Check the book to ensure it's still valid.
						Log.d("Pearson BookActivity", "Calling checkBookAvailability 1");
						dataStore.checkBookAvailability(ub.getBook().getBookId(), new BookInfoCallback());
					}
				}, null);
			} else {
				// Check the book to ensure it's still valid.
				UserBook ub = activeBook.getUserBook();
				Log.d("Pearson BookActivity", "Calling checkBookAvailability 2");
				dataStore.checkBookAvailability(ub.getBook().getBookId(), new BookInfoCallback());
			}
		} else {
			// While offline, a pending interstitial launch is dropped rather than kept for later.
			dataStore.setInterstitialLaunch(false);
		}

		// Check to see if the book is available for offline use; close if not.
		if (dataStore != null && activeBook != null
			&& dataStore.isOffline() && activeBook.isLaunchedOnline()
			&& !dataStore.isBookAvailableOffline(
			activeBook.getUserBook().getBook().getBookId(), activeBook.getUserBook().getBook().getBookEditionId())) {
			// A book opened online that is not available offline cannot be read now, so the
			// activity closes.
			getActivity().finish();
			return;
		}

		annotationsView.resumeBackgroundLoading();

		// While audio is playing or paused, the bar stays hidden and no hide timer is posted.
		if (mediaPlayerService != null && mediaPlayerService.isPlayingOrPaused()) {
			ab.hide();
		} else {
			mainThreadHandler.postDelayed(actionBarRunnable, actionBarHideDelay);
			moveAudioControls(true);
		}

		// After a rotation, metrics are recomputed on the next main-loop pass. The glossary is
		// enabled through the view's own queue, which runs after work already posted there.
		if (bookWasRotated) {
			mediaBookRotated = true;
			mainThreadHandler.post(metricsTask);
			annotationsView.post(new Runnable() {
				@Override
				public void run() {
					enableGlossary();
				}
			});
			bookWasRotated = false;
		}

		mediaBookRotated = true;
		showAudioControls();

		if (!dataStore.isOffline()) {
			if (mediaPlayerService != null && mediaPlayerService.isPlayingAudio()) {
				audioPlay.setImageResource(R.drawable.audio_controls_pause);
			} else if (mediaPlayerService != null) {
				audioPlay.setImageResource(R.drawable.audio_controls_play);
			}
		}

		setupActionBarLabels(activeBook);
		enableMenuItems();
		enableBaskets();
		enableGlossary();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		audioFlowActive = false;

		// With no scroll controller yet, metrics are set first. The reset is then repeated only if
		// a controller now exists.
		if (svc != null) {
			svc.resetView();
		} else {
			setPageViewMetrics();
			if (svc != null) svc.resetView();
		}

		mediaBookRotated = true;
		annotationsView.requestLayout();
		annotationsView.calculateVisibleSubviewMetrics();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onLowMemory()
	 */
	@Override
	public void onLowMemory() {
		if (activeBook != null) {
			Log.d("Pearson BookActivity", "Clearing page cache on low memory");
			// Pages currently in view are kept in the cache, so the visible spread does not
			// reload.
			activeBook.trimPageCacheExcepting(activePages);
		}
		super.onLowMemory();
	}

	private void manageMultipageView() {
		manageMultipageView(true);
	}

}
