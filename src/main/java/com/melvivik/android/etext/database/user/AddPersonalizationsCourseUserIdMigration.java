package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

/*
 * This migration modifies the bookmark, note, and highlight tables by adding a new courseuserid column.
 */
public class AddPersonalizationsCourseUserIdMigration extends Migration {

    public AddPersonalizationsCourseUserIdMigration(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public void up() {

        // bookmark, note and highlight each get the same courseuserid column and must already
        // exist, so this runs after CreateUserBookTableMigration.
        alterTableAddColumn("bookmark", "courseuserid integer");

        alterTableAddColumn("note", "courseuserid integer");

        alterTableAddColumn("highlight", "courseuserid integer");

    }

    @Override
    public void down() {
    }
}
