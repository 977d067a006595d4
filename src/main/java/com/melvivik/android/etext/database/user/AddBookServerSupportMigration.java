/*
 * Adds three text columns to userbook: bookserverurl and two last-modified dates,
 * userbooklastmodifieddate and userbookscenariolastmodifieddate, so those dates are stored as
 * strings rather than numeric timestamps.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddBookServerSupportMigration extends Migration
{
    public AddBookServerSupportMigration(SQLiteDatabase database)
    {
        super(database);
    }
    
    @Override
    public void up()
    {
        alterTableAddColumn("userbook", "bookserverurl text");
        alterTableAddColumn("userbook", "userbooklastmodifieddate text");
        alterTableAddColumn("userbook", "userbookscenariolastmodifieddate text");
    }
    
    @Override
    public void down() {}
    
}
