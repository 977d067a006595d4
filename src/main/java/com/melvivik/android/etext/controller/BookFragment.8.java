package com.melvivik.android.etext.controller;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bignerdranch.android.view.ScrollViewController;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.Flow;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.service.MediaPlayerService1;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.DialogHelper;
import com.melvivik.android.etext.view.MultipageAnnotatedScrollView;
import com.melvivik.android.etext.view.PopupIndicatorTriangle;
import com.melvivik.android.etext.webservice.callbacks.CourseListCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import roboguice.util.RoboAsyncTask;

public class BookFragment extends Fragment implements LoaderManager.LoaderCallbacks<ActiveBook>,
		ScrollViewController.ScrollViewEventListener, MediaPlayerService.MediaPlayerProgressListener,
		NoteController.OnNoteChangeListener, HighlightController.OnHighlightChangeListener,
		LinkController.OnLinkChangeListener, AudioBlockController.OnAudioBlockTapListener {


	private DataStore dataStore;
	private MediaPlayerService mediaPlayerService;
	private MediaPlayerService1 mediaPlayerService1;
	private HighlightController hc;
	private PearsonApplication app;
	private RelativeLayout mainView;
	private View noteViewer = null;
	private PopupIndicatorTriangle popupTriangle = null;
	private TextView noteTextView = null;
	private TextView noteViewerTitle = null;
	private LinearLayout deletePopup = null;
	private ActiveBook activeBook;
	private ProgressBar loadingIndicator;
	private ImageButton pageLeft;
	private ImageButton pageRight;
	private RelativeLayout audioplayerview;
	private ImageButton audioPlay1;
	private ProgressBar audioLoading1;
	private SeekBar audioScrubber1;
	private TextView audioTimeElapsed1;
	private TextView audioTimeTotal1;
	private Flow activeFlow;
	private String audioUrl1;
	private int seekTo1;
	private AudioPlayerProgressListener audioprogresslistener = new AudioPlayerProgressListener();
	private MultipageAnnotatedScrollView annotationsView;

	private List<ActivePage> activePages = new ArrayList<>();

	@Override
	public void onLoaderReset(Loader<ActiveBook> arg0) {
	}

	@Override
	public void selectNote(Note note) {
		if (note != null) {
			if (noteViewer == null) {
				noteViewer = getActivity().getLayoutInflater().inflate(R.layout.note_viewer, null);
				noteTextView = (TextView) noteViewer.findViewById(R.id.description);
				noteViewerTitle = (TextView) noteViewer.findViewById(R.id.title);
			} else {
				// The view is detached from both mainView and whatever parent it has now, because
				// addView below throws if the child still has a parent.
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

			// Instructors can edit any note, other users only their private ones. INVISIBLE rather
			// than GONE keeps the layout unchanged.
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
			// Notes in the left half open the viewer to their right and the rest to their left.
			// The 300dp offset is the 280dp viewer width plus 20dp left for the triangle.
			if (rect.centerX() < annotationsView.getWidth() / 2) {
				noteViewer.setTranslationX(rect.centerX() + convertDpToPixel(20));
				popupTriangle.setTranslationX(rect.centerX() + convertDpToPixel(10));
				popupTriangle.setDirection(1);
			} else {
				noteViewer.setTranslationX(rect.centerX() - convertDpToPixel(300));
				popupTriangle.setTranslationX(rect.centerX() - convertDpToPixel(20));
				popupTriangle.setDirection(2);
			}
			// This clamps the 300dp-tall viewer vertically. Notes within 200dp of the top pin it
			// 50dp down, notes within 150dp of the bottom align its bottom with the view, and all
			// others place it 120dp above the note's centre.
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
				noteTextView.setText(Html.fromHtml(url));
				noteTextView.setMovementMethod(LinkMovementMethod.getInstance());
				// The cast holds only because setMovementMethod was called first, which makes the
				// TextView keep its text as a Spannable. Swapping these two lines would make this
				// cast throw ClassCastException.
				Spannable spannable = (Spannable) noteTextView.getText();
				URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
				// Each link span is replaced by a plain URLSpan over the same range that keeps
				// only its URL.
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
		// GONE removes the buttons from layout rather than just hiding them.
		int visible = b? View.VISIBLE : View.GONE;
		pageLeft.setVisibility(visible);
		pageRight.setVisibility(visible);
	}

	@Override
	public void showDeleteHighlightPopup(Highlight highlight) {
		if (deletePopup == null) {
			deletePopup = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.delete_popup, null);
		} else {
			mainView.removeView(deletePopup);
		}
		mainView.addView(deletePopup);
		Button deleteButton = (Button) deletePopup.findViewById(R.id.popup_delete_button);
		deleteButton.setText(R.string.delete);


		// The database delete runs in the background while the in-memory lists are updated at
		// once. Every page list that does not contain the highlight logs a wtf entry.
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

		// The triangle is 20x20 raw pixels, not dp. The literal 20s in the arithmetic below depend
		// on this size.
		popupTriangle.setLayoutParams(new ViewGroup.LayoutParams(20, 20));

		mainView.addView(popupTriangle);


		deletePopup.setVisibility(View.VISIBLE);
		popupTriangle.setVisibility(View.VISIBLE);

		deletePopup.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		float popup_width = deletePopup.getMeasuredWidth();
		float popup_height = deletePopup.getMeasuredHeight();

		RectF selectedHighlightRect = annotationsView.getRect(highlight);
		float popup_arrow_x = selectedHighlightRect.left + selectedHighlightRect.width() / 2;
		float popup_arrow_y = selectedHighlightRect.top;
		// Uses the smaller of top and bottom as the arrow's anchor.
		if (popup_arrow_y >= selectedHighlightRect.bottom) {
			popup_arrow_y = selectedHighlightRect.bottom;
		}
		popupTriangle.setTranslationX(popup_arrow_x  - 10);
		deletePopup.setTranslationX(popup_arrow_x - popup_width / 2);

		// getX() is left plus translation, so these checks see the value just set. The popup and
		// triangle are kept inside annotationsView with a 5px margin.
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

		// Space needed above the highlight is popup height plus the 20px triangle plus 10. For a
		// 100px popup, a highlight whose anchor is less than 130px from the top gets the popup
		// placed below it.
		int minimumSpaceNeeded = (int) (popup_height + 20 + 10);
		float padding_between = getResources().getDimension(R.dimen.general_popup_padding);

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

	/**
	 * Deletes only the first highlight passed, off the UI thread.
	 */
	public class DeleteHighlight extends AsyncTask<Highlight, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Highlight... params) {
			Highlight highlight = params[0];
			return dataStore.deleteHighlight(activeBook.getUserBook(), highlight);
		}
	}

	public enum AssetType {
		IMAGE, AUDIO, VIDEO, TEXT_HTML
	}


	private void viewAssetInternally(AssetType assetType, String fileName) {

		// The dialog is hidden even when the fragment is detached and nothing else runs.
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
			// Audio plays in the inline player instead of a separate activity, after any audio on
			// the other service is stopped.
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

		// Every non-audio branch above assigns an intent, so this is only reached with one set.
		if (assetType != AssetType.AUDIO) {
			intent.putExtra("Asset Location", fileName);
			guardedStartActivity(intent, errorMessageRid);
		}
	}

	private void viewAssetExternally(String fileName) {
		DialogHelper.hideDialog(getFragmentManager());
		String uriAuth = getResources().getString(R.string.file_content_provider_authorities);
		Uri fileUri = Uri.withAppendedPath(Uri.parse("content://" + uriAuth), fileName);
		// Above API 19 a different provider authority is used, and the read grant lets the
		// external viewer open the content URI.
		if (Build.VERSION.SDK_INT > 19) {
			uriAuth = getResources().getString(R.string.file_content_provider_authorities1);
			fileUri = Uri.withAppendedPath(Uri.parse("content://" + uriAuth), fileName);
		}
		Intent externalViewing = new Intent();
		externalViewing.setAction(android.content.Intent.ACTION_VIEW);

		if (Build.VERSION.SDK_INT > 19) {
			externalViewing.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		// With no dot, lastIndexOf gives -1 and the whole name is taken as the extension. An
		// unknown extension yields a null MIME type.
		int fileExtensionIndex = fileName.lastIndexOf(".");
		String fileExtension = fileName.substring(fileExtensionIndex + 1);
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		String mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);

		externalViewing.setDataAndType(fileUri, mimeType);
		guardedStartActivity(externalViewing, R.string.no_external_viewer);
	}

	private void playFaceLessAudio(String fileName) {
		DialogHelper.hideDialog(getFragmentManager());
		loadingIndicator.setVisibility(View.VISIBLE);
		mediaPlayerService.playAudio(fileName, new MediaPlayerService.MediaPlayerProgressListener() {

			@Override
			public void onMediaPlayerProgress(int progress, int duration) {
				// The spinner stays up until the first progress callback arrives.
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

		// A null flow or the flow already playing only seeks. Any other flow is started at the
		// given offset.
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
		// Scales by densityDpi/160 and truncates, so 20dp at 480dpi is 60px and at 240dpi is 30px.
		int pixels = (int) (dpSize * (metrics.densityDpi / 160f));
		return pixels;
	}

	private String generateLtiLaunchUrl(ActiveBook book, Region region) {

		int launchUserId = ((PearsonApplication) getActivity().getApplication()).getWebService().getCurrentSession()
				.getLocalUserId(activeBook.getUserBook().getBookServerUrl()).getLocalUserId();
		int contextId = activeBook.getActiveCourse().getCourseId();
		int mRole = activeBook.getUserBook().getRoleTypeId();
		String launchUrl = activeBook.getUserBook().getBookServerUrl() + "/ebook/toolLaunch.do?json=" + region.getLinkUrl() + "&contextid=" + contextId + "&role=" + mRole
				+ "&userlogin=" + launchUserId;
		Log.d("Pearson BookActivity", "Active Final URL" + launchUrl);

		return launchUrl;

	}

	/**
	 * The status bar height is taken as the top of the window's visible display frame.
	 */
	private int getStatusBarHeight() {
		Rect rectgle = new Rect();
		Window window = getActivity().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		int statusBarHeight = rectgle.top;
		return statusBarHeight;
	}

	private class AudioPlayerProgressListener implements MediaPlayerService1.MediaPlayerProgressListener1 {

		@Override
		public void onMediaPlayerProgress(int progress, int duration) {

			// The first progress update swaps the loading spinner for the play button.
			if (audioLoading1.isShown()) {
				audioLoading1.setVisibility(View.INVISIBLE);
				audioPlay1.setVisibility(View.VISIBLE);
			}

			audioScrubber1.setMax(duration);
			audioScrubber1.setProgress(progress);
			// Elapsed time is capped at the duration so it never reads past the end.
			audioTimeElapsed1.setText(formatTime(Math.min(progress, duration)));
			audioTimeTotal1.setText(formatTime(duration));
		}

		@Override
		public void onMediaPlayerCompleted(Object updateListener) {
			stopAudio1();
		}

	}

	/**
	 * The URL is stored even without a service, so a later start can reuse it. Playback begins at
	 * seekTo1.
	 */
	private void playAudio1(String url) {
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
		if (mediaPlayerService1 != null) {
			// Clearing seekTo1 makes the next start play from the beginning.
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
		// The browser is launched only while the fragment is attached.
		if (isAdded()) {
			BookFragment.this.startActivity(action);
		}
	}

	private String getHtmlPath(File folder, String fileName) {
		String filePath = "";
		if (folder.exists()) {
			File[] files = folder.listFiles();
			int len = files.length;
			for (int i = 0; i < len; i++) {
				File file = files[i];
				if (file.isDirectory()) {
					filePath += getHtmlPath(file, fileName);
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
			// Reports true only when a user book with a book was synced, so the UI refresh in
			// onSuccess is skipped otherwise.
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

	private class BACourseListCallback extends CourseListCallback {

		@Override
		public void courseListRetrieved(Course.CourseList courseList) {
			Log.d("Pearson BookActivity", "CourseListRetrieved");
		}
	}
}
