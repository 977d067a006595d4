/*
 * Shows a book's glossary in a dialog-styled screen, loading data in a chain of asynchronous
 * steps. First the book's main collection is fetched, then the glossary languages, then the
 * entries of the glossary basket in the chosen language; each step's callback calls the next setup
 * method. Entries are flattened into a list, and picking one fetches or reuses its term and shows
 * its definition, audio button and image or video. State that must survive a configuration change
 * lives in a Stash handed over through onRetainNonConfigurationInstance, and the callbacks hold an
 * activity reference that onCreate re-points and onDestroy clears. Audio plays through a
 * MediaPlayerService bound in onStart and unbound in onStop.
 */
package com.melvivik.android.etext.controller;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.analytics.GAManager;
import com.melvivik.android.etext.datastore.SimpleImageDownloader;
import com.melvivik.android.etext.datastore.UnknownAssetResult;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Basket;
import com.melvivik.android.etext.model.BasketEntry;
import com.melvivik.android.etext.model.GlossaryTerm;
import com.melvivik.android.etext.model.Language;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.TouchOutsideDismissableDialog;
import com.melvivik.android.etext.webservice.callbacks.BasketEntriesFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.LanguagesFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.MainCollectionFetchCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Implements the player progress listener so the bound service can report playback to this screen,
 * and the image receiver so downloaded bitmaps can be matched back to a term and view.
 */
public class GlossaryActivity extends TouchOutsideDismissableDialog
        implements MediaPlayerService.MediaPlayerProgressListener, SimpleImageDownloader.ImageReceiver {

    Button languageButton;
    TextView titleLabel;
    RelativeLayout glossaryContent;
    ImageButton audioButton;
    ProgressBar audioLoading;
    TextView termLabel;
    TextView definitionLabel;
    ImageView mediaView;
    ImageView videoIcon;
    ListView listView;
    ProgressBar termLoading;
    /**
     * Null until the service connection reports a connection and again after a disconnect; the
     * audio click handler returns early while it is null.
     */
    private MediaPlayerService mediaPlayerService;
    private TermAudioListener audioListener;
    /**
     * Stops a second viewIsLoading(true) from adding another progress dialog and cancel listener
     * while one is already up.
     */
    private boolean alreadyLoading;
    private Pattern imageLinkPattern = Pattern.compile("<[a-z][\\s\\S]*>", Pattern.CASE_INSENSITIVE);
    /**
     * True while the audio spinner is shown in place of the audio button, so showAudioLoading only
     * swaps the views when the state actually changes.
     */
    private boolean loadingAudio;
    /**
     * Holds everything that must outlive a rotation: fetched data, the selected language and link,
     * and the pending fetch callbacks.
     */
    private Stash stash;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom title feature is requested before setContentView and its layout set
        // afterwards, the order the Window API requires.
        Window window = getWindow();
        window.requestFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.glossary);
        window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.glossary_title);
        loadingAudio = false;

        // Records an analytics event each time the glossary is created, rotations included.
        GAManager.sendEvent("Book", "Glossary accessed ", "Glossary");
        glossaryContent = findViewById(R.id.glossary_content);
        audioButton = findViewById(R.id.glossary_audio_button);
        audioLoading = findViewById(R.id.glossary_audio_loading);
        termLabel = findViewById(R.id.glossary_term_textView);
        definitionLabel = findViewById(R.id.glossary_definition_textView);
        mediaView = findViewById(R.id.glossary_media_imageView);
        videoIcon = findViewById(R.id.glossary_media_videoIcon);

        listView = findViewById(R.id.glossary_listView);
        termLoading = findViewById(R.id.glossary_term_loading);
        titleLabel = findViewById(R.id.glossary_title);
        languageButton = findViewById(R.id.glossary_language_button);
        // A single listener serves every term; displayGlossaryTerm swaps its url when a term with
        // audio is shown.
        audioListener = new TermAudioListener();

        audioButton.setOnClickListener(audioListener);
        // Lets links inside the HTML definition be tapped.
        definitionLabel.setMovementMethod(LinkMovementMethod.getInstance());

        // A retained stash is reused only if it already holds a glossary collection with at least
        // one basket; anything less restarts the whole fetch chain.
        stash = (Stash) getLastNonConfigurationInstance();
        if (stash == null || stash.glossaryCollection == null ||
                stash.glossaryCollection.getBaskets() == null ||
                stash.glossaryCollection.getBaskets().size() <= 0) {
            // A stale stash still has tasks in flight and may have a progress dialog up, so both
            // are cleared before it is dropped.
            if (stash != null) {
                cancelPendingTasks();
                viewIsLoading(false);
                stash = null;
            }
            stash = new Stash();
            stash.viewIsLoading = true;
            Intent startingIntent = getIntent();
            stash.selectedLink = startingIntent.getStringExtra("Glossary:SelectedTerm");
            // -1 means no language chosen yet; setupWithLanguages later picks the default or the
            // first one.
            stash.selectedLanguage = -1;
            stash.languages = new ArrayList<Language>();
            // The callbacks are kept in the stash so a fetch started before a rotation can still
            // deliver to the next instance.
            stash.mainCollectionCallback = new GlossaryMainCollectionCallback(this);
            stash.languagesFetchCallback = new GlossaryLanguagesFetchCallback(this);
            viewIsLoading(true);

            PearsonApplication application = (PearsonApplication) getApplication();
            ActiveBook currentBook = application.getCurrentBook();
            long bookId = currentBook.getUserBook().getBook().getBookId();
            int bookEditionId = currentBook.getUserBook().getBook().getBookEditionId();
            // A book with no active course is requested with course id 0.
            int courseId = (currentBook.getActiveCourse() != null) ?
                    currentBook.getActiveCourse().getCourseId() : 0;
            // The result arrives in GlossaryMainCollectionCallback, which calls
            // setupWithMainCollection and so starts the language fetch.
            addPendingTask(application.getDataStore().getMainCollectionForCurrentBook(bookId,
                    bookEditionId, courseId, true, stash.mainCollectionCallback));
        } else {
            // Each surviving callback is pointed at this new instance so results that land after
            // the rotation update the current views, not the destroyed ones.
            if (stash.mainCollectionCallback != null)
                stash.mainCollectionCallback.glossaryActivity = this;
            if (stash.languagesFetchCallback != null)
                stash.languagesFetchCallback.glossaryActivity = this;
            if (stash.termFetchCallback != null)
                stash.termFetchCallback.glossaryActivity = this;
            if (stash.entriesCollectionCallback != null)
                stash.entriesCollectionCallback.glossaryActivity = this;
            if (stash.cancelWhileInProgressListener != null)
                stash.cancelWhileInProgressListener.glossaryActivity = this;
            // If loading had already finished, the UI is rebuilt from cached languages and
            // entries; passing false skips refetching the entries.
            if (!stash.viewIsLoading) {
                setupWithLanguages(stash.languages, false);
                setupWithBasketCollection(stash.glossaryCollection);
            }
        }
        if (stash.languages != null && stash.languages.size() > 0) {
            // Shows the selected language's description on the button.
            languageButton.setText(stash.languages.get(stash.selectedLanguage).getDescription());
        }
        languageButton.setOnClickListener(changeLanguage);

        listView.setFastScrollEnabled(true);
    }

    /**
     * Exposes this screen's stash to the TouchOutsideDismissableDialog base type.
     */
    @Override
    public TouchOutsideDismissableDialog.Stash getStash() {
        return stash;
    }

    /**
     * On connect, registers this activity for progress and completion reports; on disconnect,
     * clears the reference so audio clicks do nothing until it reconnects.
     */
    private ServiceConnection mediaPlayerServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            MediaPlayerService.MediaPlayerBinder mediaPlayerBinder = (MediaPlayerService.MediaPlayerBinder) service;
            mediaPlayerService = mediaPlayerBinder.getService();
            mediaPlayerService.setMediaPlayerProgressListener(GlossaryActivity.this);
        }

        public void onServiceDisconnected(ComponentName className) {
            mediaPlayerService = null;
        }
    };

    /**
     * The service is started as well as bound each time the screen becomes visible; onStop undoes
     * the binding.
     */
    @Override
    public void onStart() {
        super.onStart();
        Intent mediaPlayerServiceIntent = new Intent(this, MediaPlayerService.class);
        ContextCompat.startForegroundService(this, mediaPlayerServiceIntent);
        bindService(mediaPlayerServiceIntent, mediaPlayerServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Rechecks connectivity each time the screen returns to the front; if offline, the alert
     * closes the glossary.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isOffline();
    }

    /**
     * The returned stash becomes the next instance's getLastNonConfigurationInstance in onCreate.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return stash;
    }

    /**
     * Audio is stopped only when the screen really stops, not during a rotation; the service is
     * unbound in both cases to match the bind in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mediaPlayerService != null && !isChangingConfigurations()) {
            mediaPlayerService.stopAudio();
        }
        unbindService(mediaPlayerServiceConnection);
    }

    /**
     * Clears the activity reference in the fetch callbacks so late results are dropped instead of
     * touching destroyed views; the progress dialog is dismissed only when finishing, because on
     * rotation the stash's loading flag carries the state across.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (stash.entriesCollectionCallback != null)
            stash.entriesCollectionCallback.glossaryActivity = null;
        if (stash.languagesFetchCallback != null)
            stash.languagesFetchCallback.glossaryActivity = null;
        if (stash.mainCollectionCallback != null)
            stash.mainCollectionCallback.glossaryActivity = null;
        if (stash.termFetchCallback != null)
            stash.termFetchCallback.glossaryActivity = null;
        if (isFinishing()) {
            viewIsLoading(false);
        }
    }

    private void setupAudioButtonForPlayingAudio(boolean isPlaying) {
        audioButton.setBackgroundResource(isPlaying ? R.drawable.glossary_audio_on :
                R.drawable.glossary_audio_off);
    }

    /**
     * Returns true after showing an alert whose OK button finishes the screen; callers stop their
     * action when it returns true.
     */
    public boolean isOffline() {
        if (((PearsonApplication) getApplication()).getDataStore().isOffline()) {
            // Tell the user and close the glossary once acknowledged
            AlertDialog.Builder alert = new AlertDialog.Builder(GlossaryActivity.this);
            alert.setTitle(R.string.info);
            alert.setMessage(R.string.you_appear_to_be_offline_message);
            alert.setPositiveButton(android.R.string.ok,
                    (dialog, which) -> GlossaryActivity.this.finish());
            alert.create().show();

            return true;
        }

        return false;
    }

    /**
     * The first progress report means playback has started, so the spinner gives way to the audio
     * button.
     */
    @Override
    public void onMediaPlayerProgress(int progress, int max) {
        showAudioLoading(false);
    }

    /**
     * Playback ended, so the button goes back to its off image.
     */
    @Override
    public void onMediaPlayerCompleted(Object tag) {
        setupAudioButtonForPlayingAudio(false);
    }

    /**
     * True hides the content, shows a progress dialog fragment tagged "Progress Dialog" and stores
     * a new cancel listener in the stash; false reverses each of these, finding the fragment again
     * by the same tag.
     */
    public void viewIsLoading(boolean isLoading) {
        if (isLoading) {
            if (alreadyLoading) {
                return;
            }
            alreadyLoading = true;
            stash.cancelWhileInProgressListener = new CancelDialogWhileInProgressListener(this);
            setAllVisibility(View.INVISIBLE);
            DialogFragment newFragment = IndeterminateProgressDialogFragment.newInstance(
                    R.string.loading, true);
            newFragment.show(getFragmentManager(), "Progress Dialog");
        } else {
            alreadyLoading = false;
            stash.cancelWhileInProgressListener = null;
            setAllVisibility(View.VISIBLE);
            DialogFragment fragment =
                    (IndeterminateProgressDialogFragment) getFragmentManager().findFragmentByTag("Progress Dialog");
            // Dismissal is attempted only while the fragment is attached, and any exception from
            // it is swallowed.
            if (fragment != null && fragment.isAdded()) {
                try {
                    fragment.dismiss();
                } catch (Exception e) {
                    // Failures while dismissing the progress dialog are ignored
                }
            }
        }
    }

    /**
     * Toggles playback of the current term's audio: a tap while playing stops it, otherwise the
     * url is resolved to a local or remote asset and played.
     */
    private class TermAudioListener implements View.OnClickListener {
        /**
         * Set by displayGlossaryTerm; a relative value is rewritten in place with the book's mp3
         * path prefix on the first click.
         */
        public String url;

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View v) {
            Log.d("Pearson Glossary Controller", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" +
                    " Glossary audio button has been clicked");
            boolean offline = GlossaryActivity.this.isOffline();
            if (offline) {
                return;
            }
            PearsonApplication app = (PearsonApplication) getApplication();

            // Make sure we have our service connected
            if (mediaPlayerService == null)
                return;

            // A value with neither scheme is treated as relative, so "a.mp3" becomes the book's
            // mp3 path followed by "a.mp3".
            if (!url.contains("http://") && !url.contains("https://")) {
                url = app.getCurrentBook().getUserBook().getBook().getMp3Path() + url;
            }

            // An empty url also takes the stop branch, so nothing is requested from the data store
            // for it.
            if (mediaPlayerService.isPlayingAudio() || TextUtils.isEmpty(url)) {
                mediaPlayerService.stopAudio();
                setupAudioButtonForPlayingAudio(false);
            } else {
                showAudioLoading(true);
                // The asset is resolved asynchronously; the button switches to its on image at
                // once, and the spinner is removed by the first progress report from the service.
                app.getDataStore().processUnknownAsset(url, new UnknownAssetResult() {
                    @Override
                    public void processResult(String assetLocation) {
                        mediaPlayerService.playAudio(assetLocation, GlossaryActivity.this, null, 0);
                    }
                });
                setupAudioButtonForPlayingAudio(true);
            }
        }
    }

    /**
     * Builds the flattened list, loads the initial term and posts the end of the loading state to
     * the list view, so the progress dialog goes away only after the list has been laid out.
     */
    public void setupListView() {
        Log.d("Pearson Glossary Controller", " > > > > > > > > > > > > > > > > > setting up listview");
        buildGlossaryList();
        BasketEntryListAdapter adapter = (BasketEntryListAdapter) listView.getAdapter();

        if (stash.selectedLink != null) {
            // Selected word passed in with the starting intent
            adapter.findBasketByLink(stash.selectedLink);
        } else {
            // Select the first valid basket entry on load
            adapter.selectBasketAtIndex(1);
        }


        listView.setOnItemClickListener(new BasketEntryClickListener());
        listView.post(() -> {
            // The stash flag is cleared too, so a rotation after this point rebuilds from cached
            // data instead of refetching.
            stash.viewIsLoading = false;
            viewIsLoading(false);
        });
    }

    /**
     * Flattens two levels: each top-level entry is followed by its direct children. For example
     * A(a1, a2), B(b1) becomes A, a1, a2, B, b1. An entry whose getChildren() is null adds no
     * children.
     */
    public void buildGlossaryList() {

        List<BasketEntry> list = new ArrayList<BasketEntry>();

        // Requires glossaryEntries to be set; setupWithBasketCollection stores it before calling
        // setupListView.
        for (BasketEntry entry : stash.glossaryEntries) {
            list.add(entry);
            if (entry.getChildren() != null) {
                list.addAll(entry.getChildren());
            }
        }

        // The first build creates the adapter; later builds, after a language change, refill the
        // same adapter and tell the list to redraw.
        if (listView.getAdapter() == null) {
            listView.setAdapter(new BasketEntryListAdapter(list));
        } else {
            BasketEntryListAdapter adapter = (BasketEntryListAdapter) listView.getAdapter();
            adapter.setEntries(list);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Uses the term cached on the entry when its language matches the selected one, otherwise
     * fetches it; the fetched result arrives in GlossaryTermFetchCallback, which ends in
     * findAndDisplayGlossaryTerm. A new fetch replaces the stash's previous term callback.
     */
    public void getGlossaryTerm(BasketEntry entry) {

        GlossaryTerm term = entry.getGlossaryTerm();
        String language = stash.languages.get(stash.selectedLanguage).getLanguage();

        showGlossaryTermLoading(true);

        // For example, a term cached in "en" while "es" is selected is fetched again in "es".
        if (term == null || (term != null && term.getLanguage().compareTo(language) != 0)) {
            stash.termFetchCallback = new GlossaryTermFetchCallback(this, entry);
            addPendingTask(((PearsonApplication) getApplication()).getDataStore()
                    .getGlossaryDefinition(entry.getLink().getValue(), stash.languages.get(
                            stash.selectedLanguage).getLanguage(), stash.termFetchCallback));
        } else {
            displayGlossaryTerm(term);
        }
    }

    /**
     * True shows the term spinner and hides the audio button and texts; false does the opposite.
     * The image and video views are hidden in both cases, and displayGlossaryTerm shows whichever
     * one the term needs.
     */
    final void showGlossaryTermLoading(boolean show) {
        int visibility = !show ? View.VISIBLE : View.INVISIBLE;
        int invisibility = show ? View.VISIBLE : View.INVISIBLE;

        termLoading.setVisibility(invisibility);
        audioButton.setVisibility(visibility);
        termLabel.setVisibility(visibility);
        definitionLabel.setVisibility(visibility);
        mediaView.setVisibility(View.INVISIBLE);
        videoIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * A null term only ends the loading state and leaves the previous texts in place.
     */
    public void displayGlossaryTerm(GlossaryTerm term) {

        showGlossaryTermLoading(false);

        if (term != null) {
            // Stored so that setupListView, after a rotation, can reselect this entry by matching
            // it against the entries' link values.
            stash.selectedLink = term.getGlossaryEntryId();
            termLabel.setText(term.getGlossaryTerm());

            String definition = term.getDefinition();
            if (definition != null) {
                definitionLabel.setText(Html.fromHtml(definition));
            } else {
                definitionLabel.setText("");
            }

            // Any audio of the previously shown term is stopped before the button is set up for
            // the new one.
            if (mediaPlayerService != null) {
                mediaPlayerService.stopAudio();
            }

            // Audio is offered only when the value is non-empty and not the string "0"; otherwise
            // the button is disabled and hidden.
            if (term.getCompleteAudio().length() > 0 && !term.getCompleteAudio().equalsIgnoreCase("0")) {
                audioButton.setEnabled(true);
                audioButton.setVisibility(View.VISIBLE);
                setupAudioButtonForPlayingAudio(false);
                audioListener.setUrl(term.getCompleteAudio());
            } else {
                audioButton.setEnabled(false);
                audioButton.setVisibility(View.INVISIBLE);
            }

            // Clear the imageView before loading new image in!
            mediaView.setImageDrawable(null);
            // Clearing the tag means image deliveries meant for the previous term no longer match
            // in onImageReceived.
            mediaView.setTag(null);

            // If we have any media, lets display it!
            if (!TextUtils.isEmpty(term.getMedia())) {
                // Link type 1 takes the image branch and 13 the video branch; any other value
                // leaves both views hidden as showGlossaryTermLoading left them.
                int linkTypeId = term.getLinkTypeId();
                if (linkTypeId == 1) {
                    // Image media
                    PearsonApplication application = (PearsonApplication) getApplication();

                    videoIcon.setVisibility(View.GONE);
                    mediaView.setVisibility(View.VISIBLE);
                    // The minimum size reserves the media's space before the bitmap is decoded.
                    mediaView.setMinimumWidth(term.getMediaWidth());
                    mediaView.setMinimumHeight(term.getMediaHeight());
                    mediaView.setTag(term);

                    String url = term.getMedia();
                    // Relative media paths are prefixed with the book's image path.
                    if (!(url.contains("http://") || url.contains("https://")))
                        url = application.getCurrentBook().getUserBook().getBook().getImagePath() + url;

                    // The spinner covers the lookup; the callback ends the loading state, which
                    // hides the image view again, so the image reappears only if the resolved file
                    // exists and is decoded.
                    showGlossaryTermLoading(true);
                    application.getDataStore().processUnknownAsset(url, new UnknownAssetResult() {
                        @Override
                        public void processResult(String assetLocation) {
                            showGlossaryTermLoading(false);
                            if (assetLocation != null) {
                                File mediaFile = new File(assetLocation);
                                if (mediaFile.exists()) {
                                    Bitmap mediaBitmap =
                                            BitmapFactory.decodeFile(mediaFile.getAbsolutePath());
                                    mediaView.setImageBitmap(mediaBitmap);
                                    mediaView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });

                } else if (linkTypeId == 13) {
                    // Video media: show the video icon, which opens the video viewer
                    mediaView.setVisibility(View.GONE);
                    videoIcon.setVisibility(View.VISIBLE);

                    // The listener captures this term; a tap resolves the video's full url through
                    // a Region of link type 13 and opens VideoViewActivity with the resolved
                    // location under the "Asset Location" extra.
                    videoIcon.setOnClickListener(view -> {
                        showGlossaryTermLoading(true);

                        PearsonApplication application = (PearsonApplication) getApplication();
                        Region region = new Region();
                        region.setLinkTypeId(13);
                        region.setLinkUrl(term.getMedia());
                        String regionUrl = region.getFullyQualifiedLinkUrl(
                                application.getCurrentBook().getUserBook().getBook());

                        application.getDataStore().processUnknownAsset(regionUrl, new UnknownAssetResult() {
                            @Override
                            public void processResult(String assetLocation) {
                                showGlossaryTermLoading(false);
                                Intent videoIntent = new Intent(GlossaryActivity.this,
                                        VideoViewActivity.class);
                                videoIntent.putExtra("Asset Location", assetLocation);
                                GlossaryActivity.this.startActivity(videoIntent);
                            }
                        });
                    });
                }
            } else {
                mediaView.setVisibility(View.GONE);
                videoIcon.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Loads the tapped entry's term and moves the highlight to it, unless the device is offline or
     * the entry is at level 1.
     */
    public class BasketEntryClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            boolean offline = GlossaryActivity.this.isOffline();
            if (offline) {
                return;
            }
            // Select the row and load its glossary term

            BasketEntryListAdapter adapter = (BasketEntryListAdapter) listView.getAdapter();
            BasketEntry entry = adapter.getItem(position);

            // Root-level entries are headings and cannot be selected
            if (entry.getLevel() == 1) {
                return;
            }

            getGlossaryTerm(entry);
            // The adapter draws the highlight from its selected index, so the list is redrawn
            // after it changes.
            adapter.setSelected(position);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps its own copy of the flattened entries and draws the selected row in light grey; each
     * row is indented by its depth below the first entry's level.
     */
    public class BasketEntryListAdapter extends ArrayAdapter<BasketEntry> {

        private List<BasketEntry> basketEntries;
        private int rootLevel;
        private int selected;

        public BasketEntryListAdapter(List<BasketEntry> basketEntries) {
            super(GlossaryActivity.this, R.layout.basket_list_item_view,
                    R.id.basket_list_view_item_title, basketEntries);

            // Starts at 1 to match selectBasketAtIndex(1), the default pick in setupListView.
            this.selected = 1;
            this.basketEntries = new ArrayList<BasketEntry>();
            this.basketEntries.addAll(basketEntries);
            // The list must be non-empty; the first entry's level becomes the zero-indent level.
            rootLevel = basketEntries.get(0).getLevel();
        }

        public void setEntries(List<BasketEntry> entries) {
            basketEntries.clear();
            basketEntries.addAll(entries);
            // The root level is recomputed because the new language's entries may start at a
            // different level.
            rootLevel = basketEntries.get(0).getLevel();
        }

        public void setSelected(int selected) {
            this.selected = selected;
        }

        @Override
        public BasketEntry getItem(int location) {
            return basketEntries.get(location);
        }

        @Override
        public int getCount() {
            return basketEntries.size();
        }

        /**
         * Returns the first entry whose guid equals the master term ignoring case, or null if none
         * does.
         */
        public BasketEntry findBasketByMasterTerm(String masterTerm) {
            for (int i = 0; i < basketEntries.size(); i++) {
                BasketEntry entry = basketEntries.get(i);
                if (entry.getGuid().equalsIgnoreCase(masterTerm)) {
                    return entry;
                }
            }

            return null;
        }

        /**
         * Scrolls to, highlights and loads each entry whose link value equals the given link
         * ignoring case; with no match nothing is selected or loaded.
         */
        public void findBasketByLink(String link) {
            for (int i = 0; i < basketEntries.size(); i++) {
                BasketEntry entry = basketEntries.get(i);
                if (entry.getLink() != null && entry.getLink().getValue() != null &&
                        entry.getLink().getValue().equalsIgnoreCase(link)) {
                    listView.setSelection(i);
                    this.selected = i;
                    getGlossaryTerm(entry);
                }
            }
        }

        /**
         * Loads the term at the index without moving the highlight, which relies on the
         * constructor's default of 1.
         */
        public void selectBasketAtIndex(int index) {
            BasketEntry entry = basketEntries.get(index);
            getGlossaryTerm(entry);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every branch below sets the background and typeface explicitly
            // to clear what the previous row left behind.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.basket_list_item_view, null);

            }

            if (position == this.selected) {
                convertView.setBackgroundColor(Color.LTGRAY);
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }

            BasketEntry entry = getItem(position);
            TextView itemText =
                    (TextView) convertView.findViewById(R.id.basket_list_view_item_title);
            itemText.setTag(entry);

            /*
             * This will make sure we have an indent for the child items and none for the folder
             * items!
             */
            itemText.setPadding(
                    (entry.getLevel() - rootLevel) * 10,
                    itemText.getPaddingTop(),
                    itemText.getPaddingRight(),
                    itemText.getPaddingBottom());

            itemText.setText(entry.getName());

            // Entries with children act as headings: bold and disabled.
            if (entry.getChildren() != null && entry.getChildren().size() > 0) {
                convertView.setClickable(false);
                convertView.setEnabled(false);

                itemText.setTypeface(Typeface.DEFAULT_BOLD);

            } else {
                itemText.setTypeface(Typeface.DEFAULT);
            }

            return convertView;
        }
    }

    /**
     * Does nothing if the language is already selected or the device is offline; otherwise records
     * the language on the current book and refetches the entries of the basket of type 2 in that
     * language, which arrive in setupWithBasketCollection and rebuild the list.
     */
    public void setLanguage(int index) {

        if (stash.selectedLanguage == index) {
            return;
        }

        boolean offline = isOffline();
        if (offline) {
            return;
        }

        viewIsLoading(true);

        stash.selectedLanguage = index;
        languageButton.setText(stash.languages.get(stash.selectedLanguage).getDescription());
        String tag = stash.languages.get(stash.selectedLanguage).getLanguage();
        ((PearsonApplication) getApplication()).getCurrentBook().setActiveLanguage(tag);
        Basket glossaryBasket = ((PearsonApplication) getApplication()).getCurrentBook()
                .getBasketByType(2);

        GlossaryEntriesFetchCallback callback = new GlossaryEntriesFetchCallback(this);
        stash.entriesCollectionCallback = callback;
        addPendingTask(((PearsonApplication) getApplication()).getDataStore()
                .getBasketEntriesForBasket(callback, glossaryBasket.getId(), tag));
    }

    /**
     * Copies the languages in order; when several are marked default, the last one becomes
     * selected.
     */
    public void addLanguages(List<Language> languages) {

        stash.languages.clear();

        for (int i = 0; i < languages.size(); i++) {
            Language l = languages.get(i);
            stash.languages.add(l);

            if (l.isDefault()) {
                stash.selectedLanguage = i;
            }
        }
    }

    /**
     * With exactly one language the language button is removed and its listener cleared whatever
     * visibility is asked for; otherwise it follows the title and content.
     */
    public void setAllVisibility(int visibility) {
        titleLabel.setVisibility(visibility);
        if (stash.languages != null && stash.languages.size() == 1) {
            languageButton.setOnClickListener(null);
            languageButton.setVisibility(View.GONE);
        } else {
            languageButton.setVisibility(visibility);
        }
        glossaryContent.setVisibility(visibility);
    }

    /**
     * Builds the choice list in the same order as stash.languages, so the tapped index can be
     * passed straight to setLanguage.
     */
    private View.OnClickListener changeLanguage = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            CharSequence items[] = new CharSequence[stash.languages.size()];

            for (int i = 0; i < stash.languages.size(); i++) {
                Language l = stash.languages.get(i);
                items[i] = l.getDescription();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(GlossaryActivity.this);
            builder.setTitle(R.string.select_a_language);
            builder.setItems(items,
                    (dialog, which) -> GlossaryActivity.this.setLanguage(which));
            builder.create().show();

        }
    };

    private void showAudioLoading(boolean show) {
        if (show && !loadingAudio) {
            loadingAudio = true;
            audioButton.setVisibility(View.INVISIBLE);
            audioLoading.setVisibility(View.VISIBLE);
        } else if (!show && loadingAudio) {
            loadingAudio = false;
            audioButton.setVisibility(View.VISIBLE);
            audioLoading.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Second step of the chain: stores the fetched collection as the book's root baskets, drops
     * the finished callback and requests the glossary languages.
     */
    public void setupWithMainCollection(Basket.BasketCollection basketCollection) {
        ((PearsonApplication) getApplication()).getCurrentBook().setRootBaskets(basketCollection);
        stash.languagesFetchCallback = new GlossaryLanguagesFetchCallback(this);
        stash.mainCollectionCallback = null;
        addPendingTask(((PearsonApplication) getApplication()).getDataStore()
                .getGlossaryLanguages(stash.languagesFetchCallback));
    }

    /**
     * Accepts the first basket unless it has no entries or only a single entry with no children;
     * for example one heading with three children is shown, while one bare entry only logs an
     * error and leaves the loading state up.
     */
    public void setupWithBasketCollection(Basket.BasketCollection basketCollection) {
        stash.entriesCollectionCallback = null;
        Basket basket = basketCollection.getBaskets().get(0);
        if (basket != null && basket.getEntries() != null && !(basket.getEntries().size() == 1 &&
                (basket.getEntries().get(0).getChildren() == null
                        || basket.getEntries().get(0).getChildren().size() == 0))) {
            stash.glossaryEntries = basket.getEntries();
            stash.glossaryCollection = basketCollection;

            Log.d("Pearson Glossary Controller", "Fetched basket contents successfully. Number of entries: " + stash.glossaryEntries.size());

            setupListView();
        } else {
            Log.e("Pearson Glossary Controller", "Couldn't fetch basket.");
        }
    }

    /**
     * Called by the language callback, so the entries are fetched after the languages arrive.
     */
    public void setupWithLanguages(List<Language> languages) {
        setupWithLanguages(languages, true);
    }

    /**
     * Languages are copied only the first time, so a later call keeps the existing list and
     * selection; loadEntries is false when restoring after a rotation.
     */
    public void setupWithLanguages(List<Language> languages, boolean loadEntries) {
        if (languages != null) {
            if (stash.languages.size() == 0) {
                addLanguages(languages);
            }

            Basket glossaryBasket = ((PearsonApplication) getApplication()).getCurrentBook()
                    .getBasketByType(2);

            if (loadEntries) {
                // With no language chosen, the last default one is used, or else the first.
                if (stash.selectedLanguage < 0) {
                    // The last default language wins, and the first language is the fallback when
                    // none is marked default.
                    for (int i = 0; i < stash.languages.size(); i++) {
                        if (stash.languages.get(i).isDefault()) {
                            stash.selectedLanguage = i;
                        }
                    }
                    if (stash.selectedLanguage < 0 && stash.languages.size() > 0) {
                        stash.selectedLanguage = 0;
                    }
                }

                if (stash.languages != null && stash.languages.size() > 0) {
                    languageButton.setText(stash.languages.get(stash.selectedLanguage).getDescription());
                }

                addPendingTask(((PearsonApplication) getApplication()).getDataStore()
                        .getBasketEntriesForBasket(new GlossaryEntriesFetchCallback(this),
                                glossaryBasket.getId(),
                                stash.languages.get(stash.selectedLanguage).getLanguage()));

            }
        }

        // The language callback is released whether or not a list was given.
        stash.languagesFetchCallback = null;

    }

    /**
     * Caches the fetched term on the matching entry only when that entry has none yet, then shows
     * it and releases the term callback.
     */
    public void findAndDisplayGlossaryTerm(GlossaryTerm glossaryTerm) {
        BasketEntryListAdapter adapter = (BasketEntryListAdapter) listView.getAdapter();
        BasketEntry entry = adapter.findBasketByMasterTerm(glossaryTerm.getMasterTerm());
        if (entry != null && entry.getGlossaryTerm() == null) {
            entry.setGlossaryTerm(glossaryTerm);
        }

        displayGlossaryTerm(glossaryTerm);
        stash.termFetchCallback = null;
    }


    /**
     * Survives configuration changes through onRetainNonConfigurationInstance; the callback fields
     * keep in-flight fetches reachable by the next instance.
     */
    private static class Stash extends TouchOutsideDismissableDialog.Stash {
        private List<BasketEntry> glossaryEntries;
        private Basket.BasketCollection glossaryCollection;
        private List<Language> languages;
        private String selectedLink;
        private int selectedLanguage;
        private GlossaryTermFetchCallback termFetchCallback;
        private GlossaryEntriesFetchCallback entriesCollectionCallback;
        private GlossaryLanguagesFetchCallback languagesFetchCallback;
        private GlossaryMainCollectionCallback mainCollectionCallback;
        private CancelDialogWhileInProgressListener cancelWhileInProgressListener;
        /**
         * True from the start of a fresh load until setupListView's posted step runs.
         */
        private boolean viewIsLoading;
    }

    /**
     * Static, so a pending fetch holds only the public activity field, which onCreate re-points
     * and onDestroy clears; keeps the last non-null list, so a later null delivery reuses it.
     */
    public static class GlossaryLanguagesFetchCallback extends LanguagesFetchCallback {

        private List<Language> languageList;
        public GlossaryActivity glossaryActivity;


        public GlossaryLanguagesFetchCallback(GlossaryActivity glossaryActivity) {
            this.glossaryActivity = glossaryActivity;

        }


        @Override
        public void glossaryLanguagesFetchCompleted(List<Language> languages) {
            if (languages != null) {
                this.languageList = languages;
            }

            if (glossaryActivity != null && languageList != null) {
                glossaryActivity.setupWithLanguages(languageList);

            }

        }

    }

    /**
     * Passes the latest non-null collection to setupWithBasketCollection while an activity is
     * attached; a null delivery with nothing kept earlier is ignored.
     */
    public static class GlossaryEntriesFetchCallback extends BasketEntriesFetchCallback {
        private Basket.BasketCollection basketCollection;
        public GlossaryActivity glossaryActivity;


        public GlossaryEntriesFetchCallback(GlossaryActivity glossaryActivity) {
            this.glossaryActivity = glossaryActivity;

        }

        @Override
        public void basketCollectionFetchCompleted(Basket.BasketCollection baskets) {
            if (baskets != null) {
                this.basketCollection = baskets;
            }

            if (glossaryActivity != null && basketCollection != null) {
                glossaryActivity.setupWithBasketCollection(basketCollection);
            }
        }
    }

    /**
     * First callback of the chain; once a non-null collection has been kept it hands the delivered
     * collection to setupWithMainCollection.
     */
    public static class GlossaryMainCollectionCallback extends MainCollectionFetchCallback {
        private Basket.BasketCollection basketCollection;
        public GlossaryActivity glossaryActivity;

        public GlossaryMainCollectionCallback(GlossaryActivity glossaryActivity) {
            this.glossaryActivity = glossaryActivity;
        }

        @Override
        public void mainCollectionFetchCompleted(Basket.BasketCollection basketCollection) {
            if (basketCollection != null) {
                this.basketCollection = basketCollection;
            }

            if (glossaryActivity != null && this.basketCollection != null) {
                glossaryActivity.setupWithMainCollection(basketCollection);
            }
        }
    }

    /**
     * Finishes the glossary when the progress dialog it is attached to is cancelled.
     */
    private static class CancelDialogWhileInProgressListener implements DialogInterface.OnCancelListener {
        public GlossaryActivity glossaryActivity;

        public CancelDialogWhileInProgressListener(GlossaryActivity glossaryActivity) {
            this.glossaryActivity = glossaryActivity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            glossaryActivity.finish();
        }
    }

    /**
     * Keeps the entry being fetched so a failed fetch can be retried for that same entry.
     */
    public class GlossaryTermFetchCallback {
        private BasketEntry be;
        public GlossaryActivity glossaryActivity;

        public GlossaryTermFetchCallback(GlossaryActivity glossaryActivity, BasketEntry be) {
            this.glossaryActivity = glossaryActivity;
            this.be = be;
        }

        public void glossaryTermFetchCompleted(GlossaryTerm glossaryTerm) {
            Log.d("Pearson Glossary Controller", "fetch finished");
            // A null term asks the user to retry: yes fetches the same entry again, no only hides
            // the term spinner.
            if (glossaryTerm == null && glossaryActivity != null) {
                AlertDialog.Builder alert = new AlertDialog.Builder(GlossaryActivity.this);
                alert.setTitle(GlossaryActivity.this.getString(R.string.error_generic_title));
                alert.setMessage(GlossaryActivity.this.getString(R.string.glossary_term_fetch_failed));
                alert.setPositiveButton(android.R.string.yes, (dialog, which) ->
                        GlossaryActivity.this.getGlossaryTerm(be));
                alert.setNegativeButton(android.R.string.no, (dialog, which) ->
                        GlossaryActivity.this.termLoading.setVisibility(View.INVISIBLE));
                alert.create().show();
            } else {
                if (glossaryActivity != null) {
                    GlossaryActivity.this.findAndDisplayGlossaryTerm(glossaryTerm);
                }
            }

        }
    }

    /**
     * Only Pair tags of a term and view are handled; the bitmap is applied on the UI thread, and
     * only if the view's tag still equals that term, so a late image cannot overwrite a newer
     * term's view.
     */
    @Override
    public void onImageReceived(SimpleImageDownloader.ImageRequest request, final Bitmap bitmap) {
        Object requestTag = request.getTag();
        if (requestTag instanceof Pair) {
            final Pair<GlossaryTerm, ImageView> tagAsPair = (Pair<GlossaryTerm, ImageView>) requestTag;
            if (tagAsPair.first.equals(tagAsPair.second.getTag())) {
                runOnUiThread(() -> tagAsPair.second.setImageDrawable(new BitmapDrawable(bitmap)));
            }
        }
    }

    /**
     * Download failures are only logged with the request url; the view keeps whatever it showed.
     */
    @Override
    public void onImageError(SimpleImageDownloader.ImageRequest request, Exception e) {
        Log.e("Pearson Glossary Controller", "Could not download glossary image at url " + request.getUrl(), e);
    }
}
