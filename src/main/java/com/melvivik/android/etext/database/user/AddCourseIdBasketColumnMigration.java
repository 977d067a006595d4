/*
 * Adds an integer courseid column to both basket and basketentry, the two tables
 * AddBasketsMigration creates, so it must run after that step.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddCourseIdBasketColumnMigration extends Migration
{
    public AddCourseIdBasketColumnMigration(SQLiteDatabase database)
    {
        super(database);
    }
    
    @Override
    public void up()
    {
        alterTableAddColumn("basket", "courseid integer");
        alterTableAddColumn("basketentry", "courseid integer");
    }
    
    @Override
    public void down() {}
    
}
