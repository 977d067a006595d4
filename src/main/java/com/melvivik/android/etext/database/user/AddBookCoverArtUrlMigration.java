/*
 * Adds coverarturl to userbook with declared type string, which holds no SQLite type keyword and
 * so gets NUMERIC affinity.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddBookCoverArtUrlMigration extends Migration 
{
	public AddBookCoverArtUrlMigration(SQLiteDatabase database) 
	{
		super(database);
	}

	@Override
	public void up() 
	{
	    alterTableAddColumn("userbook", "coverarturl string");
	}

	@Override
	public void down() {}
}
