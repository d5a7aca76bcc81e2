/*
 * Shows the contacts list fragment and turns a picked contact into a phone number for the dialer.
 * When launched with a search intent, it hands the query to the fragment and puts the query in the
 * screen title. Selecting a contact looks up all of that contact's numbers through the contacts
 * provider and offers them in a dialog. The chosen number is stored in
 * SettingsPreferenceActivity.selected_no before the screen switches to MainActivity.
 */
package com.selsafen.ui2;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.jalritor.R;

import java.util.ArrayList;

public class ContactsListActivity extends HeaderActivity implements
		ContactsListFragment.OnContactsInteractionListener {
	private static final String TAG = "ContactsListActivity";

	private boolean isSearchResultView = false;
	ArrayList<String> phoneNos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_contacts_main);

		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			String searchQuery = getIntent().getStringExtra(
					SearchManager.QUERY);
			ContactsListFragment mContactsListFragment = (ContactsListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.contact_list);
			// Marking the screen as search results makes onSearchRequested refuse further searches
			// from it.
			isSearchResultView = true;
			mContactsListFragment.setSearchQuery(searchQuery);

			String title = getString(
					R.string.contacts_list_search_results_title, searchQuery);

			setTitle(title);

		}

	}

	@Override
	public void onContactSelected(Cursor cursor) {

		// Rebuilt on every selection; the dialog's item index points into this list, so
		// selectedPnoneNo reads the number chosen for the current contact.
		phoneNos = new ArrayList<String>();
		String conId = cursor.getString(cursor
				.getColumnIndex(ContactsContract.Contacts._ID));

		ContentResolver cr = getContentResolver();
		Cursor pCur = cr.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				"contact_id = ?", new String[] { conId }, null);

		while (pCur.moveToNext()) {
			phoneNos.add(pCur.getString(pCur
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));

		}
		pCur.close();
		// A contact with no phone numbers gets no dialog, and the screen stays as it is.
		if (phoneNos.size() > 0) {
			String[] arr_phoneNos = new String[phoneNos.size()];
			new AlertDialog.Builder(this)
					.setTitle(R.string.phoneNoDialoge)
					.setItems(phoneNos.toArray(arr_phoneNos),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									selectedPnoneNo(which);
								}

							})
					.setIcon(android.R.drawable.ic_dialog_alert).show();

		}

	}

	protected void selectedPnoneNo(int which) {

		// A failed lookup is ignored, and the switch to MainActivity still happens with whatever
		// selected_no already held.
		try {

			Log.e("selected phone no", phoneNos.get(which) + " ");
			SettingsPreferenceActivity.selected_no = phoneNos.get(which);
		} catch (Exception e) {

		}

		// screenName is set before leaving, so HeaderActivity's tab handlers and setMenuBottom
		// treat the dialer as the current screen.
		SettingsPreferenceActivity.screenName = "MainActivity";
		Intent returnIntent = new Intent(this, MainActivity.class);
		startActivity(returnIntent);
		finish();

	}

	@Override
	public void onSelectionCleared() {

	}

	@Override
	public boolean onSearchRequested() {
		return !isSearchResultView && super.onSearchRequested();
	}
}
