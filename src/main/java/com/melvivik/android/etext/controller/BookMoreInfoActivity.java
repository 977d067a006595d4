/*
 * Shows a book's detail screen and doubles as a per-chapter download manager. It reads the book's
 * metadata from the launching Intent and loads the chapter list through a cursor loader. Each
 * row's text and media checkboxes, sizes, progress rings and cancel buttons are bound from shared
 * selection sets and status maps. Downloads run in retained headless fragments whose AsyncTasks
 * report progress and completion back into the activity, which updates those collections and
 * rebinds the list. Media downloads start at once only when no chapter is both selected and
 * downloading; otherwise the chapter-completion callback starts them. Connectivity receivers
 * reload the chapter list and re-evaluate the buttons when network state changes, and dialog
 * fragments sync personalizations or a chosen offline course.
 */
package com.melvivik.android.etext.controller;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.melvivik.android.etext.PearsonException;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.analytics.GAManager;
import com.melvivik.android.etext.database.user.LeaveApplicationAlertDialog;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.datastore.DataStoreProgressTask;
import com.melvivik.android.etext.datastore.SimpleImageDownloader;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.CanadianProxy;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.melvivik.android.etext.webservice.callbacks.CourseListCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BookMoreInfoActivity extends ListActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, SimpleImageDownloader.ImageReceiver {

	/**
	 * Log tag used by the activity and by every nested fragment and task.
	 */
	private static final String TAG = "Book More Info Activity";

	/**
	 * Shows the numeric book id read from the "bookid" extra, prefixed with the localized label.
	 */
	private TextView bookIdLabel;

	/**
	 * Value of the "SubscriptionStatus" extra. Status 1 shows the expiring message, status 2 shows
	 * the expired layout and suppresses chapter loading, and any other value hides the
	 * subscription line.
	 */
	private int subscriptionStatus;
	
	/**
	 * Edition id from the "bookeditionid" extra. Together with bookId it keys the loader
	 * arguments, the offline course and the offline deletions.
	 */
	private int bookEditionId;

	/**
	 * Book id from the "bookid" extra, defaulting to 0 when the extra is absent.
	 */
	private long bookId;

	private ImageView imageView;

	/**
	 * Built once in onCreate and reused by refreshChapterList, so every restart of loader 2
	 * queries the same book, edition and server URL.
	 */
	private Bundle loaderArgs;

	/**
	 * Stays null until the first onLoadFinished builds an adapter, which is why every
	 * notifyDataSetChanged call is guarded.
	 */
	private MoreInfoSimpleCursorAdapter mAdapter;

	/**
	 * Application-wide data store. It is assigned in onCreate before any setup method runs,
	 * because all of them query its offline state.
	 */
	protected DataStore mDataStore;

	private TextView offlineCourseButton;

	private ProgressBar progressBar;

	/**
	 * Filled only by MoreInfoCourseCallback. offlineCourseListener is attached in the same branch
	 * that fills it, so the list exists whenever the course dialog can open.
	 */
	private List<Course> courses;

	/**
	 * Renewal URL from the "SubscriptionUrl" extra. For Canadian users it may be rewritten through
	 * CanadianProxy.SubscriptionUrlMapping before the renew button captures it.
	 */
	private String subscriptionUrl;

	/**
	 * Id of the stored offline course, or 0 when none is stored. In the 0 case the course callback
	 * picks the course flagged as default.
	 */
	private int offlineCourseId;

	private TextView syncPersonalizations;

	/**
	 * Raw expiration string from the intent, inserted into the expiring-subscription format
	 * string.
	 */
	private String expirationDate;

	private FrameLayout bookNotProvisionedLayout;
	
	private FrameLayout booksubscriptionexpiredLayout;

	/**
	 * Server URL passed through to the cursor loader arguments.
	 */
	private String bookServerUrl;

	private TextView downloadInstructions;

	/**
	 * Starts from the "isdownloadable" extra. onCreate forces it to false when status is 2, which
	 * hides every checkbox in the binder and shows the not-provisioned layout after loading.
	 */
	private boolean isDownloadable;
	
	/**
	 * When false, the media column, the media select-all box and each row's media checkbox and
	 * size are made invisible.
	 */
	private boolean isAssetDownloadable;

	/**
	 * Gate that stops a second chapter batch from starting while one runs. It is set when
	 * fragments are launched and cleared by the completion and cancel callbacks.
	 */
	protected Boolean downloadingChapter = false;
	
	/**
	 * Gate for media downloads. The download button and onChapterDownloadCompleted launch no media
	 * while it is true.
	 */
	protected Boolean downloadingMedia = false;

	/**
	 * Set when a partially downloaded chapter is resumed from its checkbox. The next chapter
	 * completion then skips launching queued media once and clears the flag.
	 */
	protected Boolean isChapterDownloadResumed = false;

	CheckBox selectTextAllCheckbox, selectMediaoAllCheckbox;

	/**
	 * Offline status per chapter id, reloaded from the data store on each adapter build and each
	 * chapter completion. It is null before the first load. An id missing from the map reads as
	 * null, which no status comparison matches.
	 */
	protected Map<Integer, DataStore.OfflineStatus> chaptersAvailableOffline = null;
	/**
	 * Same as the chapter map but for each chapter's media. It is reloaded on adapter build and on
	 * media completion.
	 */
	protected Map<Integer, DataStore.OfflineStatus> mediaAvailableOffline = null;

	/**
	 * Every chapter id seen in loaded cursors, which the select-all handlers iterate. Because it
	 * is a set, reloading the same chapters adds no duplicates.
	 */
	protected HashSet<Integer> allChapterIds = new HashSet<Integer>();
	/**
	 * Chapter ids queued for text download. updateSpaceRequired sums them, and the download button
	 * launches them.
	 */
	protected HashSet<Integer> chaptersSelected = new HashSet<Integer>();
	/**
	 * Chapter ids queued for media download. Entries leave only when their media completes, a
	 * cancel clears them, or a deselection removes them.
	 */
	protected HashSet<Integer> mediaDownloadSelected = new HashSet<Integer>();
	/**
	 * Chapter ids with a running text download. While it or mediaDownloading is non-empty, every
	 * checkbox click is ignored, and rows show progress and cancel views instead of the checkbox.
	 */
	protected HashSet<Integer> chaptersDownloading = new HashSet<Integer>();
	/**
	 * Chapter ids with a running media download, used the same way as chaptersDownloading for the
	 * media column.
	 */
	protected HashSet<Integer> mediaDownloading = new HashSet<Integer>();
	
	/**
	 * Running download fragment per chapter id, so that per-row cancel, cancel-all, back and
	 * outside-touch can reach its task.
	 */
	protected HashMap<Integer, ChapterDownloadFragment> downloadFragments = new HashMap<Integer, ChapterDownloadFragment>();
	protected HashMap<Integer, MediaDownloadFragment> mediaFragments = new HashMap<Integer, MediaDownloadFragment>();

	/**
	 * Latest progress reported by each chapter task. updateProgressBar writes it and the binder
	 * reads it.
	 */
	protected HashMap<Integer, Integer> chapterDownloadProgress = new HashMap<Integer, Integer>();
	/**
	 * Progress value last drawn per chapter, so each rebind animates only from the old value to
	 * the new one.
	 */
	protected HashMap<Integer, Integer> previousDownloadProgress = new HashMap<Integer, Integer>();
	
	protected HashMap<Integer, Integer> chapterMediaProgress = new HashMap<Integer, Integer>();
	protected HashMap<Integer, Integer> previousMediaProgress = new HashMap<Integer, Integer>();

	/**
	 * Text size per chapter, parsed from the "pagepdfsize" column and shown in MB. A null or
	 * unparseable value becomes 0.
	 */
	protected HashMap<Integer, Float> chaptersSizes = new HashMap<Integer, Float>();
	/**
	 * Media size per chapter from "mediasize". A size of 0 hides that row's media checkbox and
	 * excludes the chapter from media select-all.
	 */
	protected HashMap<Integer, Float> mediaSizes = new HashMap<Integer, Float>();
		
	/**
	 * From the "USER_BOOK_ID" extra, defaulting to 0. It is passed to every download fragment and
	 * every offline lookup.
	 */
	private int userBookId;
	
	/**
	 * Set only by onBackPressed, so onStop can tell leaving by back from other stops. Only a back
	 * exit cancels the running downloads.
	 */
	private boolean isBackButtonPressed = false;

	/**
	 * Free internal storage, filled once in onCreate from getAvailableInternalMemorySize.
	 */
	TextView totalSpaceAvailable;
	/**
	 * Sum of the selected text and media sizes, rewritten by updateSpaceRequired.
	 */
	TextView totalSpaceRequired;
	TextView totalSpaceAvailableTxt;
	TextView totalSpaceRequiredTxt;
	
	/**
	 * Cancel-all action. updateDmUI enables it only while some download is running.
	 */
	TextView cancelAllDownload;
	/**
	 * Starts the queued downloads. updateDmUI enables it only when something is selected and
	 * nothing is running.
	 */
	TextView downloadSelectedContent;
	
	/**
	 * Header row holding both select-all checkboxes. It is hidden entirely whenever the full
	 * download UI is not shown.
	 */
	LinearLayout chapterHeadings;
	View dividerLine1;
	View dividerLine2;
	TextView mediaTxt;
	
	@SuppressLint("CutPasteId")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		final Window window = getWindow();

		// The custom title feature must be requested before setContentView, and its layout set
		// after it, or the window rejects the request.
		window.requestFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.bookshelf_more_info);
		window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.bookshelf_more_info_title);

		bookNotProvisionedLayout = (FrameLayout) findViewById(R.id.book_not_provisioned_layout);
		booksubscriptionexpiredLayout = (FrameLayout) findViewById(R.id.bookshelf_book_cell_subscription_expired);
		
		offlineCourseButton = (TextView) findViewById(R.id.more_info_offline_course);
		downloadInstructions = (TextView) findViewById(R.id.downloadInstructions);
		TextView updateLabel = (TextView) findViewById(R.id.updateLabel);
		RelativeLayout chapters = (RelativeLayout) findViewById(R.id.chapters);
		bookIdLabel = (TextView) findViewById(R.id.book_more_info_bookid);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		syncPersonalizations = (TextView) findViewById(R.id.syncPersonalizations);

		
		final TextView moreInfoTitle = (TextView) findViewById(R.id.bookshelf_more_info_title);

		chapterHeadings = (LinearLayout) findViewById(R.id.chapter_headings);

		// The select-all boxes are looked up inside the header layout that contains them.
		selectTextAllCheckbox = (CheckBox) chapterHeadings.findViewById(R.id.select_text_all_checkBox);
		selectMediaoAllCheckbox = (CheckBox) chapterHeadings.findViewById(R.id.select_media_all_checkBox);
		totalSpaceAvailable = (TextView) findViewById(R.id.space_available);
		totalSpaceRequired = (TextView) findViewById(R.id.space_required);
		totalSpaceAvailableTxt = (TextView) findViewById(R.id.total_space_available);
		totalSpaceRequiredTxt = (TextView) findViewById(R.id.total_space_required);
		RelativeLayout chapterProgressLayout = (RelativeLayout) findViewById(R.id.progress_bar_layout_chapter);
		RelativeLayout mediaProgressLayout = (RelativeLayout) findViewById(R.id.progress_bar_layout_media);
		mediaTxt = (TextView) findViewById(R.id.media_size);
		dividerLine1 = findViewById(R.id.line1);
		dividerLine2 = findViewById(R.id.line2);
		
		// The "DOWNLOAD_MANAGER" extra only changes the screen title and sends an event. The rest
		// of the screen behaves the same either way.
		boolean downloadManager = getIntent().getBooleanExtra("DOWNLOAD_MANAGER", false);
		if (downloadManager) {
			moreInfoTitle.setText(R.string.book_more_info_activity_download_title);
			GAManager.sendEvent("Book", "Download Manager accessed", "Download Manager");
		} else {
			moreInfoTitle.setText(R.string.book_more_info_activity_more_info_title);
		}

		// Assigned before any setup method below, since all of them query the data store's offline
		// state.
		mDataStore = ((PearsonApplication) getApplication()).getDataStore();

		final Intent intent = getIntent();
		userBookId = intent.getIntExtra("USER_BOOK_ID", 0);
		final String title = intent.getStringExtra("BOOK_TITLE");
		final String authors = intent.getStringExtra("AUTHORS");
		final String edition = intent.getStringExtra("EDITION");
		isDownloadable=intent.getBooleanExtra("isdownloadable",
				false);
		
		isAssetDownloadable = intent.getBooleanExtra("isAssetsDownloadable", false);
	
		// Hides the media size label and media select-all box up front. setupSubscriptionButton
		// repeats this after it turns the box back on.
		if(!isAssetDownloadable){
			mediaTxt.setVisibility(View.INVISIBLE);
			selectMediaoAllCheckbox.setVisibility(View.INVISIBLE);
		}
		TextView textView = (TextView) findViewById(R.id.bookshelf_book_cell_title);
		textView.setText(title);

		// length() is the displayed text length, so a null or empty title collapses the view
		// instead of leaving a blank line.
		if(textView.length() == 0) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setVisibility(View.VISIBLE);
		}

		TextView authorSelected = (TextView) findViewById(R.id.bookshelf_book_cell_author);
		String authorName = authors;
		
		// Authors arrive separated by semicolons and are shown with commas, so "A;B" becomes
		// "A,B". A null value leaves the view as laid out.
		if(authorName != null) {
			authorName = authorName.replace(";",",");
			authorSelected.setText(authorName);
			if(authorSelected.length() == 0) {
				authorSelected.setVisibility(View.GONE);
			} else {
				authorSelected.setVisibility(View.VISIBLE);
			}
		}

		textView = (TextView) findViewById(R.id.bookshelf_book_cell_edition);

		if(edition != null) {
			textView.setText(edition);
			if(textView.length() == 0) {
				textView.setVisibility(View.GONE);
			} else {
				textView.setVisibility(View.VISIBLE);
			}
		}

		textView = (TextView) findViewById(R.id.bookshelf_book_cell_subscription);

		subscriptionStatus = getIntent().getIntExtra(
				"SubscriptionStatus", 0);

		expirationDate = getIntent().getStringExtra("expirationdate");

		int getStatusId = getIntent().getIntExtra("StatusId",0);

		// Status id 6 shows the locked string, hides the download instructions and the chapter
		// area, and shows the update label. The subscription switch is skipped entirely in that
		// case.
		if(getStatusId == 6) {
			textView.setVisibility(View.VISIBLE);
			textView.setText(R.string.bookshelf_more_info_locked);
			downloadInstructions.setVisibility(View.GONE);
			chapters.setVisibility(View.GONE);
			updateLabel.setVisibility(View.VISIBLE);
		} else {

			switch(subscriptionStatus) {
			case 1:
				textView.setVisibility(View.VISIBLE);
				// The expiring string is a format pattern that takes the expiration date as its
				// only argument.
				final String format = getString(R.string.bookshelf_more_info_subscription_expiring);
				final String subscExpiringMessage = String.format(format, expirationDate);
				textView.setText(subscExpiringMessage);
				break;
			case 2:
				// The expired case overlays the expired layout, hides the list and space labels,
				// and disables the course and sync actions.
				booksubscriptionexpiredLayout.setVisibility(View.VISIBLE);
				getListView().setVisibility(View.INVISIBLE);
				offlineCourseButton.setEnabled(false);
				syncPersonalizations.setEnabled(false);
				totalSpaceAvailable.setVisibility(View.INVISIBLE);
				totalSpaceRequired.setVisibility(View.INVISIBLE);
				totalSpaceAvailableTxt.setVisibility(View.INVISIBLE);
				totalSpaceRequiredTxt.setVisibility(View.INVISIBLE);
				break;
			default:
				textView.setVisibility(View.GONE);
				break;
			}
		}

		subscriptionUrl = getIntent().getStringExtra("SubscriptionUrl");

		// For Canadian users every mapping key found in the URL is replaced by its mapped value.
		// Keys are tried one after another, so a later key can also match text that an earlier
		// replacement inserted.
		if(((PearsonApplication)getApplication()).isCanadian()) {
			if(subscriptionUrl!=null) {
				for (final String urlPart : CanadianProxy.SubscriptionUrlMapping.keySet()) {
					if (subscriptionUrl.contains(urlPart)) {
						String replacementPart = CanadianProxy.SubscriptionUrlMapping.get(urlPart);

						if (replacementPart != null) {
							subscriptionUrl = subscriptionUrl.replace(urlPart, replacementPart);
						}
					}
				}
			}
		}
		
		// Shows the free space of the data partition, formatted by formatSize, for example
		// "1024.00 MB".
		totalSpaceAvailable.setText("" + getAvailableInternalMemorySize());
		
		cancelAllDownload = (TextView) findViewById(R.id.cancelAllDownloads);
		// Cancel-all stops every attached chapter and media task, removes their fragments, drops
		// both selections, and then recomputes the required space and rebinds the rows.
		cancelAllDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Iterator<ChapterDownloadFragment> iter = downloadFragments.values().iterator();

		        while (iter.hasNext()) {
		        	ChapterDownloadFragment fragment = iter.next();
		            // Only attached fragments are cancelled, because CancelDownload reaches the
		            // application through getActivity().
		            if(fragment.isAdded()) {
						fragment.CancelDownload();
						getFragmentManager().beginTransaction().remove(fragment).commit();
					}
		        }

		        Iterator<MediaDownloadFragment> mediaiter = mediaFragments.values().iterator();

		        while (mediaiter.hasNext()) {
		        	MediaDownloadFragment fragment = mediaiter.next();
		            if(fragment.isAdded()) {
						fragment.CancelDownload();
						getFragmentManager().beginTransaction().remove(fragment).commit();
					}
		        }

				if(chaptersSelected !=null && !chaptersSelected.isEmpty()) {
					chaptersSelected.clear();
				}

				if(mediaDownloadSelected !=null && !mediaDownloadSelected.isEmpty()) {
					mediaDownloadSelected.clear();
				}

				updateSpaceRequired();
				if (mAdapter != null) mAdapter.notifyDataSetChanged();
				getListView().invalidate();


			}
		});
		// Starts disabled. updateDmUI enables it once a download is running.
		cancelAllDownload.setEnabled(false);

		downloadSelectedContent = (TextView) findViewById(R.id.downloadSelectedContent);
		
		// Must run after downloadSelectedContent, cancelAllDownload and the subscription fields
		// are assigned, since it sets their visibility.
		setupSubscriptionButton();
		
		setupDownloadSelectedContentButton();
		
		setupSelectAllCheckBox();

		bookServerUrl = getIntent().getStringExtra("bookserverurl");

		// The active book supplies the user book for the thumbnail download and the course fetch.
		// onImageReceived paints the result only when the request tag is an ImageView.
		final ActiveBook activeBook = mDataStore.getActiveBook(userBookId);

		imageView = (ImageView) findViewById(R.id.bookshelf_book_cell_image);
		mDataStore.downloadBookThumbnail(activeBook.getUserBook(), imageView,
				this);
		loaderArgs = new Bundle();

		bookId = getIntent().getLongExtra("bookid", 0);
		bookEditionId = getIntent().getIntExtra("bookeditionid", 0);
		bookIdLabel.setText(getString(R.string.book_id) + ": "
				+ Long.toString(bookId));

		// Loads the offline course stored for this book and edition. Its id later lets the course
		// callback keep it as the current choice.
		Course offlineCourse = mDataStore.loadCourse(bookId, bookEditionId);
		if (offlineCourse != null) {
			offlineCourseId = offlineCourse.getCourseId();

			String offlineCourseName = offlineCourse.getCourseNameForDisplay(this);
			// A missing or empty display name falls back to the "course name not available"
			// string.
			if (TextUtils.isEmpty(offlineCourseName))
				offlineCourseButton.setText(R.string.course_name_not_available);
			else {
				final String courseStr = getString(R.string.bookshelf_more_info_offline_course)
						+ ": " + offlineCourseName;
				offlineCourseButton.setText(courseStr);
			}
		}

		// These three values fully identify the chapter query. Restarts reuse them through
		// loaderArgs.
		loaderArgs.putLong("bookid", bookId);
		loaderArgs.putInt("bookeditionid", bookEditionId);
		loaderArgs.putString("bookserverurl", bookServerUrl);
		
		// Loader 2 fetches chapters only when the subscription status is not 2 and the book is
		// downloadable. Otherwise the spinner is hidden, and isDownloadable is forced false so the
		// binder and onLoadFinished treat the book as not downloadable.
		if (subscriptionStatus != 2 && isDownloadable) {
			Log.d(TAG, "MoreInfo.onCreate calling the chapter thing" + "\n\tbookeditionid: " + loaderArgs.getInt("bookeditionid", 0));
			getLoaderManager().initLoader(2, loaderArgs, this);
		}
		else {
			isDownloadable = false;
			progressBar.setVisibility(View.GONE);
		}
		// Offline, the course button is disabled and no course list is requested, so
		// offlineCourseListener is never attached in that session.
		if (mDataStore.isOffline()) {
			offlineCourseButton.setEnabled(false);
		} else {
			mDataStore.getMyCourses(new MoreInfoCourseCallback(),
					activeBook.getUserBook());
		}

		if (mDataStore.isOffline()) {
			syncPersonalizations.setEnabled(false);
		} else {

			final UserBook userBook = activeBook.getUserBook();

			// Tapping sync opens a retained progress dialog fragment that runs the personalization
			// sync for this user book in the background.
			syncPersonalizations.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String fragmenttag = null;
					SyncPersonalizationsFragment.newInstance(mDataStore,
							userBook).show(getFragmentManager(), fragmenttag);
				}
			});
		}
		
		// The instructions are hidden when nothing can be downloaded or the device is offline.
		// onLoadFinished may show them again.
		if(!isDownloadable || mDataStore.isOffline()){
			downloadInstructions.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered on every start and unregistered in onStop, so the pair stays balanced across
		// stop and start cycles.
		registerReceiver(connectivityReciever,
				ConnectivityBroadcastReceiver.createConnectivityIntentFilter());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The flag is set after super.onBackPressed(), which finishes the activity. onStop runs
		// later and still sees it.
		isBackButtonPressed = true;
	}

	@Override
	protected void onStop() {
		// Only a back exit cancels downloads and forgets selections and fragments. Any other stop
		// leaves the retained fragments running and resets nothing.
		if (isBackButtonPressed) {
			if(chaptersSelected != null && !chaptersSelected.isEmpty()) {
				chaptersSelected.clear();
			}

			if(mediaDownloadSelected != null && !mediaDownloadSelected.isEmpty()) {
				mediaDownloadSelected.clear();
			}

			for (ChapterDownloadFragment fragment : downloadFragments.values()) {
				if(fragment.isAdded()) {
					fragment.CancelDownload();
				}
			}

			for (MediaDownloadFragment fragment : mediaFragments.values()) {
				if(fragment.isAdded()) {
					fragment.CancelDownload();
				}
			}

			if(downloadFragments != null && !downloadFragments.isEmpty()) {
				downloadFragments.clear();
			}

			if(mediaFragments != null && !mediaFragments.isEmpty()) {
				mediaFragments.clear();
			}

			isBackButtonPressed = false;
		}

		// Always unregistered, matching the registration in onStart.
		unregisterReceiver(connectivityReciever);
		super.onStop();
	}
	/**
	 * Recomputes the visibility and enabled state of the action buttons from offline state,
	 * subscription status, status id and the downloadable flag. It runs in onCreate and on every
	 * connectivity change, so it first re-enables the course and sync actions and then disables
	 * them where needed.
	 */
	private void setupSubscriptionButton() {
		final Button subscriptionButton = (Button) findViewById(R.id.bookshelf_more_info_subscriptionButton);

		offlineCourseButton.setEnabled(true);
		syncPersonalizations.setEnabled(true);

		if (mDataStore.isOffline()) {
			subscriptionButton.setVisibility(View.INVISIBLE);
			offlineCourseButton.setEnabled(false);
			syncPersonalizations.setEnabled(false);
		} else {

			// Statuses 1 and 2 both offer a renew button, but only when a non-empty URL exists.
			// For any other status the button keeps its current state.
			switch (subscriptionStatus) {
			case 2:
			case 1:
				if (subscriptionUrl != null
						&& !TextUtils.isEmpty(subscriptionUrl)) {
					// The URL is trimmed once and captured by the listener, so later changes to
					// subscriptionUrl do not affect a button that is already set up.
					final String trimmedUrl = subscriptionUrl.trim();
					subscriptionButton.setVisibility(View.VISIBLE);
					subscriptionButton.setEnabled(true);
					subscriptionButton.setText(R.string.renew_subscription);

					subscriptionButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A confirmation dialog comes first. Its positive button opens the URL
							// with ACTION_VIEW, and a missing handler is logged instead of
							// crashing the activity.
							final LeaveApplicationAlertDialog dialog = new LeaveApplicationAlertDialog(BookMoreInfoActivity.this);
							dialog.setOnPositiveClick(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent i = new Intent(Intent.ACTION_VIEW);
									i.setData(Uri.parse(trimmedUrl));
									try {
										startActivity(i);
									} catch (ActivityNotFoundException e) {
										Log.e(TAG, "No Activity found to view URL " + trimmedUrl);
									}
								}
							});
							dialog.show();
						}
					});
				}
			break;
			}
		}

		int getStatusId = getIntent().getIntExtra("StatusId", 0);


		// The full download UI needs all four conditions at once: status not 2, status id not 6, a
		// downloadable book and an online device. Any single failure hides the whole set.
		if (subscriptionStatus != 2
				&& getStatusId != 6 && isDownloadable && !mDataStore.isOffline()) {
			offlineCourseButton.setVisibility(View.VISIBLE);
			syncPersonalizations.setVisibility(View.VISIBLE);
			totalSpaceAvailable.setVisibility(View.VISIBLE);
			totalSpaceRequired.setVisibility(View.VISIBLE);
			totalSpaceAvailableTxt.setVisibility(View.VISIBLE);
			totalSpaceRequiredTxt.setVisibility(View.VISIBLE);
			selectMediaoAllCheckbox.setVisibility(View.VISIBLE);
			selectTextAllCheckbox.setVisibility(View.VISIBLE);
			downloadSelectedContent.setVisibility(View.VISIBLE);
			cancelAllDownload.setVisibility(View.VISIBLE);
			chapterHeadings.setVisibility(View.VISIBLE);
			dividerLine1.setVisibility(View.VISIBLE);
			dividerLine2.setVisibility(View.VISIBLE);
		} else {
			syncPersonalizations.setVisibility(View.INVISIBLE);
			totalSpaceAvailable.setVisibility(View.INVISIBLE);
			totalSpaceRequired.setVisibility(View.INVISIBLE);
			totalSpaceAvailableTxt.setVisibility(View.INVISIBLE);
			totalSpaceRequiredTxt.setVisibility(View.INVISIBLE);
			selectMediaoAllCheckbox.setVisibility(View.INVISIBLE);
			selectTextAllCheckbox.setVisibility(View.INVISIBLE);
			downloadSelectedContent.setVisibility(View.INVISIBLE);
			cancelAllDownload.setVisibility(View.INVISIBLE);
			offlineCourseButton.setVisibility(View.INVISIBLE);
			chapterHeadings.setVisibility(View.GONE);
			dividerLine1.setVisibility(View.INVISIBLE);
			dividerLine2.setVisibility(View.INVISIBLE);

		}

		if (!mDataStore.isOffline()) {
			downloadInstructions.setText(R.string.bookshelf_more_info_download_label);
		} else {
			downloadInstructions.setText(R.string.offline_text_for_download_manager);
		}

		// Re-hides the media select-all box, because the branch above makes it visible regardless
		// of isAssetDownloadable.
		if(!isAssetDownloadable){
			selectMediaoAllCheckbox.setVisibility(View.INVISIBLE);
		}

	}


	private void setupDownloadSelectedContentButton() {
		// One click launches downloads for the queued selections. Chapters come first; media
		// starts here only when no chapter work is pending.
		downloadSelectedContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Both select-all boxes are unchecked, since the current selection is now being
				// consumed.
				selectMediaoAllCheckbox.setChecked(false);
				selectTextAllCheckbox.setChecked(false);

				// connectivityReceiver1 is registered only when something is queued. The
				// completion callbacks unregister it once the matching running set empties.
				if(!chaptersSelected.isEmpty() || !mediaDownloadSelected.isEmpty()) {
					registerReceiver(connectivityReceiver1,
							ConnectivityBroadcastReceiver.createConnectivityIntentFilter());
				}

				// Chapters start only when online and no chapter batch is running. Each selected
				// id is marked downloading before updateDmUI, so the buttons flip at once, and
				// gets its own headless fragment added without a container.
				synchronized (downloadingChapter) {
					if (!mDataStore.isOffline() && !downloadingChapter) {

						for(int chptrId : chaptersSelected) {
							downloadingChapter = true;
							chaptersDownloading.add(chptrId);
							updateDmUI();
							ChapterDownloadFragment chapterDownloadFragment = ChapterDownloadFragment.newInstance(mDataStore, userBookId, chptrId);
							downloadFragments.put(chptrId, chapterDownloadFragment);
							getFragmentManager().beginTransaction().add(chapterDownloadFragment, null).commit();


						}
					}

				}
				// Returns early while a chapter is both selected and downloading, while offline,
				// or while media is already running. Example: with chapter 3 queued for text and
				// media, the text starts here and the media waits for onChapterDownloadCompleted.
				if ((!chaptersSelected.isEmpty() && !chaptersDownloading.isEmpty() && chaptersSelected != null && chaptersDownloading != null) || mDataStore.isOffline() || (downloadingMedia)) {
					return;
				} else {
					// Each queued media id gets a headless fragment. The id stays in
					// mediaDownloadSelected until its completion callback removes it.
					for(int chptrId : mediaDownloadSelected) {
						downloadingMedia = true;
						mediaDownloading.add(chptrId);
						updateDmUI();

						MediaDownloadFragment mediaDownloadFragment = MediaDownloadFragment.newInstance(mDataStore, userBookId, chptrId);
						mediaFragments.put(chptrId, mediaDownloadFragment);
						getFragmentManager().beginTransaction().add(mediaDownloadFragment,null).commit();
					}
				}
			}
		});
		// Disabled until updateDmUI sees a non-empty selection with nothing running.
		downloadSelectedContent.setEnabled(false);
	}

	private void setupSelectAllCheckBox() {

		/** Handling select all check box for chapters **/

		final CheckBox selectAllTxtCheckBox = (CheckBox) findViewById(R.id.select_text_all_checkBox);
		// Selecting all text queues every chapter that is neither fully nor partially downloaded.
		// Unchecking clears both selections and the media select-all box.
		selectAllTxtCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox selectMedAllCheckbox = (CheckBox) findViewById(R.id.select_media_all_checkBox);
				// While any download runs, the click is undone by unchecking the box, so the
				// selection cannot change mid-download.
				if (chaptersDownloading.isEmpty() && mediaDownloading.isEmpty()) {
					if (((CheckBox) v).isChecked()) {
						if(chaptersAvailableOffline != null && !chaptersAvailableOffline.isEmpty()) {
							for(int chapterId: allChapterIds) {
								// A chapter with no status entry reads as null, matches neither
								// downloaded state and is therefore queued.
								if(!(chaptersAvailableOffline.get(chapterId) == DataStore.OfflineStatus.FullyDownloaded ||
										chaptersAvailableOffline.get(chapterId) == DataStore.OfflineStatus.PartiallyDownloaded)) {
									chaptersSelected.add(chapterId);
								}
							}
						} else if(chaptersAvailableOffline == null || chaptersAvailableOffline.isEmpty()) {
							// With no status map at all, every known chapter id is queued.
							chaptersSelected.addAll(allChapterIds);
						}
					} else {
						chaptersSelected.clear();
						mediaDownloadSelected.clear();
						selectMedAllCheckbox.setChecked(false);
					}
					updateSpaceRequired();
					updateDmUI();

					if (mAdapter != null) mAdapter.notifyDataSetChanged();
					getListView().invalidate();

				} else {
					((CheckBox) v).setChecked(false);
				}
			}
		});

		/** Handling select all check box for media **/

		CheckBox selectAllMediaCheckBox = (CheckBox) findViewById(R.id.select_media_all_checkBox);
		// Selecting all media queues each chapter whose media is not fully downloaded and has a
		// known non-zero size, and also queues that chapter's text unless the text is fully
		// downloaded.
		selectAllMediaCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (chaptersDownloading.isEmpty() && mediaDownloading.isEmpty()) {

					if (((CheckBox) v).isChecked()) {
						if(mediaAvailableOffline != null && !mediaAvailableOffline.isEmpty()) {
							for(int chapterId: allChapterIds) {
								if(mediaAvailableOffline.get(chapterId) == DataStore.OfflineStatus.FullyDownloaded) {
									continue;
								}
								// Chapters without a size entry, or with size 0 (for example a
								// "mediasize" of "0"), have nothing to download and are skipped.
								if(!(mediaSizes.containsKey(chapterId)) || (mediaSizes.containsKey(chapterId) && (mediaSizes.get(chapterId) == 0))) {
									continue;
								}
								mediaDownloadSelected.add(chapterId);
							}
						} else if(mediaAvailableOffline == null || mediaAvailableOffline.isEmpty()) {
							for (int chapterId : allChapterIds) {
								if(!(mediaSizes.containsKey(chapterId)) || (mediaSizes.containsKey(chapterId) && (mediaSizes.get(chapterId) == 0))) {
									continue;
								}
								mediaDownloadSelected.add(chapterId);
							}
						}

						// Media is paired with its chapter text. Chapters with a partially
						// downloaded text are queued here too, unlike text select-all.
						if(chaptersAvailableOffline != null && !chaptersAvailableOffline.isEmpty()) {
							for(int chapterId: allChapterIds) {
								if(chaptersAvailableOffline.get(chapterId) == DataStore.OfflineStatus.FullyDownloaded) {
									continue;
								}
								if(!(mediaSizes.containsKey(chapterId)) || (mediaSizes.get(chapterId) == 0)) {
									continue;
								}
								chaptersSelected.add(chapterId);
							}
						} else if(chaptersAvailableOffline == null || chaptersAvailableOffline.isEmpty()) {
							for (int chapterId : allChapterIds) {
								if(!(mediaSizes.containsKey(chapterId)) || (mediaSizes.get(chapterId) == 0)) {
									continue;
								}
								chaptersSelected.add(chapterId);
							}
						}
					} else {
						// Unchecking drops all media, and also drops any queued chapter whose text
						// is only partially downloaded, undoing what the checked branch added for
						// those chapters.
						mediaDownloadSelected.clear();
						for(int chapterId : allChapterIds) {
							if(chaptersSelected!= null && !chaptersSelected.isEmpty()) {
								if(chaptersSelected.contains(chapterId)) {
									if(chaptersAvailableOffline != null && !chaptersAvailableOffline.isEmpty()) {
										if (chaptersAvailableOffline.get(chapterId) == DataStore.OfflineStatus.PartiallyDownloaded) {
											chaptersSelected.remove(chapterId);
										}
									}
								}
							}
						}
					}

					// Every select-all change recomputes the required space and button states,
					// then rebinds the rows so their checkboxes match the sets.
					updateSpaceRequired();
					updateDmUI();
					if (mAdapter != null) mAdapter.notifyDataSetChanged();
					getListView().invalidate();
				} else {
					((CheckBox) v).setChecked(false);
				}
			}
		});

		// Offline, neither select-all box can be used.
		if (mDataStore.isOffline()) {
			selectAllTxtCheckBox.setEnabled(false);
			selectAllMediaCheckBox.setEnabled(false);
		}
	}

	/**
	 * The index comes from the course dialog, whose items follow the order of courses. The choice
	 * is shown, stored for this book and edition, and then synced through a progress dialog.
	 */
	private void setOfflineCourse(int index) {
		Course selectedCourse = courses.get(index);
		String courseNameDisplay = selectedCourse.getCourseNameForDisplay(this);

		final String courseStr = getString(R.string.bookshelf_more_info_offline_course)
				+ ": " + courseNameDisplay;
		offlineCourseButton.setText(courseStr);
		mDataStore.setOfflineCourse(selectedCourse, bookId, bookEditionId);
		SyncOfflineCourseFragment syncOfflineCourseFragment = SyncOfflineCourseFragment
				.newInstance(mDataStore, userBookId, bookId, bookEditionId);
		syncOfflineCourseFragment.show(getFragmentManager(), null);
	}

	/**
	 * Builds the course names in list order, so the index the dialog returns maps straight back
	 * into courses.
	 */
	private final View.OnClickListener offlineCourseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final CharSequence[] courseNames = new CharSequence[courses.size()];
			for (int i = 0; i < courses.size(); i++) {
				Course course = courses.get(i);
				courseNames[i] = course.getCourseNameForDisplay(BookMoreInfoActivity.this);
			}
			final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
					BookMoreInfoActivity.this);
			dialogBuilder.setTitle(R.string.select_a_course);
			dialogBuilder.setItems(courseNames, (dialog, index) -> setOfflineCourse(index));

			final AlertDialog dialog = dialogBuilder.create();
			dialog.show();
		}
	};

	/**
	 * Both transitions reload the chapter list and recompute the buttons, because offline state
	 * decides which rows, checkboxes and actions are enabled.
	 */
	private class MoreInfoConnectivityReceiver extends ConnectivityBroadcastReceiver {
		@Override
		protected void onNetworkDisconnected() {
			Log.d(TAG, "MoreInfoConnectivityReceiver calling the chapter thing" + "\n\tbookeditionid: " + loaderArgs.getInt("bookeditionid", 0));
			refreshChapterList();
			setupSubscriptionButton();
		}

		@Override
		protected void onNetworkConnected() {
			refreshChapterList();
			setupSubscriptionButton();
		}
	}

	private void refreshChapterList() {
		// restartLoader discards the previous result and queries again with the same id and
		// arguments. onLoadFinished then builds a fresh adapter.
		getLoaderManager().restartLoader(2, loaderArgs, this);
	}

	private final MoreInfoConnectivityReceiver connectivityReciever = new MoreInfoConnectivityReceiver();

	/**
	 * Builds the list adapter. The from and to arrays pair up by position, 11 entries each. "_id"
	 * is repeated so the binder receives the chapter id for the checkboxes, progress rings, cancel
	 * buttons and progress layouts.
	 */
	private MoreInfoSimpleCursorAdapter createChaptersAdapter(Cursor cursor) {
		final String[] from = new String[] { "_id",
				"_id", "_id",
				"name", "pagepdfsize",
				"_id", "_id",
				"_id", "mediasize"
				, "_id","_id" };

		final int[] to = new int[] { R.id.chapter_download_checkbok,
				R.id.cancel_chapter_download, R.id.circular_progress_bar, R.id.chapter_cell_title,
				R.id.text_size, R.id.media_download_checkbox, R.id.cancel_media_download,
				R.id.media_circular_progress_bar, R.id.media_size ,
				R.id.progress_bar_layout_chapter, R.id.progress_bar_layout_media};

		final MoreInfoSimpleCursorAdapter adapter = new MoreInfoSimpleCursorAdapter(
				this, R.layout.chapter_cell, cursor, from, to);

		// A first pass over every row collects the chapter ids and sizes before binding needs
		// them. SimpleCursorAdapter moves the cursor to each row itself while binding.
		if(cursor != null && cursor.moveToFirst()) {	
			do {
				int chapterId = cursor.getInt(cursor.getColumnIndex("_id"));
				allChapterIds.add(chapterId);

				String pageSize = cursor.getString(cursor.getColumnIndex("pagepdfsize"));
				// A null size becomes "0", and a parse failure keeps 0, so "12.5" yields 12.5
				// while "abc" yields 0.
				if (pageSize == null) {
					pageSize = "0";
				}
				float pageSizeFloat = 0;
				try {
					pageSizeFloat = Float.parseFloat(pageSize);
				} catch (Exception e) {
				}

				String mediaSize = cursor.getString(cursor.getColumnIndex("mediasize"));
				if (mediaSize == null) {
					mediaSize = "0";
				}
				float mediaSizeFloat = 0;
				try {
					mediaSizeFloat = Float.parseFloat(mediaSize);
				} catch (Exception e) {
				}

				chaptersSizes.put(chapterId,pageSizeFloat);
				mediaSizes.put(chapterId, mediaSizeFloat);
			} while (cursor.moveToNext());
		}
		// Chapter checkbox click. Tapping a fully downloaded chapter deletes it, together with its
		// fully or partially downloaded media. Tapping a partially downloaded one resumes it at
		// once. A not-downloaded chapter toggles in and out of the selection.
		final View.OnClickListener cl = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag carries the chapter id and the status captured at the last bind. The
				// branches below compare against that captured status as well as the live map.
				Object tag = v.getTag();
				if (tag instanceof CheckBoxTag) {
					CheckBoxTag checkBoxTag = (CheckBoxTag) tag;

					// Clicks are ignored while any download runs, and the method returns before
					// the UI refresh.
					if (chaptersDownloading.isEmpty() && mediaDownloading.isEmpty()) {
						int chptrId = checkBoxTag.chapterId;
						DataStore.OfflineStatus chptrStatus = checkBoxTag.ChapterStatus;
						CheckBox chbox = (CheckBox) v;
						if ((chaptersAvailableOffline!=null && chaptersAvailableOffline.containsKey(chptrId)) && (chaptersAvailableOffline.get(chptrId) == DataStore.OfflineStatus.FullyDownloaded)) {
							mDataStore.deleteOfflineChapter(bookId, bookEditionId, userBookId,
									chptrId);
							// The map entry is removed right after deletion, so the next bind
							// shows the chapter as not downloaded without reloading from the
							// store.
							chaptersAvailableOffline.remove(chptrId);
							if ((mediaAvailableOffline!=null && mediaAvailableOffline.containsKey(chptrId)) && (mediaAvailableOffline.get(chptrId) == DataStore.OfflineStatus.FullyDownloaded || mediaAvailableOffline.get(chptrId) == DataStore.OfflineStatus.PartiallyDownloaded)) {
								mDataStore.deleteOfflineMedia(
										bookId, bookEditionId, userBookId, chptrId
								);
								mediaAvailableOffline.remove(chptrId);
							}

							// Queued media for a deleted chapter is dropped too, since it cannot
							// download without its chapter.
							if (mediaDownloadSelected != null && mediaDownloadSelected.contains(chptrId)) {
								mediaDownloadSelected.remove(chptrId);

							}
							if (mAdapter != null)
								mAdapter.notifyDataSetChanged();
						}

						else if (chaptersAvailableOffline != null && chaptersAvailableOffline.containsKey(chptrId)
								&& chaptersAvailableOffline.get(chptrId) == DataStore.OfflineStatus.PartiallyDownloaded && chptrStatus == DataStore.OfflineStatus.PartiallyDownloaded) {
							// Resuming starts a single-chapter download outside the batch path.
							// isChapterDownloadResumed makes the completion callback skip
							// launching queued media that one time.
							synchronized (downloadingChapter) {
								if (!mDataStore.isOffline()
										&& !downloadingChapter) {

									registerReceiver(connectivityReceiver1,
											ConnectivityBroadcastReceiver
											.createConnectivityIntentFilter());
									downloadingChapter = true;
									isChapterDownloadResumed = true;
									chaptersDownloading.add(chptrId);
									ChapterDownloadFragment fragment = ChapterDownloadFragment
											.newInstance(mDataStore,
													userBookId, chptrId);
									downloadFragments.put(chptrId, fragment);
									getFragmentManager().beginTransaction().add(fragment,null).commit();

								}
							}
						}
						else if(chbox.isChecked() && chptrStatus == DataStore.OfflineStatus.NotDownloaded)
						{
							chaptersSelected.add(chptrId);
							chbox.setButtonDrawable(R.drawable.apptheme_btn_check_on_holo_light);
							updateSpaceRequired();
						} else if(!chbox.isChecked() && chptrStatus == DataStore.OfflineStatus.NotDownloaded) {
							// Unchecking drops the chapter and any media queued for it, so no
							// media can stay queued without its text.
							if (chaptersSelected != null && !chaptersSelected.isEmpty() && chaptersSelected.contains(chptrId)) {
								chaptersSelected.remove(chptrId);
								chbox.setButtonDrawable(R.drawable.apptheme_btn_check_off_holo_light);
							}
							if (mediaDownloadSelected != null && !mediaDownloadSelected.isEmpty() && mediaDownloadSelected.contains(chptrId)) {
								mediaDownloadSelected.remove(chptrId);
							}
							updateSpaceRequired();
						}
					}
					else {
						return;
					}
					updateDmUI();
					if (mAdapter != null)
						mAdapter.notifyDataSetChanged();
					getListView().invalidate();

				}
			}
		};
		// Media checkbox click. Tapping fully downloaded media deletes it. Checking queues the
		// media, plus the chapter text unless that text is fully downloaded. Unchecking unqueues
		// the media and drops the text only when the text is partially downloaded.
		final View.OnClickListener mediaCheckBoxListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object tag = v.getTag();
				if (tag instanceof CheckBoxTag) {
					CheckBoxTag checkBoxTag = (CheckBoxTag) tag;
					if (chaptersDownloading.isEmpty() && mediaDownloading.isEmpty()) {
						int chptrId = checkBoxTag.chapterId;
						DataStore.OfflineStatus chptrStatus = checkBoxTag.ChapterStatus;

						CheckBox chbox = (CheckBox) v;
						if ((mediaAvailableOffline!=null && mediaAvailableOffline.containsKey(chptrId)) && (mediaAvailableOffline.get(chptrId) == DataStore.OfflineStatus.FullyDownloaded)) {
							mDataStore.deleteOfflineMedia(bookId, bookEditionId, userBookId, chptrId
							);
							mediaAvailableOffline.remove(chptrId);
							if (mAdapter != null)
								mAdapter.notifyDataSetChanged();

						}
						else if(chbox.isChecked() && (chptrStatus == DataStore.OfflineStatus.NotDownloaded))
						{
							mediaDownloadSelected.add(chptrId);

							// The text is queued when there is no status map, or when the chapter
							// is not downloaded, partially downloaded or has no entry. Only fully
							// downloaded text is left out.
							if((chaptersAvailableOffline == null || chaptersAvailableOffline.isEmpty()) || (chaptersAvailableOffline != null && !chaptersAvailableOffline.isEmpty() && (chaptersAvailableOffline.get(chptrId) == DataStore.OfflineStatus.NotDownloaded
									|| chaptersAvailableOffline.get(chptrId) == DataStore.OfflineStatus.PartiallyDownloaded) || !chaptersAvailableOffline.containsKey(chptrId))){
								chaptersSelected.add(chptrId);
							}
							chbox.setButtonDrawable(R.drawable.apptheme_btn_check_on_holo_light);
							updateSpaceRequired();
						} else if (!chbox.isChecked() && chptrStatus == DataStore.OfflineStatus.NotDownloaded) {
							if (mediaDownloadSelected != null && !mediaDownloadSelected.isEmpty() && mediaDownloadSelected.contains(chptrId)) {
								mediaDownloadSelected.remove(chptrId);
								chbox.setButtonDrawable(R.drawable.apptheme_btn_check_off_holo_light);
								if (chaptersSelected != null && !chaptersSelected.isEmpty() && chaptersSelected.contains(chptrId)) {
									if(chaptersAvailableOffline != null && !chaptersAvailableOffline.isEmpty()) {
										if (chaptersAvailableOffline.get(chptrId) == DataStore.OfflineStatus.PartiallyDownloaded) {
											chaptersSelected.remove(chptrId);
										}
									}
								}
								updateSpaceRequired();
							}

						}

					}
					else {
						return;
					}
					updateDmUI();
					if (mAdapter != null)
						mAdapter.notifyDataSetChanged();
					getListView().invalidate();

				}
			}
		};

		// Per-row media cancel. The tag is the chapter id the binder stored, so the matching
		// fragment is cancelled and removed only while it is still attached.
		final  View.OnClickListener mediaCancelListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object tag = v.getTag();
				if (tag instanceof Integer) {
					Integer chptrId = (Integer) tag;

					if(mediaFragments != null && mediaFragments.containsKey(chptrId)) {
						MediaDownloadFragment fragment = mediaFragments.get(chptrId);
						if (fragment != null && fragment instanceof MediaDownloadFragment) {
							if(fragment.isAdded()) {
								fragment.CancelDownload();
								getFragmentManager().beginTransaction().remove(fragment).commit();
								mediaFragments.remove(chptrId);
							}
						}
						updateSpaceRequired();
						if (mAdapter != null)
							mAdapter.notifyDataSetChanged();
						getListView().invalidate();
					}
				}
			}
		};

		// Per-row chapter cancel. Besides stopping the task, it unqueues that chapter's media so
		// the completion path will not start it later.
		final  View.OnClickListener cancelListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object tag = v.getTag();
				if (tag instanceof Integer) {
					Integer chptrId = (Integer) tag;

					if(downloadFragments != null && downloadFragments.containsKey(chptrId)) {
						ChapterDownloadFragment fragment = downloadFragments.get(chptrId);
						if (fragment != null && fragment instanceof ChapterDownloadFragment) {
							if(fragment.isAdded()) {
								fragment.CancelDownload();
								getFragmentManager().beginTransaction().remove(fragment).commit();
								downloadFragments.remove(chptrId);
							}
							if (mediaDownloadSelected != null && mediaDownloadSelected.contains(chptrId)) {
								mediaDownloadSelected.remove(chptrId);
							}
						}
						updateSpaceRequired();
						if (mAdapter != null)
							mAdapter.notifyDataSetChanged();
						getListView().invalidate();
					}
				}
			}
		};

		//reset button images based on their status
		updateChaptersAvailableOffline();
		updateMediaAvailableOffline();
		// Re-read from the intent, giving the same value onCreate stored.
		userBookId = getIntent().getIntExtra(
				"USER_BOOK_ID", 0);

		// Binds each row by view id. Each handled view returns true to skip default binding, and
		// only unknown ids fall back to SimpleCursorAdapter's text binding.
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int index) {
				if (view.getId() == R.id.chapter_download_checkbok) {
					view.setOnClickListener(cl);

					int chptrId = cursor.getInt(index);
					CheckBoxTag chkBoxTag;
					// Rows are recycled, so an existing tag is reused and overwritten instead of
					// allocating a new one on every bind.
					if (view.getTag() != null
							&& view.getTag() instanceof CheckBoxTag) {
						chkBoxTag = (CheckBoxTag) view.getTag();
					} else {
						chkBoxTag = new CheckBoxTag();
					}
					chkBoxTag.chapterId = chptrId;
					CheckBox chkBox = (CheckBox) view;

					// A queued chapter shows as checked, unless it is partially downloaded, in
					// which case the status switch below shows the resume drawable.
					if (chaptersSelected != null && chaptersSelected.contains(chptrId) && (chaptersAvailableOffline == null || (chaptersAvailableOffline != null && !(chaptersAvailableOffline.get(chptrId) == DataStore.OfflineStatus.PartiallyDownloaded)))) {
						chkBoxTag.ChapterStatus = DataStore.OfflineStatus.NotDownloaded;
						chkBox.setChecked(true);
						chkBox.setButtonDrawable(R.drawable.apptheme_btn_check_on_holo_light);
					}
					else if ((chaptersAvailableOffline != null && chaptersAvailableOffline.containsKey(chptrId))) {
						// Not-downloaded shows an empty box, partially downloaded shows the resume
						// image, and fully downloaded shows the cross image that deletes on tap.
						switch (chaptersAvailableOffline.get(chptrId)) {
						case NotDownloaded: {
							chkBoxTag.ChapterStatus = DataStore.OfflineStatus.NotDownloaded;
							chkBox.setButtonDrawable(R.drawable.apptheme_btn_check_off_holo_light);
							break;
						}
						case PartiallyDownloaded:
						case FullyDownloaded: {
							if (chaptersAvailableOffline.get(chptrId) == DataStore.OfflineStatus.PartiallyDownloaded) {
								chkBoxTag.ChapterStatus = DataStore.OfflineStatus.PartiallyDownloaded;
								chkBox.setButtonDrawable(R.drawable.chapter_resume_state);
							}
							else {
								chkBoxTag.ChapterStatus = DataStore.OfflineStatus.FullyDownloaded;
								chkBox.setButtonDrawable(R.drawable.cross_image);
							}
							break;
						}
						}
					}
					else {
						chkBoxTag.ChapterStatus = DataStore.OfflineStatus.NotDownloaded;
						chkBox.setChecked(false);
						chkBox.setButtonDrawable(R.drawable.apptheme_btn_check_off_holo_light);
					}

					view.setTag(chkBoxTag);

					// While this chapter downloads, its checkbox is hidden and the progress ring
					// and cancel button take its place.
					if(!chaptersDownloading.isEmpty() && chaptersDownloading!= null && chaptersDownloading.contains(chptrId)) {
						view.setVisibility(View.GONE);
					} else {
						view.setVisibility(View.VISIBLE);
					}

					// Offline, only chapters whose text is fully downloaded keep a visible
					// checkbox, and a missing entry counts as not fully downloaded. A
					// non-downloadable book hides the checkbox in every case.
					if ((mDataStore.isOffline() && (chaptersAvailableOffline != null && chaptersAvailableOffline.get(chptrId) != DataStore.OfflineStatus.FullyDownloaded))
							|| !isDownloadable) {
						view.setVisibility(View.INVISIBLE);
					} else {
						if(mDataStore.isOffline()) {
							view.setEnabled(true);
						}
					}
					return true;
				} else if (view.getId() == R.id.media_download_checkbox) {

					view.setOnClickListener(mediaCheckBoxListener);
					int chptrId = cursor.getInt(index);

					CheckBoxTag chkBoxTag;
					if (view.getTag() != null && view.getTag() instanceof CheckBoxTag) {
						chkBoxTag = (CheckBoxTag) view.getTag();
					} else {
						chkBoxTag = new CheckBoxTag();
					}
					chkBoxTag.chapterId = chptrId;
					CheckBox chkBox = (CheckBox) view;

					// Queued media shows as checked. Otherwise the media status map decides, and
					// partially downloaded media keeps the drawable it already had.
					if (mediaDownloadSelected != null && mediaDownloadSelected.contains(chptrId)) {
						chkBoxTag.ChapterStatus = DataStore.OfflineStatus.NotDownloaded;
						chkBox.setChecked(true);
						chkBox.setButtonDrawable(R.drawable.apptheme_btn_check_on_holo_light);
					} else if (mediaAvailableOffline != null && mediaAvailableOffline.containsKey(chptrId)) {
						switch (mediaAvailableOffline.get(chptrId)) {
						case NotDownloaded: {
							chkBoxTag.ChapterStatus = DataStore.OfflineStatus.NotDownloaded;
							chkBox.setButtonDrawable(R.drawable.apptheme_btn_check_off_holo_light);
							break;
						}
						case FullyDownloaded: {
							chkBoxTag.ChapterStatus = DataStore.OfflineStatus.FullyDownloaded;
							chkBox.setButtonDrawable(R.drawable.cross_image);
							break;
						}
						default:
							break;
						}
					} else {
						chkBoxTag.ChapterStatus = DataStore.OfflineStatus.NotDownloaded;
						chkBox.setChecked(false);
						chkBox.setButtonDrawable(R.drawable.apptheme_btn_check_off_holo_light);
					}

					view.setTag(chkBoxTag);

					if(!mediaDownloading.isEmpty() && mediaDownloading!= null && mediaDownloading.contains(chptrId)) {
						view.setVisibility(View.GONE);
					} else {
						// A known media size of 0 hides the box, while an id with no size entry
						// stays visible.
						if((mediaSizes.containsKey(chptrId)) && (mediaSizes.get(chptrId) == 0)) {
							view.setVisibility(View.INVISIBLE);
						} else {
							view.setVisibility(View.VISIBLE);
						}
					}

					// Offline, the media box stays visible only when the media is fully
					// downloaded. It is hidden when there is no media map or the book is not
					// downloadable.
					if ((mDataStore.isOffline() && (mediaAvailableOffline != null && mediaAvailableOffline.get(chptrId) != DataStore.OfflineStatus.FullyDownloaded)) || (mDataStore.isOffline() && (mediaAvailableOffline == null)) ||
							!isDownloadable) {
						view.setVisibility(View.INVISIBLE);
					} else {
						if(mDataStore.isOffline()) {
							view.setEnabled(true);
						}
					}

					if(!isAssetDownloadable){
						view.setVisibility(View.INVISIBLE);
					}
					return true;

				} else if(view.getId() == R.id.circular_progress_bar) {
					// Animates the ring from the last drawn value to the latest reported one, then
					// stores the latest. Example: 30 drawn and 45 reported animates 30 to 45 and
					// stores 45, so the next rebind starts from 45.
					int chptrId = cursor.getInt(index);
					int previousProgress = 0;
					int currentProgress = 0;
					if(!previousDownloadProgress.isEmpty() && previousDownloadProgress != null && previousDownloadProgress.containsKey(chptrId)) {
						previousProgress = (int) previousDownloadProgress.get(chptrId);
					}
					if(!chapterDownloadProgress.isEmpty() && chapterDownloadProgress != null && chapterDownloadProgress.containsKey(chptrId)) {
						currentProgress = (int) chapterDownloadProgress.get(chptrId);
					}

					ObjectAnimator animation = ObjectAnimator.ofInt((ProgressBar) view, "progress", previousProgress, currentProgress);
					animation.setInterpolator(new DecelerateInterpolator());

					animation.start();
					previousDownloadProgress.put(chptrId, currentProgress);

					// The ring is visible only while this chapter's text is downloading.
					if ((!chaptersDownloading.isEmpty() && chaptersDownloading != null) && chaptersDownloading.contains(chptrId)) {
						view.setVisibility(View.VISIBLE);
					} else {
						view.setVisibility(View.GONE);
					}
					return true;

				} else if(view.getId() == R.id.media_circular_progress_bar) {
					int chptrId = cursor.getInt(index);
					int previousProgress = 0;
					int currentProgress = 0;
					if(!previousMediaProgress.isEmpty() && previousMediaProgress != null && previousMediaProgress.containsKey(chptrId)) {
						previousProgress = (int) previousMediaProgress.get(chptrId);
					}
					if(!chapterMediaProgress.isEmpty() && chapterMediaProgress != null && chapterMediaProgress.containsKey(chptrId)) {
						currentProgress = (int) chapterMediaProgress.get(chptrId);
					}

					// The media ring uses the same previous-to-current animation, keyed by chapter
					// id in the media maps.
					ObjectAnimator animation = ObjectAnimator.ofInt((ProgressBar) view, "progress", previousProgress, currentProgress);
					animation.setInterpolator(new DecelerateInterpolator());

					animation.start();
					previousMediaProgress.put(chptrId, currentProgress);

					if ((!mediaDownloading.isEmpty() && mediaDownloading != null) && mediaDownloading.contains(chptrId)) {
						view.setVisibility(View.VISIBLE);
					} else {
						view.setVisibility(View.GONE);
					}
					return true;
				} else if (view.getId() == R.id.media_size) {

					// A size of "0" or null shows a padded dash, and any other value gets a unit,
					// so "3.2" shows as "3.2 MB".
					TextView mediaSize = (TextView) view;
					String text = cursor.getString(index);
					int chptrId = cursor.getInt(cursor.getColumnIndex("_id"));
					if("0".equals(text) || text == null) {
						text = "-       ";
						mediaSize.setText(text);
					} else {
						mediaSize.setText(text + " MB");
					}
					mediaSize.setVisibility(View.VISIBLE);
					// Offline, the media size is greyed unless the chapter text is fully
					// downloaded. Online it is always enabled.
					if(mDataStore.isOffline()) {
						if(chaptersAvailableOffline != null && chaptersAvailableOffline.get(chptrId)!= DataStore.OfflineStatus.FullyDownloaded) {
							mediaSize.setEnabled(false);
						} else {
							mediaSize.setEnabled(true);
						}
					} else {
						mediaSize.setEnabled(true);
					}

					if(!isAssetDownloadable){
						view.setVisibility(View.INVISIBLE);
					}
					return true;

				} else if (view.getId() == R.id.text_size) {

					// The text size follows the same formatting and offline greying rules as the
					// media size.
					TextView textSize = (TextView) view;
					String text = cursor.getString(index);
					int chptrId = cursor.getInt(cursor.getColumnIndex("_id"));
					if("0".equals(text) || text == null) {
						text = "-       ";
						textSize.setText(text);
					} else {
						textSize.setText(text + " MB");
					}
					textSize.setVisibility(View.VISIBLE);
					if(mDataStore.isOffline()) {
						if(chaptersAvailableOffline != null && chaptersAvailableOffline.get(chptrId)!= DataStore.OfflineStatus.FullyDownloaded) {
							textSize.setEnabled(false);
						} else {
							textSize.setEnabled(true);
						}
					} else {
						textSize.setEnabled(true);
					}
					return true;

				} else if(view.getId() == R.id.chapter_cell_title) {

					// Offline, the title is greyed for any chapter whose text is not fully
					// downloaded.
					TextView chptrTitle = (TextView) view;
					String title = cursor.getString(index);
					int chptrId = cursor.getInt(cursor.getColumnIndex("_id"));
					chptrTitle.setText(title);

					if(mDataStore.isOffline()) {
						if(chaptersAvailableOffline != null && chaptersAvailableOffline.get(chptrId)!= DataStore.OfflineStatus.FullyDownloaded) {
							chptrTitle.setEnabled(false);
						} else {
							chptrTitle.setEnabled(true);
						}
					} else {
						chptrTitle.setEnabled(true);
					}
					return true;

				} else if (view.getId() == R.id.cancel_chapter_download) {

					ImageView cancelDownload = (ImageView) view;
					// The cancel button's tag is set to the boxed chapter id, which is what
					// cancelListener's Integer check expects.
					cancelDownload.setOnClickListener(cancelListener);

					int chptrId = cursor.getInt(cursor.getColumnIndex("_id"));

					if ((!chaptersDownloading.isEmpty() && chaptersDownloading != null) && chaptersDownloading.contains(chptrId)) {
						cancelDownload.setVisibility(View.VISIBLE);
					} else {
						cancelDownload.setVisibility(View.GONE);
					}
					// The tag is rewritten on every bind, so a recycled row always cancels the
					// chapter it currently shows.
					view.setTag(chptrId);
					return true;

				} else if (view.getId() == R.id.cancel_media_download) {

					ImageView cancelMediaDownload = (ImageView) view;
					cancelMediaDownload.setOnClickListener(mediaCancelListener);

					int chptrId = cursor.getInt(cursor.getColumnIndex("_id"));

					if ((!mediaDownloading.isEmpty() && mediaDownloading != null) && mediaDownloading.contains(chptrId)) {
						cancelMediaDownload.setVisibility(View.VISIBLE);
					} else {
						cancelMediaDownload.setVisibility(View.GONE);
					}
					view.setTag(chptrId);
					return true;

				} else if (view.getId() == R.id.progress_bar_layout_chapter) {

					RelativeLayout progressBarLayoutChapter = (RelativeLayout) view;

					int chptrId = cursor.getInt(cursor.getColumnIndex("_id"));

					if ((!chaptersDownloading.isEmpty() && chaptersDownloading != null)
							&& chaptersDownloading.contains(chptrId)) {
						progressBarLayoutChapter.setVisibility(View.VISIBLE);
					} else {
						progressBarLayoutChapter.setVisibility(View.GONE);
					}
					return true;

				} else if (view.getId() == R.id.progress_bar_layout_media) {

					RelativeLayout progressBarLayoutMedia = (RelativeLayout) view;

					int chptrId = cursor.getInt(cursor.getColumnIndex("_id"));

					if ((!mediaDownloading.isEmpty() && mediaDownloading != null) && mediaDownloading.contains(chptrId)) {
						progressBarLayoutMedia.setVisibility(View.VISIBLE);
					} else {
						progressBarLayoutMedia.setVisibility(View.GONE);
					}
					return true;

				}
				return false;
			}
		});
		return adapter;
	}

	/**
	 * Sums the sizes of the queued chapters and media, and ids without a known size add nothing.
	 * Example: text 12.5 plus media 3.25 shows "15.75 MB", and the US locale keeps a dot as the
	 * decimal separator.
	 */
	private void updateSpaceRequired() {
		float updatedSpace = 0;
		for(int chptrId: chaptersSelected) {
			if(!chaptersSizes.isEmpty() && chaptersSizes != null && chaptersSizes.containsKey(chptrId)) {
				updatedSpace += chaptersSizes.get(chptrId);
			}
		}
		for(int chptrId: mediaDownloadSelected) {
			if(!mediaSizes.isEmpty() && mediaSizes != null && mediaSizes.containsKey(chptrId)) {
				updatedSpace += mediaSizes.get(chptrId);
			}
		}
		String spaceReq = String.format(Locale.US,"%.2f", updatedSpace);
		totalSpaceRequired.setText(spaceReq + " MB");
		totalSpaceRequired.invalidate();
	}

	/**
	 * Adapter whose rows are all enabled online. Offline, only rows whose chapter text is fully
	 * downloaded are enabled.
	 */
	private class MoreInfoSimpleCursorAdapter extends SimpleCursorAdapter {

		public MoreInfoSimpleCursorAdapter(Context context, int layout,
				Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		/**
		 * True when no row is enabled. With zero rows the loop never runs, so an empty list also
		 * returns true.
		 */
		public boolean isNoChapterAvailableOffline() {
			for(int i=0; i<getCount(); i++)
				if(isEnabled(i)) return false;
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			if(!mDataStore.isOffline())
				return true;

			// getItem returns the adapter's cursor moved to that position, so its "_id" column is
			// this row's chapter id.
			Cursor test = (Cursor) getItem(position);
			int chapterId = test.getInt(test.getColumnIndex("_id"));
			return (chaptersAvailableOffline!=null && chaptersAvailableOffline.containsKey(chapterId)
					&& chaptersAvailableOffline.get(chapterId) == DataStore.OfflineStatus.FullyDownloaded);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The data store decides which query the loader id and arguments produce.
		return mDataStore.createCursorLoader(id, args);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
		// Online with no rows and status 2, nothing is shown: the expired layout set in onCreate
		// already covers the screen.
		if (!mDataStore.isOffline() && subscriptionStatus == 2
				&& (arg1 == null || arg1.getCount() == 0)) {
			return;
		}
		// Online with no rows, a retry dialog opens. Yes restarts the loader, and No only hides
		// the spinner. An offline empty result falls through to the branch below instead.
		if (!mDataStore.isOffline() && (arg1 == null || arg1.getCount() == 0)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.error_generic_title));
			builder.setMessage(getString(R.string.more_info_chapter_fetch_failed));
			builder.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							refreshChapterList();
						}
					});
			builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					progressBar.setVisibility(View.GONE);
				}
			});
			builder.create().show();
		} else {
			// Every load builds a new adapter, which also reloads both status maps from the store
			// before rows are bound.
			mAdapter = createChaptersAdapter(arg1);
			progressBar.setVisibility(View.GONE);
			setListAdapter(mAdapter);

			// Offline with nothing readable, the list and space labels give way to the
			// not-provisioned layout.
			if (mDataStore.isOffline() && (mAdapter.isEmpty() || mAdapter.isNoChapterAvailableOffline())) {
				getListView().setVisibility(View.GONE);
				downloadInstructions.setVisibility(View.GONE);
				bookNotProvisionedLayout.setVisibility(View.VISIBLE);
				totalSpaceAvailable.setVisibility(View.INVISIBLE);
				totalSpaceRequired.setVisibility(View.INVISIBLE);
				totalSpaceAvailableTxt.setVisibility(View.INVISIBLE);
				totalSpaceRequiredTxt.setVisibility(View.INVISIBLE);
			} else {
				getListView().setVisibility(View.VISIBLE);
				if (isDownloadable) {
					downloadInstructions.setVisibility(View.VISIBLE);
				}
				bookNotProvisionedLayout.setVisibility(View.GONE);
			}

			// Offline with at least one readable chapter, the headings and the course label are
			// shown, but the course stays disabled.
			if (mDataStore.isOffline() && !mAdapter.isNoChapterAvailableOffline()) {
				offlineCourseButton.setVisibility(View.VISIBLE);
				offlineCourseButton.setEnabled(false);
				chapterHeadings.setVisibility(View.VISIBLE);
				dividerLine1.setVisibility(View.VISIBLE);
				dividerLine2.setVisibility(View.VISIBLE);
			}

			// The expired and non-downloadable cases override the visibility chosen above, and
			// this runs after it so it always wins.
			if (subscriptionStatus == 2) {
				getListView().setVisibility(View.GONE);
				downloadInstructions.setVisibility(View.GONE);
				bookNotProvisionedLayout.setVisibility(View.GONE);

			} else {
				if (!isDownloadable) {
					getListView().setVisibility(View.GONE);
					bookNotProvisionedLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Only the spinner is hidden. The adapter keeps whatever it was showing.
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Retained progress dialog that re-downloads personalizations after an offline course change.
	 * Retaining keeps the fragment, and so its task field, across recreation, and the null check
	 * in onStart starts the task only once.
	 */
	public static class SyncOfflineCourseFragment extends ProgressDialogFragment {
		private DataStore dataStore;

		private int userBookId, bookEditionId;

		private long bookId;

		private DataStoreProgressTask syncTask;

		public static SyncOfflineCourseFragment newInstance(DataStore dataStore,
				int userBookId, long bookId, int bookEditionId) {
			final SyncOfflineCourseFragment fragment = new SyncOfflineCourseFragment();
			fragment.setRetainInstance(true);
			fragment.dataStore = dataStore;
			fragment.userBookId = userBookId;
			fragment.bookId = bookId;
			fragment.bookEditionId = bookEditionId;
			return fragment;
		}

		@Override
		public void onStart() {
			super.onStart();

			if (syncTask == null) {
				syncTask = new SyncOfflineCourseTask(userBookId, bookId, bookEditionId);
				// THREAD_POOL_EXECUTOR lets this task run alongside download tasks instead of
				// queuing behind them on the serial default executor.
				syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

		@Override
		protected CharSequence getProgressMessage() {
			return getResources().getText(R.string.bookshelf_more_info_synchronizing);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if (syncTask != null) {
				// cancel(false) does not interrupt the running work; it only marks the task
				// cancelled.
				syncTask.cancel(false);
			}
			super.onCancel(dialog);
		}

		private class SyncOfflineCourseTask extends DataStoreProgressTask {

			private int userBookId, bookEditionId;

			private long bookId;

			public SyncOfflineCourseTask(int userBookId, long bookId,
					int bookEditionId) {
				this.userBookId = userBookId;
				this.bookEditionId = bookEditionId;
				this.bookId = bookId;
			}

			/**
			 * Reuses the application's current book when it is valid for this user book, and
			 * otherwise loads it from the store and passes false so the data store knows the book
			 * was not current.
			 */
			@Override
			protected Boolean doInBackground(Void... params) {

				boolean activeBookUpToDate = true;

				PearsonApplication pearsonApplication = (PearsonApplication) getActivity().getApplication();
				ActiveBook activeBook = pearsonApplication.getCurrentBook();
				if (!pearsonApplication.isActiveBookValid(activeBook, userBookId)) {
					activeBookUpToDate = false;
					activeBook = dataStore.getActiveBook(userBookId);
				}

				dataStore.redownloadPersonalizations(bookId, bookEditionId, userBookId, activeBook, this, activeBookUpToDate);
				return true;
			}

			@Override
			protected void onProgressUpdate(Integer... progress) {
				super.onProgressUpdate(progress);
				// The first progress value drives the dialog's bar.
				getProgressDialog().setProgress(progress[0]);
			}

			@Override
			protected void deliverResult(Boolean result) {
				// do nothing
			}

			/**
			 * The dialog closes when the task finishes, whatever the sync result.
			 */
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dismiss();
			}
		}
	}

	/**
	 * Indeterminate progress dialog that runs a personalization sync for one user book. The task
	 * starts once per retained instance and closes the dialog when done.
	 */
	public static class SyncPersonalizationsFragment extends IndeterminateProgressDialogFragment {

		private DataStore dataStore;

		private SyncPersonalizationsTask syncTask;

		private UserBook userBook;

		public static SyncPersonalizationsFragment newInstance(
				DataStore dataStore, UserBook userBook) {
			final SyncPersonalizationsFragment fragment = new SyncPersonalizationsFragment();
			fragment.setRetainInstance(true);
			fragment.setArguments(
					R.string.book_more_info_activity_syncing_personalizations,
					false);
			fragment.dataStore = dataStore;
			fragment.userBook = userBook;
			return fragment;
		}

		@Override
		public void onStart() {
			super.onStart();

			if (syncTask == null) {
				syncTask = new SyncPersonalizationsTask();
				// execute() uses the serial default executor, unlike the download tasks.
				syncTask.execute();
			}
		}

		private class SyncPersonalizationsTask extends
		AsyncTask<Void, Void, Void> {

			@Override
			protected Void doInBackground(Void... params) {

				dataStore.syncPersonalizations(userBook);

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				dismiss();
			}
		}
	}

	/**
	 * Retained headless fragment that owns one chapter's download task. Retaining keeps the task
	 * alive across recreation, and onActivityCreated points it at the new activity so progress and
	 * completion reach the live instance.
	 */
	public static class ChapterDownloadFragment extends Fragment {

		private DataStore dataStore;

		private ChapterDownloadTask downloadTask;

		private int userBookId;

		private int chapterId;


		public static ChapterDownloadFragment newInstance(DataStore dataStore,
				int userBookId, int chapterId) {
			final ChapterDownloadFragment fragment = new ChapterDownloadFragment();
			fragment.setRetainInstance(true);
			fragment.dataStore = dataStore;
			fragment.userBookId = userBookId;
			fragment.chapterId = chapterId;
			return fragment;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			if (downloadTask != null) {
				downloadTask.setActivity((BookMoreInfoActivity) getActivity());
			}
		}

		@Override
		public void onStart() {
			super.onStart();

			// The null check starts the download only once, even though onStart runs again after
			// each recreation.
			if (downloadTask == null) {
				downloadTask = new ChapterDownloadTask(
						(BookMoreInfoActivity) getActivity(), userBookId, chapterId);
				downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

		@Override
		public void onStop() {
			super.onStop();
		}

		/**
		 * Before cancelling, when the current book's active course differs from the user book's
		 * last accessed course, a background task fetches that course from the web service and
		 * copies its ids, scenario and platform into the active course. The download task is then
		 * interrupted and the activity's chapter gate reset. getActivity() must be non-null, so
		 * callers check isAdded first.
		 */
		public void CancelDownload() {
			PearsonApplication pearsonApplication = (PearsonApplication) getActivity().getApplication();
			ActiveBook currentBook = pearsonApplication.getCurrentBook();
			if(currentBook != null) {
				UserBook currentUserBook = currentBook.getUserBook() ;
				if(currentUserBook != null && currentBook.getActiveCourse().getCourseId() != currentUserBook.getLastAccessedCourseId()){
					Log.d(TAG, "change required for activecourse in activebook on cancel chapter download");
					class CourseUpdateTask extends AsyncTask<Void, Void, Void> {
						private BookMoreInfoActivity activity;

						public CourseUpdateTask(ChapterDownloadFragment chapterDownloadFragment, BookMoreInfoActivity activity) {
							this.activity = activity;
						}
						@Override
						protected Void doInBackground(Void... arg0) {
							try {
								if (activity != null) {
									PearsonApplication pearsonApplication = (PearsonApplication) activity.getApplication();
									if (pearsonApplication != null) {
										ActiveBook currentBook = pearsonApplication.getCurrentBook();
										PearsonWebService pearsonWebService = pearsonApplication.getWebService();
										Course course = null;
										if(pearsonWebService != null && currentBook != null && currentBook.getUserBook() != null){
											course = pearsonWebService.getCourse(currentBook.getUserBook(), currentBook.getUserBook().getLastAccessedCourseId());
										}
										if (course != null) {
											Log.d(TAG, "changing original activeCourse in activeBook on cancel chapter download");
											currentBook.getActiveCourse().setCourseId(course.getCourseId());
											currentBook.getActiveCourse().setCourseUserId(course.getCourseUserId());
											currentBook.getActiveCourse().setScenario(course.getScenario());
											currentBook.getActiveCourse().setPlatform(course.getPlatform());
										}
										// The book is stored back even when no course was fetched.
										// Any exception in this block is logged and swallowed.
										pearsonApplication.setCurrentBook(currentBook);
									}
								}
							}catch (Exception e) {
								Log.d(TAG,"Exception occurred in CourseUpdateTask");
							}
							return null;
						}
					}
					new CourseUpdateTask(this, (BookMoreInfoActivity) getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
			if(this.downloadTask != null){
				this.downloadTask.cancel(true);
			}
			BookMoreInfoActivity activity = (BookMoreInfoActivity)getActivity();
			if (activity != null) {
				activity.onChapterDownloadCanceled();
			}
		}

		/**
		 * Runs one chapter download. Progress goes to updateProgressBar and the result to
		 * onChapterDownloadCompleted, each only when an activity is attached.
		 */
		private class ChapterDownloadTask extends DataStoreProgressTask {

			private BookMoreInfoActivity activity;

			private int userBookId;

			private int chapterId;

			public ChapterDownloadTask(BookMoreInfoActivity activity,
					int userBookId,
					int chapterId) {
				this.activity = activity;
				this.userBookId = userBookId;
				this.chapterId = chapterId;
			}

			public void setActivity(BookMoreInfoActivity activity) {
				this.activity = activity;
			}

			@Override
			protected Boolean doInBackground(Void... params) {

				boolean activeBookUpToDate = true;
				PearsonApplication pearsonApplication = (PearsonApplication) getActivity().getApplication();
				ActiveBook activeBook = pearsonApplication.getCurrentBook();
				if (!pearsonApplication.isActiveBookValid(activeBook, userBookId)) {
					activeBookUpToDate = false;
					activeBook = dataStore.getActiveBook(userBookId);
				}
				// Stays false when downloadChapter throws its checked exception, which is logged
				// instead of propagated.
				Boolean ret = false;
				try {
					ret = dataStore.downloadChapter(activeBook, chapterId, this, activeBookUpToDate);
				}catch (PearsonException e) {
					Log.d(TAG," inside catch as PearsonException occured in downloadChapter");
				}
				return ret;
			}

			@Override
			protected void onProgressUpdate(Integer... progress) {
				super.onProgressUpdate(progress);
				if (activity != null)
					activity.updateProgressBar(chapterId, progress[0]);
			}

			@Override
			protected void deliverResult(Boolean result) {
				if (activity != null)
					activity.onChapterDownloadCompleted(chapterId, result);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
			}
		}
	}

	/**
	 * Retained headless fragment for one chapter's media download, with the same start-once,
	 * rebind-on-recreation and cancel rules as ChapterDownloadFragment.
	 */
	public static class MediaDownloadFragment extends Fragment {

		private DataStore dataStore;

		private MediaDownloadTask downloadTask;

		private int userBookId;

		private int chapterId;

		public static MediaDownloadFragment newInstance(DataStore dataStore,
														int userBookId, int chapterId) {
			final MediaDownloadFragment fragment = new MediaDownloadFragment();
			fragment.setRetainInstance(true);
			fragment.dataStore = dataStore;
			fragment.userBookId = userBookId;
			fragment.chapterId = chapterId;
			return fragment;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			if (downloadTask != null) {
				downloadTask.setActivity((BookMoreInfoActivity) getActivity());
			}
		}

		@Override
		public void onStart() {
			super.onStart();

			if (downloadTask == null) {
				downloadTask = new MediaDownloadTask(
						(BookMoreInfoActivity) getActivity(), userBookId, chapterId);
				downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

		@Override
		public void onStop() {
			super.onStop();
		}

		/**
		 * Same course correction as the chapter cancel path, then interrupts the media task and
		 * resets the activity's media gate.
		 */
		public void CancelDownload() {
			PearsonApplication pearsonApplication = (PearsonApplication) getActivity().getApplication();
			ActiveBook currentBook = pearsonApplication.getCurrentBook();
			if(currentBook != null) {
				UserBook currentUserBook = currentBook.getUserBook() ;
				if(currentUserBook != null && currentBook.getActiveCourse().getCourseId() != currentUserBook.getLastAccessedCourseId()){
					Log.d(TAG, "change required for activecourse in activebook on cancel media download");
					class CourseUpdateTask extends AsyncTask<Void, Void, Void> {
						private BookMoreInfoActivity activity;

						public CourseUpdateTask(MediaDownloadFragment mediaDownloadFragment, BookMoreInfoActivity activity) {
							this.activity = activity;
						}
						@Override
						protected Void doInBackground(Void... arg0) {
							try {
								if (activity != null) {
									PearsonApplication pearsonApplication = (PearsonApplication) activity.getApplication();
									if (pearsonApplication != null) {
										ActiveBook currentBook = pearsonApplication.getCurrentBook();
										PearsonWebService pearsonWebService = pearsonApplication.getWebService();
										Course course = null;
										if(pearsonWebService != null&& currentBook != null && currentBook.getUserBook() != null){
											course = pearsonWebService.getCourse(currentBook.getUserBook(), currentBook.getUserBook().getLastAccessedCourseId());
										}
										if (course != null) {
											Log.d(TAG, "changing original activeCourse in activeBook on cancel media download");
											currentBook.getActiveCourse().setCourseId(course.getCourseId());	
											currentBook.getActiveCourse().setCourseUserId(course.getCourseUserId());
											currentBook.getActiveCourse().setScenario(course.getScenario());
											currentBook.getActiveCourse().setPlatform(course.getPlatform());
										}
										pearsonApplication.setCurrentBook(currentBook);
									}
								}
							}catch (Exception e) {
								Log.d(TAG,"Exception occurred in CourseUpdateTask");
							}
							return null;
						}
					}
					new CourseUpdateTask(this, (BookMoreInfoActivity) getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
			if(this.downloadTask != null){
				this.downloadTask.cancel(true);
			}
			BookMoreInfoActivity activity = (BookMoreInfoActivity)getActivity();
			if (activity != null) {
				activity.onMediaDownloadCanceled();
			}
		}

		/**
		 * Runs one chapter's media download and forwards progress and the result to the activity.
		 */
		private class MediaDownloadTask extends DataStoreProgressTask {

			private BookMoreInfoActivity activity;

			private int userBookId;

			private int chapterId;

			public MediaDownloadTask(BookMoreInfoActivity activity,
									 int userBookId,
									 int chapterId) {
				this.activity = activity;
				this.userBookId = userBookId;
				this.chapterId = chapterId;
			}

			public void setActivity(BookMoreInfoActivity activity) {
				this.activity = activity;
			}
	
			@Override
			protected Boolean doInBackground(Void... params) {

				// Uses the application's current book when it is valid for this user book, and
				// otherwise loads it from the store.
				PearsonApplication pearsonApplication = (PearsonApplication) getActivity().getApplication();
				ActiveBook activeBook = pearsonApplication.getCurrentBook();
				if (!pearsonApplication.isActiveBookValid(activeBook, userBookId)) {
					activeBook = dataStore.getActiveBook(userBookId);
				}
				Boolean ret = false;
				try {
					ret = dataStore.downloadMediaForChapter(activeBook, chapterId, this, this);
				}catch (PearsonException e) {
					Log.d(TAG," inside catch as PearsonException occured in downloadChapter");
				}
				return ret;
			}

			@Override
			protected void onProgressUpdate(Integer... progress) {
				super.onProgressUpdate(progress);
				// Progress goes to the media ring map for this chapter id.
				activity.updateMediaProgressBar(chapterId, progress[0]);
				Log.d(TAG,"Media Download Progress" +progress[0]);
			}

			@Override
			protected void deliverResult(Boolean result) {
				activity.onMediaDownloadCompleted(chapterId, result);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
			}
		}
	}
	/**
	 * Online: while anything downloads, the download, course and sync actions are disabled and
	 * cancel-all is enabled; with nothing running, course and sync are enabled and cancel-all
	 * disabled. The download button needs a non-empty selection and nothing running. Offline, all
	 * four actions are disabled.
	 */
	private void updateDmUI() {
		TextView syncPersonalize = (TextView) findViewById(R.id.syncPersonalizations);
		TextView offCourse = (TextView) findViewById(R.id.more_info_offline_course);
		if(!mDataStore.isOffline()) {
			if (chaptersDownloading.isEmpty() && mediaDownloading.isEmpty()) {
				if ((chaptersDownloading.isEmpty() || chaptersDownloading == null) && (mediaDownloading.isEmpty() || mediaDownloading== null)) {
					offCourse.setEnabled(true);
					syncPersonalize.setEnabled(true);
					cancelAllDownload.setEnabled(false);
				}
			} else {
				downloadSelectedContent.setEnabled(false);
				offCourse.setEnabled(false);
				syncPersonalize.setEnabled(false);
				cancelAllDownload.setEnabled(true);
			}
			if (((mediaDownloadSelected != null && !mediaDownloadSelected.isEmpty()) || (chaptersSelected != null && !chaptersSelected.isEmpty())) && (chaptersDownloading.isEmpty() && mediaDownloading.isEmpty())) {
				downloadSelectedContent.setEnabled(true);
			} else {
				downloadSelectedContent.setEnabled(false);
			}
			return;
		}
		downloadSelectedContent.setEnabled(false);
		offCourse.setEnabled(false);
		syncPersonalize.setEnabled(false);
		cancelAllDownload.setEnabled(false);
	}

	/**
	 * Stores the reported value and rebinds every row. The binder then animates this chapter's
	 * ring from its previous value.
	 */
	public void updateProgressBar(int id, Integer progress) {
		chapterDownloadProgress.put(id,progress);
		if (mAdapter != null) mAdapter.notifyDataSetChanged();
		getListView().invalidate();
	}
	/**
	 * Media counterpart of updateProgressBar, writing into the media progress map.
	 */
	public void updateMediaProgressBar(int id, Integer progress) {
		chapterMediaProgress.put(id,progress);
		if (mAdapter != null) mAdapter.notifyDataSetChanged();
		getListView().invalidate();
	}
	/**
	 * Registered only while downloads are queued or running. Losing the network shows a
	 * download-failed alert, and any exception from showing it is ignored.
	 */
	private final ConnectivityBroadcastReceiver connectivityReceiver1 = new ConnectivityBroadcastReceiver() {
		@Override
		protected void onNetworkDisconnected() {
			try{
				SimpleAlertDialogFragment.newInstance(R.string.error_generic_title,
						R.string.error_chapter_download_failed_no_internet).show(getFragmentManager(),
								null);
			}catch(Exception e){
			}
		}

		@Override
		protected void onNetworkConnected() {

		}
	};

	/**
	 * On a non-empty course list, keeps a copy and labels the course button. Without a stored
	 * course, each course flagged default is saved and shown, so with several defaults the last
	 * one wins. When no course matches, the first course is shown but not saved.
	 */
	public class MoreInfoCourseCallback extends CourseListCallback {
		@Override
		public void courseListRetrieved(Course.CourseList courseList) {
			if (courseList != null) {
				if (courseList.getCourses() != null
						&& courseList.getCourses().size() > 0) {

					courses = new ArrayList<Course>();
					courses.addAll(courseList.getCourses());

					boolean isOfflineCourseFound = false;

					if (offlineCourseId == 0) {
						for (Course course : courses) {
							if (course.isDefault()) {
								offlineCourseId = course.getCourseId();
								mDataStore.setOfflineCourse(course, bookId,
										bookEditionId);
								isOfflineCourseFound = true;
								String courseName = course.getCourseNameForDisplay(BookMoreInfoActivity.this);
								final String courseStr = getString(R.string.bookshelf_more_info_offline_course) + ": " + courseName;
								offlineCourseButton.setText(courseStr);
							}
						}
					} else {
						for (Course course : courses) {
							if (course.getCourseId() == offlineCourseId) {
								isOfflineCourseFound = true;
								String courseName = course.getCourseNameForDisplay(BookMoreInfoActivity.this);
								final String courseStr = getString(R.string.bookshelf_more_info_offline_course) + ": " + courseName;
								offlineCourseButton.setText(courseStr);
							}
						}
					}
					if(!isOfflineCourseFound && courses.size() > 0) {
						String courseName = courses.get(0)
								.getCourseNameForDisplay(BookMoreInfoActivity.this);
						final String courseStr = getString(R.string.bookshelf_more_info_offline_course) + ": " + courseName;
						offlineCourseButton.setText(courseStr);
					}
					// The course chooser becomes clickable only once courses holds a non-empty
					// list.
					offlineCourseButton.setOnClickListener(offlineCourseListener);
				}
			}
		}
	}

	/**
	 * The result flag is not read: reloading the status map decides how the chapter shows. Ids are
	 * cast to int because the sets and maps hold Integer keys, and a boxed long would never match.
	 */
	public void onChapterDownloadCompleted(long chapterId, boolean result) {
		updateChaptersAvailableOffline();
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();

		if(chaptersSelected != null && !chaptersSelected.isEmpty() && chaptersSelected.contains((int)chapterId)) {
			chaptersSelected.remove((int)chapterId);
			updateSpaceRequired();
		}

		if(!chapterDownloadProgress.isEmpty() && chapterDownloadProgress != null && chapterDownloadProgress.containsKey((int)chapterId)) {
			chapterDownloadProgress.remove((int)chapterId);
		}
		if(!previousDownloadProgress.isEmpty() && previousDownloadProgress != null && previousDownloadProgress.containsKey((int)chapterId)) {
			previousDownloadProgress.remove((int)chapterId);
		}

		if(chaptersDownloading != null && !chaptersDownloading.isEmpty() && chaptersDownloading.contains((int)chapterId)) {
			chaptersDownloading.remove((int)chapterId);
		}
		// Once no chapter is downloading, the fragment map is emptied, the buttons refreshed and
		// the receiver unregistered, with a failure ignored if it was not registered.
		if(chaptersDownloading.isEmpty() || chaptersDownloading== null) {
			downloadFragments.clear();
			updateDmUI();
			try{
				unregisterReceiver(connectivityReceiver1);
			}catch(Exception e){
			}
		}
		getListView().invalidate();

		// Reopens the chapter gate so the download button and resume taps can start new work.
		synchronized (downloadingChapter) {
			downloadingChapter = false;
		}
		// Queued media is skipped while a chapter is still selected and downloading, after a
		// single-chapter resume, while offline, or while media is already running. A resume
		// consumes its flag here.
		if ((!chaptersSelected.isEmpty() && !chaptersDownloading.isEmpty() && chaptersSelected != null && chaptersDownloading != null) || isChapterDownloadResumed || mDataStore.isOffline() || (downloadingMedia)) {

			if(isChapterDownloadResumed) {
				isChapterDownloadResumed = false;
			}
			return;
		} else {
			if(!mediaDownloadSelected.isEmpty()) {
				registerReceiver(connectivityReceiver1,
						ConnectivityBroadcastReceiver
						.createConnectivityIntentFilter());
			}
			// Each queued media id gets its own fragment. A failure for one id is logged and the
			// loop continues with the rest.
			for(int mediaId : mediaDownloadSelected) {
				try{
					downloadingMedia = true;

					MediaDownloadFragment mediaDownloadFragment = MediaDownloadFragment.newInstance(mDataStore, userBookId, mediaId);
					mediaDownloading.add(mediaId);
					updateDmUI();
					mediaFragments.put(mediaId, mediaDownloadFragment);
					getFragmentManager().beginTransaction().add(mediaDownloadFragment,null).commit();
				}catch(Exception e) {
					Log.d(TAG,"Error downloading media");
				}
			}
		}
	}

	/**
	 * Clears the finished media id from the queue, the progress maps and the running set. When the
	 * last one ends, it empties the fragment map, refreshes the buttons and unregisters the
	 * receiver. It launches nothing further.
	 */
	public void onMediaDownloadCompleted(long chapterId, boolean result) {
		updateMediaAvailableOffline();
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();

		if(mediaDownloadSelected != null && !mediaDownloadSelected.isEmpty() && mediaDownloadSelected.contains((int)chapterId)) {
			mediaDownloadSelected.remove((int)chapterId);
			updateSpaceRequired();
		}

		if(!chapterMediaProgress.isEmpty() && chapterMediaProgress != null && chapterMediaProgress.containsKey((int)chapterId)) {
			chapterMediaProgress.remove((int)chapterId);
		}
		if(!previousMediaProgress.isEmpty() && previousMediaProgress != null && previousMediaProgress.containsKey((int)chapterId)) {
			previousMediaProgress.remove((int)chapterId);
		}

		if((mediaDownloading != null && !mediaDownloading.isEmpty()) && mediaDownloading.contains((int)chapterId)) {
			mediaDownloading.remove((int)chapterId);
		}
		if(mediaDownloading.isEmpty() || mediaDownloading== null) {
			mediaFragments.clear();
			updateDmUI();
			try{
				unregisterReceiver(connectivityReceiver1);
			}catch(Exception e){
			}
		}
		getListView().invalidate();

		synchronized (downloadingMedia) {
			downloadingMedia = false;
		}
	}

	/**
	 * Called from CancelDownload so a cancelled chapter does not keep the gate closed.
	 */
	public void onChapterDownloadCanceled() {
		downloadingChapter = false;
	}

	/**
	 * Media counterpart, reopening the media gate after a cancel.
	 */
	public void onMediaDownloadCanceled() {
		downloadingMedia = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch released outside the window's decor bounds cancels every attached download,
		// drops all selections and fragment maps, and closes the screen.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			//this coordinates are calculated to get the position of window inside the phyiscal screen.
			//this coordinates are x and y from top left corner of the window
			int[] location = new int[2];
			location[0] = getWindow().getAttributes().x;
			location[1] = getWindow().getAttributes().y;
			//this line changes the above coordinates from window in a window base to screen base.
			getWindow().getDecorView().getLocationOnScreen(location);

			if (!isPointInsideView(location[0], location[1], getWindow().getDecorView().getWidth(), getWindow().getDecorView().getHeight(), (int) event.getX(), (int) event.getY())) {
				if(chaptersSelected !=null && !chaptersSelected.isEmpty()) {
					chaptersSelected.clear();
				}
	
				if(mediaDownloadSelected !=null && !mediaDownloadSelected.isEmpty()) {
					mediaDownloadSelected.clear();
				}
	
				Iterator<ChapterDownloadFragment> iter = downloadFragments.values().iterator();
	
		        while (iter.hasNext()) {
		        	ChapterDownloadFragment fragment = iter.next();
		            if(fragment.isAdded()) {
						fragment.CancelDownload();
						getFragmentManager().beginTransaction().remove(fragment).commit();
					}
		        }
		        
		        Iterator<MediaDownloadFragment> mediaiter = mediaFragments.values().iterator();
	
		        while (mediaiter.hasNext()) {
		        	MediaDownloadFragment fragment = mediaiter.next();
		            if(fragment.isAdded()) {
						fragment.CancelDownload();
						getFragmentManager().beginTransaction().remove(fragment).commit();
					}
		        }

				if(downloadFragments != null && !downloadFragments.isEmpty()) {
					downloadFragments.clear();
				}
				
				if(mediaFragments != null && !mediaFragments.isEmpty()) {
					mediaFragments.clear();
				}
				
				finish();
			}
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * Compares the click against the window's own bounds, 0 to width and 0 to height inclusive.
	 * Example: with a 600 by 800 window, a click at (610, 100) is outside.
	 */
	private boolean isPointInsideView(int x, int y, int width, int height, int clickX, int clickY) {

		// the click coordinates are relative to the window, so bounds start at 0
		if((clickX >= 0) && (clickX <= width) && (clickY >= 0) && (clickY <= height)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads the book identity from the intent again, giving the same values as the fields, and
	 * replaces the whole status map.
	 */
	private void updateChaptersAvailableOffline() {
		final long bookId = getIntent().getLongExtra("bookid", 0);
		final int bookEditionId=getIntent().getIntExtra("bookeditionid", 0);
		final int userBookId = getIntent().getIntExtra("USER_BOOK_ID", 0);
		chaptersAvailableOffline = mDataStore.getChaptersAvailableOffline(bookId, bookEditionId, userBookId);
	}

	/**
	 * Replaces the whole media status map for this book, edition and user book.
	 */
	private void updateMediaAvailableOffline() {
		final long bookId = getIntent().getLongExtra("bookid", 0);
		final int bookEditionId=getIntent().getIntExtra("bookeditionid", 0);
		final int userBookId = getIntent().getIntExtra("USER_BOOK_ID", 0);
		mediaAvailableOffline = mDataStore.getMediaAvailableOffline(bookId, bookEditionId, userBookId);
	}

	@Override
	public void onImageReceived(SimpleImageDownloader.ImageRequest request, final Bitmap bitmap) {
		final Object tag = request.getTag();
		if (tag instanceof ImageView) {
			final ImageView imageView = (ImageView) tag;
			// The view is updated through runOnUiThread, so it is touched only on the UI thread
			// whichever thread delivers the image.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					imageView.setImageDrawable(new BitmapDrawable(bitmap));
				}
			});
		}
	}

	@Override
	public void onImageError(SimpleImageDownloader.ImageRequest request, Exception error) {
		// A failed thumbnail is only logged, and the image view keeps its current drawable.
		Log.e(TAG,
				"Error downloading book thumbnail from URL " + request.getUrl(),
				error);
	}


	/**
	 * Row checkbox tag holding the chapter id and the status seen at the last bind. Click
	 * listeners read the status from here, so a change reaches them only after the row is rebound.
	 */
	class CheckBoxTag{
		int chapterId;
		DataStore.OfflineStatus ChapterStatus;
	}

	/**
	 * Free bytes on the data partition are the available blocks times the block size. Example:
	 * 262144 blocks of 4096 bytes is 1073741824 bytes, shown as "1024.00 MB".
	 */
	public static String getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		long availableByte = availableBlocks * blockSize;
		return formatSize(availableByte);
	}

	/**
	 * Scales by 1024 at most twice and never goes beyond MB. 512 gives "512.00" with no suffix,
	 * 2048 gives "2.00 KB", and 3 GB gives "3072.00 MB".
	 */
	public static String formatSize(long size) {
		String suffix = null;
		double size1 = size;
		if (size1 >= 1024) {
			suffix = " KB";
			size1 /= 1024;
			if (size1 >= 1024) {
				suffix = " MB";
				size1 /= 1024;
			}
		}
		StringBuilder resultBuffer = new StringBuilder(String.format(Locale.US,"%.2f", size1));

		if (suffix != null) resultBuffer.append(suffix);
		return resultBuffer.toString();
	}

}
