/*
 * Adds an integer subscriptionstatus column to userbook, beside subscriptionurl, which
 * AddBookSubscriptionUrlMigration adds as text.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddBookSubscriptionStatusMigration extends Migration 
{
	public AddBookSubscriptionStatusMigration(SQLiteDatabase database) 
	{
		super(database);
	}

	@Override
	public void up() 
	{
	    alterTableAddColumn("userbook", "subscriptionstatus integer");
	}

	@Override
	public void down() {}
}
