/*
 * Takes one of three entry paths on create: the operator-code form when no code is stored, a
 * direct sign-in when auto-login is on and a pin is stored, and otherwise the login form. The
 * forms chain: saving the code shows the login form, and signing in saves the pin, the password
 * and the auto-login choice before signIn runs. signIn starts SipEngineService and binds it. The
 * connection callback, not the click, publishes the engine in SettingsActivity.engineService and
 * initialises it, and only then opens MainActivity and closes this screen.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvovan.service.SipEngineService;
import com.jalritor.R;
import com.selsafen.db.CallLogHelper;

/**
 * Launcher. Asks for the operator code when none is stored, then for pin and password, then
 * starts the SIP engine and opens the keypad. With auto-login on and an account stored, it signs
 * in without the form.
 */
public class StartActivity extends Activity {

	/**
	 * Set to the current instance in onCreate and not cleared anywhere here.
	 */
	public static Context startActivity;
	SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity = this;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// The null default tells a missing code from a stored one; the opcode form rejects blank
		// input, so it never stores an empty code.
		if (sharedPreferences.getString(MainActivity.OPCODE, null) == null) {
			showOpcodeForm();
		} else if (sharedPreferences.getBoolean(MainActivity.AUTO_LOGIN, false)
				&& !sharedPreferences.getString(MainActivity.PREF_USERNAME, "").equals("")) {
			signIn();
		} else {
			showLoginForm();
		}
	}

	private void showOpcodeForm() {
		setContentView(R.layout.settings);
		final EditText opTxt = (EditText) findViewById(R.id.opTxt);
		findViewById(R.id.opButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String opcode = opTxt.getText().toString().trim();
				if (opcode.equals("")) {
					Toast.makeText(StartActivity.this, "Please enter the operator code",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// The code is stored before the login form appears, so a relaunch that stops at
				// the login form skips this one.
				sharedPreferences.edit().putString(MainActivity.OPCODE, opcode).commit();
				new CallLogHelper(StartActivity.this).insertOpcode(opcode);
				showLoginForm();
			}
		});
	}

	private void showLoginForm() {
		setContentView(R.layout.login);
		final EditText username = (EditText) findViewById(R.id.username);
		final EditText password = (EditText) findViewById(R.id.password);
		final CheckBox autologin = (CheckBox) findViewById(R.id.autologin);
		// Only the pin is prefilled; the password field starts empty each time.
		username.setText(sharedPreferences.getString(MainActivity.PREF_USERNAME, ""));
		findViewById(R.id.signinButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String pin = username.getText().toString().trim();
				String pass = password.getText().toString();
				if (pin.equals("") || pass.equals("")) {
					Toast.makeText(StartActivity.this, "Please enter pin and password",
							Toast.LENGTH_SHORT).show();
					return;
				}
				sharedPreferences.edit().putString(MainActivity.PREF_USERNAME, pin)
						.putString(MainActivity.PREF_PASSWORD, pass)
						.putBoolean(MainActivity.AUTO_LOGIN, autologin.isChecked()).commit();
				// The preferences are committed first, so the account is stored before the engine
				// starts.
				signIn();
			}
		});
	}

	/**
	 * Starts and binds the engine through the application, so the binding outlives this screen.
	 */
	private void signIn() {
		// The service is started as well as bound, so it keeps running after the binding goes.
		Intent service = new Intent(this, SipEngineService.class);
		startService(service);
		getApplicationContext().bindService(service, connection, Context.BIND_AUTO_CREATE);
	}

	private final ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast holds only if the service's onBind returns a LocalBinder in this process.
			SettingsActivity.engineService = ((SipEngineService.LocalBinder) binder).getService();
			// init_lib runs on each connection, before MainActivity opens.
			SettingsActivity.engineService.init_lib();
			SettingsActivity.userRegistered = false;
			startActivity(new Intent(StartActivity.this, MainActivity.class));
			// finish removes the launcher, so going back from the keypad does not return to the
			// forms.
			finish();
		}

		public void onServiceDisconnected(ComponentName name) {
			// Only a lost connection clears the shared engine; finishing this screen does not
			// unbind it.
			SettingsActivity.engineService = null;
		}
	};
}
