/*
 * Opens each screen with Robolectric and checks that the views its code looks up exist. The loop
 * fails on the first missing view and names it by its resource entry name. The class does not
 * extend SipBase, so no server is started and no preferences are written before the screens open.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.jalritor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each screen opens with the views that its code looks up. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private static void assertViews(Activity a, int... ids) {
		for (int id : ids) {
			assertNotNull(a.getResources().getResourceEntryName(id), a.findViewById(id));
		}
	}

	@Test
	public void startAsksForOperatorCode() {
		assertViews(Robolectric.setupActivity(StartActivity.class), R.id.opTxt, R.id.opButton);
	}

	@Test
	public void contactsListOpens() {
		// There is no SipBase setup here, so this test registers the bound engine and the contacts
		// provider itself before the contacts screen is created.
		host.Host.install(org.robolectric.RuntimeEnvironment.getApplication());
		Activity a = Robolectric.setupActivity(ContactsListActivity.class);
		assertViews(a, R.id.contact_list, R.id.dial_pad, R.id.pho_contacts, R.id.call_his, R.id.settings);
	}

	@Test
	public void callLogsOpen() {
		Activity a = Robolectric.setupActivity(ListCallLogs.class);
		assertViews(a, R.id.list_view, R.id.clear, R.id.call_his);
	}

	@Test
	public void settingsOpen() {
		Activity a = Robolectric.setupActivity(SettingsActivity.class);
		assertViews(a, R.id.set_opTxt, R.id.set_username, R.id.set_password, R.id.set_opButton);
	}

	@Test
	public void serverSettingsOpen() {
		PreferenceActivity a = Robolectric.setupActivity(SettingsPreferenceActivity.class);
		// Counts only the top-level preferences on the server settings screen, so adding or
		// removing one changes this number.
		assertEquals(3, a.getPreferenceScreen().getPreferenceCount());
	}
}
