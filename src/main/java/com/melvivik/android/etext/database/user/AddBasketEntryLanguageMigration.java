/*
 * Adds a text language column to basketentry, which AddBasketsMigration creates without one, so
 * this step needs that table to exist first.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddBasketEntryLanguageMigration extends Migration 
{
    public AddBasketEntryLanguageMigration(SQLiteDatabase database) {
	super(database);
    }

    @Override
    public void up() 
    {
        alterTableAddColumn("basketentry", "language text");
    }

    @Override
    public void down() {}
}
