package com.selsafen.ui2;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * The device contacts by display name, or only those matching the search query. A click hands
 * the cursor, moved to that row, to the activity.
 */
public class ContactsListFragment extends ListFragment {

	public interface OnContactsInteractionListener {
		public void onContactSelected(Cursor cursor);

		public void onSelectionCleared();
	}

	private OnContactsInteractionListener mOnContactSelectedListener;
	private SimpleCursorAdapter mAdapter;
	private String mSearchTerm;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mOnContactSelectedListener = (OnContactsInteractionListener) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1,
				null, new String[] { Contacts.DISPLAY_NAME },
				new int[] { android.R.id.text1 }, 0);
		setListAdapter(mAdapter);
		loadContacts();
	}

	/**
	 * Lists only the contacts matching query; before the list exists it is kept for it.
	 */
	public void setSearchQuery(String query) {
		mSearchTerm = query;
		if (mAdapter != null) {
			loadContacts();
		}
	}

	private void loadContacts() {
		Uri uri = mSearchTerm == null ? Contacts.CONTENT_URI : Uri.withAppendedPath(
				Contacts.CONTENT_FILTER_URI, Uri.encode(mSearchTerm));
		mAdapter.changeCursor(getActivity().getContentResolver().query(uri,
				new String[] { Contacts._ID, Contacts.DISPLAY_NAME }, null, null,
				Contacts.DISPLAY_NAME));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor cursor = mAdapter.getCursor();
		cursor.moveToPosition(position);
		mOnContactSelectedListener.onContactSelected(cursor);
	}
}
