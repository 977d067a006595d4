package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

/*
 * This migration does the following:
 * 1. Add a hastwopageview column to the userbook table
 * 2. Add a hasportraitview column to the userbook table
 */
public class AddTwoPageAndPortraitViewMigration extends Migration {

    public AddTwoPageAndPortraitViewMigration(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public void up() {
        // Both view flags are declared integer, the usual SQLite way to hold a true or false value
        // as 0 or 1.
        alterTableAddColumn("userbook", "hastwopageview integer");
        alterTableAddColumn("userbook", "hasportraitview integer");
    }

    @Override
    public void down() {
    }
}
