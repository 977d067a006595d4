package com.melvivik.android.etext.datastore;

import android.content.AsyncTaskLoader;

import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.AudioTextSetting;
import com.melvivik.android.etext.model.BookFeatures;
import com.melvivik.android.etext.model.TabletFeatures;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.webservice.PearsonWebService;

/**
 * Opens a book: reads it from the user database and, when online, first refreshes its launch-time
 * fields, features, settings and read-aloud settings from the web service. Delivers null when the
 * book isn't stored.
 */
public class LaunchBookLoader extends AsyncTaskLoader<ActiveBook> {
    private final PearsonApplication application;
    private final int userBookId;

    public LaunchBookLoader(PearsonApplication application, int userBookId) {
        super(application);
        this.application = application;
        this.userBookId = userBookId;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public ActiveBook loadInBackground() {
        DataStore dataStore = application.getDataStore();
        ActiveBook activeBook = dataStore.getActiveBook(userBookId);
        PearsonWebService webService = application.getWebService();
        if (activeBook == null || dataStore.isOffline() || webService == null) {
            return activeBook;
        }
        UserBook userBook = activeBook.getUserBook();
        if (!userBook.getBook().launchTimeFieldsAvailable()) {
            UserBook launched = new UserBook();
            launched.setUserBookId(userBookId);
            launched.setBook(webService.fetchLaunchBook(userBook));
            if (launched.getBook() != null) {
                launched.getBook().setLaunchTimeFieldsAvailable(true);
                dataStore.saveLaunchtimeBookFields(launched);
            }
        }
        BookFeatures features = webService.getBookFeatures(userBook);
        TabletFeatures tabletFeatures = features == null ? null : features.getTabletFeatures();
        if (tabletFeatures != null) {
            dataStore.setBookHotspotSettings(userBookId, tabletFeatures);
        }
        dataStore.downloadBookSettings(activeBook);
        AudioTextSetting.AudioTextSettingsList audioText = webService.getAudioTextSettings(activeBook);
        dataStore.setBookHasAudio(userBookId, audioText != null && audioText.getAudioTextSettings() != null
                && !audioText.getAudioTextSettings().isEmpty());
        activeBook = dataStore.getActiveBook(userBookId);
        activeBook.setAudioTextSettings(audioText);
        application.setCurrentBook(activeBook);
        return activeBook;
    }
}
