/*
 * Adds an integer lmdt column to the basket table, which AddBasketsMigration creates, so up needs
 * that step to have run first.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddLmdtBasketColumnMigration extends Migration
{


    public AddLmdtBasketColumnMigration(SQLiteDatabase database)
    {
        super(database);
    }
    
    @Override
    public void up()
    {
        alterTableAddColumn("basket", "lmdt integer");
    }
    
    @Override
    public void down() {}
    
}
