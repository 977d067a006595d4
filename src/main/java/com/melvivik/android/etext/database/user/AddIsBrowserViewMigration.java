/*
 * Adds a text column to the link table. SQLite compares column names without regard to case, so
 * isBrowserView and isbrowserview refer to the same column.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddIsBrowserViewMigration extends Migration 
{

	public AddIsBrowserViewMigration(SQLiteDatabase database) 
	{
		super(database);
	}

	@Override
	public void up() 
	{
	    alterTableAddColumn("link", "isBrowserView text");
	}

	@Override
	public void down() {}

}
