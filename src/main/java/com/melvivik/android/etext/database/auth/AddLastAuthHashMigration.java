/*
 * Adds a lastauthhash column, declared as string, to the users table when up runs. The table must
 * already exist, and this class comes right after CreateUsersTableMigration in
 * AuthenticationDataOpenHelper's list.
 */
package com.melvivik.android.etext.database.auth;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;
import com.melvivik.android.etext.database.auth.AuthenticationDataOpenHelper.UserColumns;

public class AddLastAuthHashMigration extends Migration {

    public AddLastAuthHashMigration(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public void up() {
        alterTableAddColumn(UserColumns.TABLE_NAME, UserColumns.LAST_AUTH_HASH + " string");
    }

    @Override
    public void down() {}

}
