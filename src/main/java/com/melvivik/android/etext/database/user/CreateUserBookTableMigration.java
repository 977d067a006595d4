/*
 * Builds the base user schema: userbook for per-book metadata and XML text, plus bookmark, note,
 * highlight and link tables. up creates all five through the inherited createTable helper, each
 * from a list of "name type" column definitions, and down drops the same five through dropTable.
 * Later migrations add columns to these tables by the same names.
 */
package com.melvivik.android.etext.database.user;

import android.database.sqlite.SQLiteDatabase;

import com.melvivik.android.etext.database.Migration;

public class CreateUserBookTableMigration extends Migration
{
    /**
     * Shared by up and down so both refer to the same tables. Later migrations use literal strings
     * such as "userbook" and "note" instead, so renaming a constant here does not carry over to
     * them.
     */
    private static final String TABLE_BOOK = "userbook";
    private static final String TABLE_BOOKMARK = "bookmark";
    private static final String TABLE_NOTE = "note";
    private static final String TABLE_HIGHLIGHT = "highlight";
    private static final String TABLE_LINK = "link";

    public CreateUserBookTableMigration(SQLiteDatabase database) {
        super(database);
    }

    @Override
    public void up() 
    {
        // userbook's _id is declared without autoincrement, unlike the other four tables, so
        // SQLite may reuse the id of a deleted row.
        createTable(TABLE_BOOK, new String[] {"_id integer not null primary key",
                "bookid integer",
                "bookeditionid integer",
                "title text",
                "authorshort text",
                "authorlong text",
                "globalbookid text",
                "thumbnailpath text",
                "lastaccessedcourseid integer",
                "numberofpages integer",
                "launchbook_xml text",
                "getbookinfo_xml text",
                "booksettings_xml text"
        });
        
        // The trailing comma after the last column is legal in a Java array initializer and adds
        // no element.
        createTable(TABLE_BOOKMARK, new String[]
                {
                    "_id integer primary key autoincrement",
                    "bookid integer",
                    "bookeditionid integer",
                    "pagenumber text",
                    "pageorder integer",
                    "lastmodifieddate text", 
                });
         
         createTable(TABLE_NOTE, new String[]
                 {
                     "_id integer primary key autoincrement",
                     "bookid integer",
                     "bookeditionid integer",
                     "pageorder integer",
                     "noteid integer",
                     "sharedacrosscourses text",
                     "sharedwithstudents text",
                     "xcoord integer",
                     "ycoord integer",
                     "notetype integer",
                     "desc text",
                     "roletypeid integer",
                     "pageid integer",
                     "pagenumber text",
                     "lastmodifieddate text",
                 });
         
         // Highlights store their rectangle as integer xcoord, ycoord, width and height, while
         // link rows below use real columns for geometry.
         createTable(TABLE_HIGHLIGHT, new String[]
                 {
                     "_id integer primary key autoincrement",
                     "bookid integer",
                     "bookeditionid integer",
                     "pageorder integer",
                     "highlightid integer",
                     "sharedacrosscourses text",
                     "xcoord integer",
                     "ycoord integer",
                     "width integer",
                     "height integer",
                     "colorname text",
                     "colorcode text",
                     "roletypeid integer",
                     "pageid integer",
                     "pagenumber text",
                     "lastmodifieddate text",
                 });
         
         // Link rows identify their book by globalbookid text rather than by bookid and
         // bookeditionid. They carry two sets of real geometry columns, the unprefixed ones and
         // the link-prefixed ones.
         createTable(TABLE_LINK, new String[]
                 {
                     "_id integer primary key autoincrement",
                     "regionid text",
                     "globalbookid text",
                     "regiontypeid integer",
                     "guid text",
                     "roletypeid integer",
                     "isicon integer",
                     "icontypeid integer",
                     "pagenumber text",
                     "x real",
                     "y real",
                     "width real",
                     "height real",
                     "name text",
                     "linktypeid integer",
                     "linktypelocation text",
                     "linkvalue text",
                     "linkx real",
                     "linky real",
                     "linkwidth real",
                     "linkeheight real",
                     "mediawidth real",
                     "mediaheight real",
                     "glossaryentryid text",
                     "platformid integer"
                 });
        
    }

    @Override
    public void down() 
    {
        // Drops each of the five tables created in up, removing every stored bookmark, note,
        // highlight and link with them.
        dropTable(TABLE_BOOK);
        dropTable(TABLE_BOOKMARK);
        dropTable(TABLE_NOTE);
        dropTable(TABLE_HIGHLIGHT);
        dropTable(TABLE_LINK);
    }
}
