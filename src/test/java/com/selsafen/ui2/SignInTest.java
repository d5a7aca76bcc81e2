/*
 * Covers the path from StartActivity to MainActivity against the server. A correct PIN and
 * password register, while a wrong password gives Forbidden and dial then places no call. Blank
 * fields are refused with a toast before anything is stored or started. Stored credentials with
 * auto-login skip the form entirely.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.jalritor.R;
import com.selsafen.db.CallLogHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Operator code, sign-in and registration against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends SipBase {

	@Test
	public void codeThenSignInRegisters() throws Exception {
		MainActivity main = signIn("77", "1001", "secret");
		assertEquals("Registered", text(main, R.id.statusMsg));
		assertEquals("77", prefs().getString(MainActivity.OPCODE, null));
		// Signing in also records the operator code in the call-log database, with exactly one row
		// for 77.
		assertEquals(1, new CallLogHelper(app).getOpcodeTime("77").getCount());
		assertEquals("secret", prefs().getString(MainActivity.PREF_PASSWORD, null));
	}

	@Test
	public void wrongPasswordIsForbiddenAndPlacesNoCall() throws Exception {
		MainActivity main = signIn("77", "1001", "bad");
		assertEquals("Forbidden", text(main, R.id.statusMsg));
		type(main, R.id.dailedNumber, "5550100");
		main.findViewById(R.id.phone_dial).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.phone_end).getVisibility());
		assertEquals(0, SettingsActivity.engineService.isActiveCall());
	}

	@Test
	public void emptyCodeAndEmptyPasswordAreRefused() {
		StartActivity start = Robolectric.setupActivity(StartActivity.class);
		// With no code typed, the first click only shows a toast and stores nothing. The second
		// click, with 77, moves on to the PIN form in this same activity.
		start.findViewById(R.id.opButton).performClick();
		assertEquals("Please enter the operator code", ShadowToast.getTextOfLatestToast());
		assertNull(prefs().getString(MainActivity.OPCODE, null));
		type(start, R.id.opTxt, "77");
		start.findViewById(R.id.opButton).performClick();
		type(start, R.id.username, "1001");
		// The PIN is given but the password is left empty, so sign-in is refused and the form
		// stays up with no activity started.
		start.findViewById(R.id.signinButton).performClick();
		assertEquals("Please enter pin and password", ShadowToast.getTextOfLatestToast());
		assertNotNull(start.findViewById(R.id.signinButton));
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	@Test
	public void autoLoginSkipsTheForm() throws Exception {
		prefs().edit().putString(MainActivity.OPCODE, "77").putString(MainActivity.PREF_USERNAME, "1001")
				.putString(MainActivity.PREF_PASSWORD, "secret").putBoolean(MainActivity.AUTO_LOGIN, true)
				.commit();
		StartActivity start = Robolectric.setupActivity(StartActivity.class);
		assertNull(start.findViewById(R.id.signinButton));
		// The idle runs what StartActivity posted to the main looper, and only after that has it
		// started MainActivity for next to read.
		shadowOf(Looper.getMainLooper()).idle();
		final MainActivity main = next(start, MainActivity.class);
		waitFor(() -> text(main, R.id.statusMsg).equals("Registered"));
	}
}
