/*
 * Adds bookeditionnumber to userbook as text, so an edition value keeps any leading zeros or
 * letters instead of being read as a number.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddBookEditionNumberMigration extends Migration 
{
    public AddBookEditionNumberMigration(SQLiteDatabase database) 
    {
	super(database);
    }

    @Override
    public void up() 
    {
        alterTableAddColumn("userbook", "bookeditionnumber text");
    }

    @Override
    public void down() {}
}
