/*
 * Creates the pagecache table. Each row describes one page of a book edition: its ids, its
 * chapter, three forms of page number, a timestamp, thumbnail and PDF paths, and two integer
 * flags.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddPageCacheMigration extends Migration
{
    public AddPageCacheMigration(SQLiteDatabase database)
    {
        super(database);
    }

    @Override
    public void up()
    {
        // SQLite gives the bigint type name integer affinity, so timestamp stores 64-bit values
        // such as epoch milliseconds.
        createTable("pagecache", new String[] {"_id integer primary key autoincrement",
                "pageId integer",
                "bookId integer",
                "bookEditionId integer",
                "chapterId integer",
                "chapterName text",
                "absolutePageNumber integer",
                "printedPageNumber text",
                "logicalPageNumber text",
                "timestamp bigint",
                "thumbnailPath text",
                "pdfPath text",
                "isBookmark integer",
                "hasAudio integer"
        });
    }


    @Override
    public void down()
    {

    }
}
