/*
 * Wraps one SQLite database file with five tables and passes insert, update, delete and raw
 * queries straight to it. The schema is built only when getWritableDatabase, called from open,
 * finds no database file, so every other call relies on open having set db first. After close, a
 * later call needs open again. The version is fixed at 1 and onUpgrade is empty, so a change to
 * the schema here does not reach a file that already exists.
 */
package com.selsafen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database: opcode, contacts_log, phone_book, sms_history and im_messages.
 * open must come before the other calls.
 */
public class DBUtils {

	private static final String DB_NAME = "dialer.db";
	private static final int DB_VERSION = 1;
	private final SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	public DBUtils(Context context) {
		helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Shared prefix that gives every table the same auto-incrementing _id key; the
				// trailing comma and space let each table's own columns follow directly.
				String id = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
				db.execSQL("CREATE TABLE opcode (" + id + "opcode TEXT, time INTEGER)");
				db.execSQL("CREATE TABLE contacts_log (" + id + "contact_id TEXT, flag TEXT, "
						+ "noOfTimes INTEGER, contactName TEXT, time INTEGER, loggedHost TEXT)");
				db.execSQL("CREATE TABLE phone_book (" + id + "fname TEXT, phno TEXT, status TEXT)");
				db.execSQL("CREATE TABLE sms_history (" + id + "from_no TEXT, to_no TEXT, "
						+ "msg TEXT, delivery_status TEXT, time INTEGER)");
				db.execSQL("CREATE TABLE im_messages (" + id + "from_no TEXT, to_no TEXT, "
						+ "type TEXT, msg TEXT, status TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}

	/**
	 * Returns the number of rows removed.
	 */
	public int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	/**
	 * No selection arguments are passed, so any value must already be written into the SQL text of
	 * query.
	 */
	public Cursor execRawQuery(String query) {
		return db.rawQuery(query, null);
	}
}
