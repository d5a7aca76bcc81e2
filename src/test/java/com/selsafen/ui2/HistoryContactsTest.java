/*
 * Fills the contacts provider, places calls from the keypad, then checks ListCallLogs and
 * ContactsListActivity: their rows, order, names and counts, and which number each pick puts into
 * the keypad field.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalritor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The call history and the device contacts lead into the keypad. */
@RunWith(RobolectricTestRunner.class)
public class HistoryContactsTest extends SipBase {

	void addContact(String name, String... numbers) {
		// Inserts the contact, then one phone row per number, linked by the new contact's id from
		// the last path segment; with no numbers the contact has no phone row.
		Uri contact = app.getContentResolver().insert(Contacts.CONTENT_URI, values(Contacts.DISPLAY_NAME, name));
		for (String number : numbers) {
			ContentValues phone = values(Phone.NUMBER, number);
			phone.put(Phone.CONTACT_ID, contact.getLastPathSegment());
			app.getContentResolver().insert(Phone.CONTENT_URI, phone);
		}
	}

	static ContentValues values(String key, String value) {
		ContentValues values = new ContentValues();
		values.put(key, value);
		return values;
	}

	static String row(ListView list, int position, int id) {
		// Builds the row straight from the adapter rather than from the laid-out list, so rows off
		// screen can be read too.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	void call(MainActivity main, String number) throws Exception {
		type(main, R.id.dailedNumber, number);
		main.findViewById(R.id.phone_dial).performClick();
		main.findViewById(R.id.phone_end).performClick();
		// The pause gives the next call a later logged time than this one.
		Thread.sleep(5);
	}

	@Test
	public void historyListsNewestFirstAndLeadsToTheKeypad() throws Exception {
		addContact("Ann", "555-0100");
		MainActivity main = signIn("77", "1001", "secret");
		// 5550100 matches Ann's stored 555-0100, so its row shows her name; 5550199 matches no
		// contact and shows Unknown.
		call(main, "5550100");
		call(main, "5550199");
		call(main, "5550199");
		ListCallLogs logs = Robolectric.setupActivity(ListCallLogs.class);
		ListView list = (ListView) logs.findViewById(R.id.list_view);
		// Two rows, one per number: a repeated call raises the count instead of adding a row, and
		// the newest call comes first.
		assertEquals(2, list.getCount());
		assertEquals("5550199", row(list, 0, R.id.number));
		assertEquals("Unknown (2)", row(list, 0, R.id.name));
		assertEquals("Ann (1)", row(list, 1, R.id.name));
		// The time shows hours and minutes on a 12-hour clock with AM or PM.
		assertTrue(row(list, 1, R.id.text).matches("\\d\\d:\\d\\d [AP]M"));
		// Clicking Ann's row opens the keypad with her number in it.
		shadowOf(list).performItemClick(1);
		assertEquals("5550100", text(next(logs, MainActivity.class), R.id.dailedNumber));
		logs = Robolectric.setupActivity(ListCallLogs.class);
		// Clear empties the list, and a fresh ListCallLogs stays empty, so the rows were removed
		// from storage.
		logs.findViewById(R.id.clear).performClick();
		assertEquals(0, ((ListView) logs.findViewById(R.id.list_view)).getCount());
		logs = Robolectric.setupActivity(ListCallLogs.class);
		assertEquals(0, ((ListView) logs.findViewById(R.id.list_view)).getCount());
	}

	ListView contactList(ContactsListActivity activity) {
		// The fragment's list, found by the fragment's id in the activity layout.
		return ((ContactsListFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.contact_list)).getListView();
	}

	@Test
	public void pickedContactsNumberOpensInTheKeypad() throws Exception {
		// Bob has two numbers, Ann has one and Cy has none.
		addContact("Bob", "+1 (555) 0101", "555 0102");
		addContact("Ann", "555-0100");
		addContact("Cy");
		signIn("77", "1001", "secret");
		ContactsListActivity contacts = Robolectric.setupActivity(ContactsListActivity.class);
		ListView list = contactList(contacts);
		ListAdapter adapter = list.getAdapter();
		assertEquals(3, adapter.getCount());
		// Sorted by display name, so Ann comes first, then Bob, then Cy.
		assertEquals("Ann", ((TextView) adapter.getView(0, null, list)).getText().toString());
		// Cy, who has no number, opens no dialog.
		shadowOf(list).performItemClick(2);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Bob opens a chooser with his two numbers; the first one reaches the keypad as digits
		// only, so "+1 (555) 0101" becomes "15550101".
		shadowOf(list).performItemClick(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, dialog.getListView().getCount());
		shadowOf(dialog).clickOnItem(0);
		assertEquals("15550101", text(next(contacts, MainActivity.class), R.id.dailedNumber));
	}

	@Test
	public void searchListsOnlyMatches() {
		addContact("Ann", "1");
		addContact("Bob", "2");
		addContact("Annette", "3");
		// A search intent launches the activity: only names containing "nett" are listed, and the
		// title quotes the query.
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "nett");
		ContactsListActivity contacts = Robolectric.buildActivity(ContactsListActivity.class, search).setup().get();
		ListView list = contactList(contacts);
		assertEquals(1, list.getCount());
		assertEquals("Annette", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		assertEquals("Results for \"nett\"", contacts.getTitle().toString());
	}
}
