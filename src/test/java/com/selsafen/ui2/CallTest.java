/*
 * Drives MainActivity through helpers inherited from SipBase: signing in with operator code, pin
 * and password, typing into the number field, reading view text and waiting for a condition. Each
 * test starts from a signed-in or connected keypad, clicks buttons or feeds codes into
 * engineService.statusChange, and idles the main looper so that posted UI updates run before the
 * assertions. Call counts are read back from the contact log under host 127.0.0.1.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalritor.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.sip.media.IStatusCommand.CALL_STATUS;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Keypad, call, hang-up, mute, speaker, balance and the server events, through the SIP stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CallTest extends SipBase {

	/**
	 * Clicks the views in the order given, so a sequence such as mute then hang-up takes one call.
	 */
	static void click(MainActivity main, int... ids) {
		for (int id : ids) {
			main.findViewById(id).performClick();
		}
	}

	/**
	 * Index 1 of getCompoundDrawables is the top drawable; its resource id shows which icon a
	 * toggle has now.
	 */
	static int drawableTop(MainActivity main, int id) {
		return shadowOf(((Button) main.findViewById(id)).getCompoundDrawables()[1]).getCreatedFromResId();
	}

	/** The view lies inside the window at the full height that it measures. */
	static void assertFits(MainActivity main, int id) {
		View view = main.findViewById(id);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		int height = view.getHeight();
		// Remeasures at the current width with unbounded height; the view fits if its laid-out
		// height is at least what it asks for and its bottom lies inside the window.
		view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// Asks for layout again so that the measure made here is redone on the next pass.
		view.requestLayout();
		assertTrue(height >= view.getMeasuredHeight());
		assertTrue(at[1] + height <= main.getWindow().getDecorView().getHeight());
	}

	int timesCalled(String number) {
		return new CallLogHelper(app).checkContact(number, "1", "127.0.0.1");
	}

	MainActivity connectedCall(String number) throws Exception {
		final MainActivity main = signIn("77", "1001", "secret");
		type(main, R.id.dailedNumber, number);
		click(main, R.id.phone_dial);
		// Returns only once the status text reads "connected".
		waitFor(() -> text(main, R.id.statusMsg).equals("connected"));
		return main;
	}

	@Test
	public void keypadEditsAtTheCursor() throws Exception {
		MainActivity main = signIn("77", "1001", "secret");
		EditText number = (EditText) main.findViewById(R.id.dailedNumber);
		// A long click on zero adds "+" after the five symbols typed.
		click(main, R.id.num_one, R.id.num_two, R.id.num_three, R.id.num_star, R.id.num_hash);
		main.findViewById(R.id.num_zero).performLongClick();
		assertEquals("123*#+", number.getText().toString());
		// With the cursor after "12", back-delete removes the character before it: "123*#+"
		// becomes "13*#+".
		number.setSelection(2);
		click(main, R.id.backDelete);
		assertEquals("13*#+", number.getText().toString());
		// A selection from 1 to 4 is removed whole: "13*#+" becomes "1+".
		number.setSelection(1, 4);
		click(main, R.id.backDelete);
		assertEquals("1+", number.getText().toString());
		// A long click on back-delete clears the field.
		main.findViewById(R.id.backDelete).performLongClick();
		assertEquals("", number.getText().toString());
		// With 40 characters typed, a further digit is not added and the length stays 40.
		number.setText("1234567890123456789012345678901234567890");
		click(main, R.id.num_nine);
		assertEquals(40, number.getText().length());
	}

	@Test
	public void callConnectsHangsUpAndIsLogged() throws Exception {
		final MainActivity main = connectedCall("5550100");
		assertEquals(View.VISIBLE, main.findViewById(R.id.callTimerLO).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.afterDialRow).getVisibility());
		assertFits(main, R.id.phone_end);
		assertFits(main, R.id.afterDialRow);
		assertEquals(1, SettingsActivity.engineService.isActiveCall());
		// The call is logged once as soon as it connects.
		assertEquals(1, timesCalled("5550100"));
		click(main, R.id.phone_end);
		assertEquals(0, SettingsActivity.engineService.isActiveCall());
		// Idles the looper so the posted hang-up updates reach the views.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Call Cleared", text(main, R.id.statusMsg));
		assertEquals(View.VISIBLE, main.findViewById(R.id.beforeDialRow).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.phone_dial).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.callTimerLO).getVisibility());
		click(main, R.id.phone_dial);
		waitFor(() -> text(main, R.id.statusMsg).equals("connected"));
		// Dialling the same number again raises its count to 2.
		assertEquals(2, timesCalled("5550100"));
		click(main, R.id.phone_end);
		shadowOf(Looper.getMainLooper()).idle();
		// Dialling with an empty field refills the last number, 5550100, and starts no call.
		type(main, R.id.dailedNumber, "");
		click(main, R.id.phone_dial);
		assertEquals("5550100", text(main, R.id.dailedNumber));
		assertEquals(0, SettingsActivity.engineService.isActiveCall());
	}

	@Test
	public void disconnectedEventClearsTheCall() throws Exception {
		MainActivity main = connectedCall("5550101");
		// A disconnected state from the engine clears the call just as a hang-up does.
		SettingsActivity.engineService.statusChange(CALL_STATUS.PJSIP_INV_STATE_DISCONNECTED.ordinal(), 200,
				"BYE", "CALL");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Call Cleared", text(main, R.id.statusMsg));
		assertEquals(0, SettingsActivity.engineService.isActiveCall());
		assertEquals(View.VISIBLE, main.findViewById(R.id.beforeDialRow).getVisibility());
	}

	@Test
	public void muteAndSpeakerSwapAndResetOnHangUp() throws Exception {
		MainActivity main = connectedCall("5550102");
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Mute, then speaker: each click swaps its button's top icon, and the speaker one turns
		// the speakerphone on.
		click(main, R.id.call_mute, R.id.call_loud);
		assertEquals(R.drawable.muted, drawableTop(main, R.id.call_mute));
		assertEquals(R.drawable.speakerloud, drawableTop(main, R.id.call_loud));
		assertTrue(am.isSpeakerphoneOn());
		// A second click on mute swaps the icon back.
		click(main, R.id.call_mute);
		assertEquals(R.drawable.mutee, drawableTop(main, R.id.call_mute));
		// Muting again and then hanging up resets both icons and turns the speakerphone off.
		click(main, R.id.call_mute, R.id.phone_end);
		assertEquals(R.drawable.mutee, drawableTop(main, R.id.call_mute));
		assertEquals(R.drawable.speaker, drawableTop(main, R.id.call_loud));
		assertFalse(am.isSpeakerphoneOn());
	}

	@Test
	public void balanceShowsTheServersAnswer() throws Exception {
		final MainActivity main = signIn("77", "1001", "secret");
		// The balance fetched after sign-in appears in both views with a " $" suffix.
		waitFor(() -> text(main, R.id.balance).equals("25.50 $"));
		assertEquals("25.50 $", text(main, R.id.act_balance_text));
		// The pin and password go in the request's body, not in its URL.
		final String[] request = new String[2];
		// Port 0 lets the system pick a free port; the handler records the request URI and body
		// and answers with Base64 text.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/balance", exchange -> {
			request[0] = exchange.getRequestURI().toString();
			request[1] = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			byte[] answer = Base64.getEncoder().encode("10.00".getBytes());
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		// Points the activity at the local server; the URL ends in "?" with nothing after it, and
		// the recorded URI must show the same.
		main.balanceURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/balance?";
		main.getBalance(app);
		waitFor(() -> text(main, R.id.balance).equals("10.00 $"));
		server.stop(0);
		assertEquals("/balance?", request[0]);
		// After its first four characters, the body is URL-decoded and then Base64-decoded with
		// the MIME decoder, which accepts line breaks, to give the key with code, pin and
		// password.
		String key = new String(Base64.getMimeDecoder().decode(URLDecoder.decode(request[1].substring(4), "UTF-8")));
		assertEquals("{code:77,pin:'1001',password:'secret'}", key);
	}

	@Test
	public void callEventsEndTheCall() throws Exception {
		MainActivity main = connectedCall("5550103");
		// Code 522 on a call shows the limit toast and ends the call.
		SettingsActivity.engineService.statusChange(0, 522, "Limit", "CALL");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Call Limit Exceed!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, SettingsActivity.engineService.isActiveCall());
		click(main, R.id.phone_dial);
		// A new dial still works; the wait lasts until the engine reports an active call.
		waitFor(() -> SettingsActivity.engineService.isActiveCall() == 1);
		// Code 403 on a call brings back the dial button.
		SettingsActivity.engineService.statusChange(0, 403, "Forbidden", "CALL");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.phone_dial).getVisibility());
		// Code 520 on a call shows the expiry toast and opens SettingsActivity.
		SettingsActivity.engineService.statusChange(0, 520, "Expired", "CALL");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Opcode Expired. Please contact Administrator !", ShadowToast.getTextOfLatestToast());
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registrationEvents() throws Exception {
		MainActivity main = signIn("77", "1001", "secret");
		// On registration, 520 puts "Opcode Expired" in the status line and opens
		// SettingsActivity.
		SettingsActivity.engineService.statusChange(0, 520, "Expired", "REG");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Opcode Expired", text(main, R.id.statusMsg));
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Signs in again, because the expiry left the settings screen next.
		main = signIn("77", "1001", "secret");
		// Code 521 on registration sets restarting, finishes the keypad and starts StartActivity
		// again.
		SettingsActivity.engineService.statusChange(0, 521, "Moved", "REG");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(SettingsPreferenceActivity.restarting);
		assertTrue(main.isFinishing());
		assertEquals(StartActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
