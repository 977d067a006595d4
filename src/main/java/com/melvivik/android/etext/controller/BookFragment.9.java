package com.melvivik.android.etext.controller;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.bignerdranch.android.view.ScrollViewController;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Basket;
import com.melvivik.android.etext.model.Bookmark;
import com.melvivik.android.etext.model.Chapter;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.Language;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.DialogHelper;
import com.melvivik.android.etext.view.MultipageAnnotatedScrollView;
import com.melvivik.android.etext.view.PopupIndicatorTriangle;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.melvivik.android.etext.webservice.callbacks.BasketEntriesFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.BookMoreInfoCallback;
import com.melvivik.android.etext.webservice.callbacks.BookmarkFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.ChapterFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.DeleteNoteCallback;
import com.melvivik.android.etext.webservice.callbacks.LanguagesFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.MainCollectionFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.NotesReportCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

import roboguice.util.RoboAsyncTask;

/**
 * Fragment that shows an open book and reacts to scrolling, media playback progress, and note,
 * highlight, link and audio-block events. Most nested callbacks check getActivity() because
 * results can arrive after the fragment has been detached.
 */
public class BookFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<ActiveBook>, ScrollViewController.ScrollViewEventListener, MediaPlayerService.MediaPlayerProgressListener, NoteController.OnNoteChangeListener, HighlightController.OnHighlightChangeListener, LinkController.OnLinkChangeListener, AudioBlockController.OnAudioBlockTapListener {

    public enum AssetType {
        IMAGE, AUDIO, VIDEO, TEXT_HTML;
    }

    private DataStore dataStore;
    private ActiveBook activeBook;

    private PearsonApplication app;

    private MultipageAnnotatedScrollView annotationsView;
    private List<ActivePage> activePages = new ArrayList<ActivePage>();

    private MenuItem basketsItem;
    private View noteViewer = null;
    private PopupIndicatorTriangle popupTriangle = null;

    private boolean basketsTaskInProgress;

    public class MainBasketsFetchCallback extends MainCollectionFetchCallback {
        @Override
        public void mainCollectionFetchCompleted(Basket.BasketCollection baskets) {
            // A detached fragment or a null result leaves the book untouched. The glossary
            // languages are fetched only after the root baskets are set, because
            // BookLanguagesFetchCallback looks up the glossary basket on activeBook.
            if (getActivity() != null && baskets != null) {
                activeBook.setRootBaskets(baskets);

                enableBaskets();

                if (enableGlossary()) {
                    dataStore.getGlossaryLanguages(new BookLanguagesFetchCallback());
                }
            }

            // These run on every completion, including failures and detached fragments, so a
            // failed fetch never leaves the baskets menu item disabled.
            basketsTaskInProgress = false;

            if (basketsItem != null) {
                basketsItem.setEnabled(true);
            }
        }
    }

    public class BookActivityChapterCallback extends ChapterFetchCallback {
        @Override
        public void chaptersFetched(Chapter.ChapterList chapterList) {
            // Chapters are replaced only by a non-empty list; a null or empty result keeps
            // whatever chapters are already set.
            if (getActivity() != null && chapterList != null && chapterList.getChapters() != null && chapterList.getChapters().size() > 0) {
                activeBook.setChapters(chapterList);
            }
        }
    }

    public class BookActivityDeleteNoteCallback extends DeleteNoteCallback {
        @Override
        public void noteDeleted(Note result) {
            if (result != null) {
                // check to see if page still contains this note
                Note existingNote = result;

                // A server id takes precedence over the pending id. If both are 0, existingNote
                // stays the result itself, so no redraw happens. The page is redrawn only when the
                // view no longer holds the note.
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

    private class BookActivityBookmarkCallback extends BookmarkFetchCallback {

        @Override
        public void bookmarkFetchCompleted(HashMap<Integer, Bookmark> bookmarkTable) {
            if (getActivity() != null) {
                if (bookmarkTable != null) {
                    for (ActivePage page : activePages) {
                        // A page is bookmarked exactly when its absolute page number is a key in
                        // the table. A null table leaves the flags as they were, but the page is
                        // still redrawn.
                        page.setBookmarked(bookmarkTable.keySet().contains(Integer.valueOf(page.getAbsolutePageNumber())));
                    }
                }
                invalidateAnnotations();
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
            // Upper-casing makes the tag check case-insensitive, so "<b>" and "<B>" both match.
            String html = selectedNote.getDesc().toUpperCase();

            //if html is detected alert that we cannot support this edit
            if (html.contains("<B>") || html.contains("<I>") || html.contains("<U>") || html.contains("<A HREF=")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setMessage(R.string.notes_alert_message)
                        .setTitle(R.string.notes_alert_title);

                // Confirming opens the same editor as the plain-text path. Its result returns to
                // this fragment's onActivityResult with request code 3.
                builder.setPositiveButton(R.string.yes, (dialog, id) -> {
                    Intent intent = new Intent(getActivity(), NoteEditorActivity.class);
                    intent.putExtra("DESCRIPTION", selectedNote.getDesc());
                    intent.putExtra("IS_SHARED", selectedNote.isShared());
                    BookFragment.this.startActivityForResult(intent, 3);
                    // The note viewer and its pointer are hidden while the editor is open. Either
                    // one may be null.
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

    public class DeleteHighlight extends AsyncTask<Highlight, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Highlight... highlights) {
            // Only the first highlight is used; any further arguments are ignored.
            Highlight highlight = highlights[0];
            return dataStore.deleteHighlight(activeBook.getUserBook(), highlight);
        }
    }

    private class SyncPersonalizations extends RoboAsyncTask<Boolean> {

        @Override
        public Boolean call() throws Exception {
            // Success means only that a user book with a book was present. An exception thrown by
            // the sync goes to onException, not to onSuccess(false).
            Boolean success = false;
            if (activeBook != null) {
                UserBook userBook = activeBook.getUserBook();
                if (userBook != null && userBook.getBook() != null) {
                    dataStore.syncPersonalizations(userBook);
                    success = true;
                }
            }
            return success;
        }

        @Override
        protected void onSuccess(Boolean isSuccess) throws Exception {
            if (isSuccess) {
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

    private class BookFragmentConnectivityReceiver extends ConnectivityBroadcastReceiver {
        private boolean offline;

        public BookFragmentConnectivityReceiver() {
            super();

            // The offline state is captured at construction. Each handler below acts only on a
            // change from this remembered state, so repeated broadcasts of the same state do
            // nothing.
            offline = dataStore.isOffline();
        }

        @Override
        protected void onNetworkDisconnected() {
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

            // If the user is not logged in online, this returns with offline still true and no
            // sync started. The next connect event repeats the check. The login screen is shown
            // only for the PowerSchool combination below; otherwise nothing happens.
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
                        // NEW_TASK with CLEAR_TASK makes the login screen the only activity in a
                        // fresh task, so Back cannot return to the book.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        Toast.makeText(getActivity(), R.string.you_need_login_again_online, Toast.LENGTH_LONG).show();

                        startActivity(intent);

                    }
                    return;
                }

                // Offline is cleared only after the login check passes, so one sync starts per
                // reconnect.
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
            if (languages != null) {
                // The first language flagged as default is used. If none is flagged, no glossary
                // is fetched.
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
            Log.d("Pearson BookActivity", ">>>>>>>>>>>>>>>>>>>>>>>> Glossary fetched and saved");
        }
    }

    private class BookNotesReportCallback extends NotesReportCallback {
        @Override
        public void notesReportFetchCompleted(Note.NoteList notes) {
            Log.d("Pearson BookActivity", "Notes Report fetched successfully");

        }
    }

    /**
     * AsyncTask that resolves the URL and content type of a link in the book and then opens the
     * linked asset according to its link type.
     */
    private class HandleLinkTask extends AsyncTask<Void, Void, String> {

        /**
         * These are written in doInBackground and read in onPostExecute. An empty contentType
         * means no Content-Type header was found; null means the extension lookup also failed.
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
                    // PowerSchool cookies are merged into the web service store first, so the
                    // WebView below receives both sets.
                    BasicCookieStore powerSchoolCookie =  app.getPowerSchoolCookieStore();
                    if(powerSchoolCookie != null  && null != cookieStore ){
                        List<Cookie> cookies = powerSchoolCookie.getCookies();
                        for(Cookie cookie : cookies){
                            cookieStore.addCookie(cookie);
                        }
                    }
                }
                // createInstance must run before CookieSyncManager.getInstance() can be used.
                CookieSyncManager.createInstance(getActivity());
                CookieManager cookieManager = CookieManager.getInstance();

                cookieManager.setAcceptCookie(true);

                List<Cookie> cookies = cookieStore.getCookies();
                for ( Cookie cookie : cookies ) {
                    // Each cookie is set under its own domain as "name=value;    domain=<domain>",
                    // and synced right away.
                    cookieManager.setCookie(cookie.getDomain(), cookie.getName() + "=" + cookie.getValue() + ";    domain=" + cookie.getDomain());
                    CookieSyncManager.getInstance().sync();
                }
            }


            // HEAD request determines to see if protected and gets content type
            HttpHead head = new HttpHead(destinationUrl);
            // A status of 300 through 305 counts as protected; for example, 302 is protected and
            // 307 is not. A null response leaves contentType empty, which leads to the extension
            // lookup below.
            HttpResponse response = ws.isolatedWebQuery(head).response;
            if ( null != response ) {
                int status = response.getStatusLine().getStatusCode();

                // a redirect means the document is protected
                isProtected = status >= 300 && status <= 305;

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
                String extension = destinationUrl.substring(destinationUrl.lastIndexOf(".") + 1);
                MimeTypeMap m = MimeTypeMap.getSingleton();
                contentType = m.getMimeTypeFromExtension(extension);
            }

            return destinationUrl;
        }

        @Override
        protected void onPostExecute(String url) {

            int linkTypeId = link.getLinkTypeId();

            // Protected assets of types 4 and 12 are downloaded through dataStore first, then
            // opened by BADocumentDownloadCompletion. Unprotected ones are played from the URL
            // directly. Protected video plays inline only on Lollipop or later; on older versions
            // it is downloaded. Link types not listed open nothing.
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

                            // Browser view applies only when the flag is exactly "Y" and the
                            // content is HTML. It is tested first so it overrides the internal
                            // HTML viewer.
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

                        // For these types the dialog is hidden even when contentType is null and
                        // nothing was opened.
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
                // Here audio content types are played internally. In the protected branch they
                // fall through to a download, and the completion handler then plays them.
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
         * The one-argument constructor leaves contentType as "". It is used for link types 4, 12
         * and 13, which never read contentType.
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

            if ( documentUri == null ) {
                Log.d("Pearson BookActivity", "Document was not downloaded.");
                // The toast falls back to the application context when the fragment is detached.
                Context cxt = getActivity() != null ? getActivity() : app;
                Toast.makeText(cxt, "Document could not be downloaded.", Toast.LENGTH_SHORT).show();
            }

            if ( null == url ) {
                return;
            }

            // The switch opens the url argument, not documentUri. It runs whenever url is
            // non-null.
            switch (linkTypeId) {
                case 4:
                    viewAssetInternally(AssetType.AUDIO, url); //audio
                    break;
                case 7:
                case 9:
                case 15:
                    //Open path per type
                    if ( contentType != null ) {
                        // Downloaded content that is not video or audio is handed to an external
                        // viewer.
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

    private class BookInfoCallback extends BookMoreInfoCallback {
        @Override
        public void bookInfoFetchCompleted(UserBook userBook) {
            // The book stays open only for a non-null user book whose status id is not 6 and whose
            // subscription status is not 2; any other result finishes the activity. On success,
            // the book's local session id is registered with the current session under the book
            // id.
            if (userBook != null && userBook.getBook().getStatusId() != 6 && userBook.getSubscriptionStatus() != 2 ) {
                // add the book's local session id to the current session
                PearsonApplication app = ((PearsonApplication) getActivity().getApplication());
                PearsonWebService webService = app.getWebService();
                webService.getCurrentSession().addLocalSessionId(userBook.getBook().getBookId(), userBook.getLocalSessionId());
            } else {
                getActivity().finish();
            }
        }
    }

}
