package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

/*
 * This migration modifies the userbook table by adding the statusid column.
 */
public class AddStatusIdToBookMigration extends Migration {

    public AddStatusIdToBookMigration(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public void up() {

        // userbook must already exist, so this migration has to run after
        // CreateUserBookTableMigration.
        alterTableAddColumn("userbook", "statusid integer");

    }

    @Override
    public void down() {
    }
}
