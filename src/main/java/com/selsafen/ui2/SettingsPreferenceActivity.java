package com.selsafen.ui2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.jalritor.R;
import com.selsafen.object.UserProfile;
import com.selsafen.sip.media.IStatusCommand;

/**
 * Server settings (SIP host, port and balance URL) over R.xml.setting_preference, and the state
 * that the screens share: the current screen, the number picked for the keypad and the last
 * registration status.
 */
public class SettingsPreferenceActivity extends PreferenceActivity {

	public static final String MAIN_ACTIVITY_BRECEIVER = "com.jalritor.MAIN_ACTIVITY_BRECEIVER";
	public static final String LIB_NAME = "fenvovanUA";
	public static String STATUS_RETURN = null;
	public static boolean restarting = false;
	public static String screenName = "";
	public static String selected_no = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting_preference);
	}

	/**
	 * The account and server from the default preferences. The outbound proxy is the server
	 * itself.
	 */
	public static UserProfile getUserProfile(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String host = prefs.getString(MainActivity.PREF_HOST, "");
		int port = Integer.parseInt(prefs.getString(MainActivity.PREF_PORT, "5060"));
		return new UserProfile(prefs.getString(MainActivity.PREF_USERNAME, ""),
				prefs.getString(MainActivity.PREF_PASSWORD, ""), host, port, host, port,
				prefs.getString(MainActivity.OPCODE, ""));
	}

	/**
	 * The status text shown for a registration code.
	 */
	public static String getMsg(int code) {
		switch (code) {
		case IStatusCommand.FORBIDDEN:
			return "Forbidden";
		case IStatusCommand.REGISTER_FAIL:
			return "Registration Failed";
		default:
			return String.valueOf(code);
		}
	}
}
