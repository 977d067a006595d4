package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

/*
 * This migration does the following:
 * 1. Creates the offlinemedia table with the following fields:
 *      _id integer primary key autoincrement
 *      bookid integer
 *      bookeditionid integer
 *      globalbookid text
 *      chapterid integer
 *      startpageorder integer
 *      endpageorder integer
 *      offlinestatus integer
 * 2. Add the downloadUrl and downloadable column to the link table.
 * 3. Add the isAssetsDownloadable column to the userbook table.
 * 4. Add the globalbookid column to the offlinechapter table.
 */
public class CreateOfflineMediaTableMigration extends Migration {

    public CreateOfflineMediaTableMigration(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public void up() {

        // offlinemedia repeats the offlinechapter columns plus globalbookid. Step 4 below adds
        // globalbookid to offlinechapter, so both tables end up with the same column set.
        createTable("offlinemedia", new String[] {
                "_id integer primary key autoincrement",
                "bookid integer",
                "bookeditionid integer",
                "globalbookid text",
                "chapterid integer",
                "startpageorder integer",
                "endpageorder integer",
                "offlinestatus integer",
        });

        alterTableAddColumn("link", "downloadUrl text");

        alterTableAddColumn("link", "downloadable text");

        alterTableAddColumn("userbook", "isAssetsDownloadable integer");

        // offlinechapter is created by AddOfflineChapterAndBookSettingsMigration, so this
        // migration must run after that one.
        alterTableAddColumn("offlinechapter", "globalbookid text");

    }

    @Override
    public void down() {
    }

}
