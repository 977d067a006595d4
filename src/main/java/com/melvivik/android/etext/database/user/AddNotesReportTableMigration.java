/*
 * Creates the notesreport table, with an autoincrement _id and columns for book, edition, course
 * and page. down has an empty body, so reverting leaves the table in place.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddNotesReportTableMigration extends Migration {

    public AddNotesReportTableMigration(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public void up() {

        // printedpage is declared text, unlike the integer absolutepage, so it can hold page
        // labels that are not plain numbers.
        createTable("notesreport", new String[]{
        "_id integer primary key autoincrement",
        "bookid integer",
        "bookeditionid integer",
        "courseid integer",
        "absolutepage integer",
        "printedpage text"
        });

    }

    @Override
    public void down() {
    }

}
