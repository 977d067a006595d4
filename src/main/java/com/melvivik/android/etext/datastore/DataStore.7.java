package com.melvivik.android.etext.datastore;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Singleton;
import com.melvivik.android.etext.PearsonException;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfProcess.PDFDocument;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Singleton
public class DataStore {
	private SQLiteDatabase userDatabase;
	private PearsonApplication application;

	public void savePageToDB(long bookid, int bookeditionid, int courseid,
							 int absolutepagenumber, Page page)
	{
		String[] args = new String[] {
				Long.toString(bookid),
				Integer.toString(bookeditionid),
				Integer.toString(courseid),
				Integer.toString(absolutepagenumber)
		};

		ContentValues initialValues =
				createContentValuesForPage(page, courseid);

		// The delete and insert replace any earlier row for the same book, edition, course and
		// page. The transaction commits them together with the bookmark update.
		userDatabase.beginTransaction();

		userDatabase.delete("pagecache",
				"bookId=? AND bookEditionId=? AND courseid=? AND absolutePageNumber=?",
				args
		);

		long rowID = userDatabase.insert("pagecache", null, initialValues);

		if (!application.isInstructor()) {
			// Apply the page's bookmark flag to its cached rows of every course.
			args = new String[] {
					Long.toString(bookid),
					Integer.toString(bookeditionid),
					Integer.toString(absolutepagenumber)
			};

			ContentValues values = new ContentValues();
			values.put("isBookmark", page.isBookmark() ? 1 : 0);

			userDatabase.update("pagecache",
					values,
					"bookId=? AND bookEditionId=? AND absolutePageNumber=?",
					args
			);
		}

		userDatabase.setTransactionSuccessful();
		userDatabase.endTransaction();

		// rowID is -1 when the insert failed.
		Log.d("Pearson DataStore", "cached a page with row ID " + rowID);
	}

	/**
	 * Copies until read returns -1. I/O errors are only logged, and neither stream is closed here,
	 * so the caller closes both.
	 */
	protected void saveStream(InputStream pearsonpdf, OutputStream cachedfile) {
		final byte[] buf = new byte[8192];
		int byteRead = 0;
		try {
			while ((byteRead = pearsonpdf.read(buf)) >= 0) {
				cachedfile.write(buf, 0, byteRead);
			}
		} catch (FileNotFoundException e) {
			Log.d("Pearson DataStore", "Couldn't cache PDF to disk: ", e);
		} catch (IOException e) {
			Log.d("Pearson DataStore", "Couldn't cache PDF to disk: ", e);
		}
	}

	public boolean cachePagePdf(int pageNumber, PearsonWebService.StreamRequestResult pdfFetchResult, Page fetchedPage, ActiveBook activeBook) {

		// With no current book, the given activeBook becomes the current one if it has a user
		// book; otherwise nothing is cached.
		if( application.getCurrentBook() == null ) {
			Log.d( "Pearson DataStore", "cachePagePdf error: current book is null" );
			if( activeBook != null && activeBook.getUserBook() != null ) {
				application.setCurrentBook( activeBook );
			} else {
				return false;
			}

		}

		ActiveBook currentBook = application.getCurrentBook();

		if( pdfFetchResult == null && fetchedPage == null ) {
			Log.e( "Pearson DataStore", "cachePagePdf error: pdfFetchResult is null" );
			return false;
		}

		if( pdfFetchResult != null ) {
			// A failed result gets one more fetch when the page is known, and the outcome of that
			// fetch is checked below.
			if( pdfFetchResult.success == false && fetchedPage != null ) {
				Log.d( "Pearson DataStore", "pdfFetchResult.success is failed but fetchedPage is not null so trying again" );
				pdfFetchResult = application.getWebService().fetchPdfForPage( application.getCurrentBook(), fetchedPage );
			}

			Log.d( "Pearson DataStore", "cachePagePdf info: content-length = "+String.valueOf( pdfFetchResult.response.getFirstHeader( "Content-Length" )));
		} else if( fetchedPage != null ) {
			Log.d( "Pearson DataStore", "fetchedPage is not null" );
			// In this branch the file is named after activeBook's user book, while the fetch still
			// uses the application's current book.
			if( activeBook != null ) {
				currentBook = activeBook;
			}
			pdfFetchResult = application.getWebService().fetchPdfForPage( application.getCurrentBook(), fetchedPage );
		}

		if (pdfFetchResult.success == false ) {
			Log.e( "Pearson DataStore", "cachePagePdf error: pdfFetchResult is not successful" );
            return false;
		}

		final InputStream pearsonpdf =
				new BufferedInputStream(pdfFetchResult.contents);
		Log.d("Pearson DataStore", "cachePagePdf PDF stream fetched successfully for page: " + pageNumber);

		final String path =
				getPathForPdf(application.getDir("pages", Context.MODE_PRIVATE), currentBook.getUserBook(), pageNumber);
		OutputStream cachedfile = null;

		try {
            File myFile = new File( path );
			cachedfile = application.getEncryptionOutputStream(new FileOutputStream(myFile));
			Log.d( "Pearson DataStore", " file encrypted" );
			saveStream(pearsonpdf, cachedfile);

            Log.d( "Pearson DataStore", "cachePagePdf success: file size = "+myFile.length() );
			// Returns true once the file is opened, because saveStream only logs errors that
			// happen while copying.
			return true;

		} catch (FileNotFoundException e) {
			Log.e( "Pearson DataStore", "cachePagePdf error: couldn't create the file", e );
            return false;
		} finally {
			// Both streams are closed on every path, including the early returns.
			try {
				if(cachedfile != null) {
					cachedfile.close();
				}
				pearsonpdf.close();
			} catch (IOException e) {
				Log.d("Pearson DataStore", "couldn't close streams in saveStream", e);
			}
		}
	}

	public void deleteCachedPdfPages(int userbookid) {
		final File dir =
				application.getDir("pages", Context.MODE_PRIVATE);
		// The trailing dash keeps user book 12 ("pdf-12-") from matching the files of user book
		// 120. The cover file "pdf-12-cover" matches too and is deleted.
		final String prefix = "pdf-" + userbookid + "-";
		final File[] files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith(prefix);
			}
		});
		for (File file : files) {
			file.delete();
		}
	}

	private String getPathForPdf(
			File dir, UserBook userbook, int absolutepagenumber)
	{
		// For example, user book 12 and page 37 give "<dir>/pdf-12-37". deleteCachedPdfPages
		// relies on the "pdf-<id>-" prefix.
		return dir.getPath() + File.separator + "pdf-" +
				userbook.getUserBookId() + "-" + absolutepagenumber;
	}

	/**
	 * Returns null when no book is current or the file can't be opened, decrypted or parsed,
	 * including when memory runs out.
	 */
	private PDFDocument getPdfForCachedPage(Page page) {

		Log.d("Pearson DataStore", "Loading page " + page.getPrintedPageNumber() + " / " + page.getAbsolutePageNumber() + " from disk...");

		ActiveBook activeBook = application.getCurrentBook();
		if(activeBook == null) {
			return null;
		}

		final String path =
				getPathForPdf(application.getDir("pages", Context.MODE_PRIVATE), activeBook.getUserBook(), page.getAbsolutePageNumber());
		InputStream cachedFile = null;

		PDFDocument doc = null;

		try {
			cachedFile =
					application.getDecryptionInputStream(new FileInputStream(path));

			doc = new PDFDocument( cachedFile, null );
			cachedFile.close();
		} catch (Exception e) {
			Log.d("Pearson DataStore", "Couldn't load cached PDF from disk: " + e);
		} catch( OutOfMemoryError e ) {
		    Log.wtf("Pearson DataStore", "Ran out of memory while trying to load cached PDF from disk: " + e );
        }

		return doc;
	}

	public void downloadCoverArt(ActiveBook activeBook) {
		try {
			final File coverPageFile =
					getCoverPageFile(activeBook);

			// An existing cover file is kept as it is, and nothing is fetched while offline.
			if(coverPageFile.exists()) {
				return;
			}

			if( isOffline() ) {
				return;
			}

			PearsonWebService.StreamRequestResult pdfFetchResult =
					application.getWebService().fetchCoverArt(activeBook);
			if(pdfFetchResult.success) {
				Log.d("Pearson DataStore", "successfully requested cover page, attempting to save");
				final InputStream pearsonpdf =
						new BufferedInputStream(pdfFetchResult.contents);
				FileOutputStream fOut = null;
				OutputStream cachedfile = null;
				try {
					fOut = new FileOutputStream(coverPageFile);
					cachedfile = application.getEncryptionOutputStream(fOut);
					saveStream(pearsonpdf, cachedfile);
				} catch (FileNotFoundException e) {
					Log.e("Pearson DataStore", "File not found for cover page", e);
				} finally {
					try {
						// fOut is closed directly only when the encryption stream was never
						// created around it.
						if(cachedfile != null) {
							cachedfile.close();
						} else if (fOut != null) {
							fOut.close();
						}
						pearsonpdf.close();
					} catch (IOException e) {
						Log.e("Pearson DataStore", "couldn't close streams after cover art fetch", e);
					}
				}
			} else {
				Log.d("Pearson DataStore", "request for cover page failed");
			}
		} catch (Throwable undeclared) {
			// Passes on checked exceptions that this method doesn't declare.
			throw rethrow$(undeclared);
		}
	}

	public PDFDocument getCoverPage(ActiveBook activeBook) {
		final File coverPageFile = getCoverPageFile(activeBook);

		if (coverPageFile.exists())
		{
			try {
				InputStream cachedFile =
						application.getDecryptionInputStream(new FileInputStream(coverPageFile));

				PDFDocument doc = new PDFDocument(cachedFile, null);

				return doc;
			} catch (PDFException e) {
				Log.d("Pearson DataStore", "Couldn't load cached cover page PDF from disk: ", e);
				// Deleting an unreadable cover lets downloadCoverArt fetch it again, since it
				// skips any file that exists.
				coverPageFile.delete();
			} catch (FileNotFoundException e) {
                Log.d("Pearson DataStore", "Cover page PDF doesn't exist", e);
            } catch( OutOfMemoryError e ) {
                Log.wtf("Pearson DataStore", "Ran out of memory while trying to load the cached cover page PDF from disk: ", e );
            }
		} else {
            Log.d( "Pearson DataStore", "Cover page PDF doesn't exist");
        }

		return null;
	}

	/**
	 * Uses the same "pdf-<id>-" prefix as the page files, so deleteCachedPdfPages also removes the
	 * cover.
	 */
	protected File getCoverPageFile(ActiveBook course) {
		final String path =
				application.getDir("pages", Context.MODE_PRIVATE).getPath() +
						File.separator + "pdf-" + course.getUserBook().getUserBookId() + "-cover";

		return new File(path);
	}

	/**
	 * The offlinestatus column stores these by ordinal, so reordering or inserting constants
	 * changes the meaning of rows already saved.
	 */
	public enum OfflineStatus {
		NotDownloaded,
		PartiallyDownloaded,
		FullyDownloaded;
	};

	public boolean isBookAvailableOffline(long bookid, int bookeditionid) {
		String[] columns = new String[] { "chapterid",
				"startpageorder",
				"endpageorder",
				"offlinestatus"
		};
		// Any edition of the book counts, and one fully downloaded chapter is enough to return
		// true.
		String selection = "bookid = ? AND offlinestatus=" + OfflineStatus.FullyDownloaded.ordinal();
		String[] selectionArgs = new String[] { bookid + "" };

		Cursor cursor =
				userDatabase.query("offlinechapter", columns, selection, selectionArgs, null, null, null);

		boolean result = cursor.moveToFirst();
		cursor.close();
		return result;
	}


	public boolean isPageAvailableOffline(String printedpagenumber) {
		// Needs a current book with an active course, and the page is looked up under that course.
		DataStoreBook book = application.getCurrentBook().getUserBook().getBook();
		return isPageAvailableOffline(book.getBookId(), book.getBookEditionId(), application.getCurrentBook().getActiveCourse().getCourseId(), printedpagenumber);
	}

	public boolean isPageAvailableOffline(long bookid, int bookeditionid, int absolutepagenumber)
    {
        String[] columns = new String[] { "chapterid",
                "startpageorder",
                "endpageorder",
                "offlinestatus"
        };
        String selection = "bookid = ? AND bookeditionid = ? AND offlinestatus=" + OfflineStatus.FullyDownloaded.ordinal();
        String[] selectionArgs = new String[] { bookid + "", bookeditionid + "" };

        Cursor cursor =
                userDatabase.query("offlinechapter", columns, selection, selectionArgs, null, null, null);

        boolean pageIsAvailable = false;

        if( cursor.moveToFirst() ) {
            do {

                int startPageOrder = getInt( cursor, "startpageorder" );
                int endPageOrder = getInt( cursor, "endpageorder" );

                // Both chapter bounds are inclusive.
                if( absolutepagenumber >= startPageOrder
                    && absolutepagenumber <= endPageOrder )
                {
                    pageIsAvailable = true;
                    break;
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        return pageIsAvailable;
    }
    
	/**
	 * Maps the printed page number to an absolute one through the pagecache rows of the given
	 * course. Returns false if that page was never cached there, and only the first matching row
	 * is used.
	 */
	public boolean isPageAvailableOffline(long bookid, int bookeditionid, int courseid, String printedpagenumber) {
		// first find the page's absolute order in the book

		String[] columns = { "absolutePageNumber" };

		String[] selectionArgs =
				new String[] {
						Long.toString(bookid),
						Integer.toString(bookeditionid),
						Integer.toString(courseid),
						printedpagenumber };

		Cursor pageCursor = userDatabase.query("pagecache",
				columns,
				"bookId = ? AND bookEditionId = ? AND courseid=? AND printedPageNumber=?",
				selectionArgs,
				null,
				null,
				null);

		boolean pageIsAvailable = false;

		if(pageCursor.moveToFirst()) {
            final int absolutePageOrder =
                    getInt(pageCursor, "absolutePageNumber");
            
            pageIsAvailable = isPageAvailableOffline(bookid, bookeditionid, absolutePageOrder);
        }

		pageCursor.close();

		return pageIsAvailable;
	}

	public int getFirstPageAvailableOffline(long bookid, int bookeditionid) {
		String[] columns = new String[] { "chapterid",
				"startpageorder",
				"endpageorder",
				"offlinestatus"
		};
		String selection = "bookid = ? AND bookeditionid = ? AND offlinestatus=" + OfflineStatus.FullyDownloaded.ordinal();
		String[] selectionArgs = new String[] { bookid + "", bookeditionid + "" };

		Cursor cursor =
				userDatabase.query("offlinechapter", columns, selection, selectionArgs, null, null, "startpageorder");

		int result = -1;

		if(cursor.moveToFirst()) {
			result = getInt(cursor, "startpageorder");
		}

		cursor.close();

		return result;
	}

	public int getNextPageAvailableOffline(long bookid, int bookeditionid, int absolutePageNumber, int delta, boolean dualPages, boolean is_backward_rtl )
    {
        String[] columns = new String[] { "chapterid",
                "startpageorder",
                "endpageorder",
                "offlinestatus"
        };
        String selection = "bookid = ? AND bookeditionid = ? AND offlinestatus=" + OfflineStatus.FullyDownloaded.ordinal();
        String[] selectionArgs = new String[] { bookid + "", bookeditionid + "" };

        // Rows come sorted by startpageorder, and the scan below relies on meeting chapters in
        // page order.
        Cursor cursor =
                userDatabase.query("offlinechapter", columns, selection, selectionArgs, null, null, "startpageorder");

        // Figure out where the next page to compare is relative to the current page
        int nextPageToCompare;
        // With dual pages the step is taken from the odd page of the pair (the even one when
        // is_backward_rtl), so the other page is moved back one first. For example, page 4 with
        // delta 2 and not rtl gives 4 - 1 + 2 = 5, while single pages give 6.
        if ( !dualPages || ( is_backward_rtl && absolutePageNumber % 2 == 0 ) || ( !is_backward_rtl && absolutePageNumber % 2 != 0 ) ){
            nextPageToCompare = absolutePageNumber + delta;
        } else {
            nextPageToCompare = absolutePageNumber - 1 + delta;
        }
        
        // Now check to see what page to return.
        // -1 when no downloaded page is found.
        int result = -1;
        if(cursor.moveToFirst()) {
            // Set once the current page is found inside a downloaded chapter.
            boolean inGap = false;
            // End page of the previous chapter row, -1 for the first row.
            int previousEndPageOrder = -1;

            do {
                // Scan the downloaded chapters in page order.

                int startPageOrder = getInt(cursor, "startpageorder");
                int endPageOrder = getInt(cursor, "endpageorder");

                // Look for the chapter that holds the current page.
                if(!inGap) {
                    // Once a row holds the current page, inGap stays true for every later row, so
                    // the checks below also see the chapters after it.
                    if(absolutePageNumber >= startPageOrder
                            && absolutePageNumber <= endPageOrder) {
                        inGap = true;
                    } else {
                        inGap = false;
                    }
                }

                if(inGap) {
                    if(nextPageToCompare >= startPageOrder
                            && nextPageToCompare <= endPageOrder)
                    {
                        // The next page is in this downloaded chapter.
                        result = nextPageToCompare;
                        break;
                    }
                }

                if(delta > 0) {
                    // Going forward, a nextPageToCompare that lands in the gap before a later
                    // chapter jumps to that chapter's start. For example, rows 1-10 and 20-30 with
                    // page 10 and delta 1 give 20.
                    if(inGap && nextPageToCompare <= startPageOrder) {
                        // The next page falls before this chapter, so skip ahead to its start.
                        result = startPageOrder;
                        break;
                    }
                } else if(delta < 0) {
                    // Going back, the first row with inGap set ends the scan even when
                    // nextPageToCompare isn't in it. The result is the end of the row before, or
                    // this row's start for the first row. For example, rows 1-10 and 20-30 with
                    // page 20 and delta -1 give 10.
                    if(inGap) {
                        if(previousEndPageOrder != -1) {
                            result = previousEndPageOrder;
                        } else {
                            result = startPageOrder;
                        }
                        break;
                    }
                }

                previousEndPageOrder = endPageOrder;
            } while (cursor.moveToNext());
        }

        cursor.close();

        return result;

    }

	public interface RunningTaskChecker {
		public boolean IsTaskCancelled();
	}
	
	public boolean downloadMediaForChapter(
			ActiveBook course, int chapterid, ProgressListener listener, RunningTaskChecker taskChecker)
	throws PearsonException
	{
		return downloadMedia(course, chapterid, listener, taskChecker, 1.0f, 0.0f);
	}

	public boolean downloadChapter(ActiveBook course, int chapterid, ProgressListener listener, boolean downloadSVG)
			throws PearsonException
	{
		return downloadChapter(course, chapterid, listener, 1.0f, 0.0f, true, downloadSVG);
	}

	public interface ProgressListener {
		public boolean onProgress(int progress);
	}

}
