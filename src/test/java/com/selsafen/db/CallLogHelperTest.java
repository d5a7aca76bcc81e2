/*
 * Checks CallLogHelper's writes by reading them back through its own query methods. Several values
 * contain an apostrophe, so quoting inside its SQL is exercised along with counts, order and
 * deletes.
 */
package com.selsafen.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CallLogHelper's calls on the tables of DBUtils' schema, one table a test. */
@RunWith(RobolectricTestRunner.class)
public class CallLogHelperTest {

	final CallLogHelper helper = new CallLogHelper(RuntimeEnvironment.getApplication());

	/**
	 * Moves to the first row, which fails the test on an empty cursor, and returns that row's
	 * column as a string.
	 */
	static String first(Cursor c, String column) {
		assertTrue(c.moveToFirst());
		return c.getString(c.getColumnIndex(column));
	}

	@Test
	public void opcodeKeepsOneRow() {
		// A second insert replaces the first: after 77 and then 88, 77 has no row and 88 has
		// exactly one.
		helper.insertOpcode("77");
		helper.insertOpcode("88");
		assertEquals(0, helper.getOpcodeTime("77").getCount());
		Cursor c = helper.getOpcodeTime("88");
		assertEquals(1, c.getCount());
		// The stored time must lie within a minute (60000 ms) of now.
		assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(first(c, "time"))) < 60000);
	}

	@Test
	public void contactsLogCountsAndDeletes() throws Exception {
		// -1 means the contact is not logged under that host.
		assertEquals(-1, helper.checkContact("555", "1", "h"));
		helper.insertContact("555", "1", "1", "Ann", "h");
		// The same contact under another host is a separate row with its own count.
		helper.insertContact("555", "1", "1", "Ann", "other");
		// The pause makes the rows written afterwards get later times than the rows before.
		Thread.sleep(5);
		helper.insertContact("O'Hara", "1", "1", "Quote", "h");
		// The count becomes 3 for host h only, the row under "other" keeps 1, and 555 is again the
		// newest call for h.
		helper.updateContact("555", "1", "3", "h");
		assertEquals(3, helper.checkContact("555", "1", "h"));
		assertEquals(1, helper.checkContact("555", "1", "other"));
		assertEquals("555", first(helper.getLastCall("h"), "contact_id"));
		assertEquals(1, helper.checkContact("O'Hara", "1", "h"));
		// deleteContact removes the number under every host, so 555 is also gone from "other" and
		// only O'Hara is left for h.
		helper.deleteContact("555");
		assertEquals(-1, helper.checkContact("555", "1", "other"));
		assertEquals(1, helper.getCallLogList("h").getCount());
		helper.deleteContacts();
		assertEquals(0, helper.getCallLogList("h").getCount());
	}

	@Test
	public void phoneBookStatusAndDeleteCount() {
		// Duplicates are kept: two identical rows make checkPhoneBook return 2.
		helper.insertPhoneBook("Ann", "555");
		helper.insertPhoneBook("Ann", "555");
		helper.insertPhoneBook("D'Arcy", "556");
		assertEquals(2, helper.checkPhoneBook("Ann", "555"));
		assertEquals(1, helper.checkPhoneBook("D'Arcy", "556"));
		// The status is set by number; 556 was inserted last, and the last row listed carries the
		// new status.
		helper.updatePhoneBookContact("556", "online");
		Cursor c = helper.getPhoneBookList();
		assertEquals(3, c.getCount());
		assertTrue(c.moveToLast());
		assertEquals("online", c.getString(c.getColumnIndex("status")));
		// The value given to offlineContact shows on the first row listed.
		helper.offlineContact("offline");
		assertEquals("offline", first(helper.getPhoneBookList(), "status"));
		// deletePhoneBook takes the number, then the name, and returns the rows removed: 2 the
		// first time, 0 once they are gone.
		assertEquals(2, helper.deletePhoneBook("555", "Ann"));
		assertEquals(0, helper.deletePhoneBook("555", "Ann"));
	}

	@Test
	public void smsHistoryGivesTheTenNewest() {
		// Twelve messages from one sender and one from another: the sender's ten newest come back,
		// newest first, m12 down to m3.
		for (int i = 1; i <= 12; i++) {
			helper.insertSMSHistory("O'Neil", "2", "m" + i, "sent");
		}
		helper.insertSMSHistory("other", "2", "x", "sent");
		Cursor c = helper.getSMSHistory("O'Neil");
		assertEquals(10, c.getCount());
		assertEquals("m12", first(c, "msg"));
		assertTrue(c.moveToLast());
		assertEquals("m3", c.getString(c.getColumnIndex("msg")));
	}

	@Test
	public void imMessagesUnreadCountFallsToZero() {
		// The unread count covers both messages; getMsgs matches "Ann's", the second value of the
		// first insert, and finds only that message.
		helper.insertIMMsg("1", "Ann's", "text", "hi", "unread");
		helper.insertIMMsg("1", "2", "text", "yo", "unread");
		assertEquals(2, helper.getUnreadMsgCount());
		helper.updateMsgStatus();
		assertEquals(0, helper.getUnreadMsgCount());
		Cursor c = helper.getMsgs("Ann's");
		assertEquals(1, c.getCount());
		assertEquals("hi", first(c, "msg"));
		assertEquals("text", c.getString(c.getColumnIndex("type")));
	}
}
