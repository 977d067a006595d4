package com.melvivik.android.etext.controller;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bignerdranch.android.view.ScrollViewController;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.datastore.AsyncTaskListener;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Block;
import com.melvivik.android.etext.model.Flow;
import com.melvivik.android.etext.model.Word;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.service.MediaPlayerService1;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.MultipageAnnotatedScrollView;
import com.melvivik.android.etext.view.PDFView;
import com.melvivik.android.etext.view.PopupIndicatorTriangle;
import com.solvalio.android.pdfProcess.PDFPage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

public class BookFragment extends Fragment implements LoaderManager.LoaderCallbacks<ActiveBook>, ScrollViewController.ScrollViewEventListener, MediaPlayerService.MediaPlayerProgressListener, NoteController.OnNoteChangeListener, HighlightController.OnHighlightChangeListener, LinkController.OnLinkChangeListener, AudioBlockController.OnAudioBlockTapListener {

	private class AudioPlayerProgressListener implements MediaPlayerService1.MediaPlayerProgressListener1 {

		@Override
		public void onMediaPlayerProgress(int elapsedMilliseconds, int totalMilliseconds) {
			// The first progress tick means the audio has loaded, so the spinner gives way to the
			// play button.
			if (audioLoading1.isShown()) {
				audioLoading1.setVisibility(View.INVISIBLE);
				audioPlay1.setVisibility(View.VISIBLE);
			}
			
			audioScrubber1.setMax(totalMilliseconds);
			audioScrubber1.setProgress(elapsedMilliseconds);
			
			// Elapsed time is capped at the total so the label never shows more than the clip
			// length.
			audioTimeElapsed1.setText(formatTime(Math.min(elapsedMilliseconds, totalMilliseconds)));
			audioTimeTotal1.setText(formatTime(totalMilliseconds));			
		}

		@Override
		public void onMediaPlayerCompleted(Object state) {
			stopAudio1();
		}
	}
	
	private View fragmentView = null;
	private ActionBar ab;
	private MenuItem pageLabel;
	private TextView pageLabelTextView;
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
	
	private MultipageAnnotatedScrollView annotationsView;

	private ViewStub coverPageStub;
	private ViewGroup coverPageLayout;
	private PDFView coverPageView;
	private boolean isViewingCoverPage = false;
	private PDFPage coverPage;

	private List<ActivePage> activePages = new ArrayList<>();

	private ScrollViewController<MultipageAnnotatedScrollView> svc;

	private boolean bookmarked = false;

	private PopupIndicatorTriangle popupTriangle = null;

	private TextView noteTextView = null;
	private AudioBlockController bc;
	private NoteController nc;
	private LinkController lc;
	private HighlightController hc;
	private LinearLayout deletePopup = null;

	private boolean landscape;

	private boolean isViewingTwoPageLayout;
	private boolean wasViewingRightPage;
	private int seekTo;
	private boolean isLoaderInitialized = false;
	private boolean audioFlowActive = false;

	private PearsonApplication app;
	private DataStore dataStore;
	private ActiveBook activeBook;
	private Flow activeFlow;

	/**
	 * Dismissing a dialog that uses this listener closes the whole host activity.
	 */
	private SimpleAlertDialogFragment.OnDismissListener finishingDismissListener = () -> getActivity().finish();


	private ServiceConnection mediaPlayerServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MediaPlayerService.MediaPlayerBinder binder = (MediaPlayerService.MediaPlayerBinder)service;
			mediaPlayerService = binder.getService();
			mediaPlayerService.setMediaPlayerProgressListener(BookFragment.this);

			// Binding can happen while audio from an earlier session is still playing or paused.
			// The expanded controls, scrubber and clip count are rebuilt from the service's state.
			if (mediaPlayerService != null && mediaPlayerService.isPlayingOrPaused()) {
				expandAudioControls(true);

				invalidateAnnotations();

				if (activeFlow != null) {
					Log.d("Pearson BookActivity", "MediaPlayer Service Connection has active flow " + activeFlow);
					int totalDuration = activeFlow.getTotalDuration();
					audioScrubber.setMax(totalDuration);
					audioTimeTotal.setText(formatTime(totalDuration));

					if (audioClipCount != null) {
						ActivePage fromPage = null;
						List<Flow> flows = null;
						// The clip count comes from the first page whose flow container holds the
						// active flow.
						for (ActivePage activePage : activePages) {
							if (activePage.hasFlow(activeFlow)) {
								fromPage = activePage;
								break;
							}
						}

						if (fromPage != null)
							flows = fromPage.getFlowContainer().getFlows();

						if (flows != null) {
							// The index is shown one-based: the third of five flows reads as 3 of
							// 5.
							audioClipCount.setText(getString(R.string.audio_flow_progress_format, flows.indexOf(activeFlow) + 1, flows.size()));
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mediaPlayerService = null;
		}
	};
	private MediaPlayerService mediaPlayerService;
	private View noteViewer = null;
	private TextView noteViewerTitle = null;
	private Runnable metricsTask;
	private HandlerThread tileLoadingThread;
	private Handler mainThreadHandler;
	private String audioTextPath;
	private TextView audioClipCount;
	private SeekBar audioScrubber;
	private TextView audioTimeTotal;
	private TextView audioTimeElapsed;
	private ProgressBar audioLoading;
	private ImageButton audioStop;
	private ImageButton audioPlay;
	private boolean basketsTaskInProgress;
	private BroadcastReceiver visibleAnnotationsChangedListener;

	private AudioPlayerProgressListener audioprogresslistener = new AudioPlayerProgressListener();
	
	private RelativeLayout audioControls;

	private LinearLayout newAnnotationPopup = null;

	private long actionBarHideDelay;

	private Runnable actionBarRunnable;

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

	private String audioUrl1;

	private MediaPlayerService1 mediaPlayerService1;
	
	private int seekTo1;

	private ServiceConnection mediaPlayerServiceConnection1 = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MediaPlayerService1.MediaPlayerBinder1 binder = (MediaPlayerService1.MediaPlayerBinder1)service;
			mediaPlayerService1 = binder.getService();
			mediaPlayerService1.setMediaPlayerProgressListener(audioprogresslistener);

			seekTo=0;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mediaPlayerService1 = null;
		}
	};
	private boolean notesShowing = true;
	private boolean highlightsShowing = true;
	private boolean linksShowing = true;
	private AsyncTaskListener taskListener;
	
	private AsyncTask<Void, Void, Runnable> currentShowFirstPageTask = null;
	private Stack pagenoNavHistoryStack = new Stack<String>();
	private boolean followingLink;
	private boolean showActionBar;
	private HashMap<ActivePage, BASetBookmarkCompletion>bookmarkTasks;
	private boolean bookWasRotated;
	protected boolean isAttached;
	private boolean mediaBookRotated = false;
	private BookFragmentConnectivityReceiver connectivityReciever;
	private boolean isWaitingForVisibleAnnotationsFragment;
	
	/**
	 * Zero shows the default time text instead of "00:00". Otherwise 125000 ms gives 2 minutes and
	 * 5 seconds, shown as "02:05". Minutes are not wrapped into hours, so 3723000 ms shows
	 * "62:03".
	 */
	private String formatTime(long milliseconds) {
		if (milliseconds == 0)
			return getString(R.string.default_audio_time);
		
	    long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
	    long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(minutes);
	    return formatTime(minutes, seconds);
	}

	private static String formatTime(long minutes, long seconds) {
	    return String.format("%02d:%02d", minutes, seconds);
	}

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

		if (audioTimeElapsed != null)
			audioTimeElapsed.setText(formatTime(Math.min(elapsedMilliseconds, totalMilliseconds)));

		if (audioScrubber != null)
			audioScrubber.setProgress(elapsedMilliseconds);

		// The scrubber max and the total label are rewritten only when the total has changed, not
		// on every tick.
		if (audioScrubber != null && audioScrubber.getMax() != totalMilliseconds) {
			Log.d("Pearson BookActivity", "setting scrubber max");
			audioScrubber.setMax(totalMilliseconds);
		}

		if (audioTimeTotal != null) {
			String currentTotal = audioTimeTotal.getText().toString();
			if (!currentTotal.equalsIgnoreCase(formatTime(totalMilliseconds))) {
				Log.d("Pearson BookActivity", "setting total time");
				audioTimeTotal.setText(formatTime(totalMilliseconds));
			}
		}
	}

	@Override
	public void onMediaPlayerCompleted(Object state) {
		showAudioLoadingControls();
		// The completion state must be a Boolean. Any other type throws ClassCastException, and
		// null fails on unboxing.
		boolean completed = (Boolean) state;

		// Clear the audio highlight on every page before redrawing and handing off to the
		// completion handling.
		for (ActivePage activePage : activePages)
			activePage.deactivateAudio();

		invalidateAnnotations();
		mediaPlayerOnCompletion(completed);
	}

	// Returns true when a page showing the active flow got a new active block
	protected boolean activateBlock(Block block) {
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

	protected void invalidateAnnotations() {
		// The annotations view is null between onDestroyView and the next onCreateView, while
		// service callbacks can still arrive.
		if (annotationsView != null)
			annotationsView.invalidate();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);

		if (dataStore != null) {
			// Change the InterstitialLaunch boolean to be false
			dataStore.setInterstitialLaunch(false);
		}

		// The double negation makes this true exactly when the "interstitiallaunch" extra is true;
		// that flag is then passed back to the caller as the result. The launching intent must
		// carry extras, or getExtras() returns null here.
		if (!getActivity().getIntent().getExtras().getBoolean("interstitiallaunch", false) == false) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("interstitiallaunch", true);
			getActivity().setResult(Activity.RESULT_OK, returnIntent);
		}
	}
	
	@Override
	public void onDestroy() {
		if (currentShowFirstPageTask != null)
			currentShowFirstPageTask.cancel(false);
			
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		fragmentView = inflater.inflate(R.layout.book_activity, container, false);
		mainView = (RelativeLayout) fragmentView.findViewById(R.id.book_main_view);
		pageLeft = (ImageButton) fragmentView.findViewById(R.id.book_page_left);
		pageRight = (ImageButton) fragmentView.findViewById(R.id.book_page_right);

		loadingIndicator = (ProgressBar) fragmentView.findViewById(R.id.book_loading_indicator);
		coverPageStub = (ViewStub) fragmentView.findViewById(R.id.book_cover_page_stub);
		audioplayerview = (RelativeLayout) fragmentView.findViewById(R.id.audio_controls);
		
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) audioplayerview.getLayoutParams();	
		// CENTER_IN_PARENT is a boolean rule, so any non-zero subject turns it on. The drag code
		// below depends on this centered starting point.
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		audioplayerview.setLayoutParams(layoutParams);
		audiomenutext1 = (TextView) fragmentView.findViewById(R.id.audio_player_title1);
		
		 // set OnTouchListener for menubar to move menu
        audiomenutext1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	Rect rect = new Rect();
            	((Activity) getActivity()).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:                
                	orgX = (int) event.getX();
                    orgY = (int) event.getY(); 
                    break;
                case MotionEvent.ACTION_MOVE:
                    // orgX and orgY are the touch point inside the panel, so the raw position
                    // minus that offset is where the panel's top-left corner should go on screen.
                    offsetX = (int) event.getRawX() - orgX;
                    offsetY = (int) event.getRawY() - orgY;
                    // Keep the panel inside the visible display frame: the right and bottom edges
                    // are clamped first, then a negative left edge is reset to rect.left and a top
                    // edge above rect.top is reset to rect.top.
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
                    
                    // The panel is centered by the rule added above, so the translation is
                    // measured from the centered position. With rect.right 1000, width 400 and
                    // offsetX 100: 100 - 500 + 200 = -200, which moves the left edge from 300 to
                    // 100.
                    audioplayerview.setTranslationX(offsetX - rect.right / 2 + audioplayerview.getWidth() / 2);
                    // The vertical centered top is (bottom + top) / 2 - height / 2, so the result
                    // puts the panel's top edge at offsetY.
                    audioplayerview.setTranslationY(offsetY - (rect.bottom + rect.top) / 2 + audioplayerview.getHeight() / 2);

                    break;
                }
                // Consuming every event, including ACTION_DOWN, keeps the ACTION_MOVE events
                // coming to this listener.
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

				if (mediaPlayerService1 != null) {
					if (mediaPlayerService1.isPlayingAudio()) {
						if (mediaPlayerService1 != null) {
							mediaPlayerService1.pause();
							// Remember the paused position so a later resume or replay can start
							// from it.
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
				// Only user drags seek the player. The progress listener's setProgress calls
				// arrive with fromUser false, so they do not feed back into seekTo.
				if (fromUser) {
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
		
		audioplayerdonetag = (TextView) fragmentView.findViewById(R.id.audio_player_done_tag);
		audioplayerdonetag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stop playback before hiding the panel so nothing keeps playing behind an
				// invisible control.
				stopAudio1();
				audioplayerview.setVisibility(View.INVISIBLE);				
			}
		});

		// isViewingCoverPage survives view recreation, so the cover page is shown again on the new
		// view.
		if (isViewingCoverPage) {
			displayCoverPage(1);
		}

		annotationsView = (MultipageAnnotatedScrollView) fragmentView.findViewById(R.id.book_annotations);
		annotationsView.setActivePages(activePages);
		annotationsView.setShowLinks(linksShowing);
		annotationsView.setShowNotes(notesShowing);
		annotationsView.setShowHighlights(highlightsShowing);

		// activePages is kept on the fragment across view recreation, so a rebuilt view needs the
		// metrics and a redraw right away.
		if (!activePages.isEmpty()) {
			setPageViewMetrics();
			annotationsView.invalidate();
		}

		return fragmentView;
	}

	@Override
	public void onDestroyView() {
		// Drop the view references so the fragment does not hold the destroyed hierarchy.
		// Callbacks that touch these views check for null.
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

}
