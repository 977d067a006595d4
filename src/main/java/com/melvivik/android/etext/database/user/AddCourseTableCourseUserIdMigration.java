/*
 * Adds an integer courseuserid column to the course table that AddCourseTableMigration creates, so
 * this step must come after that one.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class AddCourseTableCourseUserIdMigration extends Migration
{
    public AddCourseTableCourseUserIdMigration(SQLiteDatabase database)
    {
        super(database);
    }
    
    @Override
    public void up()
    {
        alterTableAddColumn("course", "courseuserid integer");
    }
    
    @Override
    public void down() {}
    
}
