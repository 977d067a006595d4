/*
 * Adds three integer columns to userbook, isexpiringwithinwarningperiod, isdownloadable and
 * numdownloadablechapters, with one alterTableAddColumn call each in that order. The table must
 * exist before up runs.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddBookDownloadableAndOtherFlagsMigration extends Migration 
{
	public AddBookDownloadableAndOtherFlagsMigration(SQLiteDatabase database) 
	{
		super(database);
	}

	@Override
	public void up() 
	{
	    alterTableAddColumn("userbook", "isexpiringwithinwarningperiod integer");
	    alterTableAddColumn("userbook", "isdownloadable integer");
	    alterTableAddColumn("userbook", "numdownloadablechapters integer");
	}

	@Override
	public void down() {}
}
