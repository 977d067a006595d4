/*
 * Creates three tables for speech data in the author database: flow, block and word. Each is keyed
 * by an autoincrementing _id and carries integer bookid and pagenumber columns. Block and word
 * rows hold a flowid column, while the flow table stores its own flow identifier in a column named
 * id, separate from _id. This class runs second in AuthorDataOpenHelper's list, after
 * CreateInitialTablesMigration.
 */
package com.melvivik.android.etext.database.author;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.melvivik.android.etext.database.Migration;
import com.melvivik.android.etext.database.author.AuthorDataOpenHelper.SpeechBlockColumns;
import com.melvivik.android.etext.database.author.AuthorDataOpenHelper.SpeechFlowColumns;
import com.melvivik.android.etext.database.author.AuthorDataOpenHelper.SpeechWordColumns;

public class AddSpeechTablesMigration extends Migration
{
    public AddSpeechTablesMigration(SQLiteDatabase database)
    {
        super(database);
    }
    
    @Override
    public void up()
    {
        // Flow rows keep icon size, icon position, the useicon value and the base time offset as
        // text rather than numbers, while flow id and flow order are integers.
        String[] fields = 
        {
            BaseColumns._ID + " integer primary key autoincrement",
            SpeechFlowColumns.BOOK_ID + " integer",
            SpeechFlowColumns.PAGE_NUMBER + " integer",
            SpeechFlowColumns.CLIP_SOURCE + " text",
            SpeechFlowColumns.FLOW_ID + " integer",
            SpeechFlowColumns.FLOW_ORDER + " integer",
            SpeechFlowColumns.ICON_WIDTH_HEIGHT + " text",
            SpeechFlowColumns.ICON_X_Y + " text",
            SpeechFlowColumns.USE_ICON + " text",
            SpeechFlowColumns.LABEL + " text",
            SpeechFlowColumns.BASE_TIME_OFFSET + " text"
        };
        createTable(SpeechFlowColumns.TABLE_NAME, fields);
        
        // Block rows store start and end as integers, but their x and y bounds are text.
        String[] fields2 = 
        {
            BaseColumns._ID + " integer primary key autoincrement",
            SpeechBlockColumns.BOOK_ID + " integer",
            SpeechBlockColumns.PAGE_NUMBER + " integer",
            SpeechBlockColumns.FLOW_ID + " integer",
            SpeechBlockColumns.BLOCK_TYPE + " text",
            SpeechBlockColumns.START + " integer",
            SpeechBlockColumns.END + " integer",
            SpeechBlockColumns.X_MAX + " text",
            SpeechBlockColumns.X_MIN + " text",
            SpeechBlockColumns.Y_MAX + " text",
            SpeechBlockColumns.Y_MIN + " text"
        };
        createTable(SpeechBlockColumns.TABLE_NAME, fields2);
        
        // Word rows repeat the block layout and add the word's string. Their block column, named
        // block like the block table, is declared text, unlike the integer start and end.
        String[] fields3 = 
        {
            BaseColumns._ID + " integer primary key autoincrement",
            SpeechWordColumns.BOOK_ID + " integer",
            SpeechWordColumns.PAGE_NUMBER + " integer",
            SpeechWordColumns.FLOW_ID + " integer",
            SpeechWordColumns.BLOCK_START + " text",
            SpeechWordColumns.START + " integer",
            SpeechWordColumns.END + " integer",
            SpeechWordColumns.X_MAX + " text",
            SpeechWordColumns.X_MIN + " text",
            SpeechWordColumns.Y_MAX + " text",
            SpeechWordColumns.Y_MIN + " text",
            SpeechWordColumns.STRING + " text"
        };
        createTable(SpeechWordColumns.TABLE_NAME, fields3);
    }

    @Override
    public void down() {}
}
