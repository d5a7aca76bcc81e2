/*
 * Ends a call while it still rings, then checks that the engine holds no active call, the status
 * reads Call Cleared and the dial button shows again.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.jalritor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Hanging up while the call rings cancels it. */
@RunWith(RobolectricTestRunner.class)
public class RingingTest extends SipBase {

	@Override
	int answerMs() {
		// Ten minutes is far longer than the test runs, so the server never answers and the call
		// stays ringing.
		return 600000;
	}

	@Test
	public void hangUpWhileRingingCancels() throws Exception {
		final MainActivity main = signIn("77", "1001", "secret");
		type(main, R.id.dailedNumber, "5550104");
		main.findViewById(R.id.phone_dial).performClick();
		waitFor(() -> text(main, R.id.statusMsg).equals("Ringing"));
		main.findViewById(R.id.phone_end).performClick();
		assertEquals(0, SettingsActivity.engineService.isActiveCall());
		// Runs the UI updates posted to the main looper before the status text is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Call Cleared", text(main, R.id.statusMsg));
		assertEquals(View.VISIBLE, main.findViewById(R.id.phone_dial).getVisibility());
	}
}
