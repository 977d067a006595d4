/*
 * Creates the bookicon table with an autoincrementing _id, integer bookid and imagetypeid columns,
 * and a text imagepath. No uniqueness is declared, so one book can have any number of rows.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.melvivik.android.etext.database.Migration;

public class AddBookIconTableMigration extends Migration
{
    public AddBookIconTableMigration(SQLiteDatabase database)
    {
        super(database);
    }
    
    @Override
    public void up() 
    {
        String[] fields = 
        {
                BaseColumns._ID + " integer primary key autoincrement",
                "bookid integer",
                "imagetypeid integer",
                "imagepath text"
        };
        createTable("bookicon", fields);
    }
    
    @Override
    public void down() {}
    
}
