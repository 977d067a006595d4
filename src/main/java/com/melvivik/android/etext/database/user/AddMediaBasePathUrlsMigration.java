/*
 * Adds one integer flag and eight text columns for media and asset paths to the userbook table.
 * Each column goes through the inherited alterTableAddColumn helper, which takes a table name and
 * a single "name type" definition string.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

/*
 * This migration modifies the UserBook table by adding new columns to store media path URLs.
 */
public class AddMediaBasePathUrlsMigration extends Migration {

    public AddMediaBasePathUrlsMigration(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public void up() {

        // launchtimefieldsavailable is the only integer column among the nine added here; the rest
        // are declared text.
        alterTableAddColumn("userbook", "launchtimefieldsavailable integer");
        alterTableAddColumn("userbook", "imagepath text");
        alterTableAddColumn("userbook", "flvpath text");
        alterTableAddColumn("userbook", "mp3path text");
        alterTableAddColumn("userbook", "swfassetpath text");
        alterTableAddColumn("userbook", "chromelessurlpath text");
        alterTableAddColumn("userbook", "h264path text");
        alterTableAddColumn("userbook", "urlpath text");
        alterTableAddColumn("userbook", "virtuallearningassetpath text");

    }

    @Override
    public void down() {
    }
}
