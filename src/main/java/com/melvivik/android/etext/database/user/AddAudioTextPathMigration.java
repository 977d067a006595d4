/*
 * Adds a text column, audiotextpath, to the userbook table. The column definition is written
 * inline rather than built from named constants, and the table must exist before up runs.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddAudioTextPathMigration extends Migration
{
    public AddAudioTextPathMigration(SQLiteDatabase database)
    {
        super(database);
    }

    @Override
    public void up() 
    {
        alterTableAddColumn("userbook", "audiotextpath text");
    }

    @Override
    public void down() {}
    
}
