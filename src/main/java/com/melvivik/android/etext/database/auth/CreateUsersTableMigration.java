/*
 * Creates the users table as the first schema step of the authentication database. It has an
 * autoincrementing _id key plus text username, password, user id, name and content URL columns and
 * an integer role type. The hash, SMS id and login date columns come from later steps.
 */
package com.melvivik.android.etext.database.auth;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.melvivik.android.etext.database.Migration;
import com.melvivik.android.etext.database.auth.AuthenticationDataOpenHelper.UserColumns;

public class CreateUsersTableMigration extends Migration {

    public CreateUsersTableMigration(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public void up() {
        String[] fields = {
            BaseColumns._ID + " integer primary key autoincrement",
            UserColumns.USERNAME + " text",
            UserColumns.PASSWORD + " text",
            UserColumns.USERID + " text",
            UserColumns.FIRST_NAME + " text",
            UserColumns.LAST_NAME + " text",
            UserColumns.CONTENT_URL + " text",
            UserColumns.ROLE_TYPE_ID + " integer"
        };
        createTable(UserColumns.TABLE_NAME, fields);
    }

    @Override
    public void down() {}

}
