/*
 * Base for the UI tests. Before each test it clears static state that the app keeps across
 * activities, installs the engine service and contacts provider, and points the server settings at
 * a local server whose answer delay is answerMs(). After each test it hangs up any call still
 * active. Subclasses use its helpers to type into and read views, poll until a condition holds,
 * follow started activities and sign in.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.jalritor.R;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part for each test, against the operator server stand-in, and shared steps. */
public abstract class SipBase {

	Application app;

	/** The server stand-in's answer delay in milliseconds. */
	int answerMs() {
		return 300;
	}

	@Before
	public void setUpHost() throws Exception {
		// Static fields are not reset between tests in the same JVM, so they are cleared here to
		// keep one test's state out of the next.
		SettingsPreferenceActivity.STATUS_RETURN = null;
		SettingsPreferenceActivity.screenName = "";
		SettingsPreferenceActivity.selected_no = "";
		SettingsActivity.userRegistered = false;
		app = RuntimeEnvironment.getApplication();
		host.Host.install(app);
		// server starts at most one process per delay and reuses it, so a subclass that overrides
		// answerMs gets its own server.
		host.Host.pointAt(app, host.Host.server(answerMs()));
	}

	@After
	public void endCall() {
		// The engine is static, so a call left active here would still be active when the next
		// test begins.
		if (SettingsActivity.engineService != null
				&& SettingsActivity.engineService.isActiveCall() == 1) {
			SettingsActivity.engineService.hangup();
		}
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times, 50 ms apart (about 5 seconds), and drains the main looper each
		// time so work posted from other threads reaches the views. The final assert fails the
		// test if the condition still does not hold.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Opens the activity that a finished one started. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Operator code unless one is stored, then sign-in, then the keypad once the registration has answered. */
	MainActivity signIn(String opcode, String pin, String password) throws Exception {
		StartActivity start = Robolectric.setupActivity(StartActivity.class);
		if (start.findViewById(R.id.opTxt) != null) {
			type(start, R.id.opTxt, opcode);
			start.findViewById(R.id.opButton).performClick();
		}
		type(start, R.id.username, pin);
		type(start, R.id.password, password);
		start.findViewById(R.id.signinButton).performClick();
		// The idle lets the work posted by the sign-in click start MainActivity before next reads
		// the intent.
		shadowOf(Looper.getMainLooper()).idle();
		final MainActivity main = next(start, MainActivity.class);
		// Registration answers asynchronously, so this waits for a status message and for
		// main.host to be set before callers dial.
		waitFor(() -> !text(main, R.id.statusMsg).isEmpty() && main.host != null);
		return main;
	}
}
