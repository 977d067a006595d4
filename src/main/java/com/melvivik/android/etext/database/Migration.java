/*
 * Base for one schema step: a subclass receives the open database in its constructor, uses the
 * helpers to run create, drop, index and add-column SQL built by substituting names into fixed
 * templates, and implements up and down. Names and column definitions are inserted as given,
 * without quoting.
 */
package com.melvivik.android.etext.database;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

/**
 * This class allows for "active-record" style migrations in Android,
 * when newer data storage formats come into the picture you can base
 * your migrations on this class.
 *
 */
public abstract class Migration {

    private SQLiteDatabase database;

    protected static final String CREATE_TABLE_FORMAT = "create table %s (%s)";
    protected static final String DROP_TABLE_FORMAT = "drop table if exists %s";
    protected static final String CREATE_INDEX_FORMAT = "create index if not exists %s on %s (%s)";
    protected static final String ALTER_TABLE_ADD_COLUMN = "alter table %s add column %s";
    
    public Migration(SQLiteDatabase db) {
        this.database = db;
    }

    protected SQLiteDatabase getDatabase() {
        return this.database;
    }

    /**
     * Column definitions are joined with commas inside the parentheses, e.g. {"id integer", "name
     * text"} becomes (id integer,name text).
     */
    protected void createTable(String name, String[] attributtes) {
        database.execSQL(String.format(CREATE_TABLE_FORMAT, name, TextUtils.join(",", attributtes)));
    }

    protected void dropTable(String name) {
        database.execSQL(String.format(DROP_TABLE_FORMAT, name));
    }
    protected void createIndex(String tableName, String[] columnNames) {
        // Example: table books with columns isbn and title gives index books_on_isbn_title on
        // books (isbn,title).
        String indexName = tableName + "_on_" + TextUtils.join("_", columnNames);
        database.execSQL(String.format(CREATE_INDEX_FORMAT, indexName, tableName, TextUtils.join(",", columnNames)));
    }

    protected void alterTableAddColumn(String tableName, String columnName) {
        database.execSQL(String.format(ALTER_TABLE_ADD_COLUMN, tableName, columnName));
    }

    public abstract void up();

    public abstract void down();

}
