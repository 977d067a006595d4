/*
 * Adds a text version column to userbook, so a version such as 1.10 keeps its exact characters
 * instead of being read as a number.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddBookVersionMigration extends Migration 
{
    public AddBookVersionMigration(SQLiteDatabase database) 
    {
	super(database);
    }

    @Override
    public void up() 
    {
        alterTableAddColumn("userbook", "version text");
    }

    @Override
    public void down() {}
}
