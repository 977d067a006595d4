/*
 * Adds a text column smsuserid to the users table. It sits third in AuthenticationDataOpenHelper's
 * list, after the step that creates the table, which up needs to exist.
 */
package com.melvivik.android.etext.database.auth;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;
import com.melvivik.android.etext.database.auth.AuthenticationDataOpenHelper.UserColumns;

public class AddSMSUserIdMigration extends Migration {

    public AddSMSUserIdMigration(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public void up() {
        alterTableAddColumn(UserColumns.TABLE_NAME, UserColumns.SMS_USER_ID + " text");
    }

    @Override
    public void down() {}

}
