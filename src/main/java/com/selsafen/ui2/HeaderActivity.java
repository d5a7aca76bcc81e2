/*
 * Base activity for the screens with a bottom tab bar; it handles tab clicks, tab highlighting,
 * the action bar title and app exit. Navigation state lives in two statics outside this class:
 * SettingsPreferenceActivity.screenName names the current screen and SettingsActivity.pageLoaded
 * gates clicks. Each tab handler runs only when the target differs from screenName and pageLoaded
 * is true. It then clears pageLoaded, records the new screen, starts it and finishes itself.
 * onPostResume sets pageLoaded again, so taps made while a switch is in progress are ignored.
 */
package com.selsafen.ui2;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import com.jalritor.R;
import com.selsafen.sip.media.AudioControl;

public class HeaderActivity extends FragmentActivity {

	SharedPreferences h_sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		h_sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

	}

	public void setUpActionBar() {
		ActionBar actionBar = getActionBar();

		// The title changes only when header_text has been saved; otherwise the action bar keeps
		// its default title.
		String headerTxt = h_sharedPreferences.getString("header_text", null);
		if (headerTxt != null) {
			actionBar.setTitle(headerTxt);
		}

	}

	public void onKeypadClick(View v) {
		if (!SettingsPreferenceActivity.screenName.equals("MainActivity")
				&& SettingsActivity.pageLoaded == true) {
			// Clearing the flag before starting the new screen stops a second tap from launching
			// another copy until the next onPostResume.
			SettingsActivity.pageLoaded = false;
			SettingsPreferenceActivity.screenName = "MainActivity";
			Intent selector = new Intent(this, MainActivity.class);
			startActivity(selector);
			finish();
		}
	}

	public void onContactClick(View v) {
		if (!SettingsPreferenceActivity.screenName.equals("Contacts")
				&& SettingsActivity.pageLoaded == true) {
			SettingsActivity.pageLoaded = false;
			SettingsPreferenceActivity.screenName = "Contacts";
			Intent selector = new Intent(this, ContactsListActivity.class);
			startActivity(selector);
			finish();
		}

	}

	public void onCallHistoryClick(View v) {
		if (!SettingsPreferenceActivity.screenName.equals("ListCallLogs")
				&& SettingsActivity.pageLoaded == true) {
			SettingsActivity.pageLoaded = false;
			SettingsPreferenceActivity.screenName = "ListCallLogs";
			Intent selector = new Intent(this, ListCallLogs.class);
			startActivity(selector);
			finish();
		}
	}

	public void onSettingsClick(View v) {
		if (!SettingsPreferenceActivity.screenName.equals("settings")
				&& SettingsActivity.pageLoaded == true) {
			SettingsActivity.pageLoaded = false;
			SettingsPreferenceActivity.screenName = "settings";
			Intent selector = new Intent(this, SettingsActivity.class);
			startActivity(selector);
			finish();
		}
	}

	public void setMenuBottom() {
		// screenName must be one of the four exact strings the tab handlers write; any other value
		// leaves every tab unhighlighted.
		if (SettingsPreferenceActivity.screenName.equals("MainActivity")) {
			Button But_keyPad = (Button) findViewById(R.id.dial_pad);
			But_keyPad.setBackgroundResource(R.drawable.menu_bottom);
			// The highlighted tab gets the menu_bottom background and 13 pixels of top padding.
			But_keyPad.setPadding(0, 13, 0, 0);

		} else if (SettingsPreferenceActivity.screenName.equals("Contacts")) {

			Button But_contacts = (Button) findViewById(R.id.pho_contacts);
			But_contacts.setBackgroundResource(R.drawable.menu_bottom);
			But_contacts.setPadding(0, 13, 0, 0);

		} else if (SettingsPreferenceActivity.screenName
				.equals("ListCallLogs")) {

			Button But_calllog = (Button) findViewById(R.id.call_his);
			But_calllog.setBackgroundResource(R.drawable.menu_bottom);
			But_calllog.setPadding(0, 13, 0, 0);

		} else if (SettingsPreferenceActivity.screenName.equals("settings")) {

			Button But_settings = (Button) findViewById(R.id.settings);
			But_settings.setBackgroundResource(R.drawable.menu_bottom);
			But_settings.setPadding(0, 13, 0, 0);

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the title and the highlighted tab follow the saved text and the
		// current screenName.
		setUpActionBar();
		setMenuBottom();

	}

	@Override
	public void onBackPressed() {

		new AlertDialog.Builder(this)
				.setTitle("Exit")
				.setMessage("Do you want to Exit ?")
				.setNegativeButton(android.R.string.no, null)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								// unregister from the engine before exit.

								SettingsActivity.engineService.unRegister();

								// Audio is restored before the process is killed, because
								// killProcess ends the app without further lifecycle callbacks.
								AudioControl.restoreAudioState();

								finish();
								android.os.Process
										.killProcess(android.os.Process.myPid());
							}
						}).create().show();

	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		try {
			// Tab clicks are re-enabled only after a 200 ms pause, so the newly shown screen is up
			// before a new navigation tap is accepted.
			Thread.sleep(200);
		} catch (InterruptedException e) {

		}
		SettingsActivity.pageLoaded = true;
	}

}
