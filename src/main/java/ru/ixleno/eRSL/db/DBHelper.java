/*
 * Owns the SQLite schema of the local favorites store: three tables for saved documents, their
 * bookmarked pages and a log of add and remove events. The helper creates the whole schema on
 * first open. On upgrade from an older version, it drops and rebuilds the document and page
 * tables.
 */
package ru.ixleno.eRSL.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes the platform call onUpgrade with the stored version as oldVersion.
     */
    public static final int DB_VERSION = 3;
    public static final String DB_NAME = "eRSL";
    public static final String DB_FAVORITES_TABLE = "favorites_docs";
    public static final String DB_FAVORITES_PAGES = "favorites_pages";
    public static final String DB_FAVORITES_EVENTS = "favorites_events";

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // favorites documental units
        db.execSQL("create table " + DB_FAVORITES_TABLE + " ("
            + "_id integer primary key autoincrement,"
            + "doc_id text,"
            + "doc_storage_id text,"
            + "doc_author text,"
            + "doc_main_info text,"
            + "doc_other_info text,"
            + "date_added_doc text,"
            + "url text,"
            + "permission integer,"
            + "date_created integer,"
            + "date_modify integer,"
            + "last_reading_page integer DEFAULT 0"
        + ");");

        // Indexes
        db.execSQL("Create Index FavoriteDocs_DocId_idx ON " + DB_FAVORITES_TABLE + "(doc_id);");
        // The DAO filters documents by doc_storage_id, and getDocs sorts by date_modify
        // descending; these indexes back those two paths.
        db.execSQL("Create Index FavoriteDocs_DocStorageId_idx ON " + DB_FAVORITES_TABLE + "(doc_storage_id);");
        db.execSQL("Create Index FavoriteDocs_DateModify_idx ON " + DB_FAVORITES_TABLE + "(date_modify);");

        // favorites pages
        db.execSQL("create table " + DB_FAVORITES_PAGES + " ("
                + "_id integer primary key autoincrement,"
                + "doc_storage_id text,"
                + "page integer"
        + ");");
        // Every page lookup and deletion in the DAO goes by doc_storage_id, so this index backs
        // them.
        db.execSQL("Create Index FavoritesPages_DocStorageId_idx ON " + DB_FAVORITES_PAGES + "(doc_storage_id);");

        // favorites events
        db.execSQL("create table " + DB_FAVORITES_EVENTS + " ("
                + "_id integer primary key autoincrement,"
                + "action string,"
                + "date_time int,"
                + "doc_storage_id text,"
                + "page_number string  DEFAULT null"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading from 1 or 2 discards every saved document and bookmarked page, because both
        // tables are dropped and onCreate builds them empty; for example, an install at version 2
        // opens with empty favorites after the update.
        switch (oldVersion) {
            case 1:
                // drop v1 structure
                db.execSQL("drop table " + DB_FAVORITES_TABLE + ";");
                db.execSQL("drop table " + DB_FAVORITES_PAGES + ";");

                // recreate in new structure, but with the same name
                onCreate(db);

                break;
            case 2:
                // drop v2 structure
                db.execSQL("drop table " + DB_FAVORITES_TABLE + ";");
                db.execSQL("drop table " + DB_FAVORITES_PAGES + ";");

                // recreate in new structure, but with the same name
                onCreate(db);

                break;
            // Version 3 is current, so nothing changes.
            case 3:
                break;
            default:
                // Any stored version this switch does not list ends the upgrade with this
                // exception.
                throw new IllegalStateException("onUpgrade() with unknown oldVersion " + oldVersion);
        }
    }
}
