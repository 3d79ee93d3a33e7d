/*
 * Reads and writes the local favorites store: saved document records, bookmarked pages per
 * document, and an event log for sync. addDoc, deleteDoc, addDocFavoritePage and
 * removeDocFavoritePage also append an event row holding the action, a time in seconds and the
 * storage id, plus the page for page events. getLastEvents later turns rows newer than a given
 * time into JSON. Every method opens the database through the shared helper, and closeConnection
 * closes it.
 */
package ru.ixleno.eRSL.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ixleno.eRSL.libraries.User;
import ru.ixleno.eRSL.models.FindedRecord;

public class FavoriteDAO {
	DBHelper dbHelper;
	User user;

	public FavoriteDAO(Context context) {
		dbHelper = new DBHelper(context);
		user = new User(context);
	}

	public void closeConnection() {
		dbHelper.close();
	}

	/**
	 * getWritableDatabase hands back the helper's open database, opening it and running onCreate
	 * or onUpgrade first when needed.
	 */
	private SQLiteDatabase getDatabase() {
		return dbHelper.getWritableDatabase();
	}

	// Documental units in favorites
	public long addDoc(FindedRecord docModel) throws Exception {
		// date_created and date_modify are stored in milliseconds, while the event time below is
		// in seconds.
		long currentTimestamp = new Date().getTime();

		ContentValues cv = new ContentValues();
		ContentValues events_cv = new ContentValues();
		long rowID;

		cv.put("doc_id", docModel.id);
		cv.put("doc_storage_id", docModel.docStorageId);
		cv.put("doc_author", docModel.authorInfo);
		cv.put("doc_main_info", docModel.mainInfo);
		cv.put("doc_other_info", docModel.otherInfo);
		cv.put("date_added_doc", docModel.fdate);
		cv.put("url", docModel.cardUrl);
		cv.put("permission", docModel.permission);
		cv.put("date_created", currentTimestamp);
		cv.put("date_modify", currentTimestamp);
		cv.put("last_reading_page", 0);

		events_cv.put("action", "add");
		events_cv.put("date_time", System.currentTimeMillis()/1000L);
		events_cv.put("doc_storage_id", docModel.docStorageId);

		SQLiteDatabase db = getDatabase();

		// The document row and its add event go in one transaction; setTransactionSuccessful is
		// reached only if neither insert throws, so endTransaction either commits both or rolls
		// both back.
		db.beginTransaction();
		try {
			rowID = db.insert(DBHelper.DB_FAVORITES_TABLE, null, cv);
			db.insert(DBHelper.DB_FAVORITES_EVENTS, null, events_cv);

			db.setTransactionSuccessful();
		} catch (Exception ex) {
			throw ex;
		} finally {
			db.endTransaction();
		}

		// A failed insert returns -1 here instead of throwing.
		return rowID;
	}

    public ArrayList<FindedRecord> getDocs() {
        ArrayList<FindedRecord> records = new ArrayList<>();

        SQLiteDatabase db = getDatabase();
        // Newest date_modify comes first, so documents whose reading page was set most recently
        // lead the list; last_reading_page and the timestamps are not copied into the models.
        Cursor c = db.query(DBHelper.DB_FAVORITES_TABLE, null, null, null, null, null, "date_modify DESC");

        if (c.moveToFirst()) {
            do {
                FindedRecord docModel = new FindedRecord();
                docModel.id = c.getString(c.getColumnIndex("doc_id"));
                docModel.docStorageId = c.getString(c.getColumnIndex("doc_storage_id"));
                docModel.authorInfo = c.getString(c.getColumnIndex("doc_author"));
                docModel.mainInfo = c.getString(c.getColumnIndex("doc_main_info"));
                docModel.otherInfo = c.getString(c.getColumnIndex("doc_other_info"));
                docModel.fdate = c.getString(c.getColumnIndex("date_added_doc"));
                docModel.cardUrl = c.getString(c.getColumnIndex("url"));
                docModel.permission = c.getInt(c.getColumnIndex("permission"));

                records.add(docModel);
            } while (c.moveToNext());
        }

        c.close();

        return records;
    }

	public void deleteDoc(String docStorageId) throws Exception {
		SQLiteDatabase db;

		db = getDatabase();
		// The document row is deleted before the transaction starts, so only the remove event
		// below is inside it; the document's bookmarked pages are cleared last, without an event.
		db.delete(DBHelper.DB_FAVORITES_TABLE, "doc_storage_id = ?", new String[] {docStorageId});

		db.beginTransaction();

		ContentValues events_cv = new ContentValues();
		events_cv.put("action", "remove");
		events_cv.put("date_time", System.currentTimeMillis() / 1000L);
		events_cv.put("doc_storage_id", docStorageId);

		try {
			db.insert(DBHelper.DB_FAVORITES_EVENTS, null, events_cv);
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			throw ex;
		} finally {
			db.endTransaction();
		}

		removeDocFavoritePages(docStorageId);
	}

	public boolean isDocInFavorites(String docStorageId) {
		SQLiteDatabase db;
		Cursor cursor;

		boolean ret = false;

		db = getDatabase();
		cursor = db.query(
				DBHelper.DB_FAVORITES_TABLE, new String[] {"doc_storage_id"},
				"doc_storage_id = ?", new String[] {docStorageId},
				null, null, null
		);

		// A match on any row counts, so duplicates of the same storage id still give true.
		if (cursor != null && cursor.getCount() > 0) {
			ret = true;
		}
		cursor.close();

		return ret;
	}

	public boolean isPageInFavorites(String docStorageId, int page) {
		SQLiteDatabase db;
		Cursor cursor = null;
		boolean ret = false;

		db = getDatabase();
		// Takes a one-based page and looks up page - 1 among the stored values; for example, page
		// 5 matches a stored 4.
		cursor = db.query(
				DBHelper.DB_FAVORITES_PAGES, new String[] { "page" },
				"doc_storage_id = ? AND page = ?",
				new String[] {docStorageId, Integer.toString(page - 1)},
				null, null, null
		);

		if (cursor != null && cursor.getCount() > 0) {
			ret = true;
		}
		cursor.close();

		return ret;
	}

	public Integer getLastReadingPage(String docStorageId) {
		SQLiteDatabase db;
		Cursor cursor;
		Integer last_reading_page = null;

		db = getDatabase();
		cursor = db.query(
				DBHelper.DB_FAVORITES_TABLE, new String[] {"last_reading_page"},
				"doc_storage_id = ?", new String[] {docStorageId},
				null, null, null
		);

		// Returns null when the document is not saved; otherwise it returns the first match's
		// value, which starts at 0 from addDoc.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			last_reading_page = cursor.getInt(cursor.getColumnIndex("last_reading_page"));
		}
		cursor.close();

		return last_reading_page;
	}

	public void setLastReadingPage(String docStorageId, int last_reading_page) {
		SQLiteDatabase db = getDatabase();
		ContentValues cv = new ContentValues();

		// Touching date_modify moves the document to the top of getDocs; with no matching row the
		// update changes nothing.
		cv.put("date_modify", (new Date()).getTime());
		cv.put("last_reading_page", last_reading_page);

		db.update(DBHelper.DB_FAVORITES_TABLE, cv, "doc_storage_id = ?", new String[] {docStorageId});
	}

	// Favorite pages
	public List<Integer> getDocFavoritePages(String docStorageId) {
		List<Integer> pages = new ArrayList<Integer>();
		SQLiteDatabase db = getDatabase();
		Cursor c = db.query(DBHelper.DB_FAVORITES_PAGES, new String[]{"page"}, "doc_storage_id = ?", new String[]{docStorageId}, null, null, null);
		if (c != null && c.getCount() > 0) {
			if (c.moveToFirst()) {
				do {
					Integer page = c.getInt(c.getColumnIndex("page"));
					pages.add(page);
				} while (c.moveToNext());
			}
		}
		c.close();
		// Sorted in memory, ascending, since the query has no ORDER BY; a page added twice appears
		// twice.
		Collections.sort(pages);
		return pages;
	}

	public long addDocFavoritePage(String docStorageId, int page) throws Exception {
		ContentValues cv = new ContentValues();
		ContentValues events_cv = new ContentValues();
		long rowID;

		cv.put("doc_storage_id", docStorageId);
		// The page is stored as passed, with no check for an existing bookmark of the same page.
		cv.put("page", page);
		SQLiteDatabase db = getDatabase();

		db.beginTransaction();
		try {
			rowID = db.insert(DBHelper.DB_FAVORITES_PAGES, null, cv);

			events_cv.put("action", "add");
			events_cv.put("date_time", System.currentTimeMillis()/1000L);
			events_cv.put("doc_storage_id", docStorageId);
			events_cv.put("page_number", page);
			db.insert(DBHelper.DB_FAVORITES_EVENTS, null, events_cv);

			db.setTransactionSuccessful();
		} catch (Exception ex) {
			throw ex;
		} finally {
			db.endTransaction();
		}

		return rowID;
	}

	public void removeDocFavoritePages(String docStorageId) {
		SQLiteDatabase db = getDatabase();
		db.delete(DBHelper.DB_FAVORITES_PAGES, "doc_storage_id = ?", new String[]{docStorageId});
	}

	public long removeDocFavoritePage(String docStorageId, int page) throws Exception {
		long rowId;
		SQLiteDatabase db = getDatabase();
		// delete returns the number of removed rows, so this is a count rather than a row id; the
		// delete itself runs before the event transaction.
		rowId = db.delete(DBHelper.DB_FAVORITES_PAGES, "doc_storage_id = ? and page = ?", new String[]{docStorageId, Integer.toString(page)});
		db.beginTransaction();
		try{
			ContentValues events_cv = new ContentValues();
			events_cv.put("action", "remove");
			events_cv.put("date_time", System.currentTimeMillis()/1000L);
			events_cv.put("doc_storage_id", docStorageId);
			events_cv.put("page_number", page);
			db.insert(DBHelper.DB_FAVORITES_EVENTS, null, events_cv);

			db.setTransactionSuccessful();
		} catch (Exception ex){
			throw ex;
		} finally{
			db.endTransaction();
		}
		return rowId;
	}

	public List<String> getFavoritesDocsIds() {
		List<String> docs_ids = new ArrayList<String>();
		SQLiteDatabase db = getDatabase();
		// No ordering is requested, so ids come back in whatever order SQLite returns them.
		Cursor c = db.query(DBHelper.DB_FAVORITES_TABLE, new String[]{"doc_storage_id"}, null, null, null, null, null);
		if (c != null && c.getCount() > 0) {
			if (c.moveToFirst()) {
				do {
					String doc_id = c.getString(c.getColumnIndex("doc_storage_id"));
					docs_ids.add(doc_id);
				} while (c.moveToNext());
			}
		}
		c.close();
		return docs_ids;
	}

	/**
	 * lastSynch is bound as a query argument and compared against date_time, which holds seconds,
	 * so it must be in seconds too.
	 */
	public JSONArray getLastEvents(String lastSynch) {
		JSONArray ret = new JSONArray();

		SQLiteDatabase db = getDatabase();
		Cursor c = db.query(
				DBHelper.DB_FAVORITES_EVENTS,
				new String[]{"action", "date_time", "doc_storage_id", "page_number"},
				"date_time > ?",
				new String[] {lastSynch},
				null, null, null
		);

		if (c!=null && c.getCount()>0){
			if (c.moveToFirst()) {
				do {
					JSONObject cur_events = new JSONObject();
					try {
						cur_events.put("action", c.getString(c.getColumnIndex("action")));
						cur_events.put("datetime", c.getInt(c.getColumnIndex("date_time")));
						cur_events.put("docStorageId", c.getString(c.getColumnIndex("doc_storage_id")));
						// getString is checked for null because getInt would read a missing page
						// as 0; document events store no page, so they get no pageNumber key, and
						// page events report the stored value plus one.
						if (c.getString(c.getColumnIndex("page_number"))!=null)
							cur_events.put("pageNumber", c.getInt(c.getColumnIndex("page_number"))+1);
					} catch (JSONException e) {
						// A JSON error skips the rest of that row's fields, but the partly filled
						// object is still added.
						e.printStackTrace();
					}
					ret.put(cur_events);
				}
				while (c.moveToNext());
			}
		}
		c.close();
		return ret;
	}
}
