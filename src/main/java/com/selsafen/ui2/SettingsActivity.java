/*
 * Shows the stored operator code, pin and password in editable fields. When all three are filled,
 * saving writes them back to the default preferences, records the operator code through
 * CallLogHelper and reopens MainActivity. Static fields carry state between screens: StartActivity
 * sets engineService and clears userRegistered after binding, and saving here clears
 * userRegistered again.
 */
package com.selsafen.ui2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvovan.service.SipEngineService;
import com.jalritor.R;
import com.selsafen.db.CallLogHelper;

/**
 * Account settings: operator code, pin and password. Saving them registers again from the
 * keypad. Also holds the engine that the screens share.
 */
public class SettingsActivity extends HeaderActivity {

	public static SipEngineService engineService;
	public static boolean userRegistered = false;
	public static boolean pageLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final EditText opTxt = (EditText) findViewById(R.id.set_opTxt);
		final EditText username = (EditText) findViewById(R.id.set_username);
		final EditText password = (EditText) findViewById(R.id.set_password);
		opTxt.setText(prefs.getString(MainActivity.OPCODE, ""));
		username.setText(prefs.getString(MainActivity.PREF_USERNAME, ""));
		password.setText(prefs.getString(MainActivity.PREF_PASSWORD, ""));

		findViewById(R.id.set_opButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String opcode = opTxt.getText().toString().trim();
				String pin = username.getText().toString().trim();
				String pass = password.getText().toString();
				// The operator code and pin are trimmed before the check and the password is not,
				// so a password of spaces passes and is stored as typed.
				if (opcode.equals("") || pin.equals("") || pass.equals("")) {
					Toast.makeText(SettingsActivity.this, "Please fill in every field",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// commit writes synchronously, so the new values are stored before the next
				// activity starts.
				prefs.edit().putString(MainActivity.OPCODE, opcode)
						.putString(MainActivity.PREF_USERNAME, pin)
						.putString(MainActivity.PREF_PASSWORD, pass).commit();
				new CallLogHelper(SettingsActivity.this).insertOpcode(opcode);
				userRegistered = false;
				// Marks the keypad as the current screen in the state shared through
				// SettingsPreferenceActivity.
				SettingsPreferenceActivity.screenName = "MainActivity";
				startActivity(new Intent(SettingsActivity.this, MainActivity.class));
				finish();
			}
		});
	}
}
