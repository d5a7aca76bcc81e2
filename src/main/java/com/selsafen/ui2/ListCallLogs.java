/*
 * Shows the call history for the saved user host and lets the user redial an entry or wipe the
 * log. onCreate reads contacts_log rows through CallLogHelper into CallLogPojo objects and formats
 * each timestamp as a clock time. It then adds a clear button from calllog_clear and binds a
 * CallLogAdapter over the same logList. Tapping a row stores its number in
 * SettingsPreferenceActivity.selected_no and switches to MainActivity. The clear button empties
 * both the list and the table.
 */
package com.selsafen.ui2;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jalritor.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.ui2.adapter.CallLogAdapter;
import com.selsafen.ui2.pojo.CallLogPojo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ListCallLogs extends HeaderActivity {

	String TAG = "****************";
	public static String PREF_BGCOLOR = "bgColor";
	public static String PREF_HOST = "user_host";
	public static String HEADER_TEXT = "header_text";
	SharedPreferences sharedPreferences = null;
	private final String name = null;
	protected ArrayAdapter<String> dataAdapter = null;
	private final ArrayList<String> personList = new ArrayList<String>();
	private final ArrayList<Integer> callType = new ArrayList<Integer>();

	CallLogHelper callLogHelper;

	private String contact_id;
	ListView lv;
	String bgColor;
	private int optionFlag;

	private final ArrayList<CallLogPojo> logList = new ArrayList<CallLogPojo>();
	CallLogPojo pojo = null;
	ImageButton clear = null;
	String headerTxt = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview);
		lv = (ListView) findViewById(R.id.list_view);
		callLogHelper = new CallLogHelper(this);
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		headerTxt = sharedPreferences.getString(HEADER_TEXT, null);
		// With no host saved the empty string is used, so only rows logged with an empty
		// loggedHost are shown.
		String host = sharedPreferences.getString(PREF_HOST, "");
		bgColor = sharedPreferences.getString(PREF_BGCOLOR, null);

		Cursor c = null;

		try {
			// Rows arrive newest first because getCallLogList orders by time descending.
			c = callLogHelper.getCallLogList(host);

			if (c != null) {
				c.getColumnIndex("_id");
				if (c.moveToFirst()) {
					do {
						// Each row is built in its own try, so a row with an unreadable column is
						// skipped and the rest still load.
						try {
							CallLogPojo pojo = new CallLogPojo();
							String c_id = c.getString(c.getColumnIndex("contact_id"));
							pojo.setContactNo(c_id);
							// flag and noOfTimes are read as integers and turned into strings by
							// appending an empty string.
							pojo.setContactType(c.getInt(c.getColumnIndex("flag"))
											+ "");
							pojo.setNoOfTimes(c.getInt(
											c.getColumnIndex("noOfTimes"))
											+ "");
							pojo.setContactName(c.getString(c
									.getColumnIndex("contactName")));

							// The pattern hh:mm a gives a 12-hour time with an AM or PM marker and
							// no date, so a call at 14:05 shows as 02:05 PM whatever day it was
							// made.
							SimpleDateFormat sdf = new SimpleDateFormat(
									"hh:mm a");
							Date resultdate = new Date(c.getLong(c
									.getColumnIndex("time")));
							String time = sdf.format(resultdate);
							pojo.setTime(time);

							logList.add(pojo);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (c.moveToNext());
				}

			}

		} catch (SQLiteException se) {
			Log.e(getClass().getSimpleName(),
					"Could not create or Open the database");
			se.printStackTrace();

		} finally {
			// Only the cursor is closed here; the connection that getCallLogList opened stays open
			// until onDestroy calls callLogHelper.close().
			if (c != null)
				c.close();
		}

		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		View view = inflater.inflate(R.layout.calllog_clear, null);
		LinearLayout calllogLayout = (LinearLayout) findViewById(R.id.listLayout);
		calllogLayout.addView(view);
		// The adapter wraps logList itself, so clearing the list and calling notifyDataSetChanged
		// empties the view without a new adapter.
		final CallLogAdapter adapter = new CallLogAdapter(this, logList);
		clear = (ImageButton) view.findViewById(R.id.clear);
		clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				logList.clear();
				// deleteContacts removes the contacts_log rows for every host, not just the host
				// shown here.
				callLogHelper.deleteContacts();
				adapter.notifyDataSetChanged();
			}
		});

		lv.setAdapter(adapter);
		lv.setCacheColorHint(Color.rgb(36, 33, 32));
		// list view single item click listener
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int pos,
					long id) {
				// The tapped item is cast to CallLogPojo to get the number that MainActivity will
				// read from selected_no.
				pojo = (CallLogPojo) lv.getItemAtPosition(pos);
				String no = pojo.getContactNo();
				Intent returnIntent = new Intent(ListCallLogs.this,
						MainActivity.class);
				SettingsPreferenceActivity.selected_no = no;
				SettingsPreferenceActivity.screenName = "MainActivity";
				startActivity(returnIntent);
				finish();
			}

		});
	}

	private void setupActionBar() {
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);

		// bgColor is stored without the hash, so a saved value such as 1A2B3C is parsed as
		// #1A2B3C; with no saved value the footer_bg drawable is used.
		if (bgColor != null) {
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#"
							+ bgColor)));
		} else {
			actionBar.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.footer_bg));

		}

		if (headerTxt != null) {
			actionBar.setTitle(headerTxt);
		}
	}

	@Override
	public void onDestroy() {
		callLogHelper.close();
		super.onDestroy();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

	}
}
