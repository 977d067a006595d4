/*
 * Adds a hasaudio column to userbook, declared text rather than integer, so whatever value is
 * written is kept as a string.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddBookHasAudioMigration extends Migration
{
    public AddBookHasAudioMigration(SQLiteDatabase database)
    {
        super(database);
    }

    @Override
    public void up() 
    {
        alterTableAddColumn("userbook", "hasaudio text");
    }

    @Override
    public void down() {}
}
