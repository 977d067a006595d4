package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

/*
 * This migration does the following:
 * 1. Add an enableaudio column to the userbook table
 * 2. Add a highlightcolor column to the userbook table
 * 3. Create the offlinechapter table
 * 4. Add a userbookid field to the highlight, note and bookmark table
 * 5. Add a pendingid field to the highlight, note and bookmark table
 * 6. Add a pendingstate field to the highlight, note and bookmark table
 */
public class AddOfflineChapterAndBookSettingsMigration extends Migration {

    public AddOfflineChapterAndBookSettingsMigration(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public void up() {

        // Steps 1 and 2 change userbook and steps 4 to 6 change highlight, note and bookmark, so
        // all four tables must already exist.
        alterTableAddColumn("userbook", "enableaudio integer");

        alterTableAddColumn("userbook", "highlightcolor text");

        // The trailing comma after offlinestatus is allowed by Java and adds no extra column
        // definition.
        createTable("offlinechapter", new String[] {
                "_id integer primary key autoincrement",
                "bookid integer",
                "bookeditionid integer",
                "chapterid integer",
                "startpageorder integer",
                "endpageorder integer",
                "offlinestatus integer",
        });

        // The same three columns go onto highlight, note and bookmark, so code can read these
        // fields the same way from all three tables.
        alterTableAddColumn("highlight", "userbookid integer");
        alterTableAddColumn("highlight", "pendingid integer");
        alterTableAddColumn("highlight", "pendingstate integer");

        alterTableAddColumn("note", "userbookid integer");
        alterTableAddColumn("note", "pendingid integer");
        alterTableAddColumn("note", "pendingstate integer");

        alterTableAddColumn("bookmark", "userbookid integer");
        alterTableAddColumn("bookmark", "pendingid integer");
        alterTableAddColumn("bookmark", "pendingstate integer");

    }

    @Override
    public void down() {
    }

}
