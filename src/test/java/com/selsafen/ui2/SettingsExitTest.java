/*
 * Drives the account and server settings, the options menu, the bottom bar, exit and operator-code
 * reset against the server that SipBase sets up. Each screen change is followed with next, which
 * builds the activity from the intent that the previous one started. The confirm helper presses
 * the positive button of the latest dialog and drains the main looper, so the dialog's effects
 * have landed before the asserts run.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.Menu;

import com.jalritor.R;
import com.selsafen.object.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Settings, sign out, bottom bar, exit and reset opcode. */
@RunWith(RobolectricTestRunner.class)
public class SettingsExitTest extends SipBase {

	/**
	 * Takes the intent off the started-activity queue, so a later next or startedBy sees the start
	 * after it; it throws if the activity started nothing, because getNextStartedActivity then
	 * gives null.
	 */
	static String startedBy(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	static AlertDialog confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void accountSettingsSaveAndRegisterAgain() throws Exception {
		signIn("77", "1001", "secret");
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		assertEquals("77", text(settings, R.id.set_opTxt));
		assertEquals("1001", text(settings, R.id.set_username));
		assertEquals("secret", text(settings, R.id.set_password));
		// A blank username must be refused by a toast, and the stored username must not change.
		type(settings, R.id.set_username, "");
		settings.findViewById(R.id.set_opButton).performClick();
		assertEquals("Please fill in every field", ShadowToast.getTextOfLatestToast());
		assertEquals("1001", prefs().getString(MainActivity.PREF_USERNAME, null));
		type(settings, R.id.set_username, "1002");
		type(settings, R.id.set_password, "wrong");
		// The server refuses the password wrong, yet the save still stores the new username;
		// userRegistered stays false, and the MainActivity it starts shows Forbidden.
		settings.findViewById(R.id.set_opButton).performClick();
		assertFalse(SettingsActivity.userRegistered);
		assertEquals("1002", prefs().getString(MainActivity.PREF_USERNAME, null));
		final MainActivity main = next(settings, MainActivity.class);
		waitFor(() -> text(main, R.id.statusMsg).equals("Forbidden"));
	}

	@Test
	public void serverSettingsAreWhatTheProfileReads() {
		// Clearing the preferences removes the server settings that SipBase wrote, so the 5060
		// checked next is what getUserProfile reports with nothing stored.
		prefs().edit().clear().commit();
		PreferenceActivity screen = Robolectric.setupActivity(SettingsPreferenceActivity.class);
		assertEquals(5060, SettingsPreferenceActivity.getUserProfile(app).getPort());
		((EditTextPreference) screen.findPreference(MainActivity.PREF_HOST)).setText("sip.example");
		((EditTextPreference) screen.findPreference(MainActivity.PREF_PORT)).setText("5080");
		((EditTextPreference) screen.findPreference(MainActivity.BALANCEURL)).setText("http://b/?");
		// EditTextPreference.setText persists to the default shared preferences, which is where
		// getUserProfile reads the outbound host and port.
		UserProfile profile = SettingsPreferenceActivity.getUserProfile(app);
		assertEquals("sip.example", profile.getOutBound());
		assertEquals(5080, profile.getOutBoundPort());
		assertEquals("http://b/?", prefs().getString(MainActivity.BALANCEURL, null));
	}

	@Test
	public void optionsMenuOpensSettingsAndSignsOut() throws Exception {
		// Auto-login is switched on first, so the later check shows sign-out turning it off.
		prefs().edit().putBoolean(MainActivity.AUTO_LOGIN, true).commit();
		MainActivity main = signIn("77", "1001", "secret");
		// A RoboMenu gives the activity a menu to inflate into without a window, and the items
		// found in it are passed straight to onOptionsItemSelected.
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(R.id.action_settings));
		assertEquals(SettingsPreferenceActivity.class.getName(), startedBy(main));
		main.onOptionsItemSelected(menu.findItem(R.id.action_signout));
		assertFalse(prefs().getBoolean(MainActivity.AUTO_LOGIN, true));
		// Sign-out starts StartActivity with the PIN field still filled in.
		StartActivity start = next(main, StartActivity.class);
		assertEquals("1001", text(start, R.id.username));
	}

	@Test
	public void bottomBarMovesBetweenScreens() throws Exception {
		MainActivity main = signIn("77", "1001", "secret");
		// The keypad's own dial-pad button starts no activity. Going to contacts finishes
		// MainActivity, and the contacts screen marks its own button with the menu_bottom
		// background.
		main.findViewById(R.id.dial_pad).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
		main.findViewById(R.id.pho_contacts).performClick();
		assertTrue(main.isFinishing());
		ContactsListActivity contacts = next(main, ContactsListActivity.class);
		assertEquals(R.drawable.menu_bottom,
				shadowOf(contacts.findViewById(R.id.pho_contacts).getBackground()).getCreatedFromResId());
		contacts.findViewById(R.id.call_his).performClick();
		ListCallLogs logs = next(contacts, ListCallLogs.class);
		logs.findViewById(R.id.settings).performClick();
		SettingsActivity settings = next(logs, SettingsActivity.class);
		settings.findViewById(R.id.dial_pad).performClick();
		// startedBy only reads the intent, so MainActivity is not built here.
		assertEquals(MainActivity.class.getName(), startedBy(settings));
	}

	@Test
	public void exitAsksThenUnregistersAndRestoresAudio() throws Exception {
		MainActivity main = signIn("77", "1001", "secret");
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Speakerphone is switched on first so that the test can see exit turning it off.
		am.setSpeakerphoneOn(true);
		main.onBackPressed();
		// confirm accepts the exit dialog. After that the speaker is off, the activity is
		// finishing and the process kill is recorded by ShadowProcess rather than ending the JVM.
		assertEquals("Do you want to Exit ?", shadowOf(confirm()).getMessage().toString());
		assertFalse(am.isSpeakerphoneOn());
		assertTrue(main.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void backDuringACallDoesNothing() throws Exception {
		final MainActivity main = signIn("77", "1001", "secret");
		type(main, R.id.dailedNumber, "5550105");
		main.findViewById(R.id.phone_dial).performClick();
		waitFor(() -> SettingsActivity.engineService.isActiveCall() == 1);
		// The engine reports an active call at this point. Resetting ShadowAlertDialog means a
		// dialog from an earlier step cannot satisfy the null check.
		ShadowAlertDialog.reset();
		main.onBackPressed();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void resetOpcodeAsksForTheCodeAgain() throws Exception {
		MainActivity main = signIn("77", "1001", "secret");
		main.resetOpcode();
		// Once the dialog is accepted, the stored operator code is removed, the password is an
		// empty string rather than removed, and StartActivity asks for the code again.
		confirm();
		assertNull(prefs().getString(MainActivity.OPCODE, null));
		assertEquals("", prefs().getString(MainActivity.PREF_PASSWORD, null));
		assertNotNull(next(main, StartActivity.class).findViewById(R.id.opTxt));
	}
}
