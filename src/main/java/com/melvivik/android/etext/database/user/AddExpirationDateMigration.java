/*
 * Adds expirationdate to userbook as text, so dates are kept as strings and compare by character
 * order rather than as numbers.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddExpirationDateMigration extends Migration
{
    public AddExpirationDateMigration(SQLiteDatabase database)
    {
        super(database);
    }

    @Override
    public void up() 
    {
        alterTableAddColumn("userbook", "expirationdate text");
    }

    @Override
    public void down() {}
    
}
