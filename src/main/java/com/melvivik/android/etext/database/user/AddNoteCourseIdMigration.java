package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

/*
 * This migration modifies the note table by adding a courseid column.
 */
public class AddNoteCourseIdMigration extends Migration {

    public AddNoteCourseIdMigration(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public void up() {

        // note is created by CreateUserBookTableMigration, so this migration has to run after that
        // one.
        alterTableAddColumn("note", "courseid integer");

    }

    @Override
    public void down() {
    }

}
