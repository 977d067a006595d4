package com.melvivik.android.etext.database;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvivik.android.etext.util.Log;

import java.lang.reflect.Constructor;

/**
 * Class to perform database migrations using migration objects to mimic Active Record migrations.
 */
public abstract class MigratingOpenHelper extends SQLiteOpenHelper {
    private static final String TAG = "MigratingOpenHelper";

    public MigratingOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    public MigratingOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Index i in this array upgrades the schema from version i to i+1. Existing entries must never
     * be reordered or removed. The array length matches the version passed to the constructor. For
     * example, with version 3 and three classes, a fresh database runs indices 0, 1 and 2, and an
     * upgrade from 1 to 3 runs indices 1 and 2.
     */
    protected abstract Class<? extends Migration>[] getMigrationClasses();

    @Override
    public void onCreate(SQLiteDatabase db) {
        int starting = 0;
        int ending = getMigrationClasses().length;
        migrateUp(db, starting, ending);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion is the index of the first migration not yet applied.
        migrateUp(db, oldVersion, newVersion);
    }

    /**
     * Iterates over the migrations from startVersion (inclusive) to endVersion (exclusive),
     * calling the up() method for each migration.
     *
     * @param db           The database
     * @param startVersion The version to start migrating from (does not get migrated)
     * @param endVersion   The version to stop at
     */
    private void migrateUp(SQLiteDatabase db, int startVersion, int endVersion) {
        Class<? extends Migration> aClass;
        Class<? extends Migration>[] migrationClasses = getMigrationClasses();
        // startVersion itself is run (inclusive); endVersion is not.
        for (; startVersion < endVersion; startVersion++) {
            aClass = migrationClasses[startVersion];
            try {
                migrate(db, aClass);
            } catch (Exception e) {
                Log.e(TAG, "Could not migrate with class " + aClass, e);
                // After a failure the remaining migrations are skipped. The exception is logged
                // and not rethrown from here.
                break;
            }
        }
    }

    /**
     * Using reflection, we instantiate the Migration and call the up() method in a database
     * transaction
     *
     * @param db             The database
     * @param migrationClass The migration class
     * @throws Exception
     */
    private void migrate(SQLiteDatabase db, Class<? extends Migration> migrationClass) throws Exception {
        Migration migration;
        // setTransactionSuccessful is reached only if up() returns. A throwing migration therefore
        // has its own changes rolled back.
        db.beginTransaction();
        try {
            migration = instantiateMigrationClass(db, migrationClass);
            Log.d(TAG, "Migrating up with Migration " + migration.getClass().getSimpleName());
            migration.up();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private Migration instantiateMigrationClass(SQLiteDatabase db, Class<? extends Migration> migrationClass)
            throws NoSuchMethodException, java.lang.reflect.InvocationTargetException, InstantiationException, IllegalAccessException {

        // getConstructor finds only public constructors. Every Migration subclass needs a public
        // constructor taking a single SQLiteDatabase.
        Constructor<? extends Migration> constructor = migrationClass.getConstructor(SQLiteDatabase.class);
        return constructor.newInstance(db);
    }

}
