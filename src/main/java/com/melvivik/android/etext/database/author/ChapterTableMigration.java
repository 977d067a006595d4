/*
 * Adds integer columns mediasize and pagepdfsize to the chapter table as the third step in
 * AuthorDataOpenHelper's list. It uses that helper's TABLE_CHAPTER, which must equal the name
 * CreateInitialTablesMigration gave the table.
 */
package com.melvivik.android.etext.database.author;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class ChapterTableMigration extends Migration 
{
    public ChapterTableMigration(SQLiteDatabase database) 
    {
        super(database);
    }

    @Override
    public void up()
    {
        alterTableAddColumn(AuthorDataOpenHelper.TABLE_CHAPTER,
                            AuthorDataOpenHelper.ChapterColumns.MEDIA_SIZE + " integer");
        alterTableAddColumn(AuthorDataOpenHelper.TABLE_CHAPTER,
                AuthorDataOpenHelper.ChapterColumns.PAGE_PDF_SIZE + " integer");
    }
    
    @Override
    public void down() {}
}
