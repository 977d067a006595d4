/*
 * Adds subscriptionurl as a text column on userbook, beside the integer subscriptionstatus that a
 * separate migration adds.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddBookSubscriptionUrlMigration extends Migration 
{
	public AddBookSubscriptionUrlMigration(SQLiteDatabase database) 
	{
		super(database);
	}

	@Override
	public void up() 
	{
	    alterTableAddColumn("userbook", "subscriptionurl text");
	}

	@Override
	public void down() {}
}
