package com.melvivik.android.etext.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.MimeTypeMap;

import com.google.inject.Singleton;
import com.melvivik.android.etext.PearsonException;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.BookIcon;
import com.melvivik.android.etext.model.BookIconList;
import com.melvivik.android.etext.model.Chapter;
import com.melvivik.android.etext.model.Chapter.ChapterList;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.model.TabletFeatures;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Guice creates one instance per injector, so both database handles are shared by all callers.
 */
@Singleton
public class DataStore {

  public static interface ProgressListener {
    boolean onProgress(int progress);
  }
  
  // TODO: Push down into Source / Remove
  public static enum OfflineStatus {
    /**
     * Order matters: ordinals are written to the offlinestatus columns and read back through
     * values(), so reordering or inserting constants changes what stored rows mean.
     */
    NotDownloaded, PartiallyDownloaded, FullyDownloaded;
  }
  
  private PearsonApplication application;
  private SQLiteDatabase authorDatabase;
  private SQLiteDatabase userDatabase;

  // TODO: Factor out to media manager
  public void unzip(String zipFilePath, String destPath, final String zipType) {
    try {
      FileInputStream fileInputStream = new FileInputStream(zipFilePath);
      ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
      ZipEntry zipEntry = null;
      File destDir = new File(destPath);
      while ((zipEntry = zipInputStream.getNextEntry()) != null) {
        String zippedEntryName = zipEntry.getName();
        Log.d("Pearson DataStore", "Unzipping:" + zippedEntryName + " at " + destPath);
        // An entry whose resolved path falls outside destPath is skipped, so names like "../x"
        // cannot write outside the destination. closeEntry moves the stream past its data.
        if (!isInsideDir(destDir, new File(destPath, zippedEntryName))) {
          Log.d("Pearson DataStore", "Skipping entry outside destination:" + zippedEntryName);
          zipInputStream.closeEntry();
          continue;
        }
        if (zipEntry.isDirectory())
          hanldeDirectory(zippedEntryName, destPath);
        else {
          File outputFile = new File(destPath, zippedEntryName);
          if (!outputFile.getParentFile().exists())
            createDir(outputFile.getParentFile());
          FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
          BufferedOutputStream bufferOutputStream = new BufferedOutputStream(fileOutputStream);
          byte[] buffer = new byte[1024];
          int count = 0;
          while ((count = zipInputStream.read(buffer)) != -1)
            bufferOutputStream.write(buffer, 0, count);
          zipInputStream.closeEntry();
          // Closing the buffered stream first flushes its remaining bytes to the file.
          bufferOutputStream.close();
          fileOutputStream.close();
        }
      }
      zipInputStream.close();
      Log.d("Pearson DataStore", "Unzipping complete. path :  " + destPath);
    } catch (Exception e) {
      Log.d("Pearson DataStore", "Unzipping failed");
      try {
        File file = new File(zipFilePath);
        File dest = new File(destPath);
        deleteDirRecursive(file);
        deleteDirRecursive(dest);
      } catch (Exception ex) {
      }
      e.printStackTrace();
    }
  }

  private boolean isInsideDir(File baseDir, File file) throws IOException {
    String basePath = baseDir.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    // Canonical paths resolve ".." and symlinks before comparing. The trailing separator stops a
    // sibling such as "/data/out2" from matching base "/data/out".
    return filePath.equals(basePath) || filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
  }

  // TODO: Factor out to media manager
  private void createDir(File dir) {

    // mkdirs failing throws, which in unzip aborts extraction and triggers cleanup.
    if (dir.exists()) {
      return;
    }
    if (!dir.mkdirs()) {
      throw new RuntimeException("Can not create dir " + dir);
    }
  }

  // TODO: Factor out to media manager
  public void hanldeDirectory(String dir, final String destPath) {
    File f = new File(destPath + dir);
    if (!f.isDirectory())
      f.mkdirs();
  }

  
  // TODO: Factor out to media manager
  public Boolean isMediaAvailableOffline(Region region, int bookEditionId, ActiveBook currentActiveBook, int bookId) {

    File mediaDir = this.application.getDir("offlinemedia", Context.MODE_PRIVATE);
    String extension = region.getFullyQualifiedLinkUrl(currentActiveBook.getUserBook().getBook());
    // TODO: Add else to get this from the media item.
    extension = extension.substring(extension.lastIndexOf(".") + 1);
    MimeTypeMap mime = MimeTypeMap.getSingleton();
    String type = mime.getMimeTypeFromExtension(extension);
    // HTML media is kept as a zip archive, so region 42 is looked up as "42.zip".
    if (type != null && !"".equals(type) && type.startsWith("text/html"))
      extension = "zip";

    String filename = "" + region.getRegionId() + "." + extension;

   // Layout: offlinemedia/<bookEditionId>/<bookId>/<regionId>.<extension>.
   String imagePath = mediaDir.getPath() + File.separator + bookEditionId + File.separator + bookId + File.separator + filename;
    
    return new File(imagePath).exists();
  }
  
  private void downloadBookIcons(ActiveBook activeBook) {

    BookIconList bookIconList = getBookIconList(activeBook);
    if (bookIconList != null) {
      long bookId = activeBook.getUserBook().getBook().getBookId();

      // clean up current values
      this.userDatabase.delete("bookicon", "bookid" + "=?", new String[] { Long.toString(bookId) });

      // bulk insert new values
      this.userDatabase.beginTransaction();
      for (BookIcon bookIcon : bookIconList.getBookIconList()) {
        ContentValues insertValues = new ContentValues();
        insertValues.put("bookid", bookId);
        insertValues.put("imagetypeid", bookIcon.getIconTypeId());
        insertValues.put("imagepath", bookIcon.getImagePath());
        this.userDatabase.insert("bookicon", null, insertValues);
      }

      // Without setTransactionSuccessful, endTransaction rolls back the inserts.
      this.userDatabase.setTransactionSuccessful();
      this.userDatabase.endTransaction();

      // download the icon images
      for (BookIcon bookIcon : bookIconList.getBookIconList()) {
        String imagePath = bookIcon.getImagePath();
        if (!imagePath.contains("http://") && !imagePath.contains("https://")) {
          imagePath = "https://" + imagePath;
        }
        SimpleImageDownloader.getInstance().downloadImage(imagePath, true);
      }
    }
  }

  private void updateTwoPageAndPortraitSettings(int userBookId, TabletFeatures tabletFeatures) {
    ContentValues contentValues = new ContentValues();
    // The flags are stored as 1 or 0.
    contentValues.put("hastwopageview", tabletFeatures.hasTwoPageView() ? 1 : 0);
    contentValues.put("hasportraitview", tabletFeatures.hasPortraitView() ? 1 : 0);

    // Zero rows means no userbook row has this _id. That case is only logged.
    int rows = this.userDatabase.update("userbook", contentValues, "_id=?", new String[] { Integer.toString(userBookId) });
    if (rows > 0) {
      Log.d("Pearson DataStore", "updated two-page and portrait settings for userBookId=" + userBookId);
    } else {
      Log.d("Pearson DataStore", "could not update two-page and portrait settings for userBookId=" + userBookId);
    }
  }
  
  protected void updateOfflineChapterStatus(long bookId, int bookEditionId, String globalBookId, int userBookId, int chapterId, int startPageOrder, int endPageOrder, OfflineStatus offlineChapterStatus) {
    Cursor cursor = this.userDatabase.query("offlinechapter", null, "bookid" + "=? AND " + "bookeditionid" + "=? AND "
        + "chapterid" + "=?", new String[] { Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(chapterId) }, null, null, null);
    
    ContentValues contentValues = new ContentValues();
    // The status is stored as its ordinal. An existing row gets only its status updated, so the
    // page range and globalbookid keep the values from the first insert.
    contentValues.put("offlinestatus", offlineChapterStatus.ordinal());
    // Upsert keyed on bookid, bookeditionid and chapterid.
    if (cursor.moveToFirst()) {
      this.userDatabase.update("offlinechapter", contentValues, "bookid" + "=? AND " + "bookeditionid" + "=? AND "
          + "chapterid" + "=?", new String[] { Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(chapterId) });
    } else {
      contentValues.put("bookid", bookId);
      contentValues.put("bookeditionid", bookEditionId);
      contentValues.put("globalbookid", globalBookId);
      contentValues.put("chapterid", chapterId);
      contentValues.put("startpageorder", startPageOrder);
      contentValues.put("endpageorder", endPageOrder);
      this.userDatabase.insert("offlinechapter", null, contentValues);
    }
    cursor.close();
  }
  
  //TODO: remove redundant code
  protected void updateOfflineMediaStatus(long bookId, int bookEditionId, String globalBookId, int userBookId, int chapterId, int startPageOrder, int endPageOrder, OfflineStatus offlineMediaStatus) {
    Cursor cursor = this.userDatabase.query("offlinemedia", null, "bookid" + "=? AND " + "bookeditionid" + "=? AND "
        + "chapterid" + "=?", new String[] { Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(chapterId) }, null, null, null);
    
    ContentValues contentValues = new ContentValues();
    contentValues.put("offlinestatus", offlineMediaStatus.ordinal());
    // Same upsert as offlinechapter, applied to the offlinemedia table.
    if (cursor.moveToFirst()) {
      this.userDatabase.update("offlinemedia", contentValues, "bookid" + "=? AND " + "bookeditionid" + "=? AND "
          + "chapterid" + "=?", new String[] { Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(chapterId) });
    } else {
      contentValues.put("bookid", bookId);
      contentValues.put("bookeditionid", bookEditionId);
      contentValues.put("globalbookid", globalBookId);
      contentValues.put("chapterid", chapterId);
      contentValues.put("startpageorder", startPageOrder);
      contentValues.put("endpageorder", endPageOrder);
      this.userDatabase.insert("offlinemedia", null, contentValues);
    }
    cursor.close();
  }
  
  /**
   * Returns null when no course row exists. Only the first matching row is read.
   */
  public Course loadCourse(long bookId, int bookEditionId) {

    Cursor cursor = this.userDatabase.query("course", null, "bookid" + " = ? AND " + "bookeditionid" + "= ?",
        new String[] { "" + bookId, "" + bookEditionId }, null, null, null);

    Course course = null;
    if (cursor.moveToFirst()) {
      course = new Course();
      course.setCourseId(getInt(cursor, "courseid"));
      course.setDisplayCourseId(getString(cursor, "displaycourseid"));
      course.setCourseName(getString(cursor, "name"));
      course.setSectionName(getString(cursor, "sectionname"));
      course.setInstructorFirstName(getString(cursor, "instructornamefirst"));
      course.setInstructorLastName(getString(cursor, "instructornamelast"));
      course.setCourseUserId(getInt(cursor, "courseuserid"));
      course.setScenario(getInt(cursor, "coursescenarioid"));
    }

    cursor.close();
    return course;
  }

  /**
   * Upsert keyed on bookid and bookeditionid. Every column is rewritten on update.
   */
  private void saveCourse(Course course, long bookId, int bookEditionId) {

    Cursor cursor = this.userDatabase.query("course", null, "bookid" + " = ? AND " + "bookeditionid" + "= ?", new String[] {
        "" + bookId, "" + bookEditionId }, null, null, null);

    ContentValues values = new ContentValues(1);
    values.put("courseid", course.getCourseId());
    values.put("displaycourseid", course.getDisplayCourseId());
    values.put("bookid", bookId);
    values.put("bookeditionid", bookEditionId);
    values.put("name", course.getCourseName());
    values.put("sectionname", course.getSectionName());
    values.put("instructornamefirst", course.getInstructorFirstName());
    values.put("instructornamelast", course.getInstructorLastName());
    values.put("courseuserid", course.getCourseUserId());
    values.put("coursescenarioid", course.getScenario());

    if (cursor.moveToFirst()) {
      this.userDatabase.update("course", values, "bookid" + " = ? AND " + "bookeditionid" + "= ?", new String[] { "" + bookId,
          "" + bookEditionId });
    } else {
      this.userDatabase.insert("course", null, values);
    }
  }

  
  
  // TODO: Push down into local source as private
  public ChapterList getChapterList(UserBook userBook) {
    // The local copy is used first, and the web service only when nothing is stored. The result is
    // still null when offline with no stored chapters.
    ChapterList chapterList = loadChapters(userBook);
    if (chapterList == null) {
      chapterList = fetchChapterList(userBook);
    }
    return chapterList;
  }

  // TODO: Push down into local source as private
  private ChapterList loadChapters(UserBook userBook) {

    ChapterList chapterList = null;

    if (userBook != null) {
      DataStoreBook book = userBook.getBook();

      if (book != null) {

        long bookId = book.getBookId();
        int bookEditionId = book.getBookEditionId();

        String[] columns = { "_id", "name", "_numberofpages", "startpageorder",
            "endpageorder" };

        // Chapters come from authorDatabase. Offline status is in userDatabase.
        Cursor cursor = this.authorDatabase.query("chapter", columns, "bookid" + " = ? AND " + "bookeditionid" + " = ?",
            new String[] { Long.toString(bookId), Integer.toString(bookEditionId) }, null, null, null);

        if (cursor.moveToFirst()) {
          chapterList = new ChapterList();
          do {
            Chapter chapter = new Chapter();
            chapter.setChapterId(cursor.getInt(cursor.getColumnIndex("_id")));
            chapter.setName(cursor.getString(cursor.getColumnIndex("name")));
            chapter.setStartPageOrder(cursor.getInt(cursor.getColumnIndex("startpageorder")));
            chapter.setEndPageOrder(cursor.getInt(cursor.getColumnIndex("endpageorder")));
            chapterList.addChapter(chapter);
          } while (cursor.moveToNext());
        }
      }
    }

    return chapterList;
  }

  // TODO: Push down into local source as private
  private ChapterList fetchChapterList(UserBook userBook) {

    ChapterList chapterList = null;
    if (!isOffline()) {
      chapterList = this.application.getWebService().fetchChapters(userBook);

      if (userBook != null) {
        DataStoreBook book = userBook.getBook();

        if (book != null) {
          long bookId = book.getBookId();
          int bookEditionId = book.getBookEditionId();
          saveChapterList(chapterList, Long.toString(bookId), Integer.toString(bookEditionId));
        }
      }
    }

    return chapterList;
  }

  // TODO: Push down into local source as private
  public void saveChapterList(ChapterList chapterList, String bookId, String bookEditionId) {

    // A null or empty list leaves the stored chapters untouched.
    if (chapterList != null && !chapterList.getChapters().isEmpty()) {

      // The delete and the inserts share one transaction. An exception before
      // setTransactionSuccessful makes endTransaction in finally roll back, so the old chapters
      // survive.
      this.authorDatabase.beginTransaction();
      try {

        // clean up current values
        this.authorDatabase.delete("chapter", "bookid" + " = ? AND " + "bookeditionid" + " = ?", new String[] { bookId,
            bookEditionId });

        for (Chapter ch : chapterList.getChapters()) {
          ContentValues values = new ContentValues();
          values.put("_id", ch.getChapterId());
          values.put("bookid", bookId);
          values.put("bookeditionid", bookEditionId);
          values.put("name", ch.getName());
          values.put("startpageorder", ch.getStartPageOrder());
          values.put("endpageorder", ch.getEndPageOrder());
          values.put("startpageid", ch.getStartPageId());
          values.put("endpageid", ch.getEndPageId());
          // The page range is inclusive: start 10 and end 14 give 5 pages.
          values.put("_numberofpages", ch.getEndPageOrder() - ch.getStartPageOrder() + 1);

          // sizes are stored in megabytes
          float mediaSize = ch.getMediaSize() / 1024 / 1024.0F;

          float pagePdfSize = ch.getPagePdfSize() / 1024 / 1024.0F;

          // Locale.US keeps "." as the decimal separator whatever the device locale.
          values.put("mediasize", String.format(Locale.US, "%.2f", mediaSize));
          values.put("pagepdfsize", String.format(Locale.US, "%.2f", pagePdfSize));

          this.authorDatabase.insert("chapter", null, values);
        }
        this.authorDatabase.setTransactionSuccessful();
      } finally {
        this.authorDatabase.endTransaction();
      }
    } else {
      Log.d("Pearson DataStore", "ChapterList is null");
    }
  }
  
  
  
  public Map<Integer, OfflineStatus> getChaptersAvailableOffline(long bookId, int bookEditionId, int userBookId) {
    // Returns null, not an empty map, when the book has no offline chapter rows.
    Map<Integer,OfflineStatus> chaptersOfflineStatusMap = null;
    Cursor cursor = this.userDatabase.query("offlinechapter", new String[] { "chapterid", "startpageorder",
        "endpageorder", "offlinestatus" }, "bookid" + " = ? AND "
        + "bookeditionid" + " = ?", new String[] { bookId + "", bookEditionId + "" }, null, null, null); 
    if (cursor.moveToFirst()) {
      chaptersOfflineStatusMap = new HashMap<Integer,OfflineStatus>();
      do {
        int chapterId = getInt(cursor, "chapterid");
        int startPageOrder = getInt(cursor, "startpageorder");
        int endPageOrder = getInt(cursor, "endpageorder");
        
        OfflineStatus statusVal = OfflineStatus.NotDownloaded;
        int offlineChapterStatus = getInt(cursor, "offlinestatus");
        // A stored value outside 0..2 throws ArrayIndexOutOfBoundsException here.
        OfflineStatus offlineStatus = OfflineStatus.values()[offlineChapterStatus];
        // A stored FullyDownloaded is rechecked against the page files, because files may have
        // been removed since. A stored PartiallyDownloaded is kept as is, and anything else
        // reports NotDownloaded.
        if (offlineStatus == OfflineStatus.FullyDownloaded) {
          // verify that all pages for the chapter are downloaded
          statusVal = areAllChapterPagesDownloaded(userBookId, startPageOrder, endPageOrder);
          if (statusVal != OfflineStatus.FullyDownloaded) {
            statusVal = (statusVal == OfflineStatus.PartiallyDownloaded) ? OfflineStatus.PartiallyDownloaded : OfflineStatus.NotDownloaded;
          }
        } else if (offlineStatus == OfflineStatus.PartiallyDownloaded) {
          statusVal = OfflineStatus.PartiallyDownloaded;
        }
        
        chaptersOfflineStatusMap.put(chapterId, statusVal);
        
      } while (cursor.moveToNext());
    }
    cursor.close();
    return chaptersOfflineStatusMap;
  }
  
  public Map<Integer, OfflineStatus> getMediaAvailableOffline(long bookId, int bookEditionId, int userBookId){
    // Returns null when no rows exist. Statuses are returned as stored, without checking files.
    Map<Integer,OfflineStatus> mediaOfflineStatusMap = null;
    Cursor cursor = this.userDatabase.query("offlinemedia", new String[] { "chapterid", "startpageorder",
        "endpageorder", "offlinestatus" }, "bookid" + " = ? AND "
        + "bookeditionid" + " = ?", new String[] { bookId + "", bookEditionId + "" }, null, null, null);
    if (cursor.moveToFirst()) {
      mediaOfflineStatusMap = new HashMap<Integer,OfflineStatus>();
      do {
        int chapterId = getInt(cursor, "chapterid");
        int offlineMediaStatus = getInt(cursor, "offlinestatus");
        OfflineStatus offlineStatus = OfflineStatus.values()[offlineMediaStatus];
        
        mediaOfflineStatusMap.put(chapterId, offlineStatus);
      } while (cursor.moveToNext());
    }
    cursor.close();
    return mediaOfflineStatusMap;
  }
  
  public boolean isChapterMediaAvailableOffline(int chapterId, long bookId, int bookEditionId){
    // False when no row matches. Only FullyDownloaded counts as available.
    Boolean chapterMediaAvailableOffline = false;
    Cursor cursor = this.userDatabase.query("offlinemedia", new String[] { "chapterid", "offlinestatus"},
        "chapterid" + " = ? AND " + "bookid" + " = ? AND "
        + "bookeditionid" + " = ?", new String[] {chapterId + "", bookId + "", bookEditionId + "" }, null, null, null);
    if(cursor.moveToFirst()){
        int offlineMediaStatus = getInt(cursor, "offlinestatus");
        OfflineStatus offlineStatus = OfflineStatus.values()[offlineMediaStatus];
        if(offlineStatus == OfflineStatus.FullyDownloaded){
          chapterMediaAvailableOffline = true;
        }else{
          chapterMediaAvailableOffline = false;
        }
    }
    cursor.close();
    return chapterMediaAvailableOffline;
  }

  /**
   * Pages are files named pdf-<userBookId>-<pageOrder> in the "pages" dir. None present gives
   * NotDownloaded, all present gives FullyDownloaded, and a mix gives PartiallyDownloaded.
   * Example: range 1..4 with 1 and 2 present stops at 3 and returns PartiallyDownloaded. If start
   * is greater than end, no page is checked and the result is NotDownloaded.
   */
  private OfflineStatus areAllChapterPagesDownloaded(int userBookId, int startPageOrder , int endPageOrder){
    File pageDir  = this.application.getDir("pages", Context.MODE_PRIVATE);
    String baseStringForDir = pageDir.getPath() + File.separator + "pdf-" +userBookId + "-";
    OfflineStatus statusVal = OfflineStatus.NotDownloaded;
    boolean pageExists = false;
    boolean hasPage = false;
    boolean missingHasPage = false;
    
    for (int pageNumber = startPageOrder ; pageNumber <= endPageOrder; pageNumber++) {
      StringBuilder pathToFile = new StringBuilder();
      pathToFile.append(baseStringForDir);
      pathToFile.append(pageNumber);
      pageExists = new File(pathToFile.toString()).exists();
      if (pageExists) {
        Log.d("Pearson DataStore", "page exists offline  " + pageNumber);
        hasPage = true;
      } else {
        if (hasPage) {
          statusVal = OfflineStatus.PartiallyDownloaded;
          missingHasPage = true;
          break;
        } else {
          missingHasPage = true;
        }
      }
    }

    // all pages have been verified.
    if (hasPage) {
      if (missingHasPage) {
        statusVal = OfflineStatus.PartiallyDownloaded;
      } else {
        statusVal = OfflineStatus.FullyDownloaded;
      }
    }
    return statusVal; 
  }

  /**
   * Returns every missing page order in the inclusive range, or an empty set when all files exist.
   */
  private HashSet<Integer> getChapterPagesNotDownloaded(int userBookId, int startPageOrder , int endPageOrder){
    File pageDir  = this.application.getDir("pages", Context.MODE_PRIVATE);
    String baseStringForDir = pageDir.getPath() + File.separator + "pdf-" +userBookId + "-";
    boolean pageExists = false;
    HashSet<Integer> chapterPagesNotDownloaded = new HashSet<Integer>();
    for (int pageNumber = startPageOrder ; pageNumber <= endPageOrder; pageNumber++) {
      StringBuilder pathToFile = new StringBuilder();
      pathToFile.append(baseStringForDir);
      pathToFile.append(pageNumber);
      pageExists = new File(pathToFile.toString()).exists();
      if (!pageExists) {
        Log.d("Pearson DataStore", "Page missed to downloaded for offline" + pageNumber);
        chapterPagesNotDownloaded.add(pageNumber);
      }
    }
    return chapterPagesNotDownloaded;
  }

  
  
  
  public boolean downloadPagesForChapter(ActiveBook activeBook, int chapterId, ProgressListener progressListener, int startPageOrder, int endPageOrder) throws PearsonException {
    boolean success = false;
    DataStoreBook dataStoreBook = activeBook.getUserBook().getBook();
    long bookId = dataStoreBook.getBookId();
    int bookEditionId = dataStoreBook.getBookEditionId();
    int courseId = activeBook.getActiveCourse().getCourseId();
    ActiveBook tempActiveBook = this.application.getCurrentBook();
    // activeBook is made current for the download and the previous current book is put back at the
    // end of this method.
    this.application.setCurrentBook(activeBook);
    // With a negative start or end nothing is downloaded and success stays false, but the course
    // refresh and the restore of the current book still run.
    if (startPageOrder > -1 && endPageOrder > -1) {

      // First delete all the pages for the chapter from the pagecache table.

      String[] whereArgs = {Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(courseId), Integer.toString(chapterId)};
      // Cached page rows for this book, edition, course and chapter are cleared before the pages
      // are fetched again.
      this.userDatabase.delete("pagecache", "bookId" + "=? AND " 
          +"bookEditionId" + "=? AND " + "courseid" + "=? AND " 
          +   "chapterId" + "=?", whereArgs);
      
      int userBookId = activeBook.getUserBook().getUserBookId();
      // The chapter is marked PartiallyDownloaded before any page is fetched, so an interrupted
      // download never leaves it looking complete.
      updateOfflineChapterStatus(bookId, bookEditionId, activeBook.getUserBook().getBook().getGlobalBookId(), userBookId, chapterId, startPageOrder, endPageOrder, OfflineStatus.PartiallyDownloaded);
      success = downloadPages(activeBook, startPageOrder, endPageOrder, progressListener);
      OfflineStatus downloadStatus = areAllChapterPagesDownloaded(userBookId, startPageOrder, endPageOrder);
      Log.d("Pearson DataStore", "downloadStatus  " + downloadStatus);
      // The retry runs only when some pages exist and the device is online. Missing pages are
      // fetched one at a time, and the first failed fetch ends the retry.
      if (downloadStatus == OfflineStatus.PartiallyDownloaded && isOffline() == false) {
        // attempt to fetch the missed pages again and update offline status
        HashSet<Integer> chapterPagesNotDownloaded = getChapterPagesNotDownloaded(userBookId, startPageOrder, endPageOrder);
        if(chapterPagesNotDownloaded != null && chapterPagesNotDownloaded.isEmpty() == false){
          Iterator<Integer> iterator = chapterPagesNotDownloaded.iterator();
          while (iterator.hasNext()) {
              int missedPage = iterator.next();
              success = downloadPages(activeBook, missedPage, missedPage, progressListener);
              if(!success){
                // stop retrying after a failed download
                break;
              }
          }
          downloadStatus = areAllChapterPagesDownloaded(userBookId, startPageOrder, endPageOrder);
          Log.d("Pearson DataStore", "Download Status after Re-download attempt:" + downloadStatus);
        }
      }
      // NotDownloaded is never written here, so such a chapter keeps the PartiallyDownloaded
      // status set before the download.
      if (downloadStatus != OfflineStatus.NotDownloaded) {
        // update offlinechapter status
        updateOfflineChapterStatus(bookId, bookEditionId, activeBook.getUserBook().getBook().getGlobalBookId(), userBookId, chapterId, startPageOrder, endPageOrder, downloadStatus);
      }
    }
    PearsonWebService pearsonWebService = this.application.getWebService();
  
    Course updatedCourse = null;
    // The course is refreshed for the book that was current before this call, using its last
    // accessed course id, and not for activeBook.
    if(pearsonWebService != null && tempActiveBook != null && tempActiveBook.getUserBook() != null){
      updatedCourse = pearsonWebService.getCourse(tempActiveBook.getUserBook(), tempActiveBook.getUserBook().getLastAccessedCourseId());
    }
    
    if(updatedCourse != null ){
      Log.d("Pearson DataStore", "changing original activecourse in activebook on chapter download");
      tempActiveBook.getActiveCourse().setCourseId(updatedCourse.getCourseId());
      tempActiveBook.getActiveCourse().setCourseUserId(updatedCourse.getCourseUserId());
      tempActiveBook.getActiveCourse().setScenario(updatedCourse.getScenario());
      tempActiveBook.getActiveCourse().setPlatform(updatedCourse.getPlatform());
    }
    this.application.setCurrentBook(tempActiveBook);
    
    // After retries, success reflects only the last downloadPages call.
    return success;
  }


}
