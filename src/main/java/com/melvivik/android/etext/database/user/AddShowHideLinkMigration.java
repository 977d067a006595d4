package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

/*
 * This migration does the following:
 * 1. Modifies the userbook table by adding the showhidelink column
 * 2. Modifies the link table by adding the iss11course column
 * 3. Modifies the course table by adding the coursescenarioid column
 */
public class AddShowHideLinkMigration extends Migration {

    public AddShowHideLinkMigration(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public void up() {

        // SQLite has no boolean type. A column declared boolean gets NUMERIC affinity, so flags
        // are kept as numbers such as 0 and 1.
        alterTableAddColumn("userbook", "showhidelink boolean");

        alterTableAddColumn("link", "iss11course integer");

        alterTableAddColumn("course", "coursescenarioid integer");
    }

    @Override
    public void down() {
    }
}
