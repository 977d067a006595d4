/*
 * Loads the text-to-speech reading flows for one printed page on a background thread and hands the
 * result to a listener. The local author database is checked first. Stored rows in the flow, block
 * and word tables are rebuilt into Flow objects, each holding its Blocks, and each Block holding
 * its Words. When nothing is stored and the data store is not offline, the flows are fetched from
 * the web service, sorted by flow order and cached in those three tables. The next run for the
 * same book and page is then served from the cache.
 */
package com.melvivik.android.etext.datastore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Block;
import com.melvivik.android.etext.model.Flow;
import com.melvivik.android.etext.model.FlowContainer;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.model.Word;
import com.melvivik.android.etext.webservice.PearsonWebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The AsyncTask takes no parameters and reports no progress; its FlowContainer result, possibly
 * null, is passed to onPostExecute.
 */
public class SpeechFetchTask extends AsyncTask<Void, Void, FlowContainer> {
    private static final String TAG = SpeechFetchTask.class.getSimpleName();

    private ActiveBook activeBook;
    private Page currentPage;
    private SpeechFetchListener listener;
    private PearsonWebService webService;
    private DataStore dataStore;

    /**
     * The current book, web service and data store are read from the application once, here, so a
     * task keeps working on the book that was current when it was created.
     */
    public SpeechFetchTask(PearsonApplication application, Page currentPage, SpeechFetchListener listener) {
        this.activeBook = application.getCurrentBook();
        this.webService = application.getWebService();
        this.currentPage = currentPage;
        this.listener = listener;
        this.dataStore = application.getDataStore();
    }

    /**
     * A non-null container from the cache, even one whose flow list is empty, skips the web
     * service entirely; a cache miss while offline delivers null to the listener.
     */
    @Override
    protected FlowContainer doInBackground(Void... params) {
        FlowContainer flowContainer = readFromDataStore();

        if (flowContainer == null && !dataStore.isOffline()) {
            flowContainer = webService.getTextToSpeechData(activeBook, currentPage.getPrintedPageNumber());
            // A web response whose flow list is null is still returned, but it is neither sorted
            // nor cached.
            if (flowContainer != null && flowContainer.getFlows() != null) {
                // sort flows by order
                Collections.sort(flowContainer.getFlows(), (lhs, rhs) -> compare(lhs.getFloworder(), rhs.getFloworder()));
                // Saving after the sort is not what orders the cache; readFlows orders rows by the
                // floworder column on its own.
                saveToDataStore(flowContainer);
            }
        }

        return flowContainer;
    }

    /**
     * Rewrites every stored row for this book and page from the given container, so the cache
     * mirrors the latest web response instead of accumulating duplicate rows that the readers
     * would return twice.
     */
    private void saveToDataStore(FlowContainer flowContainer) {
        if (flowContainer != null && flowContainer.getFlows() != null) {
            SQLiteDatabase db = dataStore.getAuthorDatabase();
            // All deletes and inserts run in one transaction, so readers never see a page half
            // replaced.
            db.beginTransaction();
            try {
            long bookId = activeBook.getUserBook().getBook().getBookId();
            String pageNumber = currentPage.getPrintedPageNumber();

            // remove whatever is already stored for this book and page
            String whereClause = "bookid = ? AND pagenumber = ?";
            // The numeric book id becomes a string through concatenation because selection
            // arguments are strings; all three tables share the bookid and pagenumber columns, so
            // one clause serves every delete.
            String[] whereArgs = {"" + bookId, pageNumber};
            db.delete("word", whereClause, whereArgs);
            db.delete("block", whereClause, whereArgs);
            db.delete("flow", whereClause, whereArgs);

            for (Flow flow : flowContainer.getFlows()) {
                if (flow.getBlocks() != null) {

                    for (Block block : flow.getBlocks()) {
                        // A block without words still gets its block row below; it just
                        // contributes no word rows.
                        if (block.getWords() != null)
                        for (Word word : block.getWords()) {
                            ContentValues values = new ContentValues();
                            values.put("bookid", bookId);
                            values.put("pagenumber", pageNumber);
                            values.put("flowid", flow.getFlowId());
                            // Words are tied to their block by the block's start value, which
                            // readWords later matches in its block column; a block starting at
                            // "12" files its words under block "12" within the same flow.
                            values.put("block", block.getStart());
                            values.put("start", word.getStart());
                            values.put("end", word.getEnd());
                            values.put("xmax", word.getxMax());
                            values.put("xmin", word.getxMin());
                            values.put("ymax", word.getyMax());
                            values.put("ymin", word.getyMin());
                            values.put("string", word.getString());

                            db.insert("word",
                                    null,
                                    values);
                        }

                        ContentValues values = new ContentValues();
                        values.put("bookid", bookId);
                        values.put("pagenumber", pageNumber);
                        values.put("flowid", flow.getFlowId());
                        values.put("blocktype", block.getBlocktype());
                        values.put("start", block.getStart());
                        values.put("end", block.getEnd());
                        values.put("xmax", block.getxMax());
                        values.put("xmin", block.getxMin());
                        values.put("ymax", block.getyMax());
                        values.put("ymin", block.getyMin());

                        db.insert("block",
                                null,
                                values);
                    }
                }

                ContentValues values = new ContentValues();
                values.put("bookid", bookId);
                values.put("pagenumber", pageNumber);
                // In the flow table the flow's id is stored in the id column, while block and word
                // rows refer to it through flowid.
                values.put("id", flow.getFlowId());
                values.put("clipsrc", flow.getClipsrc());
                values.put("floworder", flow.getFloworder());
                values.put("iconwh", flow.getIconwh());
                values.put("iconxy", flow.getIconxy());
                values.put("useicon", flow.getUseicon());
                values.put("label", flow.getLabel());
                values.put("basetimeoffset", flow.getBaseTimeOffset());

                db.insert("flow",
                        null,
                        values);
            }
            // SQLiteDatabase.insert returns -1 for a row it could not insert instead of throwing,
            // so such a row does not prevent this commit.
            db.setTransactionSuccessful();
            } finally {
                // Ending a transaction that was never marked successful rolls it back, so an
                // exception above leaves the previously cached rows in place.
                db.endTransaction();
            }
        }
    }

    /**
     * Rebuilds the cached flows for the current book and page, attaching blocks to flows and words
     * to blocks; flows with an empty clip source are dropped.
     */
    private FlowContainer readFromDataStore() {
        FlowContainer flowContainer = null;
        long bookId = activeBook.getUserBook().getBook().getBookId();
        String pageNumber = currentPage.getPrintedPageNumber();
        List<Flow> flows;
        SQLiteDatabase db = dataStore.getAuthorDatabase();
        flows = readFlows(db, bookId, pageNumber);
        // readFlows returns null rather than an empty list when no rows match, so both checks are
        // needed.
        if (flows != null && flows.size() > 0) {
            flowContainer = new FlowContainer(currentPage);
            List<Flow> updatedFlows = new ArrayList<>();
            for (Flow flow : flows) {
                // One query per flow and one per block: two flows of three blocks each cost 1 + 2
                // + 6 = 9 queries in all.
                List<Block> blocks = readBlocks(db, bookId, pageNumber, flow.getFlowId());
                flow.setBlocks(blocks);

                if (blocks != null) {
                    for (Block block : flow.getBlocks()) {
                        // Words are found by the block's start value, the same key saveToDataStore
                        // wrote into the word rows.
                        block.setWords(readWords(db, bookId, pageNumber, flow.getFlowId(), block.getStart()));
                    }
                }

                // only flows with a clip source are kept
                if (!TextUtils.isEmpty(flow.getClipsrc())) {
                    Log.d(TAG, "" + flow.getClipsrc());
                    if (blocks != null) {
                        Log.d(TAG, "--blocks: " + flow.getBlocks().size());
                        for (Block block : flow.getBlocks()) {
                            Log.d(TAG, "----blocktype: " + block.getBlocktype());
                            Log.d(TAG, "----words: " + (block.getWords() != null ? block.getWords().size() : 0));
                        }
                    } else {
                        Log.d(TAG, "--blocks: none");
                    }
                    updatedFlows.add(flow);
                }
            }
            // With three stored flows, one of them having an empty clip source, the container
            // holds two; if every flow lacks a clip source it holds an empty list, which
            // doInBackground still treats as a cache hit.
            flowContainer.setFlows(updatedFlows);
        }

        // A null result tells doInBackground that nothing usable was cached.
        return flowContainer != null && flowContainer.getFlows() != null ? flowContainer : null;
    }

    /**
     * Reads every flow row for the page, ordered by floworder, so cached flows come back in the
     * same order as sorted web flows. A null projection selects all columns.
     */
    private List<Flow> readFlows(SQLiteDatabase db, long bookId, String pageNumber) {
        List<Flow> flows = null;
        String[] projection = null;
        String selection = "bookid = ? AND pagenumber = ?";
        String[] selectionArgs = {"" + bookId, pageNumber};
        String sortOrder = "floworder";

        Cursor cursor = db.query(
                "flow",                                 // The table to query
                projection,                             // The columns to return
                selection,                              // The columns for the WHERE clause
                selectionArgs,                          // The values for the WHERE clause
                null,                                   // don't group the rows
                null,                                   // don't filter by row groups
                sortOrder                               // The sort order
        );

        // An empty result leaves flows null; the cursor is closed either way.
        if (cursor.moveToFirst()) {
            flows = new ArrayList<>();
            while (!cursor.isAfterLast()) {
                Flow flow = new Flow();
                flow.setFlowId(cursor.getInt(cursor.getColumnIndex("id")));
                flow.setClipsrc(cursor.getString(cursor.getColumnIndex("clipsrc")));
                flow.setFloworder(cursor.getInt(cursor.getColumnIndex("floworder")));
                flow.setIconwh(cursor.getString(cursor.getColumnIndex("iconwh")));
                flow.setIconxy(cursor.getString(cursor.getColumnIndex("iconxy")));
                flow.setUseicon(cursor.getString(cursor.getColumnIndex("useicon")));
                flow.setLabel(cursor.getString(cursor.getColumnIndex("label")));
                flow.setBaseTimeOffset(cursor.getFloat(cursor.getColumnIndex("basetimeoffset")));
                flows.add(flow);
                cursor.moveToNext();
            }
        }

        cursor.close();
        return flows;
    }

    /**
     * Reads one flow's blocks ordered by their start column; returns null when the flow has no
     * block rows.
     */
    private List<Block> readBlocks(SQLiteDatabase db, long bookId, String pageNumber, int flowId) {
        List<Block> blocks = null;
        String[] projection = null;
        String selection = "bookid = ? AND pagenumber = ? AND flowid = ?";
        String[] selectionArgs = {"" + bookId, pageNumber, "" + flowId};
        String sortOrder = "start";

        Cursor cursor = db.query(
                "block",                                // The table to query
                projection,                             // The columns to return
                selection,                              // The columns for the WHERE clause
                selectionArgs,                          // The values for the WHERE clause
                null,                                   // don't group the rows
                null,                                   // don't filter by row groups
                sortOrder                               // The sort order
        );

        if (cursor.moveToFirst()) {
            blocks = new ArrayList<>();
            while (!cursor.isAfterLast()) {
                Block block = new Block();
                block.setBlocktype(cursor.getString(cursor.getColumnIndex("blocktype")));
                block.setStart(cursor.getString(cursor.getColumnIndex("start")));
                block.setEnd(cursor.getString(cursor.getColumnIndex("end")));
                block.setxMax(cursor.getString(cursor.getColumnIndex("xmax")));
                block.setxMin(cursor.getString(cursor.getColumnIndex("xmin")));
                block.setyMax(cursor.getString(cursor.getColumnIndex("ymax")));
                block.setyMin(cursor.getString(cursor.getColumnIndex("ymin")));
                // Each block is invalidated after its fields are set.
                block.invalidate();
                blocks.add(block);
                cursor.moveToNext();
            }
        }

        cursor.close();
        return blocks;
    }

    /**
     * Reads the words of one block, matched on the block's start value passed as blockId, ordered
     * by start; returns null when there are none.
     */
    private List<Word> readWords(SQLiteDatabase db, long bookId, String pageNumber, int flowId, String blockId) {
        List<Word> words = null;
        String[] projection = null;
        String selection = "bookid = ? AND pagenumber = ? AND flowid = ? AND block = ?";
        String[] selectionArgs = {"" + bookId, pageNumber, "" + flowId, blockId};
        String sortOrder = "start";

        Cursor cursor = db.query(
                "word",                                 // The table to query
                projection,                             // The columns to return
                selection,                              // The columns for the WHERE clause
                selectionArgs,                          // The values for the WHERE clause
                null,                                   // don't group the rows
                null,                                   // don't filter by row groups
                sortOrder                               // The sort order
        );


        if (cursor.moveToFirst()) {
            words = new ArrayList<>();
            while (!cursor.isAfterLast()) {
                Word word = new Word();
                word.setStart(cursor.getString(cursor.getColumnIndex("start")));
                word.setEnd(cursor.getString(cursor.getColumnIndex("end")));
                word.setxMax(cursor.getString(cursor.getColumnIndex("xmax")));
                word.setxMin(cursor.getString(cursor.getColumnIndex("xmin")));
                word.setyMax(cursor.getString(cursor.getColumnIndex("ymax")));
                word.setyMin(cursor.getString(cursor.getColumnIndex("ymin")));
                word.setString(cursor.getString(cursor.getColumnIndex("string")));
                // Each word is invalidated after its fields are set.
                word.invalidate();
                words.add(word);
                cursor.moveToNext();
            }
        }

        cursor.close();
        return words;
    }

    /**
     * AsyncTask runs this on the main thread, so the listener can update the UI; it must accept a
     * null result, and a task created without a listener simply discards its result.
     */
    @Override
    protected void onPostExecute(FlowContainer flowContainer) {
        if (listener != null) {
            listener.onSpeechFetchCompleted(flowContainer);
        }
    }

    /**
     * Three-way integer comparison used to sort flows by floworder: compare(2, 5) is -1,
     * compare(5, 5) is 0 and compare(7, 5) is 1. Collections.sort is stable, so flows with equal
     * order keep their response order.
     */
    private static int compare(final int lhs, final int rhs) {
        return lhs < rhs ? -1 : lhs == rhs ? 0 : 1;
    }

    /**
     * Callback receiving the task's result; subclasses implement onSpeechFetchCompleted to consume
     * the flows or handle a null result.
     */
    public static abstract class SpeechFetchListener {
        public abstract void onSpeechFetchCompleted(FlowContainer result);
    }
}
