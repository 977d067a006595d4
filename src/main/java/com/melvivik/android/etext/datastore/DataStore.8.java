package com.melvivik.android.etext.datastore;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.google.inject.Singleton;
import com.melvivik.android.etext.PearsonException;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Chapter;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;

@Singleton
public class DataStore
{
	private PearsonApplication application;
	private SQLiteDatabase authorDatabase;

	public interface RunningTaskChecker
	{
		boolean IsTaskCancelled();
	}

	public interface ProgressListener
	{
		boolean onProgress(int progress); // Can return false if task needs to be stopped
	}

	public enum OfflineStatus
	{
		NotDownloaded,
		PartiallyDownloaded,
		FullyDownloaded
	}

	public boolean downloadChapter(ActiveBook book, int chapterId, ProgressListener listener, float progressScale, float progressBase, boolean isRedownload, boolean background) throws PearsonException
	{
		if (isOffline())
			return false;

		PearsonWebService webService = application.getWebService();

		Log.d("Pearson DataStore", "getBookInfo called from downloadChapter");
		UserBook.UserBookList userBookList = webService.getBookInfo(book.getUserBook());
		if (userBookList != null && userBookList.getUserBooks() != null && userBookList.getUserBooks().size() > 0)
		{
			UserBook serverUserBook = userBookList.getUserBooks().get(0);

			if (!serverUserBook.isDownloadable())
				return false;

			// Add LocalSessionId
			webService.getCurrentSession().addLocalSessionId(book.getUserBook().getBook().getBookId(), serverUserBook.getLocalSessionId());
		}
		else if (isOffline())
			 throw new PearsonException("Connectivity lost while chapter download");

		int userBookId = book.getUserBook().getUserBookId();
		long bookId = book.getUserBook().getBook().getBookId();
		int bookEditionId = book.getUserBook().getBook().getBookEditionId();

		boolean hasChaptersInDb = false;
		Map<Integer, DataStore.OfflineStatus> chapterDownloadState = getChaptersAvailableOffline(bookId, bookEditionId, userBookId);
		if (chapterDownloadState != null && !chapterDownloadState.isEmpty())
			hasChaptersInDb = true;

		// Download BookSetting
		if (book.getSettings() == null)
			downloadBookSettings(book);

		int courseId = -1;
		// Download Course
		Course course = loadCourse(bookId, bookEditionId);
		if (course != null)
		{
			courseId = course.getCourseId();

			// UserBook might not have a course assigned.
			book.getActiveCourse().setCourseId(course.getCourseId());
			book.getActiveCourse().setCourseUserId(course.getCourseUserId());

			Course serverCourse = webService.getCourse(book.getUserBook(), courseId);
			if (serverCourse != null)
			{
				book.getActiveCourse().setScenario(serverCourse.getScenario());
				book.getActiveCourse().setPlatform(serverCourse.getPlatform());
			}
		}
		else
		{
			// No course stored for this book: save a self-study course with id -1
			course = new Course();
			course.setCourseId(-1);
			course.setCourseIdDisplayString("-1");
			course.setCourseName("Self-study");
			course.setSectionName("");
			course.setInstructorFirstName("");
			course.setInstructorLastName("");
			course.setCourseUserId(0);
			saveCourse(course, bookId, bookEditionId);

			courseId = -1;
		}

		String[] chapterCols = {"_id", "name", "startpageorder", "endpageorder"};
		Cursor chapterCursor = authorDatabase.query("chapter", chapterCols, "bookid = ? AND bookeditionid = ? AND _id = ?", new String[]{Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(chapterId)}, null, null, null);
		int startChapterOrder = -1;
		int endChapterOrder = -1;
		if (chapterCursor.moveToFirst())
		{
			startChapterOrder = chapterCursor.getInt(chapterCursor.getColumnIndex("startpageorder"));
			endChapterOrder = chapterCursor.getInt(chapterCursor.getColumnIndex("endpageorder"));
		}
		chapterCursor.close();

		// init the current state of the chapter
		updateOfflineChapterStatus(bookId, bookEditionId, book.getUserBook().getBook().getGlobalBookId(), userBookId, chapterId, startChapterOrder, endChapterOrder, DataStore.OfflineStatus.PartiallyDownloaded);

		if (listener != null && !listener.onProgress((int) (progressBase + 25 * progressScale)))
			return false;

		// Save the Chapter Download to be done in background while we fetch the data
		Log.d("Pearson DataStore", "Starting the background process for chapter download");
		ChapterDownloadBackgroundTasks chapterDownloadBackgroundTasks = new ChapterDownloadBackgroundTasks(book, background, hasChaptersInDb, courseId, chapterId);
		chapterDownloadBackgroundTasks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		Log.d("Pearson DataStore", "continuing the task");

		if (!book.hasChapters())
			book.setChapters(getChapterList(book.getUserBook()));

		// Delete Notes and Highlights for the chapter
		Chapter chapter = book.getChapter(chapterId);
		if (chapter != null)
		{
			int chapterStartPageOrder = chapter.getStartPageId();
			int chapterEndPageOrder = chapter.getEndPageId();

			deleteNotesForPageRange(bookId, bookEditionId, courseId, chapterStartPageOrder, chapterEndPageOrder);
			deleteHighlightsForPageRange(bookId, bookEditionId, courseId, chapterStartPageOrder, chapterEndPageOrder);
		}

		// Download Notes
		Note.NoteList noteList = webService.searchNotesByChapterId(book.getUserBook(), chapterId, courseId);
		if (noteList != null)
			saveNotes(noteList, bookId, bookEditionId, courseId);
		else if (isOffline())
			throw new PearsonException("Connectivity lost while chapter download");

		if (listener != null && !listener.onProgress((int) (progressBase + 30 * progressScale)))
			return false;

		// Download Highlights
		Highlight.HighlightList hlList = webService.getHighlightsByChapterId(book.getUserBook(), chapterId, courseId);
		if (hlList != null)
			saveHighlights(hlList.highlights, bookId, bookEditionId, courseId);
		else if (isOffline())
			throw new PearsonException("Connectivity lost while chapter download");

		if (listener != null && !listener.onProgress((int) (progressBase + 33 * progressScale)))
			return false;

		Note.NoteList noteReportList = webService.fetchNotesReport(book);
		if (noteReportList != null)
			saveNotesReport(noteReportList, bookId, bookEditionId, courseId);
		else if (isOffline())
			throw new PearsonException("Connectivity lost while chapter download");

		if (listener != null && !listener.onProgress((int) (progressBase + 40 * progressScale)))
			return false;

		return (!isRedownload) ? true : downloadPagesForChapter(book, chapterId, listener, startChapterOrder, endChapterOrder);
	}

	public boolean downloadMedia(ActiveBook book, int chapterId, ProgressListener listener, RunningTaskChecker checker, float progressScale, float progressBase)
	{
		PearsonWebService webService = application.getWebService();

		int userBookId = book.getUserBook().getUserBookId();
		long bookId = book.getUserBook().getBook().getBookId();
		int bookEditionId = book.getUserBook().getBook().getBookEditionId();

		// Download Course
		Course course = loadCourse(bookId, bookEditionId);
		if (course != null)
		{
			int courseId = course.getCourseId();

			// UserBook might not have a course assigned.
			book.getActiveCourse().setCourseId(course.getCourseId());
			book.getActiveCourse().setCourseUserId(course.getCourseUserId());

			Course serverCourse = webService.getCourse(book.getUserBook(), courseId);
			if (serverCourse != null)
			{
				book.getActiveCourse().setScenario(serverCourse.getScenario());
				book.getActiveCourse().setPlatform(serverCourse.getPlatform());
			}
		}

		String[] chapterCols = {"_id", "name", "startpageorder", "endpageorder", "mediasize"};
		Cursor chapterCursor = authorDatabase.query("chapter", chapterCols, "bookid = ? AND bookeditionid = ? AND _id = ?", new String[]{Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(chapterId)}, null, null, null);
		int startChapterOrder = -1;
		int endChapterOrder = -1;
		String mediaSize = "0";
		if (chapterCursor.moveToFirst())
		{
			startChapterOrder = chapterCursor.getInt(chapterCursor.getColumnIndex("startpageorder"));
			endChapterOrder = chapterCursor.getInt(chapterCursor.getColumnIndex("endpageorder"));
			mediaSize = chapterCursor.getString(chapterCursor.getColumnIndex("mediasize"));
		}
		chapterCursor.close();

		// Download Content Regions
		StringBuffer pageOrdersString = new StringBuffer("" + startChapterOrder);
		for (int i = 1; i <= (endChapterOrder - startChapterOrder); i++)
		{
			pageOrdersString.append(",");
			pageOrdersString.append(startChapterOrder + i);
		}

		DataStoreBook dataStoreBook = book.getUserBook().getBook();
		DataStoreBook oldBook = null;
		if(!dataStoreBook.launchTimeFieldsAvailable())
		{
			oldBook = webService.fetchLaunchBook(book.getUserBook());
		}
		if (oldBook != null)
		{
			// Update LaunchTime Fields
			dataStoreBook.setImagePath(oldBook.getImagePath());
			dataStoreBook.setFlvPath(oldBook.getFlvPath());
			dataStoreBook.setMp3Path(oldBook.getMp3Path());
			dataStoreBook.setSwfAssetPath(oldBook.getSwfAssetPath());
			dataStoreBook.setChromelessUrlPath(oldBook.getChromelessUrlPath());
			dataStoreBook.setH264Path(oldBook.getH264Path());
			dataStoreBook.setAudioTextPath(oldBook.getAudioTextPath());
			dataStoreBook.setUrlPath(oldBook.getUrlPath());
			dataStoreBook.setVirtualLearningAssetPath(oldBook.getVirtualLearningAssetPath());

			dataStoreBook.setLaunchTimeFieldsAvailable(true);
			saveLaunchtimeBookFields(book.getUserBook());
		}

		List<Region> regions = webService.fetchLinksForChapter(book, pageOrdersString.toString());
		if (regions != null && regions.size() > 0)
		{
			updateLinks(regions);
		}

		if (listener != null && !listener.onProgress((int) (progressBase + 10 * progressScale)))
			return false;

		// Restore the active course of the current book from its last accessed course
		if (this.application != null)
		{
			ActiveBook book1 = this.application.getCurrentBook();
			Course course1 = null;
			if (webService != null && book1 != null && book1.getUserBook() != null)
				course1 = webService.getCourse(book1.getUserBook(), book1.getUserBook().getLastAccessedCourseId());
			if (course1 != null)
			{
				Log.d("Pearson DataStore", "changing original activecourse in activebook on media download");
				book1.getActiveCourse().setCourseId(course1.getCourseId());
				book1.getActiveCourse().setCourseUserId(course1.getCourseUserId());
				book1.getActiveCourse().setScenario(course1.getScenario());
				book1.getActiveCourse().setPlatform(course1.getPlatform());
			}

			this.application.setCurrentBook(book1);
		}

		if (regions == null)
			return true;
		else
			return downloadMediaAssets(regions, userBookId, chapterId, startChapterOrder, endChapterOrder, mediaSize, book, listener, checker);
	}

	private boolean downloadMediaAssets(List<Region> regions, int userBookId, int chapterId, int startChapterOrder, int endChapterOrder, String mediaSize, ActiveBook book, ProgressListener listener, RunningTaskChecker checker)
	{
		boolean result = true;
		boolean downloadOk = false;
		PearsonWebService webService = application.getWebService();

		double totalBytesDownloading = 0;
		double totalBytesRead = 0;

		try
		{
			totalBytesDownloading = Double.valueOf(mediaSize) * 1024 * 1024;
		}
		catch (Exception ex)
		{
		}

		for (Region region : regions)
		{
			String contentType = "";
			InputStream mediaDownloadInStream = null;
			String fullyQualifiedLinkUrl = region.getFullyQualifiedLinkUrl(book.getUserBook().getBook());

			if (region.getLinkTypeId() == 15 ||
					region.getLinkTypeId() == 12 ||
					region.getLinkTypeId() == 1 ||
					region.getLinkTypeId() == 4 ||
					region.getLinkTypeId() == 7 ||
					region.getLinkTypeId() == 9 ||
					(region.getLinkTypeId() == 13 && !fullyQualifiedLinkUrl.contains(".mov")))
			{
				if (region.getDownloadable() == null || !region.getDownloadable().equals("Y"))
					continue;

				HttpHead httpHead = new HttpHead(fullyQualifiedLinkUrl);
				PearsonWebService.WebQueryResult wqResult = webService.isolatedWebQuery(httpHead);
				if (wqResult.response != null)
				{
					int statusCode = wqResult.response.getStatusLine().getStatusCode();
					Boolean isRedirect = (statusCode >= 300 && statusCode <= 305);
					if (isRedirect)
					{
						httpHead = new HttpHead(fullyQualifiedLinkUrl);
						wqResult = webService.webQuery(httpHead);
						if (wqResult.response != null)
						{
							Header contentTypeHeader = wqResult.response.getFirstHeader("Content-Type");
							if (contentTypeHeader != null)
								contentType = contentTypeHeader.getValue();
						}
					}
					else
					{
						Header contentTypeHeader = wqResult.response.getFirstHeader("Content-Type");
						if (contentTypeHeader != null)
							contentType = contentTypeHeader.getValue();
					}
				}

				// HTML content is fetched as a zip package and unzipped
				if (contentType != null && !contentType.isEmpty() &&
						contentType.startsWith("text/html"))
				{
					File root = application.getDir("offlinemedia", 0);

					String linkFileExtension;
					String downloadUrl = region.getDownloadUrl();
					if (downloadUrl == null || downloadUrl.isEmpty())
						linkFileExtension = "zip";
					else
						linkFileExtension = downloadUrl.substring(downloadUrl.lastIndexOf(".") + 1);

					String regionFileName = region.getRegionId() + "." + linkFileExtension;
					String outFileName = root.getPath() + File.separator + userBookId + File.separator + chapterId + File.separator + regionFileName;
					String unzipPath = root.getPath() + File.separator + userBookId + File.separator + chapterId + File.separator + region.getRegionId();
					File outFile = new File(outFileName);

					try
					{
						if (downloadUrl == null || downloadUrl.isEmpty())
						{
							if (application.isProduction())
								downloadUrl = "https://viewer.books.example/ebook/downloadhtml?htmlURL=" + fullyQualifiedLinkUrl + "&folderName=" + region.getRegionId();
							else
								downloadUrl = "https://viewer.books.example/ebook/downloadhtml?htmlURL=" + fullyQualifiedLinkUrl + "&folderName=" + region.getRegionId();
						}
						HttpGet httpGet = new HttpGet(downloadUrl);
						wqResult = webService.webQuery(httpGet);
						mediaDownloadInStream = wqResult.contents;
					}
					catch (Exception ex) {}
					if (mediaDownloadInStream == null)
					{
						if (listener != null && !listener.onProgress((int) (10 + (double)totalBytesRead/(double)totalBytesDownloading * 90))) return false;
						if (isOffline()) return false;
						continue;
					}

					InputStream in = new BufferedInputStream(mediaDownloadInStream);
					while (true)
					{
						try
						{
							if (outFile.getParentFile().exists() == false)
								createDir (outFile.getParentFile());

							File tmpFile = File.createTempFile("bnr", null, root);

							Log.d("Pearson DataStore", "MediaDownloadTask: Saving file: " + outFileName);
							FileOutputStream fos = new FileOutputStream(tmpFile);
							byte buf[] = new byte[8192];
							while (true)
							{
								int count = in.read(buf);
								if (count == -1)
									break;

								if (checker.IsTaskCancelled())
								{
									Log.d("Pearson DataStore", "Task Cancelled");
									return false;
								}

								fos.write(buf, 0, count);
								totalBytesRead = totalBytesRead + count;
								if (listener != null && !listener.onProgress((int) (10 + (double)totalBytesRead/(double)totalBytesDownloading * 90))) return false;
							}
							fos.close();
							Log.d("Pearson DataStore", "Media file downloaded successfully. size: " + tmpFile.length());
							tmpFile.renameTo(outFile);
							downloadOk = true;
							break;
						}
						catch (java.io.IOException e) { Log.e("Pearson DataStore", "MediaDownloadTask: Error downloading a file from url: " + fullyQualifiedLinkUrl, e); downloadOk = false; break; }
						catch (Exception e) { Log.e("Pearson DataStore", "Error in MediaDownloadTask", e); downloadOk = false; break; }
					}

					try { if (in != null) in.close(); }
					catch (java.io.IOException e2) { Log.e("Pearson DataStore", "MediaDownloadTask: Error closing the stream", e2); }
					catch (Exception e3) { Log.e("Pearson DataStore", "Error in closing the stream", e3); }

					if (downloadOk == true)
					{
						unzip(outFileName, unzipPath, fullyQualifiedLinkUrl);
					}
				}
				else
				{
					File root = application.getDir("offlinemedia", 0);

					String linkFileExtension = fullyQualifiedLinkUrl.substring(fullyQualifiedLinkUrl.lastIndexOf(".") + 1);
					String regionFileName = region.getRegionId() + "." + linkFileExtension;
					String outFileName = root.getPath() + File.separator + userBookId + File.separator + chapterId + File.separator + regionFileName;
					File outFile = new File(outFileName);

					try
					{
						HttpGet httpGet = new HttpGet(fullyQualifiedLinkUrl);
						wqResult = webService.webQuery(httpGet);
						mediaDownloadInStream = wqResult.contents;
					}
					catch (Exception ex) {}
					if (mediaDownloadInStream == null)
					{
						if (listener != null && !listener.onProgress((int) (10 + (double)totalBytesRead/(double)totalBytesDownloading * 90))) return false;
						if (isOffline()) return false;
						continue;
					}

					InputStream in = new BufferedInputStream(mediaDownloadInStream);
					while (true)
					{
						try
						{
							if (outFile.getParentFile().exists() == false)
								createDir (outFile.getParentFile());

							File tmpFile = File.createTempFile("bnr", null, root);

							Log.d("Pearson DataStore", "MediaDownloadTask: Saving file: " + outFileName);
							FileOutputStream fos = new FileOutputStream(tmpFile);
							byte buf[] = new byte[8192];
							while (true)
							{
								int count = in.read(buf);
								if (count == -1)
									break;

								if (checker.IsTaskCancelled())
								{
									Log.d("Pearson DataStore", "Task Cancelled");
									return false;
								}

								fos.write(buf, 0, count);
								totalBytesRead = totalBytesRead + count;
								if (listener != null && !listener.onProgress((int) (10 + (double)totalBytesRead/(double)totalBytesDownloading * 90))) return false;
							}

							fos.close();
							Log.d("Pearson DataStore", "Media file downloaded successfully. size: " + tmpFile.length());

							tmpFile.renameTo(outFile);
							break;
						}
						catch (java.io.IOException e) { Log.e("Pearson DataStore", "MediaDownloadTask: Error downloading a file from url: " + fullyQualifiedLinkUrl, e); downloadOk = false; break; }
						catch (Exception e) { Log.e("Pearson DataStore", "Error in MediaDownloadTask", e); downloadOk = false; break; }
					}

					try { if (in != null) in.close(); }
					catch (java.io.IOException e2) { Log.e("Pearson DataStore", "MediaDownloadTask: Error closing the stream", e2); }
					catch (Exception e3) { Log.e("Pearson DataStore", "Error in closing the stream", e3); }
				}
			}
		}

		// all the media files are downloaded for this chapter
		updateOfflineMediaStatus(book.getUserBook().getBook().getBookId(), book.getUserBook().getBook().getBookEditionId(), book.getUserBook().getBook().getGlobalBookId(), userBookId, chapterId, startChapterOrder, endChapterOrder, DataStore.OfflineStatus.FullyDownloaded);

		return result;
	}

}
