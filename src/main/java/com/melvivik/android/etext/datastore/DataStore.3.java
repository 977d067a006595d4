package com.melvivik.android.etext.datastore;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Singleton;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.controller.notesmanager.NotesManagerSearchResult;
import com.melvivik.android.etext.database.asynctasks.SearchNotes;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.BookIconList;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Note.NoteList;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebClient;
import com.melvivik.android.etext.webservice.PearsonWebService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Singleton
public class DataStore {

    private SQLiteDatabase userDatabase;

    private PearsonApplication application;



    /**
     * Local note-row transitions. The Mark* steps set pendingstate (1 create, 3 update, 4 delete,
     * 0 in sync), which the sync passes later read back.
     */
    protected enum DBOperation {
        MarkForDeletion, Delete, MarkForCreation, MarkCreateCompleted, MarkForUpdate, MarkUpdateCompleted
    }

    /**
     * Instructors also match on courseid, so only that course's cached page changes. Students
     * match on book, edition and page alone, so the flag changes on that page for every course.
     */
    private void setPageBookmark(boolean isBookmark, long bookId, int bookEditionId, int absolutePageNumber, int courseId) {
        ContentValues cv = new ContentValues();
        cv.put("isBookmark", isBookmark ? 1 : 0);

		if (application.isInstructor()) {
			userDatabase.update("pagecache", cv, "bookId=? AND bookEditionId=? AND absolutePageNumber=? AND courseid=?",
					new String[]{ Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(absolutePageNumber), Integer.toString(courseId)});
		} else {
			userDatabase.update("pagecache", cv, "bookId=? AND bookEditionId=? AND absolutePageNumber=?",
					new String[]{ Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(absolutePageNumber)});
		}
    }

    /**
     * pageOrder serves both as the bookmark key and as the cached page's absolutePageNumber. The
     * page flag is cleared even when no bookmark row was deleted.
     */
    protected void removeBookmark(int pageOrder, long bookId, int bookEditionId, int courseId) {
        Log.d("Pearson DataStore", "removing bookmark from database");

        int affectedRows = userDatabase.delete("bookmark", "bookid=? AND bookeditionid=? AND courseid=? AND pageorder=?", new String[]{ Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(courseId), Integer.toString(pageOrder)});

        if (affectedRows > 0) {
            Log.d("Pearson DataStore", "Bookmark removed from database");
        } else {
            Log.e("Pearson DataStore", String.format("Error: Bookmark was not removed from database; bookId=%d, bookEditionId=%d, pageOrder=%d", bookId, bookEditionId, pageOrder));
        }

        setPageBookmark(false, bookId, bookEditionId, pageOrder, courseId);
    }

    /**
     * Unlike removeBookmark, this has no courseid filter, so every course's bookmark row for the
     * page gets the new state.
     */
    protected void setBookmarkPendingState(int pageOrder, long bookId, int bookEditionId, int pendingState) {
        Log.d("Pearson DataStore", "setting pending state for bookmark");

        String[] whereArgs = new String[] { Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(pageOrder) };

        ContentValues cv = new ContentValues();
        cv.put("pendingstate", pendingState);
        int affectedRows = userDatabase.update("bookmark", cv, "bookid=? AND bookeditionid=? AND pageorder=?", whereArgs);

        if (affectedRows > 0) {
            Log.d("Pearson DataStore", "set pending state on bookmark successfully");
        } else {
            Log.d("Pearson DataStore", "could not set pending state on bookmark");
        }
    }

    /**
     * Pushes every bookmark row whose pendingstate is not 0. State 1 is sent as "set bookmark" and
     * any other nonzero state as "remove bookmark". A failed call leaves the row as it is, so the
     * next sync retries it.
     */
    protected void syncBookmarks(UserBook userBook) {
        if (isOffline()) return;

        long bookId = userBook.getBook().getBookId();
        int bookEditionId = userBook.getBook().getBookEditionId();

        // Loaded once here and reused for every row. Each row overwrites its active course's
        // courseUserId before the call.
        ActiveBook ab = getActiveBookByBookId(bookId);

        String[] whereArgs = new String[] { Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(0) };
        String[] displayColumns = new String[] { "pageorder", "pendingstate", "courseid" };
        Cursor c = userDatabase.query("bookmark", displayColumns, "bookid=? AND bookeditionid=? AND pendingstate!=?", whereArgs, null, null, null);

        if (c.moveToFirst()) {
            do {
                boolean hasPendingState = false;
                if (getInt(c, "pendingstate") == 1) {
                    hasPendingState = true;
                }
                int pageOrder = getInt(c, "pageorder");
                int courseId = getInt(c, "courseid");

                Page page = cachedPageForAbsolutePageNumber(pageOrder, bookId, bookEditionId, courseId);

				Course course = loadCourse(bookId, bookEditionId);
				ab.getActiveCourse().setCourseUserId(course.getCourseUserId());
                boolean success = application.getWebService().setBookmark(hasPendingState, ab, page);

                // After a successful set, the row stays and becomes in sync (0). After a
                // successful removal, the row is deleted and the page flag cleared.
                if (success && hasPendingState) {
                    setBookmarkPendingState(pageOrder, bookId, bookEditionId, 0);
                } else if (success) {
                    removeBookmark(pageOrder, bookId, bookEditionId, courseId);
                }
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Downloads the thumbnail image from the webservice for the given image view
     * @param imageName name of thumbnail image
     * @param imageView image view that will house the thumbnail
     * @param imageReceiver Interface to notify callback when the image is downloaded.
     */
    public void getImageThumbnailForImageView(String imageName, Object imageView, SimpleImageDownloader.ImageReceiver imageReceiver) {
        // The URL joins three parts with "/": an assets URL of "A", a thumbnail folder of "T" and
        // an image name of "x.png" give "A/T/x.png".
        String url = application.getCurrentBook().getUserBook().getEbookAssetsUrl() + "/" + ((PearsonWebClient) application.getWebService()).getConfiguration().getThumbnailFolderName() + "/" + imageName;
        SimpleImageDownloader downloader = SimpleImageDownloader.getInstance();
        downloader.downloadImage(new SimpleImageDownloader.ImageRequest(url, true, imageView, imageReceiver));
    }

    /**
     * When online, the server copy replaces every local note row for this page and course,
     * including rows still pending sync. The result is always read back from the database, so
     * online and offline calls return the same shape.
     */
    public NoteList getNotes(ActiveBook book, int pageOrder) {
        long bookId = book.getUserBook().getBook().getBookId();
        int bookEditionId = book.getUserBook().getBook().getBookEditionId();
        Course ac = book.getActiveCourse();
        // -1 stands for "no active course" and only matches rows stored with that same courseid.
        int courseId = ac != null ? ac.getCourseId() : -1;

        if (!isOffline()) {
            NoteList newNotes = application.getWebService().fetchNotes(book, pageOrder);
            deleteNotesForPageRange(bookId, bookEditionId, courseId, pageOrder, pageOrder);
            if (newNotes != null && newNotes.hasNotes()) {
                saveNotes(newNotes, bookId, bookEditionId, courseId);
            }
        }

        return getNotes(bookId, bookEditionId, pageOrder, courseId);
    }

    /**
     * pendingstate<4 hides notes that are marked for deletion but not yet deleted on the server.
     */
    public NoteList getNotes(long bookId, long bookEditionId, int pageOrder, int courseId) {
        return getNotes(null, "bookid=? AND bookeditionid=?" + " AND pageorder=? AND pendingstate<4" + " AND courseid=?", new String[] { Long.toString(bookId), Long.toString(bookEditionId), Integer.toString(pageOrder),Integer.toString(courseId) });
    }

    public boolean bookshelfHasExpiredBooks() {
        // iterate through items in db and see if any has subscription status expired
        if (userDatabase == null) {
            return false;
        }

        boolean bookshelfHasExpiredBook = false;

        Cursor cursor = userDatabase.rawQuery("SELECT bookid, subscriptionstatus FROM userbook", new String[] {});
        if (cursor.moveToFirst()) {
            do {
                int bookSubscriptionStatus = cursor.getInt(cursor.getColumnIndex("subscriptionstatus"));
                // 2 is the expired subscription status
                if (bookSubscriptionStatus == 2) {
                    bookshelfHasExpiredBook = true;
                    break;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return bookshelfHasExpiredBook;
    }

    /**
     * Every column read below must be in the result, so displayColumns should be null (all
     * columns) or include them all. When no row matches, the returned NoteList holds a null list,
     * not an empty one.
     */
    public NoteList getNotes(String[] displayColumns, String whereClause, String[] whereArgs) {
        List<Note> notes = null;
        Cursor c = userDatabase.query("note", displayColumns, whereClause, whereArgs, null, null, null);
        if (c.moveToFirst()) {
            notes = new ArrayList<Note>();
            do {
                Note note = new Note();
                note.setPageOrder(c.getInt(c.getColumnIndex("pageorder")));
                note.setNoteId(c.getLong(c.getColumnIndex("noteid")));
                note.setShareAcrossCourses(c.getString(c.getColumnIndex("sharedacrosscourses")));
                note.setShareWithStudents(c.getString(c.getColumnIndex("sharedwithstudents")));
                note.setX(c.getInt(c.getColumnIndex("xcoord")));
                note.setY(c.getInt(c.getColumnIndex("ycoord")));
                note.setNoteType(c.getInt(c.getColumnIndex("notetype")));
                note.setDesc(c.getString(c.getColumnIndex("desc")));
                note.setRoleTypeId(c.getInt(c.getColumnIndex("roletypeid")));
                note.setPageId(c.getLong(c.getColumnIndex("pageid")));
                note.setPageNumber(c.getString(c.getColumnIndex("pagenumber")));
                note.setLastModifiedDate(c.getLong(c.getColumnIndex("lastmodifieddate")));
                note.setPendingId(getLong(c, "pendingid"));
                note.setBookId(getLong(c, "bookid"));
                note.setBookEditionId(getInt(c, "bookeditionid"));
                note.setUserBookId(getLong(c, "userbookid"));
                note.setCourseUserId(getLong(c, "courseuserid"));
                note.setCourseId(getInt(c, "courseid"));

                notes.add(note);
            } while (c.moveToNext());
        }
        c.close();

        NoteList noteList = new NoteList();
        noteList.setNotes(notes);
        return noteList;
    }

    protected void deleteHighlightsForPageRange(long bookId, long bookEditionId, int courseId, int startPageOrder, int endPageOrder) {
        userDatabase.delete("highlight", "bookid=? AND bookeditionid=? AND courseid=? AND pageorder>=? AND pageorder<=?", new String[] { Long.toString(bookId), Long.toString(bookEditionId), Integer.toString(courseId), Integer.toString(startPageOrder), Integer.toString(endPageOrder) });
    }

    protected void deleteNotesForPageRange(long bookId, long bookEditionId, int courseId, int startPageOrder, int endPageOrder) {
        userDatabase.delete("note", "bookid=? AND bookeditionid=? AND courseid=? AND pageorder>=? AND pageorder<=?", new String[] { Long.toString(bookId), Long.toString(bookEditionId), Integer.toString(courseId), Integer.toString(startPageOrder), Integer.toString(endPageOrder) });
    }

    public Note saveNote(UserBook userBook, Note note) {
        DBOperation dbOp1;
        DBOperation dbOp2;
        // A note with no server id but a pending id has not reached the server yet, so it is
        // stored again as a creation. Anything else is treated as an update.
        if (note.getNoteId() == 0 && note.getPendingId() != 0) {
            dbOp1 = DBOperation.MarkForCreation;
            dbOp2 = DBOperation.MarkCreateCompleted;
        } else {
            dbOp1 = DBOperation.MarkForUpdate;
            dbOp2 = DBOperation.MarkUpdateCompleted;
        }
        // The local write comes first so the change survives being offline or a failed call. It
        // stays pending until the completion step below succeeds.
        performNoteDatabaseOperation(note, dbOp1);
        Note savedNote = null;
        // Returns null when offline. When online but the server save fails, the local note is
        // returned and stays pending for syncNotes.
        if (!isOffline()) {
            note.setCourseUserId(application.getCurrentBook().getActiveCourse().getCourseUserId());
            note.setCourseId(application.getCurrentBook().getActiveCourse().getCourseId());
            savedNote = application.getWebService().saveNote(userBook, note);
            if (savedNote != null) { // note exists remotely
                note.setNoteId(savedNote.getNoteId());
                performNoteDatabaseOperation(note, dbOp2);
            } else { // note does not exist remotely yet
                savedNote = note;
            }
        }
        return savedNote; // may return null
    }

    /**
     * Notes saved here come from the server, so they are stored as in sync (pendingstate 0). A
     * non-null list with no notes still commits an empty transaction.
     */
    protected void saveNotes(NoteList noteList, long bookId, long bookEditionId, int courseId) {
        if (noteList == null) return;
        Log.d("Pearson DataStore", "saving notes in the database");
        userDatabase.beginTransaction();
        try {
            if (noteList.hasNotes()) {
                // Deleting on the same noteid and pendingid before each insert means a note saved
                // twice keeps one row, holding the newer values.
                for (Note note : noteList.getNotes()) {
                    // Clear any duplicate notes. Override the old note
                    userDatabase.delete("note", "bookid=? AND bookeditionid=? AND courseid=? AND noteid=? AND pendingid=?", new String[] { Long.toString(bookId), Long.toString(bookEditionId), Integer.toString(courseId), Long.toString(note.getNoteId()), Long.toString(note.getPendingId()) });

                    // save note to database
                    ContentValues cv = new ContentValues();
                    cv.put("bookid", bookId);
                    cv.put("bookeditionid", bookEditionId);
                    cv.put("courseid", courseId);
                    cv.put("userbookid", note.getUserBookId());
                    cv.put("pageorder", note.getPageOrder());
                    cv.put("noteid", note.getNoteId());
                    cv.put("sharedacrosscourses", note.getShareAcrossCourses());
                    cv.put("sharedwithstudents", note.getShareWithStudents());
                    cv.put("xcoord", note.getX());
                    cv.put("ycoord", note.getY());
                    cv.put("notetype", note.getNoteType());
                    cv.put("desc", note.getDesc());
                    cv.put("roletypeid", note.getRoleTypeId());
                    cv.put("pageid", note.getPageId());
                    cv.put("pagenumber", note.getPageNumber());
                    cv.put("lastmodifieddate", note.getLastModifiedDate());
                    cv.put("pendingid", note.getPendingId());
                    cv.put("pendingstate", 0);
                    cv.put("courseuserid", note.getCourseUserId());

                    userDatabase.insert("note", null, cv);
                }
            }
            userDatabase.setTransactionSuccessful();
        } finally {
            userDatabase.endTransaction();
        }
    }

    /**
     * The in-memory page and the notes report are updated even if the database or server steps do
     * nothing. The method always returns true.
     */
    public boolean deleteNote(UserBook userBook, Note note) {
        ActivePage page = application.getCurrentBook().getCachedPage(note.getPageNumber());
        if (page != null && page.getNotes() != null) {
            page.removeNote(note);
            // check if there are no more notes on this page and remove page
            // from the notes report if it is there
            if (page.getNotes().size() == 0) {
                application.getCurrentBook().removeNotesReportEntry(page.getAbsolutePageNumber());
            }
        }

        // The note is marked for deletion first, so a failed or skipped webservice
        // call leaves it pending for a later sync
        performNoteDatabaseOperation(note, DBOperation.MarkForDeletion);
        if (!isOffline()) {
            // On success the local row is deleted. Otherwise it keeps pendingstate 4, so syncNotes
            // retries the delete.
            if (application.getWebService().deleteNote(userBook, note))
                removeNote(note);
        }
        return true;
    }

    protected void removeNote(Note note) {
        Log.d("Pearson DataStore", "removing note from database");
        int rowsAffected = performNoteDatabaseOperation(note, DBOperation.Delete);
        if (rowsAffected > 0) {
            Log.d("Pearson DataStore", "Note removed from database");
        } else {
            Log.d("Pearson DataStore", "Error: Note was not removed from database");
        }
    }

    /**
     * Search the users notes for the current book.
     * 
     * @param param search parameters
     * @param callback receives the search result
     */
    public void searchNotes(HashMap<String, String> param, NotesManagerSearchResult.NoteSearchCallback callback) {
        // A missing callback or param ends the call quietly, so the callback is never invoked.
        if (callback == null || param == null) { return; }
        // The search runs as an async task, and results arrive only through the callback.
        new SearchNotes(application.getWebService(), application.getCurrentBook(), param, callback).execute();
    }

    /**
     * One pass per pending state, each querying only rows in that state. A note's completion step
     * in one pass moves it out of the later passes' queries.
     */
    protected void syncNotes(UserBook userBook) {
        syncNotes(userBook, 1); // PENDING_STATE_CREATE
        syncNotes(userBook, 3); // PENDING_STATE_UPDATE
        syncNotes(userBook, 4); // PENDING_STATE_DELETE
    }

    protected void syncNotes(UserBook userBook, int pendingState) {
        PearsonWebService ws = application.getWebService();
        // Offline or without a web service, nothing is sent and every pending row is kept for a
        // later sync.
        if (!isOffline() && ws != null) {
            long bookId = userBook.getBook().getBookId();
            int bookEditionId = userBook.getBook().getBookEditionId();
            NoteList nl = getNotes(null, "bookid=? AND bookeditionid=?" + " AND pendingstate=?", new String[] { Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(pendingState) });

            if (nl != null) {
                if (nl.getNotes() != null) {
                    for (Note n : nl.getNotes()) {
                        switch (pendingState) {
                        case 3: // PENDING_STATE_UPDATE
                            if (ws.saveNote(userBook, n) != null) // note exists remotely
                                performNoteDatabaseOperation(n, DBOperation.MarkUpdateCompleted);
                            break;
                        case 1: // PENDING_STATE_CREATE
                            Note savedNote = ws.saveNote(userBook, n);
                            if (savedNote != null) { // note exists remotely
                                n.setNoteId(savedNote.getNoteId());
                                performNoteDatabaseOperation(n, DBOperation.MarkCreateCompleted);
                            }
                            break;
                        case 4: // PENDING_STATE_DELETE
                            if (ws.deleteNote(userBook, n))
                                performNoteDatabaseOperation(n, DBOperation.Delete);
                            break;
                        default:
                        }
                    }
                }
            }
        }
    }

    protected int performNoteDatabaseOperation(Note note, DBOperation dbOp) {
        return performNoteDatabaseOperation(userDatabase, note, dbOp);
    }

    /**
     * Rows are keyed by pendingid while it is nonzero, otherwise by noteid. Once a completion step
     * sets pendingid to 0, later calls must find the row through its server noteid.
     */
    protected int performNoteDatabaseOperation(SQLiteDatabase db, Note note, DBOperation dbOp) {
        long bookId = note.getBookId();
        int bookEditionId = note.getBookEditionId();
        long noteId = note.getNoteId();
        long pendingId = note.getPendingId();
        int courseId = note.getCourseId();

        // With pendingId 7 and noteId 0, the clause is "bookid=? AND bookeditionid=? AND
        // pendingid=? AND courseid=?" and its third argument is "7".
        String where = "bookid=? AND bookeditionid=? AND " + (pendingId != 0 ? "pendingid" : "noteid") + "=? AND " + "courseid" + "=?";
        String[] whereArgs = { Long.toString(bookId), Integer.toString(bookEditionId), pendingId != 0 ? Long.toString(pendingId) : Long.toString(noteId), Integer.toString(courseId) };
        ContentValues cv;
        int affectedRows = 0;

        switch (dbOp) {
        case MarkForDeletion:
            cv = new ContentValues();
            cv.put("pendingstate", 4);
            affectedRows = db.update("note", cv, where, whereArgs);
            break;
        case Delete:
            affectedRows = db.delete("note", where, whereArgs);
            break;
        case MarkForUpdate:
            cv = new ContentValues();
            cv.put("pageorder", note.getPageOrder());
            cv.put("sharedacrosscourses", note.getShareAcrossCourses());
            cv.put("sharedwithstudents", note.getShareWithStudents());
            cv.put("xcoord", note.getX());
            cv.put("ycoord", note.getY());
            cv.put("notetype", note.getNoteType());
            cv.put("desc", note.getDesc());
            cv.put("roletypeid", note.getRoleTypeId());
            cv.put("pageid", note.getPageId());
            cv.put("pagenumber", note.getPageNumber());
            cv.put("lastmodifieddate", note.getLastModifiedDate());
            // The whole row keeps its pendingid, and only the editable fields are rewritten.
            cv.put("pendingstate", 3);
            affectedRows = db.update("note", cv, where, whereArgs);
            break;
        case MarkUpdateCompleted:
            cv = new ContentValues();
            // Clearing pendingid switches later lookups of this note to noteid.
            cv.put("pendingid", 0);
            cv.put("pendingstate", 0);
            affectedRows = db.update("note", cv, where, whereArgs);
            break;
        case MarkForCreation:
            // The delete and insert run as one transaction, so saving the same pending note again
            // replaces its row instead of adding a second one.
            db.beginTransaction();
            db.delete("note", where, whereArgs);
            cv = new ContentValues();
            cv.put("bookid", bookId);
            cv.put("bookeditionid", bookEditionId);
            cv.put("userbookid", note.getUserBookId());
            cv.put("pageorder", note.getPageOrder());
            cv.put("noteid", note.getNoteId());
            cv.put("sharedacrosscourses", note.getShareAcrossCourses());
            cv.put("sharedwithstudents", note.getShareWithStudents());
            cv.put("xcoord", note.getX());
            cv.put("ycoord", note.getY());
            cv.put("notetype", note.getNoteType());
            cv.put("desc", note.getDesc());
            cv.put("roletypeid", note.getRoleTypeId());
            cv.put("pageid", note.getPageId());
            cv.put("pagenumber", note.getPageNumber());
            cv.put("lastmodifieddate", note.getLastModifiedDate());
            cv.put("pendingid", note.getPendingId());
            cv.put("pendingstate", 1);
            cv.put("courseuserid", note.getCourseUserId());
            cv.put("courseid", note.getCourseId());
            // insert returns -1 on failure, so 0 affected rows means the note was not stored.
            if (db.insert("note", null, cv) >= 0) {
                affectedRows = 1;
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            break;
        case MarkCreateCompleted:
            // The old row is still found through the pending id here. It is reinserted with the
            // server noteid, pendingid 0 and pendingstate 0, so it no longer matches any sync
            // pass.
            db.beginTransaction();
            db.delete("note", where, whereArgs); // delete old note
            cv = new ContentValues();
            cv.put("bookid", bookId);
            cv.put("bookeditionid", bookEditionId);
            cv.put("userbookid", note.getUserBookId());
            cv.put("pageorder", note.getPageOrder());
            cv.put("noteid", note.getNoteId());
            cv.put("sharedacrosscourses", note.getShareAcrossCourses());
            cv.put("sharedwithstudents", note.getShareWithStudents());
            cv.put("xcoord", note.getX());
            cv.put("ycoord", note.getY());
            cv.put("notetype", note.getNoteType());
            cv.put("desc", note.getDesc());
            cv.put("roletypeid", note.getRoleTypeId());
            cv.put("pageid", note.getPageId());
            cv.put("pagenumber", note.getPageNumber());
            cv.put("lastmodifieddate", note.getLastModifiedDate());
            cv.put("courseuserid", note.getCourseUserId());
            cv.put("courseid", note.getCourseId());
            cv.put("pendingid", 0);
            cv.put("pendingstate", 0);
            cv.put("courseuserid", note.getCourseUserId());
            cv.put("courseid", note.getCourseId());
            if (db.insert("note", null, cv) >= 0) {
                affectedRows = 1;
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            break;
        default:
            break;
        }
        return affectedRows;
    }

    /**
     * Offline or without a web service, the cached icon list is used instead.
     */
    public BookIconList getBookIconList(ActiveBook book) {
        PearsonWebService webService = application.getWebService();
        if (!isOffline() && webService != null) {
            return webService.fetchBookIconList(book);
        }
        return getBookIconListFromCache(book);
    }
}
