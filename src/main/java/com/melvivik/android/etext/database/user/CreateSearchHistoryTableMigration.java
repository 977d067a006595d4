/*
 * Creates the SearchHistory table, in which each row ties a userbookid to one text column holding
 * search history as XML.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

/**
 * Adds SearchHistory table
 */
public class CreateSearchHistoryTableMigration extends Migration
{
    /**
     * The name keeps its mixed case in the schema, but SQLite matches table names without regard
     * to case.
     */
    private static final String TABLE_SEARCHHISTORY = "SearchHistory";

    public CreateSearchHistoryTableMigration(SQLiteDatabase database)
    {
        super(database);
    }

    @Override
    public void up()
    {
        createTable(TABLE_SEARCHHISTORY, new String[]
            {
                "_id integer primary key autoincrement",
                "userbookid integer",
                "SearchHistoryXml text"

            });
    }

    @Override
    public void down()
    {
    }
}
