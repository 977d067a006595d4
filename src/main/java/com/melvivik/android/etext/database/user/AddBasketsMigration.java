/*
 * Creates the basket and basketentry tables in one step, each with an autoincrementing _id, book
 * and edition ids, a role type and a type. Later steps add courseid to both, lmdt to basket and
 * language to basketentry, so they depend on this one having run.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.melvivik.android.etext.database.Migration;

public class AddBasketsMigration extends Migration 
{
    public AddBasketsMigration(SQLiteDatabase database) {
	super(database);
    }

    @Override
    public void up() 
    {
        // Unlike basketentry, the basket table gets its language column here; s is an integer
        // while w and a are text.
        String[] basketFields = {
                BaseColumns._ID + " integer primary key autoincrement",
                "bookid integer",
                "bookeditionid integer",
                "basketid integer",
                "custom text",
                "ipad text",
                "language text",
                "name text",
                "pageorder integer",
                "roletypeid integer",
                "type integer",
                "s integer",
                "w text",
                "a text"
        };
        createTable("basket", basketFields);
        
        // Each entry stores its own basketid and a parentbasketentryid, with childindex and level
        // as integers and printedpagenumber as text.
        String[] basketEntryFields = {
                BaseColumns._ID + " integer primary key autoincrement",
                "bookid integer",
                "bookeditionid integer",
                "basketentryid integer",
                "basketid integer",
                "parentbasketentryid integer",
                "childindex integer",
                "guid text",
                "ipad text",
                "level integer",
                "name text",
                "roletypeid integer",
                "type integer",
                "printedpagenumber text"
        };
        createTable("basketentry", basketEntryFields);
    }

    @Override
    public void down() {}
}
