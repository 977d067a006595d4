/*
 * Opens the authentication database, userauth.db, through MigratingOpenHelper, with a schema
 * defined by four migration classes. The version it passes is the length of that class list, and
 * getMigrationClasses hands the same list back to the base class. The list's length and order
 * together therefore describe the schema. UserColumns names the users table and its columns for
 * the migrations.
 */
package com.melvivik.android.etext.database.auth;

import android.content.Context;
import android.provider.BaseColumns;

import com.melvivik.android.etext.database.MigratingOpenHelper;
import com.melvivik.android.etext.database.Migration;

public class AuthenticationDataOpenHelper extends MigratingOpenHelper {
    
    /**
     * In Java date-pattern syntax the quoted part is literal text and yyyyMMddHH gives year,
     * month, day and hour, so text formatted with it changes at most once an hour.
     */
    public static final String LAST_AUTH_HASH_DATE_FORMAT = "'PlaceholderSalt'yyyyMMddHH";

    @SuppressWarnings("rawtypes")
    private static Class[] migrationClasses = new Class[] {
        CreateUsersTableMigration.class,
        AddLastAuthHashMigration.class,
        AddSMSUserIdMigration.class,
        AddLastLoginDateMigration.class
    };
    
    private static AuthenticationDataOpenHelper _authenticationSingletonObject;
    
    /**
     * Later calls return the first object whatever context they pass.
     */
    public static AuthenticationDataOpenHelper newInstance(Context appContext) {
        if (_authenticationSingletonObject == null) {
            _authenticationSingletonObject = new AuthenticationDataOpenHelper(appContext, "userauth.db");
        }
        return (_authenticationSingletonObject);
    }

    public AuthenticationDataOpenHelper(Context context, String name) {
            super(context, name, null, migrationClasses.length);
    }

    public static final class UserColumns implements BaseColumns {
            public static final String TABLE_NAME = "users";
            public static final String USERNAME = "username";
            public static final String PASSWORD = "password";
            public static final String USERID = "userid";
            public static final String FIRST_NAME = "firstname";
            public static final String LAST_NAME = "lastname";
            public static final String CONTENT_URL = "contenturl";
            public static final String ROLE_TYPE_ID = "roletypeid";
            public static final String LAST_AUTH_HASH = "lastauthhash";
            public static final String SMS_USER_ID = "smsuserid";
            public static final String LAST_LOGIN_DATE = "lastlogindate";
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Class<? extends Migration>[] getMigrationClasses() {
            return migrationClasses;
    }
}
