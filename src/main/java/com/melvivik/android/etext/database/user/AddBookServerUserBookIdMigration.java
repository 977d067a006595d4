/*
 * Adds bookserveruserbookid to userbook as an integer column separate from the table's own key.
 * The table must exist before up runs.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddBookServerUserBookIdMigration extends Migration
{
    public AddBookServerUserBookIdMigration(SQLiteDatabase database)
    {
        super(database);
    }
    
    @Override
    public void up()
    {
        alterTableAddColumn("userbook", "bookserveruserbookid integer");
    }
    
    @Override
    public void down() {}
    
}
