/*
 * Adds a lastlogindate column to the users table, declared as string. SQLite finds no type keyword
 * in that name, so the column gets NUMERIC affinity. It is the last entry in
 * AuthenticationDataOpenHelper's list.
 */
package com.melvivik.android.etext.database.auth;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;
import com.melvivik.android.etext.database.auth.AuthenticationDataOpenHelper.UserColumns;

public class AddLastLoginDateMigration extends Migration {

    public AddLastLoginDateMigration(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public void up() {
        alterTableAddColumn(UserColumns.TABLE_NAME, UserColumns.LAST_LOGIN_DATE + " string");
    }

    @Override
    public void down() {}

}
