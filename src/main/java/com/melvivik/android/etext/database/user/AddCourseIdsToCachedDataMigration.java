/*
 * Adds an integer course id column to bookmark, highlight and pagecache, with one call each. The
 * highlight table's column is named coursid, while the other two are named courseid.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddCourseIdsToCachedDataMigration extends Migration
{
    public AddCourseIdsToCachedDataMigration(SQLiteDatabase database)
    {
        super(database);
    }
    
    @Override
    public void up()
    {
        alterTableAddColumn("bookmark", "courseid integer");
        alterTableAddColumn("highlight", "coursid integer");
        alterTableAddColumn("pagecache", "courseid integer");
    }
    
    @Override
    public void down() {}
    
}
