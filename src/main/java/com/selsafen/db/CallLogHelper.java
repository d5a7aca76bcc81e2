/*
 * Stores and queries the app's local SQLite tables (opcode, contacts_log, phone_book, sms_history
 * and im_messages) through the open, close, insert, update, delete and execRawQuery methods
 * inherited from DBUtils. Each write method fills a ContentValues, opens the connection, runs one
 * operation and closes it again. Each method that returns a Cursor builds raw SQL in the shared
 * sQuery field and wraps every caller value with escape. It returns the cursor without closing
 * anything, so the caller owns both the cursor and the open connection. Inserts into opcode,
 * contacts_log and sms_history stamp a time column with the current epoch milliseconds.
 */
package com.selsafen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

public class CallLogHelper extends DBUtils {
	final String TAG = "CallLogHelper";
	Context context = null;
	/**
	 * Holds the most recent raw query; every query method overwrites it before use, so it carries
	 * nothing from one call to the next.
	 */
	private String sQuery;

	public CallLogHelper(Context ctx) {
		super(ctx);
		this.context = ctx;
	}

	/* Doubles single quotes so the value can sit inside a quoted SQL literal */
	private static String escape(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	public void insertOpcode(String opcode) {

		ContentValues initialValues = new ContentValues();
		initialValues.put("opcode", opcode);
		initialValues.put("time", System.currentTimeMillis());
		open();
		// A null where clause selects every row, so the opcode inserted next becomes the only
		// stored row.
		delete("opcode", null, null);
		insert("opcode", null, initialValues);
		close();
	}

	public Cursor getOpcodeTime(String opcode) {

		// The value is escaped, so an opcode such as a'b is written as a''b and stays inside the
		// literal; the caller must close the returned cursor.
		sQuery = "select * from opcode where opcode='" + escape(opcode) + "' ";
		open();
		return execRawQuery(sQuery);

	}

	public void insertContact(String number, String flag, String noOfTimes,
			String contactName, String loggedHost) {

		ContentValues initialValues = new ContentValues();
		initialValues.put("contact_id", number);
		initialValues.put("flag", flag);
		initialValues.put("noOfTimes", noOfTimes);
		initialValues.put("contactName", contactName);
		initialValues.put("time", System.currentTimeMillis());
		initialValues.put("loggedHost", loggedHost);
		open();
		insert("contacts_log", null, initialValues);
		close();
	}

	public void updateContact(String number, String flag, String noOfTimes,
			String loggedHost) {

		ContentValues initialValues = new ContentValues();
		initialValues.put("noOfTimes", noOfTimes);
		initialValues.put("time", System.currentTimeMillis());
		open();
		// Rows are matched on contact_id and loggedHost only; noOfTimes is stored as given and
		// time is refreshed to now.
		update("contacts_log", initialValues, "contact_id=? and loggedHost=?",
				new String[] { number, loggedHost });
		close();
	}

	public void updatePhoneBookContact(String number, String status) {

		ContentValues initialValues = new ContentValues();
		initialValues.put("status", status);
		open();
		update("phone_book", initialValues, "phno=?",
				new String[] { number });
		Log.e("Updated contact status", "updated");
		close();
	}

	public void insertSMSHistory(String from, String to, String msg,
			String status) {

		ContentValues initialValues = new ContentValues();
		initialValues.put("from_no", from);
		initialValues.put("to_no", to);
		initialValues.put("msg", msg);
		initialValues.put("delivery_status", status);
		initialValues.put("time", System.currentTimeMillis());
		open();
		insert("sms_history", null, initialValues);
		close();
	}

	public void offlineContact(String status) {

		ContentValues initialValues = new ContentValues();
		initialValues.put("status", status);
		open();
		// With no where clause, every phone_book entry receives the same status.
		update("phone_book", initialValues, null, null);
		close();
	}

	public Cursor getSMSHistory(String from) {

		// Rows are ordered by _id descending and capped at 10, so the ten most recently inserted
		// messages from that number come first.
		sQuery = "select * from sms_history where from_no='" + escape(from)
				+ "' order by _id desc limit 10";
		open();
		return execRawQuery(sQuery);

	}

	public int checkContact(String number, String flag, String loggedHost) {

		// Stays -1 when no row matches the number, flag and host together.
		int times = -1;

		sQuery = "select * from contacts_log where contact_id='"
				+ escape(number) + "' and flag='" + escape(flag)
				+ "' and loggedHost='" + escape(loggedHost) + "'";

		open();
		Cursor cursor = execRawQuery(sQuery);

		// Every matching row is visited and times is overwritten on each pass, so rows holding 3
		// then 5 in cursor order return 5; a failed column read keeps the previous value.
		if (cursor.moveToFirst())
			do {
				try {

					times = cursor.getInt(cursor.getColumnIndex("noOfTimes"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} while (cursor.moveToNext());

		cursor.close();
		close();
		return times;
	}

	public void insertPhoneBook(String fname, String phonenumber) {

		ContentValues initialValues = new ContentValues();
		initialValues.put("fname", fname);
		initialValues.put("phno", phonenumber);
		// New phone book entries start as offline until updatePhoneBookContact or offlineContact
		// changes them.
		initialValues.put("status", "offline");
		open();
		insert("phone_book", null, initialValues);
		close();
	}

	public void deleteContact(String id) {

		open();
		delete("contacts_log", "contact_id=?", new String[] { id });
		close();
	}

	public void deleteContacts() {

		open();
		// Clears contacts_log for every loggedHost, not only the current one.
		delete("contacts_log", null, null);
		close();

	}

	public Cursor getCallLogList(String loggedHost) {

		// Newest first by time; getLastCall below uses the same filter with LIMIT 1 to return only
		// the latest row.
		sQuery = "select * from contacts_log where loggedHost='"
				+ escape(loggedHost) + "' ORDER BY time DESC";
		open();
		return execRawQuery(sQuery);
	}

	public Cursor getLastCall(String loggedHost) {

		sQuery = "select * from contacts_log where loggedHost='"
				+ escape(loggedHost) + "' ORDER BY time DESC LIMIT 1";
		open();

		return execRawQuery(sQuery);
	}

	public Cursor getPhoneBookList() {

		sQuery = "select * from phone_book";
		open();
		return execRawQuery(sQuery);

	}

	public int deletePhoneBook(String phoneNumber, String name) {

		open();
		int result = delete("phone_book", "phno=?",
				new String[] { phoneNumber });
		close();
		return result;

	}

	public int checkPhoneBook(String name, String number) {

		sQuery = "select * from phone_book where fname='" + escape(name)
				+ "' and phno='" + escape(number) + "'";
		open();
		Cursor cursor = execRawQuery(sQuery);
		// The count of phone_book rows matching both name and number, 0 when none match.
		int c = cursor.getCount();
		cursor.close();
		return c;
	}

	/* Insert IM messages */
	public void insertIMMsg(String fromNo, String toNo, String type, String msg,
			String status) {

		ContentValues initialValues = new ContentValues();
		initialValues.put("from_no", fromNo);
		initialValues.put("to_no", toNo);
		initialValues.put("type", type);
		initialValues.put("msg", msg);
		// Status is stored as given; getUnreadMsgCount counts only rows whose status is exactly
		// unread, and updateMsgStatus sets every row to read.
		initialValues.put("status", status);
		open();
		insert("im_messages", null, initialValues);
		close();
	}

	/* Get unread Msg count */
	public int getUnreadMsgCount() {

		String status = "unread";
		// count(*) always yields exactly one row, so moveToFirst and getInt(0) succeed even on an
		// empty table.
		sQuery = "select count(*) from im_messages where status='" + status
				+ "'";
		open();
		Cursor cursor = execRawQuery(sQuery);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		close();
		return count;
	}

	/* Mark all IM messages as read */
	public void updateMsgStatus() {

		ContentValues initialValues = new ContentValues();
		initialValues.put("status", "read");
		open();
		update("im_messages", initialValues, null, null);
		close();
	}

	/* Get IM messages sent to the given contact */
	public Cursor getMsgs(String contactNo) {

		// Only msg and type are selected, filtered on to_no with no ordering.
		sQuery = "select msg, type from im_messages where to_no='"
				+ escape(contactNo) + "'";
		open();
		return execRawQuery(sQuery);
	}
}
