/*
 * Adds an integer roletypeid column to userbook, the same type as the roletypeid columns in the
 * basket tables and the users table.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddBookRoleTypeIdMigration extends Migration
{
    public AddBookRoleTypeIdMigration(SQLiteDatabase database)
    {
        super(database);
    }
    
    @Override
    public void up()
    {
        alterTableAddColumn("userbook", "roletypeid integer");
    }
    
    @Override
    public void down() {}
    
}
