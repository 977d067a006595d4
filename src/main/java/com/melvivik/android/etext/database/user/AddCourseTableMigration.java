/*
 * Creates the course table with an autoincrementing _id, integer course, book and edition ids, and
 * text display id, instructor name, name and section columns. In the same step it adds
 * lastmodifieddate to userbook.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.melvivik.android.etext.database.Migration;

public class AddCourseTableMigration extends Migration
{
    public AddCourseTableMigration(SQLiteDatabase database)
    {
        super(database);
    }
    
    @Override
    public void up()
    {
        String[] courseFields = 
        {
            BaseColumns._ID + " integer primary key autoincrement",
            "courseid integer",
            "bookid integer",
            "bookeditionid integer",
            "displaycourseid text",
            "instructornamefirst text",
            "instructornamelast text",
            "name text",
            "sectionname text"
        };
        createTable("course", courseFields);
        
        // Declared string, which has no SQLite type keyword, so this column takes NUMERIC
        // affinity.
        alterTableAddColumn("userbook", "lastmodifieddate string");
    }
    
    @Override
    public void down() {}
    
}
