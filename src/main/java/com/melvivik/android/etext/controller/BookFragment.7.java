package com.melvivik.android.etext.controller;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bignerdranch.android.view.ScrollViewController;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.database.asynctasks.SaveNote;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.Flow;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.service.MediaPlayerService1;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.AnnotatedScrollView;
import com.melvivik.android.etext.view.DialogHelper;
import com.melvivik.android.etext.view.MultipageAnnotatedScrollView;
import com.melvivik.android.etext.view.PopupIndicatorTriangle;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class BookFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<ActiveBook>, ScrollViewController.ScrollViewEventListener,
        MediaPlayerService.MediaPlayerProgressListener, NoteController.OnNoteChangeListener,
        HighlightController.OnHighlightChangeListener, LinkController.OnLinkChangeListener,
        AudioBlockController.OnAudioBlockTapListener {

    private MenuItem bookmarkItem;

    private MediaPlayerService mediaPlayerService;

    private boolean bookmarked = false;

    private ActionBar ab;
    private Runnable actionBarRunnable;
    private boolean showActionBar;
    private long actionBarHideDelay;
    private Handler mainThreadHandler;

    private ActiveBook activeBook;

    private MultipageAnnotatedScrollView annotationsView;
    private View noteViewer = null;
    private PopupIndicatorTriangle popupTriangle = null;
    private LinearLayout newAnnotationPopup = null;
    private LinearLayout deletePopup = null;

    private NoteController nc;
    private HighlightController hc;
    private DataStore dataStore;
    private boolean followingLink;
    private PearsonApplication app;

    private boolean audioFlowActive = false;

    private MediaPlayerService1 mediaPlayerService1;

    private RelativeLayout audioplayerview;
    private RelativeLayout mainView;

    /** @inheritDoc */
    @Override
    public void onFling(float xVelocity) {
        stopSpeech();
        removeAnnotationControls(false);
        // Positive velocity turns back a page, negative turns forward, and zero does nothing.
        // Speech and annotation controls are cleared first in every case.
        if (xVelocity > 0) {
            previousPage();
        } else if (xVelocity < 0) {
            nextPage();
        }
    }

    /** @inheritDoc */
    @Override
    public void onLinkTap(Region region) {
        // A null region is ignored. Otherwise the offline state chooses between the online and
        // offline link handlers.
        if (region != null && !dataStore.isOffline()) {
            followLink(region);
        } else if (region != null && dataStore.isOffline()) {
            followLinksOffline(region);
        }
    }

    /** @inheritDoc */
    @Override
    public void onTap(float x, float y) {
        removeAnnotationControls(false);
        if (annotationsView != null) {
            Flow flow = annotationsView.getFlow((int)x, (int)y);
            // A tap on a flow plays it and returns, so the action bar is not shown for that tap.
            if (flow != null) {
                playFlow(flow);
                return;
            }
        }

        // Show the action bar and schedule it to hide again
        if (showActionBar) {
            showActionBar = false;
            // Removing the pending hide before posting a new one keeps a single hide scheduled.
            // Each tap restarts the full actionBarHideDelay.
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
        Region region = new Region();
        region.setLinkTypeId(linkTypeId);
        // Type 3 carries a glossary entry ID in linkText. Every other type carries a URL.
        if (linkTypeId == 3) {
            region.setGlossaryEntryId(linkText);
        } else {
            region.setLinkUrl(linkText);
        }

        // Null leaves the region's browser view flag untouched.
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
        // Set before the empty-link check, so it stays true even when nothing is followed.
        // onLongPress clears it and skips one annotation popup.
        followingLink = true;

        String link = region.getFullyQualifiedLinkUrl(activeBook.getUserBook().getBook());
        if (link == null || link.isEmpty()) {
            return;
        }
        final int linkTypeId = region.getLinkTypeId();

        Log.e("Pearson BookActivity", "Active Link TypeId"+linkTypeId);

        // Audio playing in the visible player is stopped and the player hidden before the link
        // opens.
        if (mediaPlayerService1 != null && audioplayerview.getVisibility() == View.VISIBLE) {

            stopAudio1();
            audioplayerview.setVisibility(View.INVISIBLE);
        }

        // These link types are rejected with a toast before the progress dialog or any task
        // starts.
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
                // Encoded spaces in the link are decoded so it can be matched against the printed
                // page number.
                displayPageWithPrintedPageNumber(link.replace("%20", " "));
                return;

            case 8: // e-mail address
                final Intent emailIntent = new Intent (Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{region.getLinkUrl()});
                emailIntent.setType("message/rfc822");
                // Wrapped in a chooser and guarded, so a device with no mail app shows an alert
                // instead of throwing ActivityNotFoundException.
                guardedStartActivity(Intent.createChooser(emailIntent, "Send mail"),
                        R.string.error_could_not_compose_mail);
                return;

            case 11: // LTI launch
                if (!dataStore.isOffline()) {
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
                // Any link containing ".mov" gets the unsupported-format dialog. Other type 13
                // links fall through to the link task.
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

        // Only link types that reach this point show the progress dialog and run the link task.
        // Every case above returns first.
        DialogHelper.showDialog(getFragmentManager());

        HandleLinkTask linkTask = new HandleLinkTask(region);
        linkTask.execute();
    }

    public void followLinksOffline(Region region) {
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

        // Only types 5, 11 and 13 are handled here. Every other type goes to the offline task,
        // including those the online path handles itself or rejects as unsupported.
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

    /**
     * Only ActivityNotFoundException is caught. It is logged and turned into an alert with the
     * given title and message.
     */
    private void guardedStartActivity(Intent intent, int errorTitleId, int errorMessageId) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.e("Pearson BookActivity", "Could not find matching activity.", ex);
            showAlert(errorTitleId, errorMessageId, null);
        }
    }

    private void showAlert(int titleId, int messageId,
                           SimpleAlertDialogFragment.OnDismissListener dismissListener) {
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
        // Returns false when there is no view, no page scroll view at the point, or no current
        // page.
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

        // Sizes are given in dp and converted to pixels. All the positioning below works in
        // pixels.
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
                    // The page's note list is created on demand when absent, so the new note is
                    // always recorded on the page.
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

                    // A random pending ID marks the unsaved note. saveNote hands both the note ID
                    // and this pending ID to the save callback, so the result can be matched back
                    // to this note.
                    newNote.setPendingId((new Random()).nextLong());
                    newNote.setBookId(page.getBookId());
                    newNote.setBookEditionId(page.getBookEditionId());
                    newNote.setPageOrder(page.getAbsolutePageNumber());

                    // A nonzero book server user book ID is preferred. Zero means there is none,
                    // so the local user book ID is used instead.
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

                    newNote.setNoteType(1);

                    newNote.setPageNumber(page.getPrintedPageNumber());
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    // The date is formatted as 14 digits, year first down to seconds, and parsed
                    // as a long. The value is those local-time digits, not seconds since the
                    // epoch. Larger values are still later times, and 14 digits fit easily in a
                    // long.
                    long epoch = Long.parseLong(sdf.format(new Date()));
                    newNote.setLastModifiedDate(epoch);
                    newNote.setShareAcrossCourses("Y");
                    newNote.setShareWithStudents("N");

                    Intent i = new Intent(getActivity(), NoteEditorActivity.class);
                    i.putExtra("DESCRIPTION", newNote.getDesc());
                    i.putExtra("IS_SHARED", newNote.isShared());

                    // The editor is opened with request code 3, passing the note's description and
                    // shared flag.
                    startActivityForResult(i, 3);
                    removeAnnotationControls(false);
                    // Select the new note
                    annotatedScrollingView.selectNote(x, y);
                    annotatedScrollingView.invalidate();
                    // The new note is kept in the data store while the editor is open.
                    dataStore.setNewNote(newNote);
            }
        });

        //New Highlight
        Button newHighlightButton =
                (Button)newAnnotationPopup.findViewById(R.id.new_highlight_button);
        newHighlightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

                    // Like notes, the highlight list is created on demand when the page has none.
                    List<Highlight> highlights = activePage.getHighlights();
                    if (highlights == null) {
                        highlights = new ArrayList<Highlight>();
                        activePage.setHighlights(highlights);
                    }
                    highlights.add(newHighlight);
                    hc.setActiveHighlight(newHighlight);

                    // New highlights take the book's default highlight color.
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

        mainView.addView(newAnnotationPopup);

        // Add the popup triangle
        popupTriangle = new PopupIndicatorTriangle(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(triangleWidth, triangleHeight);
        popupTriangle.setLayoutParams(params);
        mainView.addView(popupTriangle);

        newAnnotationPopup.setVisibility(View.VISIBLE);
        popupTriangle.setVisibility(View.VISIBLE);

        // The popup must be measured before its size is read. Until it has been laid out,
        // getMeasuredWidth and getMeasuredHeight would still be 0.
        newAnnotationPopup.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        float popupWidth = newAnnotationPopup.getMeasuredWidth();
        float popupHeight = newAnnotationPopup.getMeasuredHeight();

        popupTriangle.setTranslationX(x - (triangleWidth / 2));
        // Centres the popup horizontally on the touch point. For example, x = 300 and popupWidth =
        // 200 give a translation of 200.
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

        // There is not enough room above the point for the popup, the triangle and a 10 px margin.
        // For example, with popupHeight 120 and triangleHeight 40 the threshold is y < 170, so the
        // popup opens below.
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
        // Any highlight being edited leaves edit mode, whatever keepPopups says.
        Highlight activeHighlight = hc.getActiveHighlight();
        if (activeHighlight != null) {
            activeHighlight.setEditMode(0);
        }
        // The note viewer is always removed. keepPopups protects only the new annotation popup and
        // the triangle.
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
        // The delete popup is removed whatever keepPopups says. Only the triangle is kept when
        // keepPopups is true.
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
        // The save callback is an inner instance of the annotations view. It is keyed by both the
        // note ID and the pending ID, so saved and unsaved notes can both be matched.
        new SaveNote(dataStore, activeBook.getUserBook(), note,
                annotationsView.new MASVNoteSaveCallback(
                        note.getNoteId(), note.getPendingId())).execute();
    }
}
