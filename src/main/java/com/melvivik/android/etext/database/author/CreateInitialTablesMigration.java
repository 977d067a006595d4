/*
 * Creates the page and chapter tables as the first schema step of the author database, and down
 * drops both. Each table's _id is declared integer not null primary key without autoincrement, so
 * in SQLite it aliases the rowid and a deleted row's id can be reused. Column names come from
 * AuthorDataOpenHelper's PageColumns and ChapterColumns, but the table names come from this
 * class's own constants.
 */
package com.melvivik.android.etext.database.author;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.melvivik.android.etext.database.Migration;

public class CreateInitialTablesMigration extends Migration 
{
    /**
     * Same values as AuthorDataOpenHelper.TABLE_PAGE and TABLE_CHAPTER. If these differed,
     * ChapterTableMigration would alter a table other than the one created here.
     */
    private static final String TABLE_PAGE = "page";
    private static final String TABLE_CHAPTER = "chapter";

    public CreateInitialTablesMigration(SQLiteDatabase database) 
    {
        super(database);
    }

    @Override
    public void up() 
    {
        // Page number is stored as text here, while page order is an integer.
        String[] fields = {
                BaseColumns._ID + " integer not null primary key",
                AuthorDataOpenHelper.PageColumns.BOOK_ID + " integer",
                AuthorDataOpenHelper.PageColumns.PAGE_NUMBER + " text",
                AuthorDataOpenHelper.PageColumns.THUMBNAIL_PATH + " text",
                AuthorDataOpenHelper.PageColumns.PAGE_ORDER + " integer",
                AuthorDataOpenHelper.PageColumns.BOOK_EDITION_ID + " integer",
                AuthorDataOpenHelper.PageColumns.CHAPTER_NAME + " text",
                AuthorDataOpenHelper.PageColumns.CHAPTER_ID + " integer",
                AuthorDataOpenHelper.PageColumns.IS_BOOKMARK + " text",
                AuthorDataOpenHelper.PageColumns.PDF_PATH + " text"
        };
        createTable(TABLE_PAGE, fields);
        
        String[] fields2 = {
                BaseColumns._ID + " integer not null primary key",
                AuthorDataOpenHelper.ChapterColumns.NAME + " text",
                AuthorDataOpenHelper.ChapterColumns.BOOK_ID + " integer",
                AuthorDataOpenHelper.ChapterColumns.BOOK_EDITION_ID + " integer",
                AuthorDataOpenHelper.ChapterColumns.START_PAGE_ID + " integer",
                AuthorDataOpenHelper.ChapterColumns.END_PAGE_ID + " integer",
                AuthorDataOpenHelper.ChapterColumns.START_PAGE_ORDER + " integer",
                AuthorDataOpenHelper.ChapterColumns.END_PAGE_ORDER + " integer",
                AuthorDataOpenHelper.ChapterColumns._NUMBER_OF_PAGES + " integer"
        };
        createTable(TABLE_CHAPTER, fields2);
    }

    @Override
    public void down() 
    {
            // Drops the tables in the reverse of their creation order.
            dropTable(TABLE_CHAPTER);
            dropTable(TABLE_PAGE);
    }
}
