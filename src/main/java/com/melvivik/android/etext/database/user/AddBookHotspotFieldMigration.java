/*
 * Adds five hotspot display columns to userbook and an integer transparent column to the link
 * table in one step, so both tables must exist before up runs.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddBookHotspotFieldMigration extends Migration
{
    public AddBookHotspotFieldMigration(SQLiteDatabase database)
    {
        super(database);
    }

    @Override
    public void up() 
    {
        // SQLite has no boolean type, and this declaration gives the column NUMERIC affinity.
        alterTableAddColumn("userbook", "underlinehotspot boolean");
        alterTableAddColumn("userbook", "regionhospotalpha integer");
        alterTableAddColumn("userbook", "underlinehotspotcolor text");
        alterTableAddColumn("userbook", "underlinehotspotthickness integer");
        alterTableAddColumn("userbook", "hotspotcolor text");
        alterTableAddColumn("link", "transparent integer");
    }

    @Override
    public void down() {}
    
}
