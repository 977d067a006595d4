package com.melvivik.android.etext.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Base64;

import com.google.inject.Singleton;
import com.melvivik.android.etext.PearsonException;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.model.SearchTextResult;
import com.melvivik.android.etext.model.XmlDerivedObject;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.solvalio.android.pdfProcess.PDFDocument;
import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

@Singleton
public class DataStore {

    public static interface ProgressListener {
        public boolean onProgress(int percentageCompleted);
    }

    protected boolean downloadPages(ActiveBook activeBook, int startPage, int endPage,
            ProgressListener listener)
            throws PearsonException {
        long st = System.currentTimeMillis();
        PearsonWebService pws = application.getWebService();
        long bookid = activeBook.getUserBook().getBook().getBookId();
        int bookeditionid = activeBook.getUserBook().getBook().getBookEditionId();
        int userBookId = activeBook.getUserBook().getUserBookId();
        int courseId = activeBook.getActiveCourse().getCourseId();
        String cachedPdfDir =
                application.getDir("pages", Context.MODE_PRIVATE).getPath();
        String pdfFilePrefix = cachedPdfDir + File.separator + "pdf" + "-" + userBookId + "-";
        StringBuffer pagesToDownload = new StringBuffer("" + startPage);
        for (int i = 1; i <= endPage - startPage; i++) {
            pagesToDownload.append(",");
            pagesToDownload.append(startPage + i);
        }
        long t1 = System.currentTimeMillis();
        Log.d("Pearson DataStore", "pre processing time " + (t1 - st));
        Page.PageList fetchResult =
                pws.fetchPages(activeBook, pagesToDownload.toString());
        Log.d("Pearson DataStore", "fetchPageForChapter " + (System.currentTimeMillis() - t1));
        long totalPDFDowloadTime = 0;
        if (fetchResult != null) {
            List<Page> pages = fetchResult.getPages();
            for (Page page : pages) {
                savePageToDB(bookid, bookeditionid, courseId, page.getAbsolutePageNumber(), page);
                String cachedPdfPath = pdfFilePrefix + page.getAbsolutePageNumber();
                if (!(new File(cachedPdfPath)).exists()) {
                    Log.d("Pearson DataStore", "Pdf caching start in for page " + page.getAbsolutePageNumber());
                    t1 = System.currentTimeMillis();
                    PearsonWebService.StreamRequestResult pdfFetchResult =
                            pws.fetchPdfForPage(activeBook, page);
                    long t2 = System.currentTimeMillis() - t1;
                    totalPDFDowloadTime = totalPDFDowloadTime + t2;
                    Log.d("Pearson DataStore", "pdf download time " + t2);
                    if (pdfFetchResult == null || !pdfFetchResult.success) {
                        if (isOffline()) {
                            throw new PearsonException("Connectivity lost while chapter download");
                        }
                    } else {
                        Thread cachePageStreamThread =
                                new SavePDFStreamThread(pdfFetchResult,
                                        page.getAbsolutePageNumber());
                        cachePageStreamThread.setPriority(Thread.MIN_PRIORITY);
                        cachePageStreamThread.start();
                    }
                    if (listener != null) {
                        int numPages = endPage - startPage + 1;
                        int currentPage = page.getAbsolutePageNumber() - startPage + 1;
                        int percentageCompleted = 40 + (currentPage * 60) / numPages;
                        if (!listener.onProgress(percentageCompleted)) {
                            return false;
                        }
                    }
                }
            }
        } else {
            if (isOffline()) {
                throw new PearsonException("Connectivity lost while chapter download");
            }
            totalPDFDowloadTime = 0;
        }
        t1 = System.currentTimeMillis();
        List<Region> listOfLinks =
                pws.fetchLinksForChapter(activeBook, pagesToDownload.toString());
        if (listOfLinks != null) {
            boolean offlineTitle =
                    activeBook.getActiveCourse().getScenario() == 11 ||
                            activeBook.getActiveCourse().getScenario() == 88;
            saveLinks(listOfLinks, bookid, bookeditionid, startPage, endPage, offlineTitle);
        } else {
            if (isOffline()) {
                throw new PearsonException("Connectivity lost while chapter download");
            }
        }
        Log.d("Pearson DataStore", "fetchLinksForChapter " + (System.currentTimeMillis() - t1));
        Log.d("Pearson DataStore", "downloadPages " + (System.currentTimeMillis() - st));
        Log.d("Pearson DataStore", "totalPDFdownloadTime " + totalPDFDowloadTime);
        Log.d("Pearson DataStore", "returning from downloadPages " + true);
        return true;
    }

    /**
     * Deletes the cached pdfs of a chapter and its row in the offlinechapter table.
     */
    public void deleteOfflineChapter(long bookid, int bookeditionid, int userbookid, long chapterid) {
        deletePdfsForChapter(bookid, bookeditionid, userbookid, chapterid);
        final String where = "bookid=? AND bookeditionid=? AND chapterid=?";
        final String[] whereArgs = {Long.toString(bookid), Integer.toString(bookeditionid),
                Long.toString(chapterid)};
        userDatabase.delete(
                "offlinechapter", where, whereArgs);
    }

    public void deleteOfflineMedia(long bookid, int bookeditionid, int userbookid, long chapterid) {
        deleteMediaForChapter(bookid, bookeditionid, userbookid, chapterid);
        final String where = "bookid=? AND bookeditionid=? AND chapterid=?";
        final String[] whereArgs = {Long.toString(bookid), Integer.toString(bookeditionid),
                Long.toString(chapterid)};
        userDatabase.delete(
                "offlinemedia", where, whereArgs);
    }

    protected void deletePdfsForChapter(long bookid, int bookeditionid, int userbookid,
            long chapterid) {
        final String selectColumns[] = {
                "_id", "name", "startpageorder", "endpageorder"
        };
        Cursor chapterCursor =
                authorDatabase.query("chapter", selectColumns,
                        "bookid = ? AND bookeditionid = ? AND _id = ?",
                        new String[] {bookid + "", bookeditionid + "", chapterid + ""}, null, null,
                        null);
        if (chapterCursor.moveToFirst()) {
            int startPageOrderCol = chapterCursor.getColumnIndex("startpageorder");
            int endPageOrderCol = chapterCursor.getColumnIndex("endpageorder");
            int startPage = chapterCursor.getInt(startPageOrderCol);
            int endPage = chapterCursor.getInt(endPageOrderCol);
            String cachedPdfDir =
                    application.getDir("pages", Context.MODE_PRIVATE)
                            .getPath();
            String pdfFilePrefix = cachedPdfDir + File.separator + "pdf" + "-" + userbookid + "-";
            for (int index = startPage; index <= endPage; index++) {
                String cachedPdfPath = pdfFilePrefix + index;
                File deleteFile = new File(cachedPdfPath);
                if (deleteFile.exists()) {
                    deleteFile.delete();
                }
            }
        }
        chapterCursor.close();
    }

    protected void deleteMediaForChapter(long bookid, int bookeditionid, int userbookid,
            long chapterid) {
        String cachedMediaDir =
                application.getDir("offlinemedia", Context.MODE_PRIVATE)
                        .getPath();
        String mediaFilePrefix =
                cachedMediaDir + File.separator + userbookid + File.separator + chapterid;
        try {
            deleteDirRecursive(new File(mediaFilePrefix));
        } catch (Exception e) {
        }
    }

    public void deleteOfflineMediaForTitle(int bookid) {
        String cachedMediaDir =
                application.getDir("offlinemedia", Context.MODE_PRIVATE)
                        .getPath();
        String mediaFilePrefix = cachedMediaDir + File.separator + bookid;
        try {
            deleteDirRecursive(new File(mediaFilePrefix));
        } catch (Exception e) {
        }
    }

    protected void deleteDirRecursive(File f) {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            for (File child : children) {
                deleteDirRecursive(child);
            }
        }
        f.delete();
    }

    /**
     * returnes an MD5 hash from the string
     */
    public static String md5(String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e("Pearson DataStore", "Could not find MD5 digest algorithm", e);
            return null;
        }
        return bytes2hex(digest.digest(in.getBytes()));
    }

    private static char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
            'C', 'D', 'E', 'F'
    };

    private static String bytes2hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(hexChars[(b & 0xF0) >>> 4]).append(hexChars[b & 0xF]);
        }
        return sb.toString();
    }

    public CursorLoader createCursorLoader(int id, Bundle args) {
        return DSCursorLoader.createCursorLoader(id, application, args);
    }

    /**
     * Cursor at column cursor.getColumnIndex(columnName) -> return int
     */
    protected int getInt(Cursor cursor, String columnName) {
        return cursor.getInt(cursor.getColumnIndex(columnName));
    }

    /**
     * Cursor at column cursor.getColumnIndex(columnName) -> return long
     */
    protected long getLong(Cursor cursor, String columnName) {
        return cursor.getLong(cursor.getColumnIndex(columnName));
    }

    /**
     * Cursor at column cursor.getColumnIndex(columnName) -> return String
     */
    protected String getString(Cursor cursor, String columnName) {
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    /**
     * Cursor at column cursor.getColumnIndex(columnName) -> return float
     */
    protected float getFloat(Cursor cursor, String columnName) {
        return cursor.getFloat(cursor.getColumnIndex(columnName));
    }

    /**
     * Cursor at column cursor.getColumnIndex(columnName) -> return boolean
     */
    protected boolean getBoolean(Cursor cursor, String columnName) {
        return cursor.getInt(cursor.getColumnIndex(columnName)) == 1;
    }

    private PearsonApplication application;

    private boolean offline = false;

    /** Disk access layer pearson will use for reading and saving data **/
    private SQLiteDatabase authorDatabase, userDatabase;

    private String cryptoPass = "CRYPTO_PASS_PLACEHOLDER";

    public boolean isOffline() {
        if (offline) {
            return offline;
        } else {
            ConnectivityManager cm =
                    (ConnectivityManager) application
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null) {
                    return !info.isAvailable();
                }
            }
            return true;
        }
    }

    public void setOffline(boolean newOffline) {
        offline = newOffline;
    }

    /**
     * Sends a keep-alive to the web service while a network connection is up.
     **/
    public void keepAlive() {
        if (!isOffline()) {
            ConnectivityManager cm =
                    (ConnectivityManager) application.getSystemService(
                            Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isConnected()) {
                    PearsonWebService ws = application.getWebService();
                    if (ws != null) {
                        ws.keepAlive();
                    }
                }
            }
        }
    }

    /**
     * Processes the given asset string in the background and reports to the result.
     */
    public void processUnknownAsset(String in, UnknownAssetResult result) {
        UnknownAssetTask task = new UnknownAssetTask(in, result);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Background thread that caches a downloaded pdf stream
     */
    private class SavePDFStreamThread extends Thread {

        PearsonWebService.StreamRequestResult pdfFetchResult;

        int absolutePageNumber;

        SavePDFStreamThread(PearsonWebService.StreamRequestResult pdfFetchResult,
                int absolutePageNumber) {
            this.pdfFetchResult = pdfFetchResult;
            this.absolutePageNumber = absolutePageNumber;
        }

        @Override
        public void run() {
            try {
                long starttime = System.currentTimeMillis();
                cachePagePdf(absolutePageNumber, pdfFetchResult, null, null);
                Log.d("Pearson DataStore", "SavePDFStreamThread run " + (System.currentTimeMillis() - starttime));
                pdfFetchResult = null;
                absolutePageNumber = 0;
            } catch (Exception e) {
                Log.e("Pearson DataStore", "SavePDFStreamThread ::: " + e.getMessage());
            }
        }
    }

    /**
     * Background thread to cache pdf and save page and links in db in the background
     */
    private class PageDownloadBackgroundThread extends Thread {

        ActiveBook activeBook;

        int noOfPagesToDownload;

        int startPage;

        boolean previousTraversal;

        public PageDownloadBackgroundThread(ActiveBook activeBook, int startPage,
                int noOfPagesToDownload, boolean previousTraversal) {
            this.activeBook = activeBook;
            this.noOfPagesToDownload = noOfPagesToDownload;
            this.startPage = startPage;
            this.previousTraversal = previousTraversal;
        }

        @Override
        public void run() {
            Log.d("Pearson DataStore", "PageDownloadBackgroundThread  " + (activeBook == null));
            int userbookid = activeBook.getUserBook().getUserBookId();
            long bookid = activeBook.getUserBook().getBook().getBookId();
            int bookeditionid = activeBook.getUserBook().getBook().getBookEditionId();
            int courseId = activeBook.getActiveCourse().getCourseId();
            PearsonWebService pws = application.getWebService();

            String cachedPdfDir =
                    application.getDir("pages", Context.MODE_PRIVATE)
                            .getPath();
            String pdfFilePrefix = cachedPdfDir + File.separator + "pdf" + "-" + userbookid + "-";

            if (activeBook != null) {
                StringBuffer pagesToDownload = new StringBuffer("" + startPage);
                int i = 1;
                // last page appended to the request, used as the end of the links range
                int pageToFetch = 0;
                while (i < noOfPagesToDownload) {
                    pageToFetch = startPage + i;
                    if (previousTraversal && startPage - i > 0) {
                        pageToFetch = startPage - i;
                    }
                    i++;
                    pagesToDownload.append(",");
                    pagesToDownload.append(pageToFetch);
                }

                Page.PageList fetchResult = pws.fetchPages(activeBook, pagesToDownload.toString());
                if (fetchResult != null) {
                    List<Page> pages = fetchResult.getPages();
                    for (Page page : pages) {
                        if (page == null
                                || page.getPdfPath() == null
                                || (page.getBookId() != 0 && !page.getPdfPath().equalsIgnoreCase(
                                        "pdfPath"))) { // finally if PDF path id valid
                            Page.PageList pl = DataStore.this.
                                    application.getWebService().hasAudioOnPage(
                                            activeBook.getUserBook(), page);
                            if (pl != null && pl.getPages() != null && pl.getPages().size() > 0) {
                                page.setHasAudio(pl.getPages().get(0).hasAudio());
                            }
                            activeBook.getPagesRequested().add(page.getAbsolutePageNumber());
                            application.setCurrentBook(activeBook);
                            Log.d("Pearson DataStore", "PageDownloadBackgroundThread  savePageToDB started for page "
                                    + page.getAbsolutePageNumber());
                            savePageToDB(bookid, bookeditionid, courseId,
                                    page.getAbsolutePageNumber(), page);
                            Log.d("Pearson DataStore",
                                    "PageDownloadBackgroundThread  savePageToDB completed for page "
                                            + page.getAbsolutePageNumber());
                            String cachedPdfPath = pdfFilePrefix + page.getAbsolutePageNumber();
                            if (!(new File(cachedPdfPath)).exists()) {
                                ActivePage activePage =
                                        new ActivePage(page.getAbsolutePageNumber());
                                activePage.setPrintedPageNumber(page.getPrintedPageNumber());
                                activePage.setPage(page);
                                Thread cachePageStreamThread =
                                        new CachePDFandCachePageInBookThread(activeBook,
                                                activePage);
                                cachePageStreamThread.setPriority(Thread.MIN_PRIORITY);
                                cachePageStreamThread.start();
                            }
                        }
                    }
                } // fetch result is non null

                List<Region> listOfLinks =
                        pws.fetchLinksForChapter(activeBook, pagesToDownload.toString());
                if (listOfLinks != null && listOfLinks.size() > 0) {
                    boolean offlineTitle =
                            activeBook.getActiveCourse().getScenario() == 11 ||
                                    activeBook.getActiveCourse().getScenario() == 88;
                    saveLinks(listOfLinks, bookid, bookeditionid, startPage,
                            pageToFetch, offlineTitle);
                }
            } // active book is active
            Log.d("Pearson DataStore", "PageDownloadBackgroundThread  completed ");
        }
    }

    /**
     * Background thread to cache a page pdf and keep the page in the active book
     */
    private class CachePDFandCachePageInBookThread extends Thread {

        ActiveBook activeBook;

        ActivePage activePage;

        public CachePDFandCachePageInBookThread(ActiveBook activeBook, ActivePage activePage) {
            this.activeBook = activeBook;
            this.activePage = activePage;
        }

        @Override
        public void run() {
            Log.d("Pearson DataStore", "CachePDFandCachePageInBookThread  " + (activeBook == null));
            Log.d("Pearson DataStore", "CachePDFandCachePageInBookThread  cachePagePdf started for page "
                    + activePage.getAbsolutePageNumber());

            cachePagePdf(activePage.getAbsolutePageNumber(), null,
                    activePage.getPage(), activeBook);
            Log.d("Pearson DataStore", "Page saved in cache.." + activePage.getAbsolutePageNumber());

            /* Load the cached pdf and keep its first page */
            PDFDocument pdfDocument = getPdfForCachedPage(activePage.getPage());
            if (pdfDocument != null) {
                activePage.setPdfPage(pdfDocument.getPage(0));
                Log.d("Pearson DataStore", "CachePDFandCachePageInBookThread  cachePagePdf completed for page"
                        + activePage.getAbsolutePageNumber());
                activeBook.cachePage(activePage);
                // remove from the requested so far list.
                activeBook.getPagesRequested().remove(activePage.getAbsolutePageNumber());
                application.setCurrentBook(activeBook);
                Log.d("Pearson DataStore", "CachePDFandCachePageInBookThread  completed ");
            }
        }
    }

    public void setNewCourseIdFromeCollege(int newCourseId) {
    }

    public void setNewNote(Note newNote) {
    }

    public void loadPageInBackground(ActiveBook activeBook, int startPage, int pageToDownload,
            boolean previousTraversal) {
        PageDownloadBackgroundThread pageLoadingBackgroundThread =
                new PageDownloadBackgroundThread(activeBook, startPage, pageToDownload,
                        previousTraversal);
        pageLoadingBackgroundThread.setPriority(Thread.MIN_PRIORITY);
        pageLoadingBackgroundThread.start();
    }

    /**
     * Saves the search history xml of a user book, dropping the first stored entry once 20 are kept.
     **/
    public void saveUserSearchHistory(String inputXml, int userBookId) {
        if (inputXml == null) {
            return;
        }
        Log.d("Pearson DataStore", "saving search history in the database");
        final String where = "userbookid=?";
        final String whereArgs[] = {
            Integer.toString(userBookId)
        };
        Cursor cursor =
                userDatabase.query("SearchHistory", null, where, whereArgs, null, null,
                        null);
        int size = cursor.getCount();
        String existingUserBookId = null;
        // the first row is the oldest entry
        if (cursor.moveToFirst()) {
            existingUserBookId = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
        }
        cursor.close();

        userDatabase.beginTransaction();
        try {
            if (size > 19) {
                // remove the oldest item
                userDatabase.delete("SearchHistory", BaseColumns._ID + "=?",
                        new String[] {
                            existingUserBookId
                        });
            }
            ContentValues values = new ContentValues();
            values.put("userbookid", userBookId);
            values.put("SearchHistoryXml", inputXml);
            userDatabase.insert("SearchHistory", null, values);
            userDatabase.setTransactionSuccessful();
        } finally {
            userDatabase.endTransaction();
        }
    }

    public List<SearchTextResult.SearchTextResultList> getUserSearchHistory(String userBookId) {
        if (userBookId == null) {
            Log.d("Pearson DataStore", "userBookId is null");
            return null;
        }
        List<SearchTextResult.SearchTextResultList> textResultLists = null;
        final String where = "userbookid=?";
        final String[] whereArgs = {
            userBookId
        };
        Cursor cursor =
                userDatabase.query("SearchHistory", null, where, whereArgs, null, null,
                        null);
        // start from the last item in the cursor
        if (cursor.moveToLast()) {
            textResultLists = new ArrayList<SearchTextResult.SearchTextResultList>();
            do {
                SearchTextResult.SearchTextResultList searchTextResultList =
                        XMLtoObject(SearchTextResult.SearchTextResultList.class, new StringReader(
                                "<response status=\"success\">" + cursor.getString(cursor
                                        .getColumnIndex("SearchHistoryXml")).replace(
                                                "searchTextResultList", "searchtextresults")
                                        + "</response>"));
                if (searchTextResultList != null) {
                    textResultLists.add(searchTextResultList);
                }
            } while (cursor.moveToPrevious());
        }
        cursor.close();
        return textResultLists;
    }

    public <T extends XmlDerivedObject> T XMLtoObject(Class<T> type, Reader reader) {
        try {
            return XmlDerivedObject.readFromXml(type, reader);
        } catch (Exception ex) {
            Log.e("Pearson DataStore", "XML to Object failed", ex);
            return null;
        }
    }

    public String encryptIt(String spassword) {
        try {
            DESKeySpec keySpec = new DESKeySpec(cryptoPass.getBytes("UTF8"));
            SecretKey secKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
            byte[] clearText = spassword.getBytes("UTF8");
            Cipher encodeCipher = Cipher.getInstance("DES");
            encodeCipher.init(Cipher.ENCRYPT_MODE, secKey);
            byte[] cipherText = encodeCipher.doFinal(clearText);
            return (Base64.encodeToString(cipherText, Base64.DEFAULT));
        } catch (Exception e) {
            Log.d("Pearson DataStore", "Error in encryption", e);
            return spassword;
        }
    }

    public String decryptIt(String string) {
        try {
            DESKeySpec keySpec1 = new DESKeySpec(cryptoPass.getBytes("UTF8"));
            SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec1);
            byte[] cipherText1 = Base64.decode(string, Base64.DEFAULT);
            Cipher decodeCipher = Cipher.getInstance("DES");
            decodeCipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] clearText1 = decodeCipher.doFinal(cipherText1);
            return new String(clearText1);
        } catch (Exception e) {
            Log.d("Pearson DataStore", "Error in decryption", e);
            return string;
        }
    }

}
