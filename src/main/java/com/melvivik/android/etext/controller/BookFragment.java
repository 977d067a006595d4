/*
 * Runs the reading screen for one book. A loader supplies the book, and a multipage annotated
 * scroll view shows one page or a two-page spread. Readers can turn pages, follow links and add
 * notes, highlights and bookmarks. Page changes end in displayPageWithAbsolutePageNumber: it
 * refills activePages and asks the data store for each page, and BABookPagePdfFetchCompletion
 * caches the result and starts the note, highlight and link fetches. A stack of at most five
 * absolute page numbers feeds the history button and is popped when a load fails. Two bound
 * services play separate audio: MediaPlayerService plays read-aloud flows whose progress moves the
 * active block and word, and MediaPlayerService1 plays linked audio in a draggable floating panel.
 */
package com.melvivik.android.etext.controller;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bignerdranch.android.view.ScrollViewController;
import com.bignerdranch.android.view.tiled.TileCache;
import com.bignerdranch.android.view.tiled.TileIdentifier;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.analytics.GAManager;
import com.melvivik.android.etext.controller.baskets.ContentListActivity;
import com.melvivik.android.etext.controller.notesmanager.NotesManagerActivity;
import com.melvivik.android.etext.controller.search.SearchActivity;
import com.melvivik.android.etext.controller.settings.SettingsActivity;
import com.melvivik.android.etext.database.asynctasks.DeleteNote;
import com.melvivik.android.etext.database.asynctasks.SaveNote;
import com.melvivik.android.etext.datastore.AsyncTaskListener;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.datastore.DataStoreBook;
import com.melvivik.android.etext.datastore.LaunchBookLoader;
import com.melvivik.android.etext.datastore.SpeechFetchTask;
import com.melvivik.android.etext.datastore.UnknownAssetResult;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Basket;
import com.melvivik.android.etext.model.Block;
import com.melvivik.android.etext.model.BookIconList;
import com.melvivik.android.etext.model.Bookmark;
import com.melvivik.android.etext.model.Chapter;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.Flow;
import com.melvivik.android.etext.model.FlowContainer;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.Language;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.model.Word;
import com.melvivik.android.etext.service.MediaPlayerService1;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.AnnotatedScrollView;
import com.melvivik.android.etext.view.DialogHelper;
import com.melvivik.android.etext.view.MultipageAnnotatedScrollView;
import com.melvivik.android.etext.view.PDFView;
import com.melvivik.android.etext.view.PopupIndicatorTriangle;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.melvivik.android.etext.webservice.callbacks.BasketEntriesFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.BookMoreInfoCallback;
import com.melvivik.android.etext.webservice.callbacks.BookmarkFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.ChapterFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.CourseListCallback;
import com.melvivik.android.etext.webservice.callbacks.DeleteNoteCallback;
import com.melvivik.android.etext.webservice.callbacks.LanguagesFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.LoginProcessCallback;
import com.melvivik.android.etext.webservice.callbacks.MainCollectionFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.NotesReportCallback;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.fonts.StandardFontTF;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

import roboguice.util.RoboAsyncTask;

/**
 * The fragment implements the loader, scroll, media-progress and annotation-controller callbacks
 * itself, so those components call straight back into the shared fields below. Many of those
 * callbacks can arrive after the view is destroyed, which is why so many methods null-check views
 * first.
 */
public class BookFragment extends Fragment implements LoaderManager.LoaderCallbacks<ActiveBook>, ScrollViewController.ScrollViewEventListener, MediaPlayerService.MediaPlayerProgressListener, NoteController.OnNoteChangeListener, HighlightController.OnHighlightChangeListener, LinkController.OnLinkChangeListener, AudioBlockController.OnAudioBlockTapListener {

	/**
	 * Feeds the floating audio panel from MediaPlayerService1. It is kept apart from the
	 * read-aloud progress handled by onMediaPlayerProgress on the fragment, so each player updates
	 * only its own widgets.
	 */
	private class AudioPlayerProgressListener implements MediaPlayerService1.MediaPlayerProgressListener1 {

		@Override
		public void onMediaPlayerProgress(int elapsedMilliseconds, int totalMilliseconds) {
			// The first progress tick means playback has really begun. The spinner that playAudio1
			// put up is swapped back for the play/pause button.
			if (audioLoading1.isShown()) {
				audioLoading1.setVisibility(View.INVISIBLE);
				audioPlay1.setVisibility(View.VISIBLE);
			}
			
			// The max is reset on every tick from the track length in milliseconds, so scrubber
			// positions map one-to-one onto player time and can be passed straight to seekTo.
			audioScrubber1.setMax(totalMilliseconds);
			audioScrubber1.setProgress(elapsedMilliseconds);
			
			// Clamping to the total stops the elapsed label from reading past the end when a final
			// tick overshoots. For example, 61200 of 61000 ms still shows 01:01.
			audioTimeElapsed1.setText(formatTime(Math.min(elapsedMilliseconds, totalMilliseconds)));
			audioTimeTotal1.setText(formatTime(totalMilliseconds));			
		}

		@Override
		public void onMediaPlayerCompleted(Object state) {
			// On completion the panel is reset to position zero with the play icon, so the next
			// tap starts the clip from the beginning.
			stopAudio1();
		}
	}
	
	private View fragmentView = null;
	private ActionBar ab;
	private MenuItem pageLabel;
	private TextView pageLabelTextView;

    // Toolbar items
    private MenuItem viewItem;
	private MenuItem bookmarkItem;
	private MenuItem glossaryItem;
	private MenuItem settingsItem;
	private MenuItem helpItem;
	private MenuItem downloadsItem;
	private MenuItem historyItem;
	private MenuItem basketsItem;
	private MenuItem notesItem;
	private MenuItem searchItem;
	private MenuItem twoPageItem;

	private RelativeLayout mainView;
	private ImageButton pageLeft;
	private ImageButton pageRight;

	private ProgressBar loadingIndicator;

    /**
     * The view for full text, annotations, and zooming.
     */
    private MultipageAnnotatedScrollView annotationsView;

	private ViewStub coverPageStub;
	private ViewGroup coverPageLayout;
	private PDFView coverPageView;

    // Cover page stuff
    private boolean isViewingCoverPage = false;
	private PDFPage coverPage;

    /**
     * The pages.
     */
    private List<ActivePage> activePages = new ArrayList<>();

	/**
	 * Created lazily in setPageViewMetrics once the annotations view has a nonzero size, and
	 * nulled in onDestroyView. Touch handling and configuration changes therefore check it for
	 * null before use.
	 */
	private ScrollViewController<MultipageAnnotatedScrollView> svc;
    /**
     * Bookmark state of the shown page or spread. The toolbar tap flips it before the server
     * answers, BASetBookmarkCompletion restores it on failure, and loadAnnotationsForPage resets
     * it from each loaded page.
     */
    private boolean bookmarked = false;

	private PopupIndicatorTriangle popupTriangle = null;

    /**
     * Used to show the note text when the note viewer is open.
     */
    private TextView noteTextView = null;
	private AudioBlockController bc;

    /**
     * Object for managing all note display and editing.
     */
    private NoteController nc;
	private LinkController lc;
	private HighlightController hc;
	private LinearLayout deletePopup = null;

	/**
	 * Read once in onActivityCreated from the current configuration. The two-page layout is used
	 * only when this is true and the reader chose that layout.
	 */
	private boolean landscape;

	/**
	 * The reader's two-page choice. onLoadFinished restores it per book, and each page display
	 * saves it. It only takes effect in landscape; see isDisplayingTwoPageLayout.
	 */
	private boolean isViewingTwoPageLayout;
	/**
	 * Set when a requested page was moved back by one so a spread starts on its left page.
	 * manageMultipageView and onActivityCreated use it to return the reader to the right-hand
	 * page.
	 */
	private boolean wasViewingRightPage;

    private int seekTo; // in milliseconds; used with media player service playAudio()
	/**
	 * Stops the book loader from being started twice. Once true, onActivityCreated redisplays the
	 * current page instead of loading again.
	 */
	private boolean isLoaderInitialized = false;
	/**
	 * True from startSpeechPlayback until stopSpeech or a configuration change. While it is true,
	 * a long press does not open the new-annotation popup.
	 */
	private boolean audioFlowActive = false;

	private PearsonApplication app;
	private DataStore dataStore;

    /**
     * The book.
     */
    private ActiveBook activeBook;
	private Flow activeFlow;

	/**
	 * Given to the alert shown when a book fails to load, so dismissing the alert also closes the
	 * reader.
	 */
	private SimpleAlertDialogFragment.OnDismissListener finishingDismissListener = () -> getActivity().finish();


	/**
	 * Binding starts in delegateOnAttach. On connect, the fragment registers as progress listener
	 * and, if audio is already playing or paused, rebuilds the read-aloud controls to match.
	 */
	private ServiceConnection mediaPlayerServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MediaPlayerService.MediaPlayerBinder binder = (MediaPlayerService.MediaPlayerBinder)service;
			mediaPlayerService = binder.getService();
			mediaPlayerService.setMediaPlayerProgressListener(BookFragment.this);

			// The service can keep playing across a new fragment instance. A fresh binding
			// mid-playback must therefore restore the expanded controls, the scrubber range, the
			// total time and the clip count.
			if (mediaPlayerService != null && mediaPlayerService.isPlayingOrPaused()) {
				expandAudioControls(true);

				invalidateAnnotations();

				if (activeFlow != null) {
					Log.d("Pearson BookActivity", "MediaPlayer Service Connection has active flow " + activeFlow);
					int totalDuration = activeFlow.getTotalDuration();
					audioScrubber.setMax(totalDuration);
					audioTimeTotal.setText(formatTime(totalDuration));

					// Finds the shown page that holds the active flow and displays the flow's
					// position among that page's flows. For example, the second of three flows
					// passes 2 and 3 to the format string.
					if (audioClipCount != null) {
						ActivePage fromPage = null;
						List<Flow> flows = null;
						for (ActivePage activePage : activePages) {
							if (activePage.hasFlow(activeFlow)) {
								fromPage = activePage;
								break;
							}
						}

						if (fromPage != null)
							flows = fromPage.getFlowContainer().getFlows();

						if (flows != null) {
							audioClipCount.setText(getString(R.string.audio_flow_progress_format, flows.indexOf(activeFlow) + 1, flows.size()));
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so the null checks elsewhere stop calling into a service that is gone.
			mediaPlayerService = null;
		}
	};
	private MediaPlayerService mediaPlayerService;

    /**
     * Used for showing the note text when the note viewer is open.
     */
    private View noteViewer = null;

    /**
     * Used to show the correct title when the note viewer is open.
     */
    private TextView noteViewerTitle = null;
	/**
	 * Posted again whenever page metrics cannot be computed yet; see setPageViewMetrics for the
	 * retry rules.
	 */
	private Runnable metricsTask;
	/**
	 * Created in onStart and quit in onStop, so background tile rendering only runs while the
	 * screen is visible.
	 */
	private HandlerThread tileLoadingThread;
	/**
	 * Created in onActivityCreated. Delayed UI work goes through it: hiding the action bar,
	 * metrics retries, and the loading indicator toggles posted from background callers.
	 */
	private Handler mainThreadHandler;
	/**
	 * Base path that playFlow prepends to each flow's clip source. It comes from the book's audio
	 * text path, either in onActivityCreated or in onLoadFinished.
	 */
	private String audioTextPath;
	private TextView audioClipCount;
	private SeekBar audioScrubber;
	private TextView audioTimeTotal;
	private TextView audioTimeElapsed;
	private ProgressBar audioLoading;
	private ImageButton audioStop;
	private ImageButton audioPlay;
	/**
	 * True while a course-change basket fetch is running. During that time enableBaskets keeps the
	 * baskets item disabled, and MainBasketsFetchCallback clears the flag.
	 */
	private boolean basketsTaskInProgress;

    /**
     * The broadcast receiver that listens for actions when the visibility annotations change.
     */
    private BroadcastReceiver visibleAnnotationsChangedListener;

	/**
	 * One instance serves every playAudio1 and resumeAudio1 call and the service connection, so
	 * the floating panel receives MediaPlayerService1 progress whichever path started the clip.
	 */
	private AudioPlayerProgressListener audioprogresslistener = new AudioPlayerProgressListener();
	
	private RelativeLayout audioControls;

	private LinearLayout newAnnotationPopup = null;

	/**
	 * How long the action bar stays up after a tap or menu action; onActivityCreated sets it to
	 * 3000 ms.
	 */
	private long actionBarHideDelay;

	/**
	 * Hides the action bar and slides the read-aloud controls back to the top. Callers remove it
	 * before posting it again, so at most one hide is pending.
	 */
	private Runnable actionBarRunnable;

	/**
	 * The floating panel for linked audio. Many handlers treat its VISIBLE state as the sign that
	 * MediaPlayerService1 is in use and must be stopped before navigating.
	 */
	private RelativeLayout audioplayerview;

	private TextView audiomenutext1;

	// used to track touch start and end x
    protected int orgX, offsetX;
    // used to track touch start and end y
    protected int orgY, offsetY;

	private ProgressBar audioLoading1;

	private ImageButton audioPlay1;

	private ImageButton audioStop1;

	private SeekBar audioScrubber1;

	private TextView audioTimeElapsed1;

	private TextView audioTimeTotal1;

	private TextView audioplayerdonetag;

	/**
	 * The last URL handed to playAudio1. The play button replays it when nothing can be resumed,
	 * and resumeAudio1 replays it when resuming fails.
	 */
	private String audioUrl1;

	private MediaPlayerService1 mediaPlayerService1;
	
	/**
	 * Playback position of the floating panel in milliseconds. Pausing and scrubbing save it;
	 * stopping and connecting reset it to 0.
	 */
	private int seekTo1;

	/**
	 * Second connection, used only for the floating panel's audio. It stays separate from
	 * mediaPlayerServiceConnection so the two players keep their own listeners and positions.
	 */
	private ServiceConnection mediaPlayerServiceConnection1 = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MediaPlayerService1.MediaPlayerBinder1 binder = (MediaPlayerService1.MediaPlayerBinder1)service;
			mediaPlayerService1 = binder.getService();
			mediaPlayerService1.setMediaPlayerProgressListener(audioprogresslistener);

			seekTo1=0;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mediaPlayerService1 = null;
		}
	};
	/**
	 * Annotation visibility flags. The "Annotation Visibility Changed" broadcast updates them, and
	 * they are pushed to the annotations view whenever that view is recreated or a page is
	 * displayed.
	 */
	private boolean notesShowing = true;
	private boolean highlightsShowing = true;
	private boolean linksShowing = true;

    /**
     * The task listener for binding progress dialogs and such.
     */
    private AsyncTaskListener taskListener;
    /**
     * Kept so onDestroy can cancel a first-page task that is still running. The task clears it
     * itself when it finishes or is cancelled.
     */
    private AsyncTask<Void, Void, Runnable> currentShowFirstPageTask = null;
    /**
     * Absolute page numbers the reader jumped away from, newest on top, capped at five entries.
     * The history button pops it, and failed page loads pop it too.
     */
    private Stack pagenoNavHistoryStack = new Stack();
	/**
	 * Set when a link is followed. The next long press that qualifies clears the flag instead of
	 * opening the annotation popup.
	 */
	private boolean followingLink;
	private boolean showActionBar;
    /**
     * Pending bookmark requests keyed by page. While any shown page has an entry, further bookmark
     * taps are ignored.
     */
    private HashMap<ActivePage, BASetBookmarkCompletion> bookmarkTasks;
	/**
	 * When set, onResume recomputes page metrics and re-runs the glossary check after layout, then
	 * clears it.
	 */
	private boolean bookWasRotated;
	protected boolean isAttached;
	/**
	 * Tells playNextFlow to replay the active flow instead of moving on to the next one.
	 * Configuration changes and every resume set it.
	 */
	private boolean mediaBookRotated = false;
	/**
	 * Registered in onStart and unregistered in onStop, so connectivity changes are only handled
	 * while the screen is visible.
	 */
	private BookFragmentConnectivityReceiver connectivityReciever;
	/**
	 * True while the view-options popup is open. It lets onActivityCreated register the visibility
	 * receiver again if the fragment is set up anew while the popup is still showing.
	 */
	private boolean isWaitingForVisibleAnnotationsFragment;
	
	/**
	 * Converts milliseconds into minutes plus leftover seconds. For example, 125000 ms gives 2
	 * minutes and 125 - 120 = 5 seconds, printed as 02:05. Zero returns the default time string
	 * instead of 00:00.
	 */
	private String formatTime(long milliseconds) {
		if (milliseconds == 0)
			return getString(R.string.default_audio_time);
		
	    long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
	    long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(minutes);
	    return formatTime(minutes, seconds);
	}

	/**
	 * Both parts are zero-padded to two digits. Minutes are not capped, so 100 minutes prints as
	 * 100:00.
	 */
	private static String formatTime(long minutes, long seconds) {
	    return String.format("%02d:%02d", minutes, seconds);
	}

	/**
	 * Receives read-aloud progress. It looks up the block and the word at the elapsed time in the
	 * active flow and redraws only when either changes, so ticks that stay within one word cause
	 * no redraw.
	 */
	@Override
	public void onMediaPlayerProgress(int elapsedMilliseconds, int totalMilliseconds) {
		if (activeFlow != null) {
			Block block = activeFlow.getBlockAtTime(elapsedMilliseconds);
			if (block != null) {
				boolean blockChanged = activateBlock(block);
				boolean wordChanged = activateWord(block.getWordAtTime(elapsedMilliseconds));
				if (blockChanged || wordChanged)
					invalidateAnnotations();
			}
		} else {
			Log.d("Pearson BookActivity", "Set active flow to null in onMediaPlayerProgress");
			Log.d("Pearson BookActivity", "\tFragment instance: " + hashCode());
		}

		// The labels and scrubber belong to controls built lazily in setupAudioControls, so each
		// may still be null when ticks arrive.
		if (audioTimeElapsed != null)
			audioTimeElapsed.setText(formatTime(Math.min(elapsedMilliseconds, totalMilliseconds)));

		if (audioScrubber != null)
			audioScrubber.setProgress(elapsedMilliseconds);

		// The max is set only when the reported total differs, which avoids resetting the bar on
		// every tick.
		if (audioScrubber != null && audioScrubber.getMax() != totalMilliseconds) {
			Log.d("Pearson BookActivity", "setting scrubber max");
			audioScrubber.setMax(totalMilliseconds);
		}

		if (audioTimeTotal != null) {
			String currentTotal = audioTimeTotal.getText().toString();
			// Compares formatted text rather than numbers, so the label is rewritten only when its
			// visible value changes.
			if (!currentTotal.equalsIgnoreCase(formatTime(totalMilliseconds))) {
				Log.d("Pearson BookActivity", "setting total time");
				audioTimeTotal.setText(formatTime(totalMilliseconds));
			}
		}
	}

	/**
	 * The service passes a Boolean as state. It is forwarded as playNext, so true continues with
	 * the next flow after the loading controls are shown.
	 */
	@Override
	public void onMediaPlayerCompleted(Object state) {
		showAudioLoadingControls();
		boolean completed = (Boolean) state;

		for (ActivePage activePage : activePages)
			activePage.deactivateAudio();

		invalidateAnnotations();
		mediaPlayerOnCompletion(completed);
	}

	// Returns true when a page showing the active flow got a new active block
	protected boolean activateBlock(Block block) {
		// Pages that do not show the active flow have their block cleared. The loop returns at the
		// first page whose block changes, so pages later in the list are not visited on that tick.
		for (ActivePage activePage : activePages) {
			if (activePage.hasFlow(activeFlow)) {
				if (activePage.getActiveBlock() != block) {
					activePage.setActiveBlock(block);
					return true;
				}
			} else {
				activePage.setActiveBlock(null);
			}
		}
		return false;
	}

	// Returns true when a page showing the active flow got a new active word
	protected boolean activateWord(Word word) {
		// Same walk as activateBlock, applied to the active word inside the block.
		for (ActivePage activePage : activePages) {
			if (activePage.hasFlow(activeFlow)) {
				if (activePage.getActiveWord() != word) {
					activePage.setActiveWord(word);
					return true;
				}
			} else {
				activePage.setActiveWord(null);
			}
		}
		return false;
	}

	/**
	 * Null-checked because progress and fetch callbacks can arrive after onDestroyView has dropped
	 * the view.
	 */
	protected void invalidateAnnotations() {
		if (annotationsView != null)
			annotationsView.invalidate();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without this the framework never calls onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);

		if (dataStore != null) {
			// Change the InterstitialLaunch boolean to be false
			dataStore.setInterstitialLaunch(false);
		}

		// When the launching intent carried interstitiallaunch set to true, the result returned to
		// the caller repeats that flag with RESULT_OK.
		if (!getActivity().getIntent().getExtras().getBoolean("interstitiallaunch", false) == false) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("interstitiallaunch", true);
			getActivity().setResult(Activity.RESULT_OK, returnIntent);
		}
	}
	
	@Override
	public void onDestroy() {
		// Cancelling with false lets a running doInBackground finish but skips onPostExecute, so
		// no page is pushed into a fragment being destroyed.
		if (currentShowFirstPageTask != null)
			currentShowFirstPageTask.cancel(false);
			
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// Inflated with attachToRoot false because the fragment framework adds the returned view
		// to the container itself.
		fragmentView = inflater.inflate(R.layout.book_activity, container, false);
		mainView = (RelativeLayout) fragmentView.findViewById(R.id.book_main_view);
		pageLeft = (ImageButton) fragmentView.findViewById(R.id.book_page_left);
		pageRight = (ImageButton) fragmentView.findViewById(R.id.book_page_right);

		loadingIndicator = (ProgressBar) fragmentView.findViewById(R.id.book_loading_indicator);
		coverPageStub = (ViewStub) fragmentView.findViewById(R.id.book_cover_page_stub);
		audioplayerview = (RelativeLayout) fragmentView.findViewById(R.id.audio_controls);
		
		// The floating panel starts centered in its parent. The drag handler below computes
		// translations relative to that centered position.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) audioplayerview.getLayoutParams();	
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		audioplayerview.setLayoutParams(layoutParams);
		audiomenutext1 = (TextView) fragmentView.findViewById(R.id.audio_player_title1);
		
		 // set OnTouchListener for menubar to move menu
        audiomenutext1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	// The visible window frame bounds the drag, keeping the panel inside the area not
            	// covered by system bars.
            	Rect rect = new Rect();
            	getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:                
                	// ACTION_DOWN records where the finger touched inside the title, so the panel
                	// keeps that grip point under the finger while moving.
                	orgX = (int) event.getX();
                    orgY = (int) event.getY(); 
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The desired left and top edges are the finger's screen position minus the
                    // grip offset, then clamped so the panel stays inside rect.
                    offsetX = (int) event.getRawX() - orgX;
                    offsetY = (int) event.getRawY() - orgY;
                    if (offsetX+audioplayerview.getWidth() > rect.right)
                    {
                    	offsetX = rect.right - audioplayerview.getWidth();                        	
                    }
                    if(offsetX < 0)                        
                    {
                    	offsetX = rect.left;
                    }
                    if (offsetY+audioplayerview.getHeight() > rect.bottom)
                    {
                    	offsetY = rect.bottom - audioplayerview.getHeight();                        	
                    }
                    if(offsetY < rect.top)                        
                    {
                    	offsetY = rect.top;
                    }                            
                    
                    // Translation is measured from the centered position, so it is the desired
                    // left minus the centered left. With rect.right 1080, width 400 and offsetX
                    // 100: 100 - 540 + 200 = -240, which moves the panel's left edge from 340 to
                    // 100.
                    audioplayerview.setTranslationX(offsetX - rect.right / 2 + audioplayerview.getWidth() / 2);
                    // The same conversion vertically, measured from the middle of rect between its
                    // top and bottom.
                    audioplayerview.setTranslationY(offsetY - (rect.bottom + rect.top) / 2 + audioplayerview.getHeight() / 2);

                    break;
                }
                // Returning true claims the gesture so the MOVE events keep arriving here.
                return true;
            }
        });
        
		audioLoading1 = (ProgressBar) fragmentView.findViewById(R.id.audio_loading);
		audioLoading1.setVisibility(View.INVISIBLE);
		audioPlay1 = (ImageButton) fragmentView.findViewById(R.id.audio_play_pause);
		audioPlay1.setVisibility(View.VISIBLE);
		audioPlay1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Play/pause for the floating panel. Pausing stores the current position in
				// seekTo1 so resumeAudio1 can restart from it if resuming fails.
				if (mediaPlayerService1 != null) {
					if (mediaPlayerService1.isPlayingAudio()) {
						if (mediaPlayerService1 != null) {
							mediaPlayerService1.pause();
							seekTo1 = mediaPlayerService1.getCurrentPosition();						
							audioPlay1.setImageResource(R.drawable.audio_controls_play);
						}
					}
					
					else {
						audioPlay1.setImageResource(R.drawable.audio_controls_pause);
						
						// start over when there is nothing to resume
						if (!mediaPlayerService1.resume()) {
							seekTo1 = 0;
							playAudio1(audioUrl1);										
						}						
					}
				}
			}
		});
		
		audioStop1 = (ImageButton) fragmentView.findViewById(R.id.audio_stop);
		audioStop1.setVisibility(View.VISIBLE);
		audioStop1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopAudio1();
			}
		});
		
		audioScrubber1 = (SeekBar) fragmentView.findViewById(R.id.audio_scrubber);
		audioScrubber1.setVisibility(View.VISIBLE);
		audioScrubber1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.d("Pearson BookActivity", "Stopped tracking touch, resuming");
				resumeAudio1();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (mediaPlayerService1 != null) {
						mediaPlayerService1.pause();					
				}				
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					// Only user drags seek. Progress set by the tick listener has fromUser false
					// and must not feed back into the player.
					seekTo1 = progress;
					mediaPlayerService1.seekTo(progress);
				}					
			}
		});
		
		audioTimeElapsed1 = (TextView) fragmentView.findViewById(R.id.audio_time_elapsed);
		audioTimeElapsed1.setVisibility(View.VISIBLE);
		audioTimeElapsed1.setText(R.string.default_audio_time);
		
		audioTimeTotal1 = (TextView) fragmentView.findViewById(R.id.audio_time_total);
		audioTimeTotal1.setVisibility(View.VISIBLE);
		audioTimeTotal1.setText(R.string.default_audio_time);
		
		// Done stops the clip and hides the panel. Handlers elsewhere check the panel's visibility
		// to decide whether to stop MediaPlayerService1.
		audioplayerdonetag = (TextView) fragmentView.findViewById(R.id.audio_player_done_tag);
		audioplayerdonetag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopAudio1();
				audioplayerview.setVisibility(View.INVISIBLE);				
			}
		});

		// Rebuilds the cover overlay on the new view if the cover was still showing; tapping it
		// then opens absolute page 1.
		if (isViewingCoverPage) {
			displayCoverPage(1);
		}

		// The new view gets the existing page list and visibility flags, so pages loaded before
		// the view was recreated draw again.
		annotationsView = (MultipageAnnotatedScrollView) fragmentView.findViewById(R.id.book_annotations);
		annotationsView.setActivePages(activePages);
		annotationsView.setShowLinks(linksShowing);
		annotationsView.setShowNotes(notesShowing);
		annotationsView.setShowHighlights(highlightsShowing);

		// Metrics depend on page content. With an empty list, the first page fetch posts
		// metricsTask instead.
		if (!activePages.isEmpty()) {
			setPageViewMetrics();
			annotationsView.invalidate();
		}

		return fragmentView;
	}

	@Override
	public void onDestroyView() {
		// Drops references to the old views. Callbacks that null-check these fields, such as the
		// loading indicator posts, then skip their work.
		fragmentView = null;
		mainView = null;
		popupTriangle = null;
		pageLeft = null;
		pageRight = null;
		annotationsView = null;
		loadingIndicator = null;
		coverPageStub = null;
		coverPageLayout = null;
		coverPageView = null;
		audioControls = null;
		popupTriangle = null;
		svc = null;
		deletePopup = null;

		super.onDestroyView();
	}

	/**
	 * Background thread at the lowest priority. The annotations view renders tiles on its looper.
	 */
	private final static class TileLoadingThread extends HandlerThread {
		private MultipageAnnotatedScrollView annotationsView;

		private TileLoadingThread(MultipageAnnotatedScrollView annotationsView) {
			super("TileLoadingThread", Process.THREAD_PRIORITY_LOWEST);
			this.annotationsView = annotationsView;
		}

		@Override
		protected void onLooperPrepared() {
			// Runs on the new thread once its looper exists and before it starts looping, so the
			// view always receives a ready looper.
			annotationsView.setTileLoadingLooper(getLooper());
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.HandlerThread#quit()
		 */
		@Override
		public boolean quit() {
			// The looper is detached before quitting so the view stops posting tile work to a
			// looper that is shutting down.
			annotationsView.setTileLoadingLooper(null);
			return super.quit();
		}
	}

	private class BookInfoCallback extends BookMoreInfoCallback {

		@Override
		public void bookInfoFetchCompleted(UserBook ub) {
			// The availability check from onResume lands here. A null result, book status 6 or
			// subscription status 2 closes the reader. Otherwise the book's local session id is
			// recorded on the current web session.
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

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Wires the fragment to the application's data store and current book. It creates the four
		// annotation controllers once and reattaches them to the new view, sets up the action bar,
		// and then either starts the book loader or redisplays a book already loaded.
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

		// Controllers outlive view recreation. Only their view reference is refreshed, so their
		// state and listeners carry over.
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
		// The bar starts hidden. A tap or the first-page task shows it, and actionBarRunnable
		// hides it again.
		ab.hide();
		showActionBar = false;
		ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_black)));
		ab.setCustomView(R.layout.book_actionbar);
		// Starting from 0 means only the listed display options are switched on.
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
		actionBarHideDelay = 3000; //millis

		pageLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Page arrows close any open popups first so nothing stays anchored to the
				// previous page.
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
				// The popup sends one flag per broadcast. Only the flag present is updated; the
				// others keep their values before all three are reapplied.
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
		// Registration normally happens when the view-options item is tapped. This restores it if
		// the popup was open when the fragment was set up again.
		if (isWaitingForVisibleAnnotationsFragment) {
			activity
				.registerReceiver(visibleAnnotationsChangedListener, new IntentFilter("Annotation Visibility Changed"));
		}

		// Passed to data store fetches so the spinner shows for the duration of each fetch.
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

		// Static field on the PDF font class. It is set before any page renders so standard fonts
		// can be read from the app's assets.
		StandardFontTF.mAssetMgr = activity.getAssets();

		metricsTask = new Runnable() {
			@Override
			public void run() {
				setPageViewMetrics();
			}
		};

		// -1 means the intent names no user book. In that case only a book already current in the
		// application is shown.
		int userBookId = starter.getIntExtra("USER_BOOK_ID", -1);
		if (userBookId != -1) {
			if (activeBook != null && activeBook.getUserBook() != null
				&& activeBook.getUserBook().getUserBookId() == userBookId
				&& activeBook.getUserBook().getBook() != null
				&& activeBook.getUserBook().getBook().getAudioTextPath() != null) {
				audioTextPath = activeBook.getUserBook().getBook().getAudioTextPath();
			}

			// The loader already ran and cover art is not mid-download, so the current page is
			// shown again. It steps one page ahead if the reader was on the right-hand page of a
			// spread.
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
				// First setup: show the spinner and start loader 0 with the user book id. The
				// result arrives in onLoadFinished.
				showLoadingIndicator();
				Bundle args = new Bundle();
				args.putInt("USER_BOOK_ID", userBookId);

				// Initialize a background loader for the book.
				getActivity().getLoaderManager().initLoader(0, args, this);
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

	@Override
	public void onDetach() {
		// Frees low-priority tiles and keeps those at the base scale (see ScalePrioritizer). It
		// then detaches the listeners and unbinds both services bound in delegateOnAttach.
		super.onDetach();

		//clear low-priority cached tiles
		for (ActivePage page : activePages) {
			page.getTileProvider().getTileCache().clearLowPriority();
		}

		//unbind media player service
		if (mediaPlayerService != null) {
			mediaPlayerService.setMediaPlayerProgressListener(null);
			mediaPlayerService = null;
		}
		getActivity().unbindService(mediaPlayerServiceConnection);

		//unbind media player service
		if (mediaPlayerService1 != null) {
			mediaPlayerService1.setMediaPlayerProgressListener(null);
			mediaPlayerService1 = null;
		}
		getActivity().unbindService(mediaPlayerServiceConnection1);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		delegateOnAttach(activity);
	}

	/**
	 * Starts each media service so it does not depend on this binding alone, then binds with
	 * BIND_AUTO_CREATE. Both version branches perform the same steps.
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
	public void onStart() {
		super.onStart();

		// Registered here and unregistered in onStop, so the receiver and the tile thread share
		// the visible lifetime.
		getActivity().registerReceiver(
			connectivityReciever, ConnectivityBroadcastReceiver.createConnectivityIntentFilter());
		PearsonApplication app = (PearsonApplication) getActivity().getApplication();
		if (app != null && dataStore != null) {
			// The user is not logged in online while the store is not in offline mode. For the app
			// type stored in preferences and the application's mode flags checked below, the task
			// is cleared and the login screen shown.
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

		// A new thread is made on each start because onStop quits the previous one, and a quit
		// HandlerThread cannot be started again.
		tileLoadingThread = new TileLoadingThread(annotationsView);
		tileLoadingThread.start();

		annotationsView.resumeBackgroundLoading();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Mirrors onStart. isAttached false makes a clip resolved later in playFlow skip playback,
		// and both players are stopped before tile loading pauses.
		getActivity().unregisterReceiver(connectivityReciever);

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
		// Online, it either hands an interstitial request to the home screen or re-checks the
		// book's availability, renewing the login first if required. Offline, a book opened online
		// but not downloaded closes the screen. It then restores the action bar timer, audio
		// controls and menu state.
		Log.d("Pearson BookActivity", "Calling onResume");
		super.onResume();
		getActivity().getIntent();
		isAttached = true;

		// When online, relaunch an interstitial book or check that the book is still valid.
		if (!dataStore.isOffline()) {
			// Interstitial launch: the stored page, course and book are forwarded to the home
			// screen and this screen finishes. A course id of -3 or a book id of 0 is left out.
			// Any exception falls through to the availability checks below.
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
					// Cleared before starting the home screen so coming back here does not trigger
					// the relaunch again.
					dataStore.setInterstitialLaunch(false);
					startActivity(interstitialBookIntent);
					getActivity().finish();
					return;
				} catch (Exception e) {
				}

			}
			// Login renewal runs before the availability check so that check uses a valid session.
			// The renewed session id is also registered for this book.
			if (dataStore.isRenewLoginRequired()) {
				final String [] credentials = dataStore.getUserCredentials();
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
			dataStore.setInterstitialLaunch(false);
		}

		// Check to see if the book is available for offline use; close if not.
		if (dataStore != null && activeBook != null
			&& dataStore.isOffline() && activeBook.isLaunchedOnline()
			&& !dataStore.isBookAvailableOffline(
			activeBook.getUserBook().getBook().getBookId(), activeBook.getUserBook().getBook().getBookEditionId())) {
			getActivity().finish();
			return;
		}

		annotationsView.resumeBackgroundLoading();

		// During read-aloud the action bar stays hidden. Otherwise its hide is scheduled and the
		// controls move below it.
		if (mediaPlayerService != null && mediaPlayerService.isPlayingOrPaused()) {
			ab.hide();
		} else {
			mainThreadHandler.postDelayed(actionBarRunnable, actionBarHideDelay);
			moveAudioControls(true);
		}

		// After rotation, metrics are recomputed on the next loop, and the glossary check waits
		// until the view has laid out.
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

		// Set on every resume, so the next playNextFlow replays the active flow instead of
		// skipping ahead.
		mediaBookRotated = true;
		showAudioControls();

		// The play button icon follows the service's current state. Offline the controls are
		// hidden anyway.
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
		// Read-aloud is no longer counted as active. The zoom and scroll state is reset for the
		// new size, and the flag makes the next playback replay the current flow.
		audioFlowActive = false;

		if (svc != null) {
			svc.resetView();
		} else {
			// svc does not exist before the first measured layout. setPageViewMetrics creates it
			// if the view already has a size.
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
			// Keeps the pages on screen and lets the book drop its other cached pages.
			activeBook.trimPageCacheExcepting(activePages);
		}
		super.onLowMemory();
	}

	private void manageMultipageView() {
		manageMultipageView(true);
	}

    /**
     * Manages when in multipage layout
     */
    private void manageMultipageView(boolean animateNextChange) {

        // Called after toggling the layout. When leaving two-page mode while the reader was on the
        // right page, it shows that page (left page + 1) if the first shown page is valid and
        // loadable, otherwise the left page. Every other case redisplays the left page, which
        // displayPageWithAbsolutePageNumber aligns to a spread when needed.
        ActivePage leftMostActivePage = getLeftMostActivePage();

        if (leftMostActivePage != null) {
            int absPageNumber = leftMostActivePage.getAbsolutePageNumber();

            if (!isViewingTwoPageLayout && wasViewingRightPage) {
                wasViewingRightPage = false;

                int firstPageAbsoluteNum = 0;

                boolean validPageNumber = true;

                Iterator<ActivePage> iter = activePages.iterator();
                if (iter.hasNext()) {
                    ActivePage page = iter.next();

                    firstPageAbsoluteNum = page.getAbsolutePageNumber();
                    validPageNumber = page.isValidPageNumber();
                }

                long bookId = activeBook.getUserBook().getBook().getBookId();
                int bookEdId = activeBook.getUserBook().getBook().getBookEditionId();

                if ((firstPageAbsoluteNum > 0 || validPageNumber) &&
                        (dataStore.isPageAvailableOffline(bookId, bookEdId, firstPageAbsoluteNum) || !dataStore.isOffline())) {
                    // Show page on right like if have two pages (followed by left page if available)
                    displayPageWithAbsolutePageNumber(absPageNumber + 1);

                } else {
                    // Show single right page
                    displayPageWithAbsolutePageNumber(absPageNumber);
                }

            } else {
                displayPageWithAbsolutePageNumber(absPageNumber);
            }
        }
    }

    /** Show the loading progress bar */
    private void showLoadingIndicator() {
        // Posted so background callers such as the task listener can use it. The null check covers
        // a view destroyed before the post runs.
        mainThreadHandler.post(() -> {
            if(loadingIndicator == null)
                return;
            Log.d("Example BookActivity", "Book loading indicator on");
            loadingIndicator.setVisibility(View.VISIBLE);
        });
    }

    /** Hide the loading progress bar */
    private void hideLoadingIndicator() {
        mainThreadHandler.post(() -> {
            if(loadingIndicator == null)
                return;
            Log.d("Example BookActivity", "Book loading indicator off");
            loadingIndicator.setVisibility(View.INVISIBLE);
        });
    }


    /**
     * Passes a touch event to the note, link, highlight and audio block controllers in turn, and
     * finally to the scroll view controller.
     *
     * @param ev
     *            The touch event we're going to interpret
     *
     * @return `true` if one of the controllers handled the event, `false` otherwise
     */
    public boolean onTouchEvent(MotionEvent ev) {
        // Shifts y up by the top of the visible window frame to match the view's coordinates below
        // the status bar. The event then goes to nc, lc, hc, bc and svc in that order, and the
        // first one that returns true consumes it.
        ev.setLocation(ev.getX(), ev.getY() - getStatusBarHeight());
        if (nc.onTouchEvent(ev)) {
            return true;
        } else if (lc.onTouchEvent(ev)) {
            return true;
        } else if (hc.onTouchEvent(ev)) {
            return true;
        } else if (bc.onTouchEvent(ev)) {
            return true;
        } else if (svc != null && svc.onTouchEvent(ev)) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Create the options menu
     *
     * @param menu
     *            The menu to populate
     * @param inflater
     *            Object capble of inflating XML menus
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Log.d("Example BookActivity", "onCreateOptionsMenu()");

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.book_toolbar, menu);
        pageLabel = menu.findItem(R.id.book_toolbar_pageLabel);
        // The page label is a custom action view. Its text is also sent to the page jump dialog as
        // the current page.
        pageLabelTextView = (TextView) pageLabel.getActionView().findViewById(R.id.page_label_text_view);

        // Labels the left shown page. Any failure shows "?" rather than leaving stale text.
        try {
            ActivePage page = getLeftMostActivePage();
            if(page != null && page.getPrintedPageNumber() != null){
                this.setPageLabel(page.getPrintedPageNumber());
            }
        }catch (Exception e){
            Log.e("Example BookActivity", "Could not get printed page number for the page", e);
            this.setPageLabel("?");
        }

        basketsItem = menu.findItem(R.id.book_toolbar_basket);
        bookmarkItem = menu.findItem(R.id.book_toolbar_bookmark);
        notesItem = menu.findItem(R.id.book_toolbar_manager);
        viewItem = menu.findItem(R.id.book_toolbar_view);
        glossaryItem = menu.findItem(R.id.book_toolbar_glossary);
        downloadsItem = menu.findItem(R.id.book_toolbar_download);
        searchItem = menu.findItem(R.id.book_toolbar_search);
        settingsItem = menu.findItem(R.id.book_toolbar_settings);
        helpItem = menu.findItem(R.id.book_toolbar_help);
        historyItem = menu.findItem(R.id.book_toolbar_history);
        twoPageItem = menu.findItem(R.id.book_toolbar_double_page);

        enableMenuItems();

        // Until the loader delivers the book, every item is disabled. onLoadFinished calls
        // enableMenuItems and setTwoPageButton again later.
        if(activeBook == null) {
            /* If the book hasn't been initialized yet, disable all menu items */
            basketsItem.setEnabled(false);
            bookmarkItem.setEnabled(false);
            notesItem.setEnabled(false);
            viewItem.setEnabled(false);
            glossaryItem.setEnabled(false);
            downloadsItem.setEnabled(false);
            searchItem.setEnabled(false);
            settingsItem.setEnabled(false);
            helpItem.setEnabled(false);
            historyItem.setEnabled(false);
            if(twoPageItem != null) {
                twoPageItem.setEnabled(false);
            }
        } else {
            if(twoPageItem != null) {
                twoPageItem.setEnabled(activeBook != null && activeBook.hasTwoPageView());
            }
        }
        // Tapping the label stops the floating panel and opens the page jump dialog. The chosen
        // page returns on request code 0.
        pageLabel.getActionView().setOnClickListener((view) -> {

            if(mediaPlayerService1 != null && audioplayerview.getVisibility()==View.VISIBLE) {
                stopAudio1();
                audioplayerview.setVisibility(View.INVISIBLE);
            }

            Intent intent = new Intent(getActivity(), PageControlDialog.class);
            intent.putExtra("PageNumber", pageLabelTextView.getText());
            startActivityForResult(intent, 0);
        });
        setTwoPageButton();
    }

    private void setTwoPageButton(){
        // The icon shows the layout a tap would switch to: the single-page icon in two-page mode,
        // the double-page icon otherwise, and a disabled icon when the book has no two-page view.
        if (twoPageItem != null) {
            if(activeBook != null) {
                twoPageItem.setEnabled(activeBook.hasTwoPageView());

                if (activeBook.hasTwoPageView()) {
                    if (isViewingTwoPageLayout) {
                        twoPageItem.setIcon(R.drawable.toolbar_single_page);
                    } else {
                        twoPageItem.setIcon(R.drawable.toolbar_double_page);
                    }
                } else {
                    twoPageItem.setIcon(R.drawable.toolbar_double_page_disabled);
                }
            }
        }
    }
    /**
     * Handle selections from the action bar
     *
     * @param item
     *            The menu item that was selected by the user
     * @return `true` if we handled this event, `false` to let the event continue to the next handler
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Cancel any pending ActionBar hide
        mainThreadHandler.removeCallbacks(actionBarRunnable);

        // Stop speech unless the bookmark button was tapped
        if (mediaPlayerService != null) {
            // Bookmarking leaves read-aloud playing; any other item stops it.
            if (mediaPlayerService.isPlayingAudio() && item.getItemId() != R.id.book_toolbar_bookmark) {
                stopSpeech();
            }
        }

        // The floating panel survives only bookmark and layout toggles; every other item stops and
        // hides it.
        if(mediaPlayerService1 != null && audioplayerview.getVisibility()==View.VISIBLE) {
            if(item.getItemId() != R.id.book_toolbar_bookmark) {
                if(item.getItemId() != R.id.book_toolbar_double_page) {
                    stopAudio1();
                    audioplayerview.setVisibility(View.INVISIBLE);
                }
            }
        }
        // Up navigation clears the saved launch URI before finishing.
        if (item.getItemId() == android.R.id.home) {
            // Called when the back button in the top-left corner is tapped
            dataStore.saveLaunchURI(null);
            getActivity().finish();
            return true;
        } else if (item.getItemId() == R.id.book_toolbar_basket) {
            // Called when the basket button is tapped
            GAManager.sendEvent("Book", "Content Manager accessed", "Content Manager");

            // Opens the content list for collection type 0. The selection comes back on request
            // code 1.
            showPopup(0, 1, null);
            return true;

        } else if(item.getItemId() == R.id.book_toolbar_manager) {
            Intent intent = new Intent(getActivity(), NotesManagerActivity.class);
            startActivityForResult(intent, 6);
            return true;

        } else if (item.getItemId() == R.id.book_toolbar_bookmark) {
            // Called when the bookmark button is tapped

            boolean bookmarkedFlagNotYetSet = true;

            //prevent spammy bookmarkers
            for (ActivePage page : activePages) {
                // A request still in flight for any shown page blocks new ones, so repeated taps
                // cannot send opposite requests at once.
                if (bookmarkTasks.containsKey(page)) {
                    bookmarkedFlagNotYetSet = false;
                    break;
                }
            }

            // One request is sent per shown page with content, all asking for the opposite of the
            // current flag. The flag and icon then flip at once, before any response arrives.
            if (bookmarkedFlagNotYetSet) {
                for (ActivePage page : activePages) {
                    Page realPage = page.getPage();
                    if (realPage != null) {
                        BASetBookmarkCompletion bookmarkTask = new BASetBookmarkCompletion(page);
                        bookmarkTasks.put(page, bookmarkTask);
                        dataStore.setBookmark(!bookmarked, bookmarkTask, activeBook, realPage);
                    }
                }

                bookmarked = !bookmarked;
                updateBookmarkIcon();
            }

            mainThreadHandler.postDelayed(actionBarRunnable, actionBarHideDelay);
            return true;

        } else if (item.getItemId() == R.id.book_toolbar_view) {
            // Called when the view options button is tapped

            // Tell the user what the current view settings are
            Bundle params = new Bundle();
            // The current flags are passed so the popup can show them. The receiver registered
            // next applies each change live, and request code 2 unregisters it when the popup
            // returns.
            params.putBoolean("Show Links", annotationsView.linksAreShowing());
            params.putBoolean("Show Notes", annotationsView.notesAreShowing());
            params.putBoolean("Show Highlights", annotationsView.highlightsAreShowing());

            // Listen for changes so we can update the `AnnotatedScrollView` and re-render the page with the new visible annotations
            getActivity().registerReceiver(visibleAnnotationsChangedListener, new IntentFilter("Annotation Visibility Changed"));
            isWaitingForVisibleAnnotationsFragment = true;

            // Show the popup
            showPopup(3, 2, params);
            return true;

        } else if (item.getItemId() == R.id.book_toolbar_glossary) {
            Intent glossaryAct = new Intent(getActivity(), GlossaryActivity.class);
            startActivity(glossaryAct);
            return true;

        } else if (item.getItemId() == R.id.book_toolbar_download) {
            if(activeBook != null) {
                Intent intent = new Intent(getActivity(), BookMoreInfoActivity.class);
                intent.putExtra("DOWNLOAD_MANAGER", true);
                UserBook userBook = activeBook.getUserBook();
                DataStoreBook book = userBook.getBook();
                intent.putExtra("USER_BOOK_ID", userBook.getUserBookId());
                intent.putExtra("bookid", book.getBookId());
                intent.putExtra("bookeditionid", book.getBookEditionId());
                intent.putExtra("isdownloadable", userBook.isDownloadable());
                intent.putExtra("isAssetsDownloadable", userBook.isAssetsDownloadable());
                intent.putExtra("SubscriptionStatus", userBook.getSubscriptionStatus());
                intent.putExtra("expirationdate", userBook.getExpirationdate());
                intent.putExtra("BOOK_TITLE", book.getTitle());
                intent.putExtra("AUTHORS", userBook.getFullAuthorsString());
                intent.putExtra("EDITION", book.getBookEditionNumber());
                startActivityForResult(intent, 7);

                // Disable the download button for a quarter second
                downloadsItem.setEnabled(false);
                // The item is re-enabled after 250 ms so a double tap cannot open the screen
                // twice.
                fragmentView.postDelayed(() -> downloadsItem.setEnabled(true), 250);
            }
            return true;

        } else if (item.getItemId() == R.id.book_toolbar_search) {
            Intent intent = new Intent(getActivity(), SearchActivity.class);
            startActivityForResult(intent, 4);
            return true;
        }
        else if (item.getItemId() == R.id.book_toolbar_settings) {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            startActivityForResult(intent, 5);
            return true;
        }
        else if (item.getItemId() == R.id.book_toolbar_help) {
            Intent intent = new Intent(getActivity(), HelpActivity.class);
            startActivity(intent);
            return true;
        }
        else if (item.getItemId() == R.id.book_toolbar_double_page) {
            //do single<->double page flip
            isViewingTwoPageLayout = !isViewingTwoPageLayout;
            dataStore.getLastAccessedAbsolutePageNumberForBook(activeBook);
            // Redisplays the current position in the new layout.
            manageMultipageView();
            setTwoPageButton();
            mainThreadHandler.postDelayed(actionBarRunnable, actionBarHideDelay);
            return true;
        }
        else if (item.getItemId() == R.id.book_toolbar_history) {
            // Returns to the page on top of the history stack.
            changeToLastPage();
            return true;
        }
        else if (item.getItemId() == R.id.book_toolbar_pageLabel) {

            Intent intent = new Intent(getActivity(), PageControlDialog.class);
            intent.putExtra("PageNumber", pageLabelTextView.getText());
            startActivityForResult(intent, 0);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning screen restarts the action bar hide timer.
        mainThreadHandler.postDelayed(actionBarRunnable, actionBarHideDelay);
        switch (requestCode) {
            case 0:
                // Page jump dialog: show the chosen printed page.
                if (resultCode == Activity.RESULT_OK) {
                    String pageNo = data.getStringExtra("PageNumber");
                    Log.d("Pearson BookActivity", "Jumping to a new page based on printed page number " + pageNo);
                    displayPageWithPrintedPageNumber(pageNo);
                }
                break;
            case 1:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Content list result: type 5 is a printed page, type 3 a glossary term, and
                    // any other type is followed as a link with its browser-view flag.
                    int type = data.getIntExtra("BasketEntry:Link:Type", -1);
                    String link = data.getStringExtra("BasketEntry:Link:Value");
                    String isBrowserView=data.getStringExtra("isBrowserView");
                    switch (type) {
                        case 5:
                            Log.d("Pearson BookActivity", "Jumping to a new page based on printed page number " + link);
                            displayPageWithPrintedPageNumber(link);
                            break;
                        case 3:
                            Intent glossaryIntent = new Intent(getActivity(), GlossaryActivity.class);
                            glossaryIntent.putExtra("Glossary:SelectedTerm", link);
                            startActivity(glossaryIntent);
                            break;
                        default:
                            followLink(type, link,isBrowserView);
                            break;
                    }

                }
                break;
            case 2:
                try {
                    // The view-options popup has closed, so the visibility receiver is removed.
                    // Unregistering twice throws IllegalArgumentException, which is logged and
                    // ignored.
                    getActivity().unregisterReceiver(visibleAnnotationsChangedListener);
                } catch(IllegalArgumentException e) {
                    Log.e("Pearson BookActivity", "Ignoring exception; hitting the button too fast? " + e);
                }

                isWaitingForVisibleAnnotationsFragment = false;
                break;
            case 3:
                // Note editor returned. The viewer hidden while editing is shown again. The active
                // note's page is first looked up by the note itself; failing that, it is found by
                // page id and the note is added to that page and selected.
                if (noteViewer != null) {
                    noteViewer.setVisibility(View.VISIBLE);
                }
                if (popupTriangle != null) {
                    popupTriangle.setVisibility(View.VISIBLE);
                }

                Note note = nc.getActiveNote();
                ActivePage activePage = null;

                Iterator<ActivePage> iter = activePages.iterator();
                while (iter.hasNext()) {
                    ActivePage aPage = iter.next();
                    if (aPage.hasNote(note)) {
                        activePage = aPage;
                        break;
                    }
                }

                if (activePage == null) {
                    iter = activePages.iterator();
                    while (iter.hasNext()) {
                        ActivePage aPage = iter.next();
                        if (aPage.getPage().getPageId() == note.getPageId()) {
                            activePage = aPage;

                            // add the note to the active page
                            List<Note> notesList = activePage.getNotes();
                            if (notesList == null) {
                                notesList = new ArrayList<Note>();
                                activePage.setNotes(notesList);
                            }
                            notesList.add(note);
                            annotationsView.selectNote(note.getX(), note.getY());
                            annotationsView.invalidate();
                            break;
                        }
                    }
                }

                Log.d("Pearson BookActivity", "Note editor returned; note is " + note);
                if (activePage == null) {
                    Log.e("Pearson BookActivity", "Cannot edit note on a non-active page, giving up; " +
                            "note = " + note);
                    break;
                }

                if (note != null) {
                    // OK: newlines become <br /> because selectNote renders descriptions with
                    // Html.fromHtml. Sharing sets both the share flag and the note type, a
                    // notes-report entry is added for the page, and the note is saved.
                    if (resultCode == Activity.RESULT_OK) {
                        note.setIsNew(false);
                        String noteDescription = data.getStringExtra("DESCRIPTION");
                        boolean isShared = data.getBooleanExtra("IS_SHARED", false);

                        note.setDesc(noteDescription.replace("\n", "<br />"));
                        note.setShareWithStudents(isShared ? "Y" : "N");
                        note.setNoteType(isShared ? Note.NOTE_TYPE_SHARED : Note.NOTE_TYPE_PRIVATE);

                        if (noteTextView != null) {
                            noteTextView.setText(noteDescription);
                            noteTextView.setBackgroundColor(note.getBackgroundColor());
                        }

                        if (noteViewerTitle != null) {
                            noteViewerTitle.setText(isShared ? R.string.shared_note :
                                R.string.private_note);
                        }
                        if(activeBook!= null) {
                            DataStoreBook dataStoreBook = activeBook.getUserBook().getBook();
                            long bookId = dataStoreBook.getBookId();
                            int bookEditionId = dataStoreBook.getBookEditionId();
                            int selectedCourseId = activeBook.getActiveCourse().getCourseId();
                            dataStore.addNotesReportEntry(bookId, bookEditionId, selectedCourseId,
                                    activePage.getPrintedPageNumber(),activePage.getAbsolutePageNumber());
                        }
                        saveNote(note);
                    } else if (resultCode == 3) {
                        removeAnnotationControls(false);

                        DeleteNote deleteNote = new DeleteNote(note, app.getDataStore(),
                                activeBook.getUserBook(), new BookActivityDeleteNoteCallback());
                        deleteNote.execute();

                        if(activePage.getNotes().size()==1) {
                            removeNotesReportEntry(activePage);
                        }
                        nc.setActiveNote(null);
                    } else if (resultCode == Activity.RESULT_CANCELED &&
                            note.getPendingId() != 0) { // User canceled from editing an unsaved note
                        if (note.isNew()) {
                            activePage.getNotes().remove(note);
                        }
                        if (activePage.getNotes().size() == 0){
                            removeNotesReportEntry(activePage);
                        }
                        nc.setActiveNote(null);
                    }

                    invalidateAnnotations();
                }
                break;
            case 5:
                // Settings: a course change refetches the main collection with the baskets item
                // disabled until MainBasketsFetchCallback runs. A course or audio-text change also
                // reloads annotations and refreshes each shown page's data.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    if (data.getBooleanExtra("Course Changed", false)) {
                        final DataStoreBook dataStoreBook = activeBook.getUserBook().getBook();
                        long bookId = dataStoreBook.getBookId();
                        int bookEditionId = dataStoreBook.getBookEditionId();
                        int selectedCourseId = activeBook.getActiveCourse().getCourseId();
                        basketsItem.setEnabled(false);
                        basketsTaskInProgress = true;
                        dataStore.getMainCollectionForCurrentBook(bookId, bookEditionId, selectedCourseId,
                                false, new MainBasketsFetchCallback());
                    }
                    if(data.getBooleanExtra("Course Changed", false) ||
                            data.getBooleanExtra("Text Audio Changed",false)) {
                        reloadAnnotations();
                        for(ActivePage page : activePages) {
                            dataStore.refreshPageData(page, new BABookPagePdfFetchCompletion());
                        }
                    }
                }
                break;
            case 6:
                // Notes manager: with data, jump to the chosen page. Without data, reload
                // annotations because notes may have changed.
                if(resultCode == Activity.RESULT_OK) {
                    if(data!=null) {
                        String pageNo = data.getStringExtra("Notes Search Page Number");
                        Log.d("Pearson BookActivity", "Jumping to a new page based on printed page number " + pageNo);
                        displayPageWithPrintedPageNumber(pageNo);
                    } else {
                        reloadAnnotations();
                    }
                }
                break;
            case 4:
                // Search result: jump to the printed page of the hit.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String pageNo = data.getStringExtra("PageNumber");
                    Log.d("Pearson BookActivity", "Jumping to a new page based on printed page number " + pageNo);
                    displayPageWithPrintedPageNumber(pageNo);
                }
                break;
            case 7:
                // Download screen. A missing pagenumber extra gives -1, which
                // displayPageWithAbsolutePageNumber clamps to 0 and then shows as page 1 in
                // single-page layout.
                if (data != null) {
                    displayPageWithAbsolutePageNumber(data.getIntExtra("pagenumber", -1));
                }
                break;
            default:
                break;
        }
    }

    private void removeNotesReportEntry(ActivePage page) {
        // Uses the same book, edition and course keys as addNotesReportEntry, keyed by absolute
        // page.
        if(activeBook!= null) {
            DataStoreBook dataStoreBook = activeBook.getUserBook().getBook();
            long bookId = dataStoreBook.getBookId();
            int bookEditionId = dataStoreBook.getBookEditionId();
            int selectedCourseId = activeBook.getActiveCourse().getCourseId();
            dataStore.removeNotesReportEntry(bookId, bookEditionId, selectedCourseId,
                    page.getAbsolutePageNumber());
        }
    }

    private class BookActivityBookmarkCallback extends BookmarkFetchCallback {
        @Override
        public void bookmarkFetchCompleted(HashMap<Integer, Bookmark> bookmarksReport) {
            if(getActivity() == null) {
                return;
            }
            // A shown page counts as bookmarked when its absolute number is a key in the report. A
            // null report leaves the flags unchanged but still redraws.
            if (bookmarksReport != null) {
                for (ActivePage page : activePages) {
                    page.setBookmarked(bookmarksReport.keySet().
                            contains(page.getAbsolutePageNumber()));
                }
            }
            invalidateAnnotations();
        }
    }

    private void reloadAnnotations(){

        // Clears the book's notes report and bookmarks, requests a fresh bookmark report, and
        // refetches every shown page's annotations regardless of cached lists.
        app.getCurrentBook().setNotesReport(null);
        activeBook.setBookmarks(new ArrayList<>());
        app.getDataStore().fetchBookmarksReport(new BookActivityBookmarkCallback());

        for(ActivePage page : activePages){
            page.clearAnnotations();
            loadAnnotationsForPage(page, true);
        }
    }

    private void loadAnnotationsForPage(ActivePage page, boolean ignoreCached){
        // Sets the bookmark flag and icon from this page, so with two pages the last one passed in
        // decides. Each annotation kind is fetched on the thread pool when absent or when
        // ignoreCached is true; otherwise the cached list is drawn. The fetches run in parallel,
        // finish in any order, and each redraws on arrival.
        int absPageNo = page.getAbsolutePageNumber();
        bookmarked = page.isBookmarked();
        updateBookmarkIcon();
        // Load highlights
        if (page.getHighlights() == null || ignoreCached) {
            HighlightsFetchTask highlightsFetchTask = new HighlightsFetchTask(absPageNo);
            highlightsFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            displayAllHighlights();
        }

        // Load notes
        if (page.getNotes() == null || ignoreCached) {
            NotesFetchTask notesFetchTask = new NotesFetchTask(absPageNo);
            notesFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            displayAllNotes();
        }

        //display audio-controls
        displayAudioControls();

        // Load links
        if (page.getLinks() == null || ignoreCached) {
            LinksFetchTask linkFetchTask = new LinksFetchTask(absPageNo,
                    page.getPrintedPageNumber());
            linkFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            displayAllLinks();
        }

    }


    private void showPopup(int collectionType, int requestCode,Bundle extras){
        // Opens the content list for a collection type. Any extras travel inside a single bundle
        // extra, and the result returns on requestCode.
        Intent intent = new Intent(getActivity(), ContentListActivity.class);
        intent.putExtra("ContentListController:CollectionType", collectionType);

        if(extras!=null)
            intent.putExtra("FragmentViewControllerExtras", extras);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Gets the top-left-most active page. For example, in landscape mode with two pages displayed,
     * if the left page is odd and the right page is even, then this method will return the left
     * (odd) page. If the layout is portrait and thus only one page is currently being displayed,
     * then this will return the one currently displayed page. When offline, pages that are not
     * available offline are skipped.
     */
    private ActivePage getLeftMostActivePage() {
        // Walks activePages in insertion order, where the left page of a spread comes first. Page
        // 0 and lower are skipped, and offline, so are pages not downloaded.
        if (activePages != null) {
            Iterator<ActivePage> iter = activePages.iterator();
            while (iter.hasNext()) {
                ActivePage page = iter.next();

                int absolutePageNumber = page.getAbsolutePageNumber();
                if (absolutePageNumber > 0) {
                    if (dataStore.isOffline()) {
                        long bookId = activeBook.getUserBook().getBook().getBookId();
                        int editionId = activeBook.getUserBook().getBook().getBookEditionId();
                        if (dataStore.isPageAvailableOffline(bookId, editionId, absolutePageNumber)) {
                            return page;
                        }
                    } else {
                        return page;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Used by showAudioControls. It is true when any shown page numbered above 0 has audio.
     */
    private boolean currentPagesHaveAudio() {
        if (activePages != null) {
            Iterator<ActivePage> iter = activePages.iterator();
            while (iter.hasNext()) {
                ActivePage page = iter.next();

                int absolutePageNumber = page.getAbsolutePageNumber();
                if (absolutePageNumber > 0 && page.hasAudio()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void displayPageWithPrintedPageNumber(String pageNumberToDisplay) {
        // if page is already active don't do anything
        if (activePages != null) {
            Iterator<ActivePage> iter = activePages.iterator();
            while (iter.hasNext()) {
                ActivePage activePage = iter.next();
                if (activePage.getPrintedPageNumber() != null
                        && activePage.getPrintedPageNumber().equalsIgnoreCase(pageNumberToDisplay)) {
                    return;
                }
            }
        }
        //add current page to the page number history stack, used in back navigation
        ActivePage activePage = getLeftMostActivePage();

        if (activePage != null) {
            // Skips the push if the top already holds this page. At five entries the oldest, at
            // index 0, is dropped first. Example: [3, 8, 12, 20, 25] leaving page 31 becomes [8,
            // 12, 20, 25, 31].
            int curPage = pagenoNavHistoryStack.isEmpty() ? 0 :
                    (int) pagenoNavHistoryStack.peek();
            if (curPage != activePage.getAbsolutePageNumber()) {
                if (5 <= pagenoNavHistoryStack.size()) {
                    pagenoNavHistoryStack.remove(0);
                }
                pagenoNavHistoryStack.push(activePage.getAbsolutePageNumber());
            }
        }

        stopSpeech();
        clearSpeech();

        // 1. check in book cache
        ActivePage pageFromCache = activeBook.getCachedPage(pageNumberToDisplay);
        if (pageFromCache != null) {
            Log.d("Pearson BookActivity", "page fetched from cache");
            displayPageWithAbsolutePageNumber(pageFromCache.getAbsolutePageNumber());
            return;
        }

        // Show loading while we fetch the page data
        annotationsView.pauseBackgroundLoading();
        // The page is hidden while loading so the old page's annotations do not flash over the new
        // one.
        annotationsView.setVisibility(View.INVISIBLE);
        annotationsView.hideAnnotations();

        // pageFromCache is always null here, so a new ActivePage keyed by the printed number goes
        // to the store.
        ActivePage page = pageFromCache != null ? pageFromCache :
                new ActivePage(pageNumberToDisplay);
        // 2. check Data Store
        dataStore.getPageForCurrentBook(activeBook, page, (result, errorMessage) -> {
            // The callback can arrive after the fragment left its activity; then nothing is shown.
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            if (result.getPage() != null) {
                activeBook.cachePage(result);
                displayPageWithAbsolutePageNumber(result.getPage().getAbsolutePageNumber());
            } else {
                // On failure, history is popped and that page (or 0 when empty) is shown again,
                // followed by the error dialog.
                int pageno = !pagenoNavHistoryStack.isEmpty() ?
                        (int) pagenoNavHistoryStack.pop() : 0;
                displayPageWithAbsolutePageNumber(pageno);
				displayPageLoadErrorMessage(errorMessage);
            }
        }, taskListener);
    }

    private void displayPageOffsetFromCurrent(final int offset) {
        // Moves offset pages from the left shown page. Offline, the store picks the next
        // downloaded page in that direction, given the layout and which side even pages sit on.
        // Online it is plain addition, e.g. 14 + 2 = 16 in two-page mode. With no shown page the
        // target is the offset itself.
        ActivePage activePage = getLeftMostActivePage();
        int targetPageNumber = 0 + offset;

        if (activePage != null) {
            int oldPageNumber = activePage.getAbsolutePageNumber();
            if (offset != 0 && dataStore.isOffline()) {
                DataStoreBook book = activeBook.getUserBook().getBook();
                long bookId = book.getBookId();
                int bookEditionId = book.getBookEditionId();
                boolean displaysEvenPagesOnLeft = book.displaysEvenPagesOnLeft();
                targetPageNumber = dataStore.getNextPageAvailableOffline(bookId, bookEditionId,
                        oldPageNumber, offset, isDisplayingTwoPageLayout(),
                        displaysEvenPagesOnLeft);
            } else {
                targetPageNumber = oldPageNumber + offset;
            }

            // Same capped history push as in displayPageWithPrintedPageNumber, recording the page
            // being left.
            int curPage = pagenoNavHistoryStack.isEmpty() ? 0 : (int) pagenoNavHistoryStack.peek();
            if (curPage != oldPageNumber) {
                if (5 <= pagenoNavHistoryStack.size()) {
                    pagenoNavHistoryStack.remove(0);
                }
                pagenoNavHistoryStack.push(oldPageNumber);
            }
        }

        // Offset 0 redisplays the same page and leaves read-aloud state alone.
        if (offset != 0) {
            stopSpeech();
            clearSpeech();
        }

        if (mediaPlayerService1 != null && audioplayerview.getVisibility() == View.VISIBLE) {
            stopAudio1();
            audioplayerview.setVisibility(View.INVISIBLE);
        }
        displayPageWithAbsolutePageNumber(targetPageNumber);
    }

    private boolean isDisplayingTwoPageLayout() {
        // Two pages need both the reader's choice and landscape. In portrait the choice is kept
        // but not applied.
        return isViewingTwoPageLayout && landscape;
    }

    /**
     * Displays a page specified by absolutePageNumber
     *
     * @param absolutePageNumber
     */
    private void displayPageWithAbsolutePageNumber(int absolutePageNumber) {
        // The launch URI is updated first, even for requests that later fail.
        dataStore.updateLaunchUri(absolutePageNumber);

        // Hide the page navigation controls
        showPageNavButtons(false);

        BABookPagePdfFetchCompletion completion = new BABookPagePdfFetchCompletion();

        // Without a loaded book, the completion is called directly with an empty page, so the
        // normal failure path restores the view and the navigation buttons.
        if (activeBook == null || activeBook.getUserBook() == null) {
            completion.pdfFetchCompleted(new ActivePage((String) null),
                                         "The book is still loading");
            return;
        } else if (activeBook.getUserBook().getBook() == null) {
            completion.pdfFetchCompleted(new ActivePage((String) null),
                                         "The book is still loading");
            return;
        }

        DataStoreBook book = activeBook.getUserBook().getBook();

        // Clamp the page into the range of the book's pages
        int clampedPageNumber = Math.max(0,
                                         Math.min(absolutePageNumber, book.getNumberOfPages()));

        // The page is clamped to 0 through the page count. With 300 pages, 305 becomes 300 and -1
        // becomes 0.
        if (absolutePageNumber != clampedPageNumber) {

            Log.e("Pearson BookActivity",
                  "Asked to load an invalid page " + absolutePageNumber
                          + "; clamping to "
                          + clampedPageNumber);
            absolutePageNumber = clampedPageNumber;
        }

        annotationsView.pauseBackgroundLoading();
        annotationsView.setVisibility(View.INVISIBLE);
        annotationsView.hideAnnotations();
        loadingIndicator.setVisibility(View.VISIBLE);

        // Aligns the request to the left page of its spread. In books with even pages on the left,
        // 7 becomes 6 and wasViewingRightPage is set. In the other books, 8 becomes 7 while 0
        // becomes 1. Single-page mode also maps 0 to 1.
        if (isDisplayingTwoPageLayout()) {
            // Start the spread on its left page
            if (book.displaysEvenPagesOnLeft() &&
                    absolutePageNumber % 2 != 0) {
                // Subtract 1
                wasViewingRightPage = true;
                absolutePageNumber--;
            } else if (!book.displaysEvenPagesOnLeft() && absolutePageNumber % 2 == 0) {
                if (absolutePageNumber == 0) {
                    absolutePageNumber = 1;
                } else {
                    wasViewingRightPage = true;
                    absolutePageNumber--;
                }
            }

            if (absolutePageNumber < 0) {
                absolutePageNumber = 0;
            }
        } else {
            if (absolutePageNumber == 0) {
                absolutePageNumber = 1;
            }
        }

        final long bookId = book.getBookId();
        final int bookVersionId = book.getBookEditionId();

        // Ensure the page or its following page is available offline
        if (dataStore.isOffline() && !dataStore.isPageAvailableOffline(bookId,
                                                                       bookVersionId,
                                                                       absolutePageNumber)) {
            // Offline, a single page must be downloaded. A spread is allowed when its right page
            // is downloaded.
            if (!isDisplayingTwoPageLayout()) {
                loadingIndicator.setVisibility(View.GONE);
                completion.pdfFetchCompleted(new ActivePage((String) null),
                                             "Page not available offline");
                return;
            } else {
                if (!dataStore.isPageAvailableOffline(bookId,
                                                      bookVersionId,
                                                      absolutePageNumber + 1)) {
                    loadingIndicator.setVisibility(View.GONE);
                    completion.pdfFetchCompleted(new ActivePage((String) null),
                                                 "Page not available offline");
                    return;
                }
            }
        }

        // Tiles of the pages being replaced are freed before the list is cleared.
        for (ActivePage p : activePages) {
            p.getTileProvider()
                    .getTileCache()
                    .clearAll();
        }
        activePages.clear();

        // Try to get the current page from the activeBook cache
        ActivePage currentPage = this.activeBook.getCachedPage(absolutePageNumber);
        Log.d("Pearson BookActivity",
              "page no " + absolutePageNumber + " + found in cache " + (currentPage != null));

        // A cache miss builds a fresh page. A hit on a book opened online also asks the store to
        // load pages in the background from three ahead, passing 2 and a direction taken from
        // whether the history top is above this page.
        if (currentPage == null) {
            if (currentPage == null) {
                currentPage = new ActivePage(absolutePageNumber);
            }
        } else {
            int lastPageNumber = 0;
            if (!pagenoNavHistoryStack.isEmpty()) {
                lastPageNumber = (Integer) pagenoNavHistoryStack.peek();
            }
            boolean backward = lastPageNumber > absolutePageNumber;

            if (activeBook.isLaunchedOnline()) {
                dataStore.loadPageInBackground (activeBook,
                                                absolutePageNumber+3,
                                                2,
                                                backward);
            }
        }

        activePages.add(currentPage);

        ActivePage followingPage = null;
        // In two-page layout the following page is always added, even past the last page. The loop
        // below marks such a page invalid so no fetch is made for it.
        if (isDisplayingTwoPageLayout()) {
            followingPage = this.activeBook.getCachedPage(absolutePageNumber + 1);

            if (followingPage == null) {
                followingPage = new ActivePage(absolutePageNumber + 1);
            }

            activePages.add(followingPage);
        }

        annotationsView.setActivePages(activePages);
        annotationsView.setShowHighlights(highlightsShowing);
        annotationsView.setShowNotes(notesShowing);
        annotationsView.setShowLinks(linksShowing);
        Log.d("Pearson BookActivity", "activePages.size() " + activePages.size());

        for (ActivePage ap : activePages) {
            // Pages outside 1 through the page count are flagged invalid. Valid pages get the
            // book's audio settings and, if reachable, a fetch (no PDF yet) or a data refresh (PDF
            // already loaded). Both report to the same completion.
            if (ap.getAbsolutePageNumber() <= 0 ||
                    ap.getAbsolutePageNumber() > book.getNumberOfPages()) {
                ap.setValidPageNumber(false);
            } else {
                ap.setAudioTextSettings(activeBook.getAudioTextSettings());

                if (!dataStore.isOffline() ||
                        dataStore.isPageAvailableOffline(bookId,
                                                         bookVersionId,
                                                         ap.getAbsolutePageNumber())) {
                    if (ap.getPdfPage() == null) {
                        dataStore.getPageForCurrentBook(this.activeBook,
                                                        ap,
                                                        completion,
                                                        taskListener);
                    } else {
                        dataStore.refreshPageData(ap, completion);
                    }
                }
            }
        }

        // Get the lowest-numbered page (0,1,2)
        ActivePage firstActivePage = getLeftMostActivePage();

        // Defaults to 1 so page 0 is never stored as the last accessed page.
        int lastAccessedAbsolutePageNumber = 1;
        if (firstActivePage != null) {
            lastAccessedAbsolutePageNumber = firstActivePage.getAbsolutePageNumber();

            if (lastAccessedAbsolutePageNumber == 0) {
                lastAccessedAbsolutePageNumber = 1;
            }
        }

        // Position and layout are saved only while the cover overlay is absent, so opening at the
        // cover does not overwrite the last page read.
        if (coverPageLayout == null || coverPageLayout.getVisibility() == View.GONE) {
            dataStore.saveLastAccessedAbsolutePageNumberForBook(this.activeBook,
                                                                lastAccessedAbsolutePageNumber);
            dataStore.saveTwoPageViewingSettingForBook(this.activeBook, isViewingTwoPageLayout);
        }
    }

    /**
     * Called for laying out the cover page controls over the book
     *
     * @param nextPage
     */
    private void displayCoverPage(final int nextPage) {
        // The stub is inflated once. The PDF view shows coverPage, and tapping it removes the
        // overlay, shows nextPage and drops the cover page.
        if (coverPageLayout == null) {
            coverPageLayout = (ViewGroup) coverPageStub.inflate();
        }

        coverPageView = coverPageLayout.findViewById(R.id.book_cover_pdfView);

        if (coverPageView != null) {
            isViewingCoverPage = true;
            coverPageView.setPDFPage(coverPage, true);

            coverPageView.setOnClickListener(view -> {
                isViewingCoverPage = false;
                coverPageLayout.removeAllViews();
                coverPageLayout.setVisibility(View.GONE);
                displayPageWithAbsolutePageNumber(nextPage);
                coverPage = null;
            });

            Toast.makeText(getActivity(),
                           R.string.cover_page_text,
                           Toast.LENGTH_LONG)
                    .show();
        } else {
            Log.e("Pearson BookActivity", "Cover page view could not be found");
        }
    }

    private void nextPage() {
        // Moves a whole spread in two-page layout, otherwise one page. updatePageLabel reads the
        // new left page, and if its data is not loaded yet the label stays until the fetch
        // completion sets it.
        if (isDisplayingTwoPageLayout()) {
            displayPageOffsetFromCurrent(2);
        } else {
            displayPageOffsetFromCurrent(1);
        }

        updatePageLabel();
    }

    private void previousPage() {
        if (isDisplayingTwoPageLayout()) {
            displayPageOffsetFromCurrent(-2);
        } else {
            displayPageOffsetFromCurrent(-1);
        }

        updatePageLabel();
    }

    private void changeToLastPage() {
        // Pops the top page number and shows it; an empty stack or a top of 0 does nothing. No
        // page is pushed here, so repeated taps walk back through at most five pages.
        int lastPageNumber = 0;
        if (!pagenoNavHistoryStack.isEmpty()) {
            lastPageNumber = (Integer) pagenoNavHistoryStack.peek();
        }
        if (lastPageNumber > 0) {
            int backPageTo = (Integer) pagenoNavHistoryStack.pop();
            annotationsView.pauseBackgroundLoading();
            annotationsView.setVisibility(View.INVISIBLE);
            annotationsView.hideAnnotations();
            displayPageWithAbsolutePageNumber(backPageTo);
        }
    }

    private void updatePageLabel() {
        setPageLabel(null);
    }

    private void setPageLabel(String text) {
        // Explicit text wins. Null reads the left page's printed number and leaves the label
        // unchanged if that page has no data yet.
        if (pageLabel == null) {
            return;
        }

        if (text != null) {
            this.pageLabelTextView.setText(text);
        } else {
            ActivePage currentPage = getLeftMostActivePage();

            if (currentPage != null && pageLabel != null &&
                    currentPage.getPage() != null) {
                Page pageObj = currentPage.getPage();

                this.pageLabelTextView.setText(pageObj.getPrintedPageNumber());
            } else {
                Log.d("Pearson BookActivity", "currentPage is null");
            }
        }
    }

    protected void displayPageLoadErrorMessage(String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.page_load_error);

        // An empty or null message falls back to a fixed text so the dialog is never blank.
        if (TextUtils.isEmpty(error)) {
            error = "Unspecified Error";
        }


        builder.setMessage(error);
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();

        Log.e("Pearson BookActivity", "Page Load Error: " + error);
    }

    public void setPageViewMetrics() {
        // Computes the base tile scale that fits the page width into the view's shorter side. For
        // example, a 1080x1920 view with content width 600 gives 1080 / 600 = 1.8.
        if (annotationsView == null) {
            return;
        }

        int viewWidth = annotationsView.getWidth();
        int viewHeight = annotationsView.getHeight();

        // Retries on the next loop until the view has been measured.
        if (viewWidth == 0 || viewHeight == 0) {
            mainThreadHandler.post(metricsTask);
            return;
        }

        // Created with the first measured size only. Later size changes go through
        // contentSizeChanged and resetView.
        if (svc == null) {
            svc = new ScrollViewController<MultipageAnnotatedScrollView>(getActivity(),
                                                                         annotationsView,
                                                                         viewWidth,
                                                                         viewHeight,
                                                                         this);
        }

        int minViewSize = Math.min(viewWidth, viewHeight);

        Rect contentSize = annotationsView.getContentSize();

        // Content with no size yet is retried every 100 ms until the first page is in.
        if (contentSize.width() == 0 || contentSize.height() == 0) {
            mainThreadHandler.postDelayed(metricsTask, 100);
            return;
        }

        float baseScale = (float) minViewSize / (float) contentSize.width();

        Log.d("Pearson BookActivity", "Setting the base tile scale to " + baseScale);

        annotationsView.setBaseTileScale(baseScale);
        // Tiles at exactly the base scale become high priority and survive clearLowPriority in
        // onDetach.
        annotationsView.setPrioritizer(new ScalePrioritizer(baseScale));

        svc.contentSizeChanged();
        svc.resetView();

        annotationsView.invalidate();
    }

    public void loadHighlights(List<Highlight> highlights, int absolutePageNumber) {
        // Keeps only highlights whose printed page number equals the cached page's. A null input
        // becomes an empty list, marking the page as loaded. Pages no longer cached are skipped.
        final ActivePage cachedPage = this.activeBook.getCachedPage(absolutePageNumber);
        if (cachedPage == null) {
            return;
        }

        final Page page = cachedPage.getPage();

        List<Highlight> forPage = new ArrayList<>();
        if (highlights != null) {
            for (Highlight h : highlights)
                if (h.getPageNumber() != null &&
                        h.getPageNumber().equals(page.getPrintedPageNumber())) {
                    forPage.add(h);
                }
        }

        cachedPage.setHighlights(forPage);

        displayHighlights(cachedPage);
    }

    public void displayAllHighlights() {
        for (ActivePage ap : activePages) {
            displayHighlights(ap);
        }
    }

    public void displayHighlights(ActivePage ap) {
        // The list is already stored on the page, so displaying means a redraw; an empty list
        // skips it.
        List<Highlight> highlights = ap.getHighlights();

        if (highlights == null || highlights.isEmpty()) {
            return;
        }

        Log.d("Pearson BookActivity",
              "Setting and displaying " + highlights.size() + " highlights for page " +
                      ap.getPage().getAbsolutePageNumber());

        invalidateAnnotations();
    }

    public void loadNotes(Note.NoteList notes, int absolutePageNumber) {
        // Same filtering by printed page number as loadHighlights. The note list is read only when
        // the result reports notes.
        final ActivePage cachedPage = this.activeBook.getCachedPage(absolutePageNumber);
        if (cachedPage == null) {
            Log.w("Pearson BookActivity",
                  "asked to load notes for page " + absolutePageNumber + " which is not cached");
            return;
        }

        List<Note> forPage = new ArrayList<>();
        if (notes != null && notes.hasNotes()) {

            List<Note> noteList = notes.getNotes();

            if (noteList != null) {
                for (Note note : noteList)
                    if (note.getPageNumber() != null &&
                            note.getPageNumber()
                                    .equals(cachedPage.getPage().getPrintedPageNumber())) {
                        forPage.add(note);
                    }
            }
        }

        cachedPage.setNotes(forPage);

        displayNotes(cachedPage);
    }


    public void displayAllNotes() {
        for (ActivePage ap : activePages) {
            displayNotes(ap);
        }
    }

    public void displayNotes(ActivePage ap) {
        // As with highlights, storing happened in loadNotes, so this only redraws when there is
        // something to draw.
        List<Note> notes = ap.getNotes();

        if (notes == null || notes.isEmpty()) {
            return;
        }

        Log.d("Pearson BookActivity",
              "Setting and displaying " + notes.size() + " notes for page " +
                      ap.getPage().getAbsolutePageNumber());

        invalidateAnnotations();
    }

    public void displayAllLinks() {
        for (ActivePage ap : activePages) {
            displayLinks(ap);
        }
    }

    public void displayLinks(ActivePage ap) {
        // Links are stored by LinksFetchTask. This only redraws when the page has any.
        List<?> links = ap.getLinks();

        if (links == null || links.isEmpty()) {
            return;
        }

        Log.d("Pearson BookActivity",
              "Setting and displaying " + links.size() + " links for page " +
                      ap.getPage().getAbsolutePageNumber());

        invalidateAnnotations();
    }

    /////  Loader Callbacks

    @Override
    public Loader<ActiveBook> onCreateLoader(int loaderId,
                                             Bundle args) {
        // Only loader id 0 is used. The loader builds the book for the user book id passed in
        // args.
        int userBookId = args.getInt("USER_BOOK_ID");

        return new LaunchBookLoader(app, userBookId);
    }

    ////////////////////
    // Private Methods
    ////////////////////
    private void setupActionBarLabels(ActiveBook activeBook) {
        // Shows the offline badge in the custom action bar view while the store is offline and
        // hides it otherwise.
        if (activeBook != null) {

            if (ab == null) {
                ab = getActivity().getActionBar();
            }

            TextView offlineLabel = ab.getCustomView().findViewById(
                    R.id.book_actionbar_offline);

            if (dataStore.isOffline()) {
                offlineLabel.setVisibility(View.VISIBLE);
            } else {
                offlineLabel.setVisibility(View.GONE);
            }
        }
    }


    private void setupAudioControls() {
        // Builds the read-aloud controls from a layout and adds them at the top right of mainView
        // with a 20 px right margin.
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();

        audioControls = (RelativeLayout) layoutInflater
                .inflate(R.layout.audio_controls, null);

        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        layoutParams.setMargins(0, 0, 20, 0);

        audioControls.setLayoutParams(layoutParams);
        audioControls.setPadding(10, 10, 10, 5);

        audioLoading = (ProgressBar) audioControls.findViewById(
                R.id.audio_loading);

        audioPlay = (ImageButton) audioControls.findViewById(R.id.audio_play_pause);
        // The play button first stops the floating panel, then pauses, resumes, or, when nothing
        // can be resumed, starts playback from the first flow.
        audioPlay.setOnClickListener((v) -> {
            if (mediaPlayerService1 != null &&
                    audioplayerview.getVisibility() == View.VISIBLE) {
                stopAudio1();
                audioplayerview.setVisibility(View.INVISIBLE);
            }
            if (mediaPlayerService != null) {
                if (mediaPlayerService.isPlayingAudio()) {
                    pauseSpeech();
                } else {
                    audioPlay.setImageResource(R.drawable.audio_controls_pause);
                    if (!mediaPlayerService.resume()) {
                        startSpeechPlayback();
                    }
                }
            }
        });

        audioStop = (ImageButton) audioControls.findViewById(R.id.audio_stop);
        audioStop.setOnClickListener((v) -> {
            stopSpeech();
        });

        audioTimeElapsed = (TextView) audioControls.findViewById(
                R.id.audio_time_elapsed);
        audioTimeElapsed.setText(R.string.default_audio_time);

        audioScrubber = (SeekBar) audioControls.findViewById(R.id.audio_scrubber);
        // Starts at 100 until the first progress tick sets the clip length in milliseconds.
        audioScrubber.setMax(100);
        audioScrubber.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress,
                                          boolean fromUser) {
                // User drags seek directly. Touch down pauses and release calls resumeAudio.
                if (fromUser) {
                    mediaPlayerService.seekTo(progress);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("Pearson BookActivity", "Stopped tracking touch, resuming");
                resumeAudio();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mediaPlayerService != null) {
                    mediaPlayerService.pause();
                }
            }

        });

        audioTimeTotal = (TextView) audioControls.findViewById(
                R.id.audio_time_total);
        audioTimeTotal.setText(R.string.default_audio_time);

        audioClipCount = (TextView) audioControls.findViewById(
                R.id.audio_clip_count);

        mainView.addView(audioControls);
    }

    private void moveAudioControls(boolean shouldShowActionBar) {
        // While the action bar is up, the controls are pushed down by its height so the bar does
        // not cover them.
        if (audioControls != null) {
            if (shouldShowActionBar) {
                Log.d("Pearson BookActivity", "ab height: " + ab.getHeight());
                audioControls.setTranslationY(ab.getHeight());
            } else {
                audioControls.setTranslationY(0);
            }
        }
    }

    private void showAudioControls() {
        // The controls are created lazily and shown only online. They show when the book has the
        // audio sync button, a shown page has audio, and the book's audio text is enabled;
        // otherwise they are hidden.
        if (activeBook != null) {
            if (!dataStore.isOffline()) {
                if (audioControls == null) {
                    setupAudioControls();
                }

                if (activeBook.hasAudioSyncButton() && currentPagesHaveAudio()
                        && activeBook.getUserBook().getBook().isAudioTextEnabled()) {
                    audioControls.setVisibility(View.VISIBLE);
                } else {
                    audioControls.setVisibility(View.GONE);
                }
            } else if (audioControls != null) {
                audioControls.setVisibility(View.GONE);
            }
        }
    }

    private void showAudioLoadingControls() {
        // Loading state: only the spinner and stop button show; time, scrubber and clip count wait
        // for expandAudioControls.
        showAudioControls();

        if (audioControls != null) {
            audioPlay.setVisibility(View.INVISIBLE);
            audioLoading.setVisibility(View.VISIBLE);
            audioStop.setVisibility(View.VISIBLE);
            audioTimeElapsed.setVisibility(View.GONE);
            audioScrubber.setVisibility(View.GONE);
            audioTimeTotal.setVisibility(View.GONE);
            audioClipCount.setVisibility(View.GONE);
        }
    }

    private void expandAudioControls(boolean isVisible) {

        showAudioControls();

        if(audioControls != null) {

            // Expanded shows every control; collapsed leaves only the play button. The pause icon
            // is used only when expanding while the service is playing.
            int visibilty = isVisible ? View.VISIBLE : View.GONE;

            audioLoading.setVisibility(View.INVISIBLE);

            audioPlay.setVisibility(View.VISIBLE);
            if (isVisible && mediaPlayerService != null && mediaPlayerService.isPlayingAudio()) {
                audioPlay.setImageResource(R.drawable.audio_controls_pause);
            } else {
                audioPlay.setImageResource(R.drawable.audio_controls_play);
            }
            audioStop.setVisibility(visibilty);
            audioTimeElapsed.setVisibility(visibilty);
            audioScrubber.setVisibility(visibilty);
            audioTimeTotal.setVisibility(visibilty);
            audioClipCount.setVisibility(visibilty);
        }
    }

    public void displayAudioControls() {
        // Keeps the controls below the action bar when it is showing, then redraws so audio
        // markers update.
        showAudioControls();
        if(ab.isShowing()) {
            moveAudioControls(true);
        }

        invalidateAnnotations();
    }

    public void startSpeechPlayback() {
        // Shows flows and plays the next one at once when each shown page with content already has
        // its flow container. Otherwise speech data is fetched per page.
        audioFlowActive = true;

        showAudioLoadingControls();

        removeAnnotationControls(false);

        annotationsView.setShowFlows(true);

        invalidateAnnotations();

        /* For any ActivePages that currently don't have a flow container,
           we must fetch speech data before we can get on with business.
         */
        boolean didNeedToFetchSpeech = false;

        boolean nopagesWithoutFlows = true;
        for (final ActivePage ap : activePages) {
            if (ap.getPage() != null) {
                if (ap.getFlowContainer() == null) {
                    didNeedToFetchSpeech = true;

                    SpeechFetchTask.SpeechFetchListener onSpeechFetchCompleted;
                    // Only the first page with content gets the listener that can start playback;
                    // later pages just store their container and redraw.
                    if (nopagesWithoutFlows) {
                        onSpeechFetchCompleted = new SpeechFetchTask.SpeechFetchListener() {
                            @Override
                            public void onSpeechFetchCompleted(FlowContainer flowContainer) {
                                ap.setFlowContainer(flowContainer);


                                // The fragment may no longer be attached to an activity.  Bail.
                                if (getActivity() == null) {
                                    return;
                                }
                                invalidateAnnotations();
                                // Starts from the first flow when nothing is playing and flows
                                // arrived. With no flows the controls collapse.
                                if (activeFlow == null &&
                                        (flowContainer != null &&
                                                flowContainer.getFlows() != null &&
                                                flowContainer.getFlows().size() > 0)) {
                                    playNextFlow(true);
                                } else {
                                    expandAudioControls(false);
                                }
                            }
                        };
                    } else {
                        onSpeechFetchCompleted = new SpeechFetchTask.SpeechFetchListener() {
                            @Override
                            public void onSpeechFetchCompleted(FlowContainer flowContainer) {
                                ap.setFlowContainer(flowContainer);
                                invalidateAnnotations();
                            }
                        };
                    }

                    // Still need to fetch speech.
                    SpeechFetchTask sft = new SpeechFetchTask(app, ap.getPage(), onSpeechFetchCompleted);
                    sft.execute();
                }
                nopagesWithoutFlows = false;
            }
        }

        if (!didNeedToFetchSpeech) {
            playNextFlow();
        }
    }

    private void playNextFlow() {
        playNextFlow(false);
    }

    private void playNextFlow(boolean replayActiveFlow) {
        // With no active flow, the first flow of the first page that has flows plays. Otherwise
        // the page holding the active flow either replays it (after rotation or when asked) or
        // plays the flow after it. At a page's last flow the next page's first flow plays.
        // Example: page A [f1, f2], page B [g1], active f2: A has no next flow, so g1 plays.
        // Nothing playable stops speech.
        boolean isAtBeginning = (activeFlow == null);
        boolean didPlayFlow = false;

        for(ActivePage page : activePages) {
            FlowContainer flowContainer = page.getFlowContainer();
            if(isAtBeginning) {
                // reset the rotated flag
                mediaBookRotated = false;
                // iterate until we find the first page in this text that has a flow
                if(page.hasFlows()) {
                    // start the audio flow
                    expandAudioControls(true);
                    // play the first flow for this page
                    playFlow(flowContainer.getFlows().get(0));
                    didPlayFlow = true;
                    break;
                }
            } else {
                if(page.hasFlow(activeFlow)) {
                    if(mediaBookRotated) {
                        mediaBookRotated = false;
                        replayActiveFlow = true;
                    }

                    if (replayActiveFlow) {
                        expandAudioControls(true);
                        playFlow(activeFlow);
                        didPlayFlow = true;
                        break;
                    } else {
                        Iterator<Flow> flows = flowContainer.getFlows().iterator();

                        Flow flow;
                        // Advances the iterator up to and including the active flow, so next()
                        // then yields the flow after it.
                        do {
                            if (!flows.hasNext()) {
                                break;
                            }

                            flow = flows.next();
                        } while (flow != activeFlow);

                        //Okay, flows is now pointing to the next one.
                        if(flows.hasNext()) {
                            expandAudioControls(true);
                            playFlow(flows.next());
                            didPlayFlow = true;
                            break;
                        }

                        // if we've gotten to the end of the flows this page, reset the page so we look for the next page with flows
                        isAtBeginning = true;
                    }
                }
            }
        }

        if(!didPlayFlow) {
            stopSpeech();
        }
    }

    protected void playFlow(Flow flow, final boolean playNext, final int seekTo) {

        // Flows not on a shown page are ignored, and nothing changes.
        ActivePage ap = pageContainingFlow(flow);
        // if no active page contains this flow, don't do anything
        if (ap==null ){
            return;
        }

        // The clip source is appended to audioTextPath as is, so the two must already join into a
        // valid location.
        final String absoluteClipSRC = (audioTextPath + flow.getClipsrc());
        Log.d("Pearson BookActivity", "playFlow called: " + absoluteClipSRC);

        if(mediaPlayerService!=null){
            if (audioPlay != null) {
                audioPlay.setImageResource(R.drawable.audio_controls_pause);
            }
            // Ensure the audio is paused or stopped on the current flow
            mediaPlayerService.stopAudio();

            //Update the Active block
            Log.d("Pearson BookActivity", "playFlow() setting active flow to " + flow);
            ap.setActiveFlow(flow);
            activeFlow = flow;

            if (audioClipCount != null) {
                List<Flow> allFlows = new ArrayList<>();
                // With two pages, the count covers flows on both. Page A with 3 flows and page B
                // with 2, playing B's first flow, gives position 4 of 5.
                if (activePages.size() == 2) {
                    for (ActivePage a : activePages) {
                        if (a.hasFlows()) {
                            allFlows.addAll(a.getFlowContainer().getFlows());
                        }
                    }
                } else {
                    allFlows = ap.getFlowContainer().getFlows();
                }
                int thisindex = allFlows.indexOf(flow) + 1;
                audioClipCount.setText(getString(R.string.audio_flow_progress_format, thisindex, allFlows.size()));
            }

            this.seekTo = seekTo;

            // The store resolves the clip's location first. isAttached is checked again because
            // the reader may have left in the meantime.
            dataStore.processUnknownAsset(absoluteClipSRC, new UnknownAssetResult() {
                @Override
                public void processResult(String unknownAsset) {
                    // we need to double-check to make sure the user hasn't backed out while the above task was working.
                    if (isAttached) {
                        mediaPlayerService.playAudio(unknownAsset, BookFragment.this, playNext, seekTo);
                    }
                }
            });
        }
    }

    private ActivePage pageContainingFlow(Flow target) {
        // Returns the first shown page that holds the flow, or null for a null flow or a flow on
        // no shown page.
        if (target == null) {
            return null;
        }

        ActivePage ap = null;
        for (ActivePage a : activePages) {
            if (a.hasFlow(target)) {
                ap = a;
                break;
            }
        }

        return ap;
    }

    protected void playFlow(Flow flow) {
        playFlow(flow, true);
    }

    protected void playFlow(Flow flow, final boolean playNext) {
        playFlow(flow, playNext, 0);
    }

    protected void mediaPlayerOnCompletion(boolean playNext) {
        // Completion clears audio state on every page and collapses the controls. It continues to
        // the next flow only when playNext is true.
        for(ActivePage ap : activePages) {
            ap.deactivateAudio();
        }

        expandAudioControls(false);

        if(playNext ) {
            playNextFlow();
        }
        invalidateAnnotations();
    }

    private void resumeAudio() {
        // Resumes if paused. Otherwise it restarts the active flow at the saved position when that
        // is above 0. stopSpeech sets it to -1, so a stopped flow is not restarted.
        if(mediaPlayerService != null) {
            boolean hasUpdatedUI = false;
            if (mediaPlayerService.resume()){
                Log.d("Pearson BookActivity", "was able to resume audio");
                hasUpdatedUI = true;
            } else {
                if (activeFlow != null && seekTo > 0) {
                    Log.d("Pearson BookActivity", "was not able to resume audio, using start/seek");
                    playFlow(activeFlow, true, seekTo);
                    hasUpdatedUI = true;
                }
            }

            if (hasUpdatedUI && audioPlay!=null) {
                audioPlay.setImageResource(R.drawable.audio_controls_pause);
            }
        }
    }

    private void pauseSpeech() {
        if (mediaPlayerService != null) {
            mediaPlayerService.pause();

            /* Remember the position so playback can be resumed from it.
             */
            seekTo = mediaPlayerService.getCurrentPosition();

            audioPlay.setImageResource(R.drawable.audio_controls_play);
        }
    }

    private void clearSpeech() {
        // A lighter stop than stopSpeech: it stops the player, hides flows and drops the active
        // flow, but leaves page audio state, seekTo and the control layout unchanged.
        if (mediaPlayerService != null) {
            mediaPlayerService.stopAudio();
        }

        displayAudioControls();

        annotationsView.setShowFlows(false);

        Log.d("Pearson BookActivity", "Clearing speech and setting active flow to null");
        activeFlow = null;
    }

    private void stopSpeech() {

        // Full reset: no active flow, audio cleared on each page, flows hidden, seek position -1
        // so resumeAudio cannot restart, and the controls collapsed.
        audioFlowActive = false;

        Log.d("Pearson BookActivity", ">>>>>>>>>>>>>>>>>> stopSpeech() called?!");
        if (mediaPlayerService != null) {
            mediaPlayerService.stopAudio();
        }

        Log.d("Pearson BookActivity", "Stopping speech and setting active flow to null");
        activeFlow = null;
        for (ActivePage ap : activePages) {
            ap.deactivateAudio();
        }

        annotationsView.setShowFlows(false);
        seekTo = -1;

        expandAudioControls(false);

        invalidateAnnotations();
    }

    private void enableMenuItems() {
        // Runs only once the menu exists and the store is set. The book's capability flags
        // override the online and offline defaults, and the glossary item starts disabled so only
        // enableGlossary can turn it on.
        if(this.basketsItem !=null && dataStore!=null) {
            //baskets
            enableBaskets();
            //bookmarks
            bookmarkItem.setEnabled(true);
            //view (links)
            viewItem.setEnabled(true);

            //downloads
            if(activeBook!=null && activeBook.getUserBook().isDownloadable()) {
                downloadsItem.setEnabled(true);
            } else {
                downloadsItem.setEnabled(false);
            }

            //help
            helpItem.setEnabled(true);

            //history
            historyItem.setEnabled(true);

            //two page view
            if(twoPageItem != null) {
                if(activeBook!=null && activeBook.hasTwoPageView()) {
                    twoPageItem.setEnabled(true);
                } else {
                    twoPageItem.setEnabled(false);
                }
            }

            // if the user is offline, disable search and settings
            boolean offline = dataStore.isOffline();
            searchItem.setEnabled(!offline);
            settingsItem.setEnabled(!offline);

            //glossary
            if(activeBook!=null && !(activeBook.hasGlossaryButton())) {
                glossaryItem.setEnabled(false);
            } else {
                glossaryItem.setEnabled(false);
                enableGlossary();
            }
            //search
            if(activeBook!=null && !activeBook.isHasSearchButton()) {
                searchItem.setEnabled(false);
            } else {
                searchItem.setEnabled(!offline);
            }
            //notes/annotations
            if(activeBook!=null && !activeBook.isHasNotesManager()) {
                notesItem.setEnabled(false);
            } else {
                notesItem.setEnabled(!offline);
            }

            //Link menu item
            if(activeBook!=null && !activeBook.isHasshowlinksbutton()) {
                viewItem.setEnabled(false);
            } else {
                viewItem.setEnabled(true);
            }
        }
    }

    public boolean enableGlossary() {

        // True only online, when the book has a basket of type 2 and the glossary button; the icon
        // follows the result. Without the store, item, application or book it returns false and
        // leaves the item alone.
        boolean shouldEnable = false;

        if(dataStore != null && glossaryItem!=null && app!=null && activeBook!=null){
            if (!dataStore.isOffline()) {
                // 2 is the glossary basket type
                if (activeBook.getBasketByType(2) != null) {
                    shouldEnable = activeBook.hasGlossaryButton();
                }
            }
            glossaryItem.setEnabled(shouldEnable);
            glossaryItem.setIcon(shouldEnable ? R.drawable.toolbar_glossary : R.drawable.toolbar_glossary_disabled);
        }
        return shouldEnable;
    }

    public void enableBaskets() {


                // Needs the book's root baskets and no course-change fetch in progress.
                if (basketsItem != null) {
                    boolean shouldEnable = activeBook != null && activeBook.getRootBaskets() != null && !this.basketsTaskInProgress;
                    Log.d("Pearson BookActivity", "enable baskets? " + shouldEnable);
                    basketsItem.setEnabled(shouldEnable);
                }


    }

    private class BACourseListCallback extends CourseListCallback {

        @Override
        public void courseListRetrieved(final Course.CourseList results) {

            Log.d("Pearson BookActivity", "CourseListRetrieved");

        }
    }

    private class BookNotesReportCallback extends NotesReportCallback {

        @Override
        public void notesReportFetchCompleted(Note.NoteList reportNotes) {
            Log.d("Pearson BookActivity", "Notes Report fetched successfully");
        }
    }

    public class BookActivityChapterCallback extends ChapterFetchCallback {

        @Override
        public void chaptersFetched(Chapter.ChapterList chapterList) {
            // Stores the chapter list only while attached and when the list is non-empty.
            if(getActivity() != null) {
                if(chapterList != null) {
                    if(chapterList.getChapters() != null) {
                        if(chapterList.getChapters().size() > 0) {
                            activeBook.setChapters(chapterList);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<ActiveBook> activeBookLoader, ActiveBook ab) {

        /*
        * ab is null if the book is not available, or through some error,
        * the service could not display it
        */
        if(ab == null){
            // A null book marks the store offline, ends the cover-art wait and closes the screen.
            dataStore.setOffline(true);
            dataStore.setCoverArtLoaded("COVER_ART_LOADED");
            // take the user back to the shelf if there's something wrong with the book
            getActivity().finish();
        } else {
            // On success it restores the layout and locks to landscape when the book has no
            // portrait view. It then picks the first page: an interstitial page from the intent,
            // else the intent's pagenumber, else the last accessed page via ShowFirstPageTask.
            // Chapters, baskets, notes report, courses and icons are requested alongside.
            if(ab.isSuccess()) {
                Log.d("Pearson BookActivity", "Launched book succesfully.");
                this.activeBook = ab;

                // Two-page layout only when the book supports it and the saved setting asks for
                // it.
                this.isViewingTwoPageLayout = this.activeBook.hasTwoPageView() && dataStore.restoreTwoPageViewingSettingForBook(ab);

                if(!activeBook.hasPortraitView()) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }

                if (this.audioTextPath == null) {
                    this.audioTextPath = activeBook.getUserBook().getBook().getAudioTextPath();
                }

                enableMenuItems();
                this.setTwoPageButton();


                setupActionBarLabels(ab);
                hc.setActiveBook(ab);

                final long bookId = ab.getUserBook().getBook().getBookId();
                final int versionId = ab.getUserBook().getBook().getBookEditionId();

                Log.d("Pearson BookActivity", "Chaining call to PDF fetch for page.");

                // check intent for parameters to launch the book at a specific place
                final Intent startIntent = getActivity().getIntent();
                boolean interstitiallaunch = false;

                // A printed page takes precedence over an absolute page. A non-numeric absolute
                // page is logged, and the normal start runs instead.
                if (startIntent.getBooleanExtra("interstitiallaunch", false)) {
                    String printedPageNumber = startIntent.getStringExtra("printedPageNumber");
                    String absolutePageNumber = startIntent.getStringExtra("absolutePageNumber");

                    if (!TextUtils.isEmpty(printedPageNumber)) {
                        displayPageWithPrintedPageNumber(printedPageNumber);
                        interstitiallaunch=true;
                    } else if (!TextUtils.isEmpty(absolutePageNumber)) {
                        try {
                            int absoluteIntPage = Integer.parseInt(absolutePageNumber);
                            displayPageWithAbsolutePageNumber(absoluteIntPage);
                            interstitiallaunch=true;
                        } catch (NumberFormatException nfe) {
                            Log.e("Pearson BookActivity","Interstitial Launch: pageid parameter was not a number");
                        }
                    }
                }

                if(!interstitiallaunch)  {
                    // if there is an intent extra specifying a page number, override whatever the last page the user looked at was
                    int specificPage = getActivity().getIntent().getIntExtra("pagenumber", -1);
                    int lastAccessPage = dataStore.getLastAccessedAbsolutePageNumberForBook(ab);
                    // A pagenumber above 0 overrides the saved page. ShowFirstPageTask treats -1
                    // or 0 as "open at the cover".
                    int pageToShow = specificPage > 0 ? specificPage : lastAccessPage;
                    currentShowFirstPageTask = new ShowFirstPageTask(pageToShow, bookId, versionId);
                    currentShowFirstPageTask.execute();
                }

                // Request book button info
                dataStore.getChaptersForCurrentBook(new BookActivityChapterCallback());

                int courseId = 0;
                if (ab.getActiveCourse() != null) {
                    courseId = ab.getActiveCourse().getCourseId();
                }

                dataStore.getMainCollectionForCurrentBook(bookId, versionId, courseId, false, new MainBasketsFetchCallback());

                dataStore.getNotesReport(new BookNotesReportCallback());


                // Checks if the user is instructor of a course containing this book
                dataStore.getMyCourses(new BACourseListCallback(), activeBook.getUserBook());

                // request book icon data
                (new IconsFetchTask()).execute();

            } else {
                // Posted to the handler; the alert's dismiss listener then finishes the activity.
                mainThreadHandler.post(() -> showAlert(R.string.error_generic_title, R.string.error_could_not_load_book, finishingDismissListener));
            }
        }
        // Runs on every path, so the cover-art state never stays in loading.
        dataStore.setCoverArtLoaded("COVER_ART_LOADED");
    }

    public class MainBasketsFetchCallback extends MainCollectionFetchCallback{
        @Override
        public void mainCollectionFetchCompleted(Basket.BasketCollection bc) {

            // if the activity is alive
            if(getActivity() != null) {
                // Stores the collection and, when the glossary qualifies, fetches glossary
                // languages. The in-progress flag is cleared and the baskets item enabled whatever
                // the result.
                if (bc != null) {
                    activeBook.setRootBaskets(bc);
                    enableBaskets();
                    if (enableGlossary()) {
                        dataStore.getGlossaryLanguages(new BookLanguagesFetchCallback());
                    }
                }
            }

            basketsTaskInProgress = false;
            if (basketsItem != null) {
                basketsItem.setEnabled(true);
            }
        }
    }

    /** @inheritDoc */
    @Override
    public void onFling(float xVelocity) {
        // Positive x velocity goes back and negative goes forward. Zero only stops speech and
        // closes popups.
        stopSpeech();
        removeAnnotationControls(false);
        if (xVelocity > 0) {
            previousPage();
        } else if (xVelocity < 0) {
            nextPage();
        }
    }

    /** @inheritDoc */
    @Override
    public void onLinkTap(Region region) {
        // Online and offline handling differ in which link types can open; see followLinksOffline.
        if (region != null && !dataStore.isOffline()) {
            followLink(region);
        } else if (region != null && dataStore.isOffline()) {
            followLinksOffline(region);
        }
    }

    /** @inheritDoc */
    @Override
    public void onTap(float x, float y) {
        // Tapping a read-aloud flow plays it from its start. Any other tap shows the action bar
        // and restarts its hide timer; both showActionBar branches do this, and only the first
        // also clears the flag.
        removeAnnotationControls(false);
        if (annotationsView != null) {
            Flow flow = annotationsView.getFlow((int)x, (int)y);
            if (flow != null) {
                playFlow(flow);
                return;
            }
        }

        // Show the action bar and schedule it to hide again
        if (showActionBar) {
            showActionBar = false;
            mainThreadHandler.removeCallbacks(actionBarRunnable);
            if (!ab.isShowing()) {
                ab.show();
                moveAudioControls(true);
            }
            mainThreadHandler.postDelayed(actionBarRunnable, actionBarHideDelay);
        }
        else {
            mainThreadHandler.removeCallbacks(actionBarRunnable);
            if (!ab.isShowing()) {
                ab.show();
                moveAudioControls(true);
            }
            mainThreadHandler.postDelayed(actionBarRunnable, actionBarHideDelay);
        }
    }

    /** @inheritDoc */
    @Override
    public void onScroll() {
        removeAnnotationControls(false);
    }

    /**
     * Follows a link.
     *
     * @param linkTypeId    the link type ID
     * @param linkText      the glossary entry ID for glossary links, otherwise the link URL
     * @param isBrowserView the browser view flag, or null to leave it unset
     */
    public void followLink(int linkTypeId, String linkText, String isBrowserView) {
        // Builds a Region from a basket entry: type 3 carries a glossary id, every other type a
        // URL. It is then followed like a tapped region.
        Region region = new Region();
        region.setLinkTypeId(linkTypeId);
        if (linkTypeId == 3) {
            region.setGlossaryEntryId(linkText);
        } else {
            region.setLinkUrl(linkText);
        }

        if (isBrowserView != null) {
            region.setIsBrowserView(isBrowserView);
        }

        followLink(region);
    }

    /**
     * Processes a link "tap"
     *
     * @param region The tapped region
     */
    public void followLink(Region region) {
        // Sets followingLink so the next long press is skipped once. A missing URL does nothing.
        // Types 2, 6, 10, 14 and 16 are refused with a toast; 3, 5, 8 and 11 are handled here;
        // .mov videos get an alert; the rest go to HandleLinkTask behind a progress dialog.
        followingLink = true;

        String link = region.getFullyQualifiedLinkUrl(activeBook.getUserBook().getBook());
        if (link == null || link.isEmpty()) {
            return;
        }
        final int linkTypeId = region.getLinkTypeId();

        Log.e("Pearson BookActivity", "Active Link TypeId"+linkTypeId);

        if (mediaPlayerService1 != null && audioplayerview.getVisibility() == View.VISIBLE) {

            stopAudio1();
            audioplayerview.setVisibility(View.INVISIBLE);
        }

        switch (linkTypeId) {
            case 2:
            case 6:
            case 10:
            case 14:
            case 16:
                Toast.makeText(getActivity(), R.string.info_asset_document_not_supported,
                        Toast.LENGTH_SHORT).show();
                return;

            case 3: // glossary entry
                final Intent glossaryIntent = new Intent(getActivity(), GlossaryActivity.class);
                glossaryIntent.putExtra("Glossary:SelectedTerm", region.getGlossaryEntryId());
                startActivity(glossaryIntent);
                return;

            case 5: // printed page number
                // Page links hold the printed page number with spaces encoded as %20.
                displayPageWithPrintedPageNumber(link.replace("%20", " "));
                return;

            case 8: // e-mail address
                final Intent emailIntent = new Intent (Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{region.getLinkUrl()});
                emailIntent.setType("message/rfc822");
                guardedStartActivity(Intent.createChooser(emailIntent, "Send mail"),
                        R.string.error_could_not_compose_mail);
                return;

            case 11: // LTI launch
                if (!dataStore.isOffline()) {
                    // The launch URL is built from the user's local id on the book server, the
                    // course id and the role.
                    String webURL = generateLtiLaunchUrl(activeBook, region);
                    final Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webURL));
                    startActivity(webIntent);
                    return;
                } else {
                    Toast.makeText(getActivity(), R.string.info_ltilink_not_supported_offline,
                            Toast.LENGTH_SHORT).show();
                }
                return;

            case 13:
                if (link.contains(".mov")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.info_video_format_not_supported)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, null)
                            .setTitle(R.string.info);
                    AlertDialog alert = builder.create();
                    alert.show();
                    return;
                }
                break;

            default:
                break;
        }

        DialogHelper.showDialog(getFragmentManager());

        HandleLinkTask linkTask = new HandleLinkTask(region);
        linkTask.execute();
    }

    public void followLinksOffline(Region region) {
        followingLink = true;

        // Offline variant. Page links and the .mov check work as online, LTI launches are refused,
        // and every other type is resolved to a downloaded file by HandleOfflineLinkTask.
        String link = region.getFullyQualifiedLinkUrl(activeBook.getUserBook().getBook());
        if (link == null || link.isEmpty()) {
            return;
        }

        final int linkTypeId = region.getLinkTypeId();
        Log.e("Pearson BookActivity", "Active Link TypeId"+linkTypeId);

        if (mediaPlayerService1 != null && audioplayerview.getVisibility() == View.VISIBLE) {

            stopAudio1();
            audioplayerview.setVisibility(View.INVISIBLE);
        }

        switch (linkTypeId) {
            case 5: // printed page number
                displayPageWithPrintedPageNumber(link.replace("%20", " "));
                return;
            case 11: // LTI launch
                Toast.makeText(getActivity(), R.string.info_ltilink_not_supported_offline,
                        Toast.LENGTH_SHORT).show();
                return;
            case 13:
                if (link.contains(".mov")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.info_video_format_not_supported)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, null)
                            .setTitle(R.string.info);
                    AlertDialog alert = builder.create();
                    alert.show();
                    return;
                }
        }
        // Handle all other link types
        DialogHelper.showDialog(getFragmentManager());
        HandleOfflineLinkTask linkTask = new HandleOfflineLinkTask(region);
        linkTask.execute();
    }


    private void guardedStartActivity(Intent intent, int errorMessageId) {
        guardedStartActivity(intent, R.string.error_generic_title, errorMessageId);
    }

    private void guardedStartActivity(Intent intent, int errorTitleId, int errorMessageId) {
        // Shows an alert instead of crashing when no installed app can handle the intent.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.e("Pearson BookActivity", "Could not find matching activity.", ex);
            showAlert(errorTitleId, errorMessageId, null);
        }
    }

    private void showAlert(int titleId, int messageId,
                           SimpleAlertDialogFragment.OnDismissListener dismissListener) {
        // The dismiss listener may be null. The alert is shown under the tag "alert".
        SimpleAlertDialogFragment alert =
                SimpleAlertDialogFragment.newInstance(titleId, messageId);
        alert.setOnDismissListener(dismissListener);
        alert.show(getFragmentManager(), "alert");
    }

    /** @inheritDoc */
    @Override
    public void onLongPress(float x, float y) {
        // Show the new annotations popup
        if (mediaPlayerService != null
                && nc != null && hc != null
                && canAnnotatePage(x, y)
                && !mediaPlayerService.isPlayingOrPaused()
                && nc.showNewAnnotationPopup()
                && hc.showNewAnnotationPopup()
                && !audioFlowActive) {

            // Reached only when the service is connected, both controllers exist and allow it, the
            // point is on a page, no read-aloud audio is playing or paused, and no flow is active.
            if (!followingLink) {
                showNewAnnotationPopup(x, y);
            } else {
                // A link was just followed; skip the popup this once
                followingLink = false;
            }
        }
    }

    /**
     * Checks if the given point resides on a page within the allowable annotation area.
     *
     * @param screenX The horizontal location of the given point
     * @param screenY The vertical location of the given point
     *
     * @return True if the specified point is on an annotatable page, otherwise false
     */
    private boolean canAnnotatePage(float screenX, float screenY) {
        // A point counts as annotatable when a page's scroll view contains it and that view has a
        // current page.
        if (annotationsView == null) {
            return false;
        }
        AnnotatedScrollView scrollView =
                annotationsView.scrollViewContainingScreenPoint(screenX, screenY);
        if (scrollView == null) {
            return false;
        }
        ActivePage page = scrollView.getCurrentPage();
        return (page != null);
    }

    /**
     * Update the bookmark icon
     */
    private void updateBookmarkIcon() {
        Resources resources = getResources();
        // Chooses the selected or plain drawable from the shared bookmarked flag; it is skipped
        // until the menu exists.
        if (bookmarkItem != null && resources != null) {
            if (bookmarked) {
                bookmarkItem.setIcon(resources.getDrawable(R.drawable.toolbar_bookmark_selected));
            } else {
                bookmarkItem.setIcon(resources.getDrawable(R.drawable.toolbar_bookmark));
            }
        }
    }

    /**
     * Shows the new annotation popup for a given point (x, y).
     *
     * @param x x-coordinate of the point to use for anchoring the popup window
     * @param y y-coordinate of the point to use for anchoring the popup window
     */
    private void showNewAnnotationPopup(final float x, final float y) {
        // Hide any other annotation controls
        removeAnnotationControls(false);

        // Sizes are converted from dp; for example, 20 dp at 320 dpi is 40 px.
        int triangleWidth = convertDpToPixel(20);
        int triangleHeight = convertDpToPixel(20);
        int padding = convertDpToPixel(5);

        newAnnotationPopup = (LinearLayout)getActivity().getLayoutInflater()
                .inflate(R.layout.annotation_popup, null);

        //New Note
        Button noteButton = (Button)newAnnotationPopup.findViewById(R.id.new_note_button);
        noteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Adds a note at the press point on the page under it, marks it new, makes it
                    // active and fills its book, page, user and course fields. It then opens the
                    // editor on request code 3, where saving, deleting or cancelling is handled.
                    MultipageAnnotatedScrollView annotatedScrollingView = annotationsView;
                    annotatedScrollingView.setShowNotes(true);

                    // Find the page that contains the given point
                    AnnotatedScrollView scrollView =
                            annotatedScrollingView.scrollViewContainingScreenPoint(x, y);
                    if (scrollView == null) {
                        Log.e("Pearson BookActivity", String.format(
                                "Could not find a page associated with the given point (%.0f, %.0f).",
                                x, y));
                        return;
                    }
                    ActivePage activePage = scrollView.getCurrentPage();

                    // Create a new note
                    Note newNote = annotatedScrollingView.addNote(new PointF(x, y));
                    newNote.setIsNew(true);
                    List<Note> notes = activePage.getNotes();
                    if (notes == null) {
                        notes = new ArrayList<Note>();
                        activePage.setNotes(notes);
                    }
                    notes.add(newNote);
                    nc.setActiveNote(newNote);

                    Page page = activePage.getPage();
                    Log.d("Pearson BookActivity",
                            "New note created at point: (" + newNote.getX() + ", " + newNote.getY()
                            + ") on page " + page.getAbsolutePageNumber());

                    // A random pending id identifies the note while its note id is still 0. The
                    // save and delete callbacks look notes up by it.
                    newNote.setPendingId((new Random()).nextLong());
                    newNote.setBookId(page.getBookId());
                    newNote.setBookEditionId(page.getBookEditionId());
                    newNote.setPageOrder(page.getAbsolutePageNumber());

                    // The book server's user book id is used when nonzero, otherwise the local
                    // one.
                    if (activeBook.getUserBook().getBookServerUserBookId() != 0) {
                        newNote.setUserBookId(activeBook.getUserBook().getBookServerUserBookId());
                    } else {
                        newNote.setUserBookId(activeBook.getUserBook().getUserBookId());
                    }

                    Course course = activeBook.getActiveCourse();
                    if (course != null) {
                        newNote.setCourseUserId(course.getCourseUserId());
                        newNote.setCourseId(course.getCourseId());
                    }
                    final int roleTypeId = app.getUserRoleId();
                    newNote.setRoleTypeId(roleTypeId);
                    Log.d("Pearson BookActivity", "Set role type ID of new note to "+roleTypeId);
                    newNote.setPageId(page.getPageId());

                    newNote.setNoteType(Note.NOTE_TYPE_PRIVATE);

                    newNote.setPageNumber(page.getPrintedPageNumber());
                    // The timestamp is the current local time written as yyyyMMddHHmmss digits and
                    // read as a long, so later times compare larger. It is not milliseconds since
                    // the epoch.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    long epoch = Long.parseLong(sdf.format(new Date()));
                    newNote.setLastModifiedDate(epoch);
                    newNote.setShareAcrossCourses("Y");
                    newNote.setShareWithStudents("N");

                    Intent i = new Intent(getActivity(), NoteEditorActivity.class);
                    i.putExtra("DESCRIPTION", newNote.getDesc());
                    i.putExtra("IS_SHARED", newNote.isShared());

                    startActivityForResult(i, 3);
                    removeAnnotationControls(false);
                    // Select the new note
                    annotatedScrollingView.selectNote(x, y);
                    annotatedScrollingView.invalidate();
                    dataStore.setNewNote(newNote);
            }
        });

        //New Highlight
        Button newHighlightButton =
                (Button)newAnnotationPopup.findViewById(R.id.new_highlight_button);
        newHighlightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Highlight counterpart of the note button. The highlight is created at the
                    // point with the book's default color, filled with the same book, user and
                    // course fields, and selected at once; no editor opens.
                    MultipageAnnotatedScrollView annotatedScrollingView = annotationsView;
                    annotatedScrollingView.setShowHighlights(true);

                    removeAnnotationControls(false);

                    // Find the page that contains the given point
                    AnnotatedScrollView sv =
                            annotatedScrollingView.scrollViewContainingScreenPoint(x, y);
                    if (sv == null) {
                        Log.e("Pearson BookActivity", String.format(
                                "Could not find a page associated with the given point (%.0f, %.0f).",
                                x, y));
                        return;
                    }

                    PointF pt = new PointF(x, y);
                    Highlight newHighlight = annotatedScrollingView.createNewHighlight(pt);
                    ActivePage activePage = sv.getCurrentPage();
                    Page page = activePage.getPage();

                    Log.d("Pearson BookActivity",
                            "New highlight created at point: (" + newHighlight.getX() + ", "
                            + newHighlight.getY() + ") on page " + page.getAbsolutePageNumber());

                    List<Highlight> highlights = activePage.getHighlights();
                    if (highlights == null) {
                        highlights = new ArrayList<Highlight>();
                        activePage.setHighlights(highlights);
                    }
                    highlights.add(newHighlight);
                    hc.setActiveHighlight(newHighlight);

                    newHighlight.setColor(
                            activeBook.getSettings().getDefaultHighlightColor());
                    newHighlight.setPendingId((new Random()).nextLong());
                    newHighlight.setBookId(page.getBookId());
                    newHighlight.setBookEditionId(page.getBookEditionId());
                    newHighlight.setPageOrder(page.getAbsolutePageNumber());

                    if (activeBook.getUserBook().getBookServerUserBookId() != 0) {
                        newHighlight.setUserBookId(
                                activeBook.getUserBook().getBookServerUserBookId());
                    } else {
                        newHighlight.setUserBookId(activeBook.getUserBook().getUserBookId());
                    }

                    Course course = activeBook.getActiveCourse();
                    if (course != null) {
                        newHighlight.setCourseUserId(course.getCourseUserId());
                        newHighlight.setCourseId(course.getCourseId());
                    }
                    newHighlight.setRoleTypeId(app.getUserRoleId());
                    Log.d("Pearson BookActivity", "Set role type ID of new highlight to " + app.getUserRoleId());
                    newHighlight.setPageId(page.getPageId());
                    newHighlight.setPageNumber(page.getPrintedPageNumber());
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    long epoch = Long.parseLong(sdf.format(new Date()));
                    newHighlight.setLastModifiedDate(epoch);
                    newHighlight.setShareAcrossCourses("Y");

                    // Select the new highlight
                    annotatedScrollingView.selectHighlight(pt.x, pt.y);

                    annotatedScrollingView.invalidate();
            }
        });

        // The popup and triangle are added to mainView and positioned by translation rather than
        // layout rules.
        mainView.addView(newAnnotationPopup);

        // Add the popup triangle
        popupTriangle = new PopupIndicatorTriangle(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(triangleWidth, triangleHeight);
        popupTriangle.setLayoutParams(params);
        mainView.addView(popupTriangle);

        newAnnotationPopup.setVisibility(View.VISIBLE);
        popupTriangle.setVisibility(View.VISIBLE);

        // Measured unconstrained to get its natural size before any layout pass.
        newAnnotationPopup.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        float popupWidth = newAnnotationPopup.getMeasuredWidth();
        float popupHeight = newAnnotationPopup.getMeasuredHeight();

        popupTriangle.setTranslationX(x - (triangleWidth / 2));
        newAnnotationPopup.setTranslationX(x - (popupWidth / 2));

        // Make sure popup window doesn't go off the screen
        if (newAnnotationPopup.getX() + popupWidth > annotationsView.getRight()) {
            newAnnotationPopup.setTranslationX(annotationsView.getRight() - popupWidth - padding);
        } else if (newAnnotationPopup.getX() < annotationsView.getLeft()) {
            newAnnotationPopup.setTranslationX(annotationsView.getLeft() + padding);
        }

        // Make sure popup triangle doesn't go off the screen
        if (popupTriangle.getX() + triangleWidth > annotationsView.getRight()) {
            popupTriangle.setTranslationX(annotationsView.getRight() - triangleWidth - padding);
        } else if (popupTriangle.getX() < (annotationsView.getLeft() + padding)) {
            popupTriangle.setTranslationX(annotationsView.getLeft() + padding);
        }

        float defaultPadding = getResources().getDimension(R.dimen.general_popup_padding);

        // Too little room above puts the popup below the point. A 120 px popup with a 40 px
        // triangle needs 120 + 40 + 10 = 170 px, so a press at y = 100 opens below.
        if (y < (popupHeight + triangleHeight + 10)) {
            // Show popup below point
            popupTriangle.setDirection(3);
            popupTriangle.setTranslationY(y);

            newAnnotationPopup.setTranslationY(popupTriangle.getY() + triangleHeight +
                    defaultPadding);
        } else {
            // Show popup above point
            popupTriangle.setDirection(4);
            popupTriangle.setTranslationY(y - triangleHeight);

            newAnnotationPopup.setTranslationY(popupTriangle.getY() - popupHeight -
                    defaultPadding);
        }
    }

    /**
     * Ends highlight editing and removes the note viewer, the new annotation popup and the
     * delete popup.
     *
     * @param keepPopups True if we should keep any visible popups displayed
     */
    @Override
    public void removeAnnotationControls(boolean keepPopups) {
        Log.d("Pearson BookActivity", ">>>>>>>>> Remove Annotation Controls");
        // Ends highlight edit mode, removes the note viewer and, unless keepPopups is set, the
        // new-annotation popup. removeDeletePopup handles the delete popup and triangle.
        Highlight activeHighlight = hc.getActiveHighlight();
        if (activeHighlight != null) {
            activeHighlight.setEditMode(Highlight.EDIT_MODE_NONE);
        }
        if (noteViewer != null) {
            mainView.removeView(noteViewer);
        }

        if (newAnnotationPopup != null && !keepPopups) {
            mainView.removeView(newAnnotationPopup);
        }
        removeDeletePopup(keepPopups);
        annotationsView.invalidate();
    }

    /**
     * Removes the annotation delete popup.
     *
     * @param keepPopups True if we should keep any visible popups displayed.
     */
    @Override
    public void removeDeletePopup(boolean keepPopups) {
        // The delete popup is removed even when keepPopups is true; only the triangle is kept.
        if (deletePopup != null) {
            mainView.removeView(deletePopup);
        }
        if (popupTriangle != null && !keepPopups) {
            mainView.removeView(popupTriangle);
        }
    }

    /**
     * Saves the given note.
     *
     * @param note The note being modified
     */
    @Override
    public void saveNote(Note note) {
        // Saves asynchronously. The callback gets both the note id and the pending id, so a note
        // without an id yet can still be matched.
        new SaveNote(dataStore, activeBook.getUserBook(), note,
                annotationsView.new MASVNoteSaveCallback(
                        note.getNoteId(), note.getPendingId())).execute();
    }

	@Override
	public void onLoaderReset(Loader<ActiveBook> arg0) {
	}

	@Override
	public void selectNote(Note note) {
		// Shows a viewer anchored to the note. The viewer and triangle are inflated or reused, and
		// detached from any parent before being added again. The edit button shows for instructors
		// and for private notes.
		if (note != null) {
			if (noteViewer == null) {
				noteViewer = getActivity().getLayoutInflater().inflate(R.layout.note_viewer, null);
				noteTextView = (TextView) noteViewer.findViewById(R.id.description);
				noteViewerTitle = (TextView) noteViewer.findViewById(R.id.title);
			} else {
				mainView.removeView(noteViewer);
                ViewGroup parentViewGroup = (ViewGroup) noteViewer.getParent();
				if (parentViewGroup != null) {
					parentViewGroup.removeView(noteViewer);
				}
			}
			if (popupTriangle == null) {
				popupTriangle = new PopupIndicatorTriangle(getActivity());
			} else {
                ViewGroup parentViewGroup = (ViewGroup) popupTriangle.getParent();
                if (parentViewGroup != null) {
                    parentViewGroup.removeView(popupTriangle);
                }
			}

			Button editButton = (Button) noteViewer.findViewById(R.id.edit);
			editButton.setOnClickListener(new BookFragment.EditNoteListener(note));

			if (app.isInstructor() || !note.isShared()) {
				editButton.setVisibility(View.VISIBLE);
			} else {
				editButton.setVisibility(View.INVISIBLE);
			}

			popupTriangle.setLayoutParams(new ViewGroup.LayoutParams(convertDpToPixel(20), convertDpToPixel(40)));
			noteViewer.setLayoutParams(new ViewGroup.LayoutParams(convertDpToPixel(280), convertDpToPixel(300)));

			mainView.addView(noteViewer);
			mainView.addView(popupTriangle);
			RectF rect = annotationsView.getRect(note);
			// Notes in the left half get the viewer to their right; the others get it to their
			// left. Vertically, notes within 200 dp of the top pin it at 50 dp, notes within 150
			// dp of the bottom pin it 300 dp above the bottom, and the rest sit it 120 dp above
			// the note.
			if (rect.centerX() < annotationsView.getWidth() / 2) {
				noteViewer.setTranslationX(rect.centerX() + convertDpToPixel(20));
				popupTriangle.setTranslationX(rect.centerX() + convertDpToPixel(10));
				popupTriangle.setDirection(1);
			} else {
				noteViewer.setTranslationX(rect.centerX() - convertDpToPixel(300));
				popupTriangle.setTranslationX(rect.centerX() - convertDpToPixel(20));
				popupTriangle.setDirection(2);
			}
			if (rect.centerY() < convertDpToPixel(200)) {
				noteViewer.setTranslationY(convertDpToPixel(50));
			} else if (rect.centerY() > annotationsView.getHeight() - convertDpToPixel(150)) {
				noteViewer.setTranslationY(annotationsView.getHeight() - convertDpToPixel(300));
			} else {
				noteViewer.setTranslationY(rect.centerY() - convertDpToPixel(120));
			}
			popupTriangle.setTranslationY(rect.top);



			if (note.getDesc() != null) {
				String url = note.getDesc();
				// Descriptions are HTML, with newlines stored as <br />. LinkMovementMethod makes
				// their links tappable.
				noteTextView.setText(Html.fromHtml(url));
				noteTextView.setMovementMethod(LinkMovementMethod.getInstance());
				Spannable spannable = (Spannable) noteTextView.getText();
				URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
				// Each link span is replaced by a new URLSpan with the same URL over the same
				// range.
				for (URLSpan span : spans) {
					int start = spannable.getSpanStart(span);
					int end = spannable.getSpanEnd(span);
					spannable.removeSpan(span);
					span = new URLSpan(span.getURL());
					spannable.setSpan(span, start, end, 0);
				}
				noteTextView.setText(spannable);

			}
			noteTextView.setBackgroundColor(note.getBackgroundColor());
			noteViewerTitle.setText(note.isShared() ? R.string.shared_note : R.string.private_note);
		}
	}

	void showPageNavButtons(boolean b) {
		// Hidden while a page loads and shown again by the fetch completion.
		int visible = b? View.VISIBLE : View.GONE;
		pageLeft.setVisibility(visible);
		pageRight.setVisibility(visible);
	}

	@Override
	public void showDeleteHighlightPopup(Highlight highlight) {
		// The popup is reused after the first inflate. Delete removes the highlight in the
		// background and from every shown page's list, then clears the active highlight and the
		// popups.
		if (deletePopup == null) {
			deletePopup = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.delete_popup, null);
		} else {
			mainView.removeView(deletePopup);
		}
		mainView.addView(deletePopup);
		Button deleteButton = (Button) deletePopup.findViewById(R.id.popup_delete_button);
		deleteButton.setText(R.string.delete);


		deleteButton.setOnClickListener(v -> {
			// remove from db
			new DeleteHighlight().execute(highlight);

			// remove from local data structure
			for (ActivePage page : activePages) {
				List<Highlight> highlights = page.getHighlights();
				if (highlights != null) {
					if (!highlights.remove(highlight)) {
						Log.wtf("Pearson BookActivity", "oopsie-daisies! why didn't the highlight get removed? " + highlight + ", id=" + highlight.getHighlightId() + ", pnid=" + highlight.getPendingId());
					}
				}
			}

			hc.setActiveHighlight(null);
			removeAnnotationControls(false);
			mainView.removeView(deletePopup);
			mainView.removeView(popupTriangle);

			mainView.invalidate();
		});

		if (popupTriangle == null) {
			popupTriangle = new PopupIndicatorTriangle(getActivity());
		} else {
			mainView.removeView(popupTriangle);
		}

		// A fixed 20 px triangle here, not dp-based; the 20s and 5s below refer to it.
		popupTriangle.setLayoutParams(new ViewGroup.LayoutParams(20, 20));

		mainView.addView(popupTriangle);


		deletePopup.setVisibility(View.VISIBLE);
		popupTriangle.setVisibility(View.VISIBLE);

		deletePopup.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		float popup_width = deletePopup.getMeasuredWidth();
		float popup_height = deletePopup.getMeasuredHeight();

		RectF selectedHighlightRect = annotationsView.getRect(highlight);
		// The arrow points at the highlight's horizontal center and its top edge, or its bottom
		// when that is smaller.
		float popup_arrow_x = selectedHighlightRect.left + selectedHighlightRect.width() / 2;
		float popup_arrow_y = selectedHighlightRect.top;
		if (popup_arrow_y >= selectedHighlightRect.bottom) {
			popup_arrow_y = selectedHighlightRect.bottom;
		}
		popupTriangle.setTranslationX(popup_arrow_x  - 10);
		deletePopup.setTranslationX(popup_arrow_x - popup_width / 2);

		if (deletePopup.getX() + popup_width > annotationsView.getRight()) {
			deletePopup.setTranslationX(annotationsView.getRight() - popup_width - 5);
		} else if (deletePopup.getX() < annotationsView.getLeft()) {
			deletePopup.setTranslationX(annotationsView.getLeft() + 5);
		}

		if (popupTriangle.getX() + 20 > annotationsView.getRight()) {
			popupTriangle.setTranslationX(annotationsView.getRight() - 20 - 5);
		} else if (popupTriangle.getX() < annotationsView.getLeft() + 5) {
			popupTriangle.setTranslationX(annotationsView.getLeft() + 5);
		}

		int minimumSpaceNeeded = (int) (popup_height + 20 + 10);
		float padding_between = getResources().getDimension(R.dimen.general_popup_padding);

		// Below the highlight when its top lies within popup height + 30 px of the view top;
		// otherwise above.
		if (popup_arrow_y < minimumSpaceNeeded) {
			popupTriangle.setDirection(3);
			popupTriangle.setTranslationY(popup_arrow_y + selectedHighlightRect.height());
			deletePopup.setTranslationY(popupTriangle.getY() + 20 + padding_between);
		} else {
			popupTriangle.setDirection(4);
			popupTriangle.setTranslationY((int)Math.ceil(popup_arrow_y) - 20);
			deletePopup.setTranslationY(popupTriangle.getY() - popup_height - padding_between);
		}
	}

	public class DeleteHighlight extends AsyncTask<Highlight, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Highlight... params) {
			// Runs the delete off the main thread. The returned Boolean is not used.
			Highlight highlight = params[0];
			return dataStore.deleteHighlight(activeBook.getUserBook(), highlight);
		}
	}


	private void viewAssetInternally(AssetType assetType, String fileName) {

		// Images, video and HTML open in their activities with the location under "Asset
		// Location". Audio stops read-aloud and plays in the floating panel, reset to its centered
		// spot.
		DialogHelper.hideDialog(getFragmentManager());

		if (getActivity() == null) {
			return;
		}

		Intent intent = null;
		int errorMessageRid = 0;

		if (assetType == AssetType.IMAGE) {
			intent = new Intent(getActivity(), ImageViewActivity.class);
			errorMessageRid = R.string.error_could_not_view_image;
		} else if (assetType == AssetType.AUDIO) {
			if (mediaPlayerService != null) {
				mediaPlayerService.stopAudio();
			}
			audioplayerview.setTranslationX(0);
			audioplayerview.setTranslationY(0);
			audioplayerview.setVisibility(View.VISIBLE);
			playAudio1(fileName);
		} else if (assetType == AssetType.VIDEO) {
			intent = new Intent(getActivity(), VideoViewActivity.class);
			errorMessageRid = R.string.error_could_not_play_video;
		} else if (assetType == AssetType.TEXT_HTML) {
			intent = new Intent(getActivity(), WebViewActivity.class);
			errorMessageRid = R.string.error_could_not_view_text_html;
		}

		if (assetType != AssetType.AUDIO) {
			intent.putExtra("Asset Location", fileName);
			guardedStartActivity(intent, errorMessageRid);
		}
	}

	private void viewAssetExternally(String fileName) {
		DialogHelper.hideDialog(getFragmentManager());
		// Builds a content URI from the provider authority. Above SDK 19 the second authority is
		// used and read permission is granted.
		String uriAuth = getResources().getString(R.string.file_content_provider_authorities);
		Uri fileUri = Uri.withAppendedPath(Uri.parse("content://" + uriAuth), fileName);
		if (Build.VERSION.SDK_INT > 19) {
			uriAuth = getResources().getString(R.string.file_content_provider_authorities1);
			fileUri = Uri.withAppendedPath(Uri.parse("content://" + uriAuth), fileName);
		}
		Intent externalViewing = new Intent();
		externalViewing.setAction(android.content.Intent.ACTION_VIEW);

		if (Build.VERSION.SDK_INT > 19) {
			externalViewing.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		// The MIME type comes from the text after the last dot, e.g. "guide.pdf" gives "pdf".
		int fileExtensionIndex = fileName.lastIndexOf(".");
		String fileExtension = fileName.substring(fileExtensionIndex + 1);
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		String mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);

		externalViewing.setDataAndType(fileUri, mimeType);
		guardedStartActivity(externalViewing, R.string.no_external_viewer);
	}

	private void playFaceLessAudio(String fileName) {
		// Plays through the read-aloud service with no controls. The spinner hides on the first
		// progress tick.
		DialogHelper.hideDialog(getFragmentManager());
		loadingIndicator.setVisibility(View.VISIBLE);
		mediaPlayerService.playAudio(fileName, new MediaPlayerService.MediaPlayerProgressListener() {

			@Override
			public void onMediaPlayerProgress(int progress, int duration) {
				loadingIndicator.setVisibility(View.GONE);
			}

			@Override
			public void onMediaPlayerCompleted(Object updateListener) {

			}
		});
	}

	@Override
	public void skipToAudioOffset(int offset, Flow flow) {
		Log.d("Pearson BookActivity", "Skipping to word in audio flow");

		// Seeks in place when no flow is given or the flow is already playing. Otherwise it starts
		// that flow at the offset.
		if (flow == null) {
			if (mediaPlayerService != null) {
				mediaPlayerService.seekTo(offset);
			}
		} else {
			if (this.activeFlow != null && this.activeFlow.equals(flow)) {
				if (mediaPlayerService != null) {
					mediaPlayerService.seekTo(offset);
				}
			} else {
				playFlow(flow, true, offset);
			}
		}
	}

	private int convertDpToPixel(int dpSize) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Scales by densityDpi / 160 and truncates, so 20 dp at 480 dpi is 60 px.
		return (int) (dpSize * (metrics.densityDpi / 160f));
	}

	private String generateLtiLaunchUrl(ActiveBook book, Region region) {

		// Concatenates the book server URL, the launch path and query parameters for the link,
		// course, role and local user id.
		int launchUserId = ((PearsonApplication) getActivity().getApplication()).getWebService().getCurrentSession()
				.getLocalUserId(activeBook.getUserBook().getBookServerUrl()).getLocalUserId();
		int contextId = activeBook.getActiveCourse().getCourseId();
		int mRole = activeBook.getUserBook().getRoleTypeId();
		String launchUrl = activeBook.getUserBook().getBookServerUrl() + "/ebook/toolLaunch.do?json=" + region.getLinkUrl() + "&contextid=" + contextId + "&role=" + mRole
				+ "&userlogin=" + launchUserId;
		Log.d("Pearson BookActivity", "Active Final URL" + launchUrl);

		return launchUrl;

	}

	private int getStatusBarHeight() {
		Rect frame = new Rect();
		Window window = getActivity().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(frame);
		// The top of the visible window frame, used by onTouchEvent to shift y.
		return frame.top;
	}

	private void playAudio1(String url) {
		// Shows the spinner until the first progress tick and starts from seekTo1, which is 0
		// except when replaying after a failed resume.
		this.audioUrl1 = url;
		if (mediaPlayerService1 != null) {
			audioLoading1.setVisibility(View.VISIBLE);
			audioPlay1.setVisibility(View.INVISIBLE);

			audioPlay1.setImageResource(R.drawable.audio_controls_pause);
			if (audioTimeElapsed1 != null) {
				audioTimeElapsed1.setText(formatTime(0));
			}

			if (audioScrubber1 != null) {
				audioScrubber1.setProgress(0);
			}

			mediaPlayerService1.playAudio(audioUrl1, audioprogresslistener, null, seekTo1);
		}
	}

	private void stopAudio1() {
		// Resets the position, icon, scrubber and elapsed label; the panel itself stays visible.
		if (mediaPlayerService1 != null) {
			seekTo1 = 0;
			mediaPlayerService1.stopAudio();
			audioPlay1.setImageResource(R.drawable.audio_controls_play);
			audioScrubber1.setProgress(0);
			audioTimeElapsed1.setText(formatTime(0));
		}
	}

	private void resumeAudio1() {
		if (mediaPlayerService1 != null) {
			// If we're paused, let's try resuming first...
			boolean isPlaying = mediaPlayerService1.resume();

			if (isPlaying) {
				Log.d("Pearson BookActivity", "was able to resume audio");
			} else if (seekTo1 > 0) {
				Log.d("Pearson BookActivity", "was not able to resume audio, using start/seek");
				mediaPlayerService1.playAudio(audioUrl1, audioprogresslistener, null, seekTo1);
				isPlaying = true;
			}

			if (isPlaying && audioPlay1 != null) {
				audioPlay1.setImageResource(R.drawable.audio_controls_pause);
			}
		}
	}
	private void launchAssetInWebBrowser(String fileName) {
		Intent action = new Intent(Intent.ACTION_VIEW, Uri.parse(fileName));
		// Opens the URL in a browser only while the fragment is added to an activity.
		if (isAdded()) {
			BookFragment.this.startActivity(action);
		}
	}

	private String getHtmlPath(File folder, String fileName) {
		// Depth-first search under folder for the first file named fileName. A subfolder is
		// searched fully before later entries. Returns "" when nothing is found or the folder is
		// missing.
		String filePath = "";
		if (folder.exists()) {
			File[] files = folder.listFiles();
			int len = files.length;
			for (int i = 0; i < len; i++) {
				File file = files[i];
				if (file.isDirectory()) {
					filePath = getHtmlPath(file, fileName);
					if (!filePath.isEmpty()) {
						break;
					}
				} else {
					if (fileName != null && fileName.equals(file.getName())) {
						filePath = file.getPath();
						break;
					}
				}
			}
		}
		return filePath;
	}

	private class SyncPersonalizations extends RoboAsyncTask<Boolean> {

		@Override
		public Boolean call() throws Exception {
			boolean result = false;
			if (activeBook != null) {
				UserBook userBook = activeBook.getUserBook();
				if (userBook != null && userBook.getBook() != null) {
					dataStore.syncPersonalizations(userBook);
					result = true;
				}
			}

			return result;
		}

		@Override
		protected void onSuccess(Boolean result) throws Exception {
			if (result) {
				enableMenuItems();
				reloadAnnotations();
				setupActionBarLabels(activeBook);
				showAudioControls();
				Log.d("Pearson BookActivity", "Personalizaions synced and reloaded");

			} else {
				Log.d("Pearson BookActivity", "Whooops, something went bad: Personalizations sync failed.");
			}
		}
	}

    public class BookActivityDeleteNoteCallback extends DeleteNoteCallback {
        @Override
        public void noteDeleted(Note result) {
            // Looks the deleted note up in the view by id, or by pending id when the id is 0, and
            // redraws only if it is gone.
            if (result != null) {
                // check to see if page still contains this note
                Note existingNote = result;

                if (result.getNoteId() != 0L) {
                    existingNote = annotationsView.getNoteById(result.getNoteId());;
                }
                else if (result.getPendingId() != 0L) {
                    existingNote = annotationsView.getNoteByPendingId(result.getPendingId());
                }

                if (existingNote == null) {
                    invalidateAnnotations();
                }
            }
        }
    }

    private class EditNoteListener implements android.view.View.OnClickListener {

        private Note selectedNote;

        public EditNoteListener ( Note note ) {
            selectedNote = note;
        }

        @Override
        public void onClick(View v) {
            // Upper-casing lets the tag check match <b>, <i>, <u> and <a href= in any case. Those
            // notes ask for confirmation before the editor opens on request code 3.
            String html = selectedNote.getDesc() == null ? "" : selectedNote.getDesc().toUpperCase();

            //if html is detected alert that we cannot support this edit
            if (html.contains("<B>") || html.contains("<I>") || html.contains("<U>") || html.contains("<A HREF=")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setMessage(R.string.notes_alert_message)
                        .setTitle(R.string.notes_alert_title);

                builder.setPositiveButton(R.string.yes, (dialog, id) -> {
                    Intent intent = new Intent(getActivity(), NoteEditorActivity.class);
                    intent.putExtra("DESCRIPTION", selectedNote.getDesc());
                    intent.putExtra("IS_SHARED", selectedNote.isShared());
                    BookFragment.this.startActivityForResult(intent, 3);
                    if (null != noteViewer)
                        noteViewer.setVisibility(View.INVISIBLE);

                    if (null != popupTriangle)
                        popupTriangle.setVisibility(View.INVISIBLE);

                });
                builder.setNegativeButton(R.string.no, null);

                AlertDialog dialog = builder.create();
                dialog.show();

            }
            else {
                Intent intent = new Intent(getActivity(), NoteEditorActivity.class);
                intent.putExtra("DESCRIPTION", selectedNote.getDesc());
                intent.putExtra("IS_SHARED", selectedNote.isShared());
                BookFragment.this.startActivityForResult(intent, 3);
                if (null != noteViewer)
                    noteViewer.setVisibility(View.INVISIBLE);

                if (null != popupTriangle)
                    popupTriangle.setVisibility(View.INVISIBLE);
            }
        }

    }

    private class BookFragmentConnectivityReceiver extends ConnectivityBroadcastReceiver {
        /**
         * Starts from the store's offline state, so each transition is acted on once.
         */
        private boolean offline;

        public BookFragmentConnectivityReceiver() {
            super();

            offline = dataStore.isOffline();
        }

        @Override
        protected void onNetworkDisconnected() {
            // Going offline refreshes menus, annotations, badge and audio controls for offline
            // use.
            if (!offline) {
                offline = true;
                if (activeBook != null) {
                    enableMenuItems();
                    reloadAnnotations();
                    setupActionBarLabels(activeBook);
                    showAudioControls();
                }
            }
        }

        @Override
        protected void onNetworkConnected() {
            // don't handle sticky broadcasts
            if (isInitialStickyBroadcast()) {
                return;
            }

            // Back online: a user not logged in online may be sent to login, and the offline flag
            // stays set so the next connect event tries again. Otherwise personalizations sync.
            if (offline) {

                PearsonApplication appContext = (PearsonApplication) getActivity().getApplication();
                if (null != appContext && !appContext.isUserLoggedInOnline()) { //if user isn't currently logged in in online mode they need to be
                    SharedPreferences sharedPref = appContext.getSharedPreferences("POWERSCHOOLPREFERENCES", Context.MODE_PRIVATE);
                    String appType = sharedPref.getString("APPTYPE", "");

                    if (appContext.isRumba()
                            && appContext.isPowerSchoolMode()
                            && appContext.isPowerRumba()
                            && appType != null && appType.equalsIgnoreCase("PowerSchool")
                            ) {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        Toast.makeText(getActivity(), R.string.you_need_login_again_online, Toast.LENGTH_LONG).show();

                        startActivity(intent);

                    }
                    return;
                }

                offline = false;
                Log.d("Pearson BookActivity", "Regained network connectivity.");

                new SyncPersonalizations().execute();
            }
        }
    }

    /**
     * Callback called when we fetch the list of supported languages. Fetches the glossary entries
     * in the default language.
     */
    private class BookLanguagesFetchCallback extends LanguagesFetchCallback {
        @Override
        public void glossaryLanguagesFetchCompleted(List<Language> languages) {
            // Uses the first language marked default and fetches the glossary entries of basket
            // type 2 in it.
            if (languages != null) {
                Language defaultLanguage = null;
                for (Language language : languages) {
                    if (language.isDefault()) {
                        defaultLanguage = language;
                        break;
                    }
                }

                if (defaultLanguage != null) {
                    // basket type 2 holds the glossary
                    Basket glossaryBasket = activeBook.getBasketByType(2);
                    if (glossaryBasket != null) {
                        String initialLanguageCode = defaultLanguage.getLanguage();

                        dataStore.getBasketEntriesForBasket(new BookGlossaryFetchCallback(), glossaryBasket.getId(), initialLanguageCode);
                    }
                }
            }
        }
    }

    /**
     * Callback called when the book glossary has been fetched.
     */
    private class BookGlossaryFetchCallback extends BasketEntriesFetchCallback {

        @Override
        public void basketCollectionFetchCompleted(Basket.BasketCollection collection) {
            // Only logs; the entries are not used here.
            Log.d("Pearson BookActivity", ">>>>>>>>>>>>>>>>>>>>>>>> Glossary fetched and saved");
        }
    }

    /**
     * AsyncTask that resolves the URL and content type of a link in the book and then opens the
     * linked asset according to its link type.
     */
    private class HandleLinkTask extends AsyncTask<Void, Void, String> {

        /**
         * Filled in doInBackground and read in onPostExecute to choose how to open the asset.
         */
        private boolean isProtected = false;
        private String contentType = "";
        private Region link;

        public HandleLinkTask( Region linkRegion ) {
            this.link = linkRegion;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg0) {

            // Copies the web service cookies into the WebView CookieManager, so web views opened
            // later send the same session. A HEAD request then classifies the URL.
            String destinationUrl = link.getFullyQualifiedLinkUrl(activeBook.getUserBook().getBook());

            PearsonWebService ws = app.getWebService();

            if ( ws == null ) {
                return null;
            }

            // Obtain cookie headers from web service instance
            BasicCookieStore cookieStore = ws.getCookies();

            if ( null != cookieStore ) {
                // If book sync from Power school LMS , load Power school cookie
                if(app.isPowerRumba()) {
                    BasicCookieStore powerSchoolCookie =  app.getPowerSchoolCookieStore();
                    if(powerSchoolCookie != null  && null != cookieStore ){
                        List<Cookie> cookies = powerSchoolCookie.getCookies();
                        for(Cookie cookie : cookies){
                            cookieStore.addCookie(cookie);
                        }
                    }
                }
                CookieSyncManager.createInstance(getActivity());
                CookieManager cookieManager = CookieManager.getInstance();

                cookieManager.setAcceptCookie(true);

                List<Cookie> cookies = cookieStore.getCookies();
                for ( Cookie cookie : cookies ) {
                    // Each cookie is set for its domain with a domain attribute and synced
                    // immediately.
                    cookieManager.setCookie(cookie.getDomain(), cookie.getName() + "=" + cookie.getValue() + ";    domain=" + cookie.getDomain());
                    CookieSyncManager.getInstance().sync();
                }
            }


            // HEAD request determines to see if protected and gets content type
            HttpHead head = new HttpHead(destinationUrl);
            // HEAD fetches only headers, so the asset itself is not downloaded here.
            HttpResponse response = ws.isolatedWebQuery(head).response;
            if ( null != response ) {
                int status = response.getStatusLine().getStatusCode();

                // a redirect means the document is protected
                isProtected = status >= 300 && status <= 305;

                // A 300–305 status counts as protected. The request is repeated through webQuery
                // to read the content type.
                if ( isProtected ) {
                    // repeat the HEAD request through webQuery to get the content type of protected documents
                    head = new HttpHead(destinationUrl);
                    response = ws.webQuery(head).response;
                    if ( null != response ) {

                        Header contentTypeHeader = response.getFirstHeader("Content-Type");
                        if ( null != contentTypeHeader ) {
                            contentType = contentTypeHeader.getValue();
                        }
                    }
                }
                else { //if not protected response still contains content type header value
                    Header contentTypeHeader = response.getFirstHeader("Content-Type");
                    if ( null != contentTypeHeader ) {
                        contentType = contentTypeHeader.getValue();
                    }
                }
            }

            //if mime type is empty then get mime type from file extension
            if ( contentType.compareTo("") == 0 ) {
                // Extension fallback: ".../chart.png" gives "png". With no dot the whole URL is
                // looked up. An unknown extension yields null, and types 7, 9 and 15 then only
                // close the dialog.
                String extension = destinationUrl.substring(destinationUrl.lastIndexOf(".") + 1);
                MimeTypeMap m = MimeTypeMap.getSingleton();
                contentType = m.getMimeTypeFromExtension(extension);
            }

            return destinationUrl;
        }

        @Override
        protected void onPostExecute(String url) {

            // Types 1, 4, 12 and 13 are fixed by link type. For 7, 9 and 15 the content type
            // decides, with HTML going to a browser when the browser-view flag is "Y". Protected
            // assets that cannot be viewed directly are downloaded first, and video is viewed
            // directly only from Lollipop on.
            int linkTypeId = link.getLinkTypeId();

            if ( isProtected ) {
                switch (linkTypeId) {
                    case 1:
                        viewAssetInternally(AssetType.IMAGE, url); //image
                        break;
                    case 4:
                        dataStore.downloadProtectedAssetAtUrl(url, new BADocumentDownloadCompletion(linkTypeId)); //audio
                        break;
                    case 7:
                    case 9:
                    case 15:
                        if (contentType != null) {

                            if ( null != link.getIsBrowserView() && link.getIsBrowserView().equals("Y") && contentType.startsWith("text/html") ) {
                                launchAssetInWebBrowser(url);
                            }
                            else if ( contentType.startsWith("text/html") ) {
                                viewAssetInternally(AssetType.TEXT_HTML, url);
                            } else if ( contentType.startsWith("image") ) {
                                viewAssetInternally(AssetType.IMAGE, url);
                            } else if ( contentType.startsWith("video") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP  ) {
                                viewAssetInternally(AssetType.VIDEO, url);
                            }
                            else {
                                dataStore.downloadProtectedAssetAtUrl(url, new BADocumentDownloadCompletion(linkTypeId, contentType));
                            }
                        }

                        DialogHelper.hideDialog(getFragmentManager());
                        break;
                    case 12:
                        dataStore.downloadProtectedAssetAtUrl(url, new BADocumentDownloadCompletion(linkTypeId));
                        break;
                    case 13:
                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP  )
                            viewAssetInternally(AssetType.VIDEO, url); //video
                        else
                            dataStore.downloadProtectedAssetAtUrl(url, new BADocumentDownloadCompletion(linkTypeId));

                        break;
                }

            } else {
                switch (linkTypeId) {
                    case 1:
                        viewAssetInternally(AssetType.IMAGE, url); //image
                        break;
                    case 4:
                        viewAssetInternally(AssetType.AUDIO, url);
                        break;
                    case 7:
                    case 9:
                    case 15:
                        if (contentType != null) {
                            if ( null != link.getIsBrowserView() && link.getIsBrowserView().equals("Y") && contentType.startsWith("text/html") ) {
                                launchAssetInWebBrowser(url);
                            }
                            else if ( contentType.startsWith("text/html") ) {
                                viewAssetInternally(AssetType.TEXT_HTML, url);
                            } else if ( contentType.startsWith("image") ) {
                                viewAssetInternally(AssetType.IMAGE, url);
                            } else if ( contentType.startsWith("video") ) {
                                viewAssetInternally(AssetType.VIDEO, url);
                            } else if ( contentType.startsWith("audio") ) {
                                viewAssetInternally(AssetType.AUDIO, url);
                            }
                            else {
                                dataStore.downloadProtectedAssetAtUrl(url, new BADocumentDownloadCompletion(linkTypeId, contentType));
                            }
                        }

                        DialogHelper.hideDialog(getFragmentManager());
                        break;
                    case 12:
                        playFaceLessAudio(url);
                        break;
                    case 13:
                        viewAssetInternally(AssetType.VIDEO, url); //video
                        break;
                }

            }


        }
    }

    /**
     * The document download completion handler. Opens the downloaded asset according to its link
     * type and content type.
     */
    private class BADocumentDownloadCompletion extends DocumentDownloadCompletion {

        /**
         * Stay at -1 and empty until a constructor sets them.
         */
        int linkTypeId = -1;
        String  contentType = "";

        public BADocumentDownloadCompletion(int linkTypeId) {
            super(FormatPreference.File);
            this.linkTypeId = linkTypeId;
        }

        public BADocumentDownloadCompletion(int linkTypeId ,String contentType) {
            super(FormatPreference.File);
            this.linkTypeId = linkTypeId;
            this.contentType = contentType;
        }

        @Override
        public void documentDownloaded(Uri documentUri, String url) {

            // A null document URI shows a toast, but a non-null url is still opened below.
            if ( documentUri == null ) {
                Log.d("Pearson BookActivity", "Document was not downloaded.");
                Context cxt = getActivity() != null ? getActivity() : app;
                Toast.makeText(cxt, "Document could not be downloaded.", Toast.LENGTH_SHORT).show();
            }

            if ( null == url ) {
                return;
            }

            // Opens the downloaded file by link type. For types 7, 9 and 15, formats other than
            // video and audio go to an external viewer.
            switch (linkTypeId) {
                case 4:
                    viewAssetInternally(AssetType.AUDIO, url); //audio
                    break;
                case 7:
                case 9:
                case 15:
                    //Open path per type
                    if ( contentType != null ) {
                        if ( contentType.startsWith("video") ) {
                            viewAssetInternally(AssetType.VIDEO, url);
                        } else if ( contentType.startsWith("audio") ) {
                            viewAssetInternally(AssetType.AUDIO, url);
                        }else {
                            viewAssetExternally(url);
                        }
                    }

                    DialogHelper.hideDialog(getFragmentManager());
                    break;
                case 12:
                    playFaceLessAudio (url);
                    break;
                case 13:
                    viewAssetInternally(AssetType.VIDEO, url); //video
                    break;
            }
        }
    }

//*****************************************************************************
// Types
//*****************************************************************************

    /**
     * Shows the first page of a book, or its cover page when one exists.
     */
    private class ShowFirstPageTask extends AsyncTask<Void, Void, Runnable> {

        private long bookId;
        private int bookEditionId;
        private int pageToLoad;

        public ShowFirstPageTask(int pageToLoad, long bookId, int bookEditionId) {
            this.pageToLoad = pageToLoad;
            this.bookId = bookId;
            this.bookEditionId = bookEditionId;
        }

        @Override
        protected Runnable doInBackground(Void... params) {
            // -1 or 0 means no saved page. Cover art is downloaded; if a cover exists it is shown
            // and pageToLoad is kept. Otherwise the start is page 1, or the first downloaded page
            // when offline, with a runnable that shows annotations, the action bar and the
            // navigation buttons. Outside the cover case, a page not downloaded offline is swapped
            // for the first downloaded one.
            Runnable onComplete = null;

            if (pageToLoad == -1 || pageToLoad == 0) {

                dataStore.downloadCoverArt(activeBook);

                //verify that the book's cover resource exists first
                PDFDocument bookCover = dataStore.getCoverPage(activeBook);

                // first page available offline when offline, otherwise the first page
                int pageToShow = dataStore.isOffline() ? dataStore.getFirstPageAvailableOffline(bookId, bookEditionId) : 1;

                if (bookCover != null) {
                    coverPage = bookCover.getPage(0);
                    // Don't update the UI from background thread! Use Runnable passed to onPostExecute instead.
                    final int finalPagetoShow = pageToShow;
                    onComplete = new Runnable() {
                        @Override
                        public void run() {
                            displayCoverPage(finalPagetoShow);
                            hideLoadingIndicator();
                        }
                    };
                    return onComplete;
                }

                // replace current page index with the first page to show
                pageToLoad = pageToShow;
                onComplete = new Runnable() {
                    @Override
                    public void run() {
                        // ensure annotation views are visible
                        annotationsView.setShowLinks(true);
                        annotationsView.setShowNotes(true);
                        annotationsView.setShowHighlights(true);

                        // ensure action bar is visible and its hide timer is started
                        ab.show();
                        mainThreadHandler.postDelayed(actionBarRunnable, actionBarHideDelay);
                        pageLeft.setVisibility(View.VISIBLE);
                        pageRight.setVisibility(View.VISIBLE);
                    }
                };
            }

            // bypass any page that is unavailable offline
            if (dataStore.isOffline() && !dataStore.isPageAvailableOffline(bookId, bookEditionId, pageToLoad))
                pageToLoad = dataStore.getFirstPageAvailableOffline(bookId, bookEditionId);

            return onComplete;
        }

        @Override
        protected void onPostExecute(Runnable onComplete) {
            // Runs the UI work on the main thread, then shows pageToLoad unless it is -1. In the
            // cover case with saved page 0, page 1 loads under the cover, and its position is not
            // saved while the cover shows.
            if (onComplete != null) {
                onComplete.run();
            }
            if(pageToLoad != -1) {
                displayPageWithAbsolutePageNumber(pageToLoad);
            }
            super.onPostExecute(onComplete);
            currentShowFirstPageTask = null;
        }

        @Override
        protected void onCancelled(Runnable onComplete) {
            currentShowFirstPageTask = null;
        }
    }

    /**
     * Asynchronously fetches the icon list of the active book.
     */
    public class IconsFetchTask extends AsyncTask<Void, Void, BookIconList> {

        @Override
        protected BookIconList doInBackground(Void... params) {
            BookIconList bookIconList = null;
            // Fetches only when the book, user book and book record are all present; the result is
            // stored and redrawn on the main thread.
            if(activeBook != null && activeBook.getUserBook() != null && activeBook.getUserBook().getBook() != null) {
                bookIconList = dataStore.getBookIconList(activeBook);
            }
            return bookIconList;
        }

        @Override
        protected void onPostExecute(BookIconList result) {
            if(result != null) {
                activeBook.setBookIcons(result);
                invalidateAnnotations();
            }
        }
    }

    /**
     * Asynchronously fetches links for the given active page.
     */
    public class LinksFetchTask extends AsyncTask<Void, Void, List<Region>> {

        private int absolutePageNumber;
        private String pageNumber;

        public LinksFetchTask(int absolutePageNumber, String pageNumber) {
            this.absolutePageNumber = absolutePageNumber;
            this.pageNumber = pageNumber;
        }

        @Override
        protected List<Region> doInBackground(Void... params) {
            Log.d("Pearson BookActivity", "Getting links for page " + absolutePageNumber);
            return dataStore.getLinks(activeBook, absolutePageNumber, pageNumber);
        }

        @Override
        protected void onPostExecute(List<Region> links) {
            if(getActivity() == null) {
                return;
            }

            // Results are applied to the cached page by number. If the page has left the cache,
            // they are dropped.
            ActivePage links_page = activeBook.getCachedPage(absolutePageNumber);

            if (links_page == null) {
                Log.w("Pearson BookActivity", "asked to load links for page " + absolutePageNumber + " which is not cached");
                return;
            }

            // Offline, only reachable links are kept: page links to downloaded pages, LTI links,
            // and media links when the chapter's media, the region's media and a "Y" downloadable
            // flag all allow it.
            if(dataStore.isOffline()) {
                List<Region> linksAvailableOffline = null;
                if (links != null) {
                    linksAvailableOffline = new ArrayList<Region>();
                    long currentBookId;
                    int currentBookEditionId;
                    boolean areLinksAvailableInChapter;

                    currentBookId = activeBook.getUserBook().getBook().getBookId();
                    currentBookEditionId = activeBook.getUserBook().getBook().getBookEditionId();
                    areLinksAvailableInChapter = dataStore.isChapterMediaAvailableOffline(links_page.getPage().getChapterId(),
                            currentBookId, currentBookEditionId);

                    for (Region region : links) {
                        if ((region.getLinkTypeId() == 5 && dataStore.isPageAvailableOffline(region.getLinkUrl())) ||
                                (region.getLinkTypeId() == 11) ||
                                ((region.getLinkTypeId() == 15 || region.getLinkTypeId() == 7 ||
                                        region.getLinkTypeId() == 9 || region.getLinkTypeId() == 12 ||
                                        region.getLinkTypeId() == 4 || region.getLinkTypeId() == 13 ||
                                        region.getLinkTypeId() == 1) &&
                                        areLinksAvailableInChapter && dataStore.isMediaAvailableOffline(region, activeBook.getUserBook().getUserBookId(), activeBook, links_page.getPage().getChapterId()) && region.getDownloadable() != null && region.getDownloadable().equals("Y"))) {
                            linksAvailableOffline.add(region);
                        }
                    }
                }

                links_page.setLinks(linksAvailableOffline);
            } else {
                // cache retrieved links in active page
                links_page.setLinks(links);
            }

            // show links on the display
            displayLinks(links_page);
        }
    }

    /**
     * Asynchronously fetches notes for the given active page.
     */
    public class NotesFetchTask extends AsyncTask<Void, Void, Note.NoteList> {

        private int absolutePageNumber;

        public NotesFetchTask(int absolutePageNumber) {
            this.absolutePageNumber = absolutePageNumber;
        }

        @Override
        protected Note.NoteList doInBackground(Void... params) {
            Log.d("Pearson BookActivity", "Getting notes for page " + absolutePageNumber);
            // Runs off the main thread. loadNotes then filters the result to this page.
            return dataStore.getNotes(activeBook, absolutePageNumber);
        }

        @Override
        protected void onPostExecute(Note.NoteList result) {
            if(getActivity() == null) {
                return;
            }

            // load notes into page display
            loadNotes(result, absolutePageNumber);
        }
    }

    /**
     * Asynchronously fetches highlights for the given active page.
     */
    public class HighlightsFetchTask extends AsyncTask<Void, Void, List<Highlight>> {

        private int absolutePageNumber;

        public HighlightsFetchTask(int absolutePageNumber) {
            this.absolutePageNumber = absolutePageNumber;
        }

        @Override
        protected List<Highlight> doInBackground(Void... params) {
            Log.d("Pearson BookActivity", "Getting highlights for page " + absolutePageNumber);
            // Results are filtered to this page by loadHighlights on the main thread.
            return app.getDataStore().getHighlights(activeBook, absolutePageNumber);
        }

        @Override
        protected void onPostExecute(List<Highlight> result) {
            if(getActivity() == null) {
                return;
            }

            // load highlights into page display
            loadHighlights(result, absolutePageNumber);
        }
    }

    /**
     * INTERNAL
     * As we are doing Asynchronous bookmark calls, we thought it might be best to
     * encapsulate them in this class.
     *
     * This allows bookmark http requests to be asynchronous but maintains consistency in the
     * book's state for user-initiated requests.
     */
    public class BASetBookmarkCompletion implements SetBookmarkCompletion {

        private ActivePage activePage;
        // The state this request asks for, taken when the request is created.
        private final boolean requestedState = !bookmarked;

        /**
         * requestedState is computed as each task is built, before the toolbar handler flips
         * bookmarked, so it holds the new state. Tapping an unbookmarked page builds tasks with
         * requestedState true.
         */
        public BASetBookmarkCompletion(ActivePage activePage) {
            this.activePage = activePage;
        }

        @Override
        public void setBookmarkSuccess(Page page) {
            // remove task so it can be tracked appropriately
            removeBookmarkTask();

            //Update the state
            ActivePage cachedPage = activeBook.getCachedPage(page.getAbsolutePageNumber());
            // Applies the requested state to the cached page and adds or removes the book's
            // bookmark to match.
            if (cachedPage != null) {
                // This applies the state captured when the request began.
                cachedPage.setBookmarked(requestedState);
            } else {
                Log.e("Pearson BookActivity", "Page " + page.getAbsolutePageNumber() + " not found in active book; skipping bookmark update");
            }

            String method;

            //Set/Remove bookmark from the page's book
            if(requestedState) {
                Bookmark bookmark = new Bookmark();
                bookmark.setPageNumber(page.getPrintedPageNumber());
                bookmark.setPageOrder(page.getAbsolutePageNumber());
                activeBook.addBookmark(bookmark);
                method = "Adding";

            } else {
                activeBook.removeBookmark(page.getAbsolutePageNumber());
                method = "Removing";
            }

            //Alert Child view to redraw icon
            invalidateAnnotations();

            Log.d("Pearson BookActivity", method + " bookmark for page " + page.getPrintedPageNumber() + " / " + page.getAbsolutePageNumber());
        }

        @Override
        public void setBookmarkFailure(String error) {
            // remove task so it can be tracked appropriately
            removeBookmarkTask();

            //If we fail to add a bookmark, do not add it locally!
            bookmarked = !requestedState;
            // bookmarked was just set back to its state before the tap. The icon is refreshed only
            // while attached.
            if (getActivity() != null) {
                updateBookmarkIcon();
            }

            //If we fail to remove a bookmark, do not remove it locally!
            Log.e("Pearson BookActivity", "ERRORS! Bookmark unable to be set:\n" + error);
        }

        /**
         * Removes BASetBookmarkCompletion from map representing task so it can be tracked
         * appropriately
         */
        private void removeBookmarkTask() {
            Log.d("Pearson BookActivity", "bookmark task complete, removing from map");
            // Removing the entry lets the next tap through once every shown page's task is done.
            bookmarkTasks.remove(activePage);
        }
    }

    /**
     * Callback to handle a retrieved PDF page.
     */
    public class BABookPagePdfFetchCompletion implements BookPagePdfFetchCompletion {

        @Override
        public void pdfFetchCompleted(ActivePage activePage, String errorMessage) {
            // Success caches the page, hands its PDF to the tile provider, labels it and loads its
            // annotations. Failure shows the error only for a valid page number, and pops history
            // either way. Both paths show the annotations and navigation buttons and post a
            // metrics update.
            if(getActivity() == null) {
                return;
            }

            Page page = activePage.getPage();
            PDFPage pdfPage = activePage.getPdfPage();

            // prepare to display results, making sure annotations view is visible
            annotationsView.setVisibility(View.VISIBLE);

            if(page != null) {
                // successfully retrieved the requested page; cache it
                activeBook.cachePage(activePage);
                activePage.getTileProvider().setPage(pdfPage);

                annotationsView.resumeBackgroundLoading();
                setPageLabel(activePage.getPage().getPrintedPageNumber());
                annotationsView.calculateVisibleSubviewMetrics();
                annotationsView.invalidate();

                // in case we showed a loading indicator earlier
                hideLoadingIndicator();

                // proceed with fetching annotations for the page
                loadAnnotationsForPage(activePage, true);
            } else {
                // retrieval failed (or there is no such page); revert and show an error message
                if(activePage.isValidPageNumber()) {
                    revert(errorMessage);
                } else {
                    revert(null);
                }
            }

            // smoothly display the results of the fetch
            annotationsView.showAnnotations();

            showPageNavButtons(true);
            mainThreadHandler.post(metricsTask);
        }

        /**
         * internal
         * Revert the pagenoNavHistoryStack to restore the last known page to the user.
         *
         * This is to ensure that if we've been pushing pages into the history stack and they
         * fail to load that the user can go back and actually see more relevant successful information.
         */
        private void revert(String errorMessage) {
            if(errorMessage != null) {
                displayPageLoadErrorMessage(errorMessage);
            }

            // Drops the newest history entry.
            if( !pagenoNavHistoryStack.isEmpty() ) {
                pagenoNavHistoryStack.pop();
            }
        }
    }

    /**
     * Assign a higher priority to all tiles at the given scale
     */
    private static class ScalePrioritizer implements TileCache.Prioritizer {

        private float highPriorityScale;

        public ScalePrioritizer(float highPriorityScale) {
            this.highPriorityScale = highPriorityScale;
        }

        @Override
        public boolean isHighPriority(TileIdentifier key) {
            // Exact float equality, so only tiles at precisely the base scale count.
            // setPageViewMetrics installs a new prioritizer each time it computes that scale.
            return key.scale == highPriorityScale;
        }
    }

    /**
     * Private asset types identified using {@link MimeTypeMap}.
     */
    public enum AssetType {
        IMAGE, AUDIO, VIDEO, TEXT_HTML;
    }

    /**
     *	This async task returns the local file path of a link's offline media and sets its contentType string.
     */
    private class HandleOfflineLinkTask extends AsyncTask<Void, Void, String>  {

        private Region link;
        private String contentType;
        private List<ActivePage> pages;

        public HandleOfflineLinkTask(Region link) {
            this.link = link;
            this.contentType = "";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A snapshot of the shown pages is taken on the main thread before the background work
            // reads it.
            pages = new ArrayList<>(activePages);
        }

        @Override
        protected String doInBackground(Void... params) {
            String partUrl, path, fullyQualifiedLinkUrl;
            int userBookId;

            fullyQualifiedLinkUrl = link.getFullyQualifiedLinkUrl(activeBook.getUserBook().getBook());
            userBookId = activeBook.getUserBook().getUserBookId();
            //get file extension string
            partUrl = (fullyQualifiedLinkUrl).substring((fullyQualifiedLinkUrl).lastIndexOf(".") + 1);
            // The MIME type comes from the link's extension. The chapter comes from the shown page
            // whose printed number matches the link's page, or stays empty.
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            contentType = mime.getMimeTypeFromExtension(partUrl);

            File offlineMediaDir;
            String chapterId = "";

            // Offline files live under the app's private "offlinemedia" directory, then the user
            // book id and the chapter id.
            offlineMediaDir = ((PearsonApplication)getActivity().getApplication()).getDir("offlinemedia", Context.MODE_PRIVATE);
            //need chapter info
            ActivePage aCPage;
            Iterator<ActivePage> iter = pages.iterator();
            while(iter.hasNext()) {
                aCPage = iter.next();
                if(aCPage.getPage() != null) {
                    if(aCPage.getPage().getPrintedPageNumber() != null) {
                        if(aCPage.getPage().getPrintedPageNumber().equals(link.getPageNumber())) {
                            chapterId = String.valueOf(aCPage.getPage().getChapterId());
                            break;
                        }
                    }
                }
            }
            // HTML: the region's folder is searched for the URL's last path segment, e.g.
            // ".../intro.html" with region 42 searches ".../42" for intro.html. Other types use a
            // file named region id plus extension, e.g. 42.mp4.
            if(contentType != null && !contentType.isEmpty() && contentType.startsWith("text/html")) {
                partUrl = fullyQualifiedLinkUrl.substring(fullyQualifiedLinkUrl.lastIndexOf("/")+1);
                path = offlineMediaDir.getPath() + File.separator + userBookId + File.separator + chapterId + File.separator + link.getRegionId();
                File f = new File(path);
                return getHtmlPath(f,partUrl);
            }
            partUrl = link.getRegionId() + "." + partUrl;

            return (offlineMediaDir.getPath() + File.separator + userBookId + File.separator + chapterId + File.separator + partUrl);
        }

        @Override
        protected void onPostExecute(String result) {
            // Opens the local file by link type as online. Types 7, 9 and 15 choose by MIME type,
            // with unknown formats going to an external viewer.
            int linkTypeId = link.getLinkTypeId();
            switch (linkTypeId) {
                case 13:
                    viewAssetInternally(AssetType.VIDEO, result);
                    break;
                case 12:
                    playFaceLessAudio(result);
                    break;
                case 4:
                    viewAssetInternally(AssetType.AUDIO, result);
                    break;
                case 7:
                case 9:
                case 15:
                    if(contentType != null ) {
                        if(contentType.startsWith("text/html")) {
                            viewAssetInternally(AssetType.TEXT_HTML, result);
                        } else if(contentType.startsWith("image")) {
                            viewAssetInternally(AssetType.IMAGE, result);
                        } else if(contentType.startsWith("video")) {
                            viewAssetInternally(AssetType.VIDEO, result);
                        } else if(contentType.startsWith("audio")) {
                            viewAssetInternally(AssetType.AUDIO, result);
                        } else {
                            viewAssetExternally(result);
                        }
                    }
                    DialogHelper.hideDialog(getFragmentManager());
                    break;
                case 1:
                    viewAssetInternally(AssetType.IMAGE, result);
                    break;
            }
        }
    }
}
