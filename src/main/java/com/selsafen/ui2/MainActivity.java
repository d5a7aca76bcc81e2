/*
 * Drives the dialer screen of a SIP calling client. A keypad edits the number at the cursor, and
 * calls are started and ended through the shared engine service held in
 * SettingsActivity.engineService. The layout switches between the idle keypad and the in-call
 * controls. Registration and call progress arrive as broadcasts to mainReceiver, which updates the
 * status text, starts the call timer or runs onCallEnd. onCreate must run first: it reads the
 * stored preferences, binds the views every handler uses and registers the receiver that onDestroy
 * unregisters. The account balance is fetched on a worker thread and written back on the UI
 * thread.
 */
package com.selsafen.ui2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.jalritor.R;
import com.fenvovan.service.SipEngineService;
import com.selsafen.db.CallLogHelper;
import com.selsafen.object.UserProfile;
import com.selsafen.sip.media.AudioControl;
import com.selsafen.sip.media.IStatusCommand;
import com.selsafen.utils.HTTP_Post;
import com.selsafen.utils.ProximityServiceHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;

public class MainActivity extends HeaderActivity {
	private static final String TAG = "MainActivity";
	/**
	 * mainActivity and mContext are static so other classes can reach the current screen and the
	 * application context; onCreate sets both.
	 */
	public static MainActivity mainActivity;
	public static boolean isConnected = false;
	public static Context mContext;
	ToneGenerator toneGenerator = null;
	MainActivity activity = null;
	int REQ_PHONE_BOOK = 5;
	int REQ_CALLLOG = 4;
	int REQ_INCOMING = 2;
	/**
	 * Request code passed to startActivityForResult when onSettingsMenuClick opens the settings
	 * screen.
	 */
	int settingBack_Click = 3;
	boolean autologin = false;

	public static int RESULT_ACCEPT = 1, RESULT_REJECT = 2;
	/**
	 * Keys into the default SharedPreferences; onCreate reads them, and the sign-out item and
	 * resetOpcode write some of them.
	 */
	public static String PREF_SEMIPLATINUM = "semiplatinum";
	public static String PREF_USERNAME = "userName_preference";
	public static String PREF_PASSWORD = "userName_password";
	public static String PREF_PORT = "userName_port";
	public static String SWITCH_TYPE = "switch_type";
	public static String PREF_HOST = "user_host";
	public static String AUTO_LOGIN = "user_autologin";
	public static String OPTIMIZATION = "optimization";
	public static String FOOTER_TEXT = "footer_text";
	public static String PREF_BGCOLOR = "bgColor";
	public static String BALANCEURL = "balance_url";
	public static String HEADER_TEXT = "header_text";
	public static String PREF_SETTINGS = "settings";
	public static String OPCODE = "opcode";
	SharedPreferences sharedPreferences = null;
	/**
	 * Public and static, so its value is shared across instances; onResume sets it back to "1"
	 * each time.
	 */
	public static String fromIncommingAct = "1";
	boolean opCodeBoolean = false;
	ProgressDialog progress = null;
	TextView footer, balance;
	String footerTxt;
	AudioManager am = null;
	boolean settings = false;
	String headerTxt = null;
	UserProfile userProfile;
	CallLogHelper callLogHelper;
	String balanceURL = null;
	final CharSequence[] items = { "No Optimzation", "Optimization 1", "Optimization 2" };
	Button But_keyPad;
	Button header;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Saves the stream the volume keys control before any call changes it; onCallEnd puts it
		// back after the connected state switched it to STREAM_VOICE_CALL.
		volumControlStream = getVolumeControlStream();
		super.onCreate(savedInstanceState);

		// With no engine service present there is nothing to register or call through, so control
		// moves to StartActivity; finish() only schedules the close, so the statements below still
		// run.
		if (!SipEngineService.ispresent) {
			Intent intent = new Intent(this, StartActivity.class);
			startActivity(intent);
			finish();
		}
		// Receives registration and call status from the engine service under the action named in
		// SettingsPreferenceActivity; onDestroy unregisters it.
		registerReceiver(mainReceiver,
				new IntentFilter(
						SettingsPreferenceActivity.MAIN_ACTIVITY_BRECEIVER));
		mainActivity = this;

		userProfile = SettingsPreferenceActivity.getUserProfile(getApplicationContext());

		StartActivity.startActivity = getApplicationContext();
		setContentView(R.layout.activity_main);
		
		balance = (TextView) findViewById(R.id.balance);

		// Holds per-number dial counts that onCallClick updates and getLastDialCall reads.
		callLogHelper = new CallLogHelper(this);

		// Allow network calls on the main thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		activity = this;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// These settings are read once here; onResume does not read them again.
		footerTxt = sharedPreferences.getString(FOOTER_TEXT, null);
		balanceURL = sharedPreferences.getString(BALANCEURL, null);

		autologin = sharedPreferences.getBoolean(AUTO_LOGIN, false);
		opCodeBoolean = sharedPreferences.getBoolean(PREF_SEMIPLATINUM, false);

		headerTxt = sharedPreferences.getString(HEADER_TEXT, null);

		settings = sharedPreferences.getBoolean(PREF_SETTINGS, false);

		imageView = (ImageView) findViewById(R.id.img_contact);

		footer = (TextView) findViewById(R.id.webDialler);
		footer.setSelected(true);
		showHideFooter();

		// Every keypad tone in displayKey comes from this generator, on the DTMF stream at full
		// volume; onDestroy releases it.
		toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);

		mContext = getApplicationContext();

		// Saves the current audio state so that showExit can put it back with restoreAudioState.
		AudioControl.backupAudioState();

		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		Log.e("VOLUME", "------> " + getVolumeControlStream());

		// The soft keyboard starts hidden because digits come from the on-screen keypad buttons.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		callBut = (CircleButton) findViewById(R.id.phone_dial);
		callEndBut = (CircleButton) findViewById(R.id.phone_end);
		beforeCall = (TableRow) findViewById(R.id.beforeDialRow);
		aftercall = (TableRow) findViewById(R.id.afterDialRow);
		numberPad = (TableLayout) findViewById(R.id.Num_layout);

		contactImg = (ImageView) findViewById(R.id.img_contact);
		callTimer = (Chronometer) findViewById(R.id.callTimer);
		callTimerLo = (LinearLayout) findViewById(R.id.callTimerLO);
		Button zeroButton = (Button) findViewById(R.id.num_zero);
		lastButton = (ImageButton) findViewById(R.id.backDelete);
		phoneNoLO = (LinearLayout) findViewById(R.id.phoneNoLO);

		phoneNumber = (EditText) findViewById(R.id.dailedNumber);
		// A number passed in the PhoneNumber extra prefills the field; a missing extra gives null,
		// which the EditText shows as empty.
		String phNo = getIntent().getStringExtra("PhoneNumber");
		phoneNumber.setText(phNo);
		statusMsg = (TextView) findViewById(R.id.statusMsg);
		callerName = (TextView) findViewById(R.id.callerName);

		// The cursor range and text are captured into fields first, because backPressed works on
		// those fields and not on the view.
		lastButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				selectionCursorStart = phoneNumber.getSelectionStart();
				selectionCursorEnd = phoneNumber.getSelectionEnd();
				enteredNumbers = phoneNumber.getText().toString();

				 backPressed();
			}
		});

		// A long press on 0 inserts + at the cursor; displayKey plays no tone for +, and this path
		// skips the 40-character check in numberOnClick.
		zeroButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				displayKey("+");
				return true;
			}
		});

		// A long press on the delete key clears the whole number.
		lastButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				clearDisplay();
				return true;
			}
		});
	}

	@Override
	public void setUpActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(true);// your logo will be shown
		actionBar.setDisplayShowTitleEnabled(false);

		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		View v = LayoutInflater.from(this).inflate(
				R.layout.actionbar_layout, null);
		actionBar.setCustomView(v);
		actTitle=(TextView)findViewById(R.id.act_title);
		actBalance = (TextView) findViewById(R.id.act_balance_text);

		if (headerTxt != null) {
			actionBar.setTitle(headerTxt);
			actTitle.setText(headerTxt);
		}

		// actBalance must already be assigned here, because the balance thread later writes to it
		// on the UI thread.
		getBalance(getApplicationContext());
	}

	/**
	 * Needs a focused view in the given activity: getCurrentFocus returns null when nothing has
	 * focus.
	 */
	public void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus()
				.getWindowToken(), 0);
	}

	/**
	 * Assigned only by the balance thread, from the profile. It stays null until that thread has
	 * run, and the call-log helper receives it as is.
	 */
	String host;

	/**
	 * Posts the account's opcode, user name and password to balanceURL in a single form field
	 * named key. The reply is a Base64 string; it is decoded, followed by a currency sign, and
	 * shown in both balance views. Any failure is logged, and the views keep their old text.
	 */
	public void getBalance(Context ctx) {

		new Thread(new Runnable() {
			public void run() {

				host = userProfile.getHost();

				// The payload is an object literal with unquoted keys. It is Base64-encoded and
				// then URL-encoded, so Base64's +, / and =, and the newline that Base64.DEFAULT
				// appends, travel as percent escapes.
				String val = "{code:" + userProfile.getOpCode() + ",pin:'" + userProfile.getUserName() + "',password:'" + userProfile.getPassword() + "'}";
				String url = "";
				try {

					url += balanceURL;

					// postData blocks this worker thread; views are touched only inside
					// runOnUiThread below.
					final String s = HTTP_Post.postData(url, "key="+ URLEncoder.encode(Base64.encodeToString(val.getBytes(), Base64.DEFAULT), "UTF-8"));
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								String currency = "$";
								// A reply that is not valid Base64 makes decode throw; the
								// exception is printed and both views keep their previous text.
								balance.setText(new String(Base64.decode(s,
										Base64.DEFAULT)) + " " + currency);
								
								actBalance.setText(new String(Base64.decode(s,
										Base64.DEFAULT)) + " " + currency);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e) {
					Log.e("Error", e.toString());
				}
			}
		}).start();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			startActivity(new Intent(this, SettingsPreferenceActivity.class));
			break;
		// Sign-out turns AUTO_LOGIN off before returning to StartActivity; unlike resetOpcode, it
		// leaves the stored user name and password in place.
		case R.id.action_signout:
			SharedPreferences prefsFinal = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefsFinal.edit();
			editor.putBoolean(AUTO_LOGIN, false);
			editor.commit();
			editor.apply();
			finish();
			startActivity(new Intent(this, StartActivity.class));
			break;

		}
		return true;
	}

	/**
	 * Shared onClick handler for the keypad buttons, matched by view id. Taps are ignored once the
	 * field holds 40 or more characters.
	 */
	public void numberOnClick(View view) {

		if (phoneNumber.getText().toString().length() >= 40)
			return;

		/* Animation Start */
		Animation mAnimation = new AlphaAnimation(1, 0);
		// The key fades to transparent over 100 ms, and one REVERSE repeat brings it back, 200 ms
		// in all.
		mAnimation.setDuration(100);
		mAnimation.setInterpolator(new LinearInterpolator());

		mAnimation.setBackgroundColor(getResources().getColor(android.R.color.white));
		mAnimation.setRepeatCount(1);
		mAnimation.setRepeatMode(Animation.REVERSE);
		view.startAnimation(mAnimation);
		/* Animation End */

		switch (view.getId()) {

		case R.id.num_one:
			displayKey("1");
			break;
		case R.id.num_two:
			displayKey("2");
			break;
		case R.id.num_three:
			displayKey("3");
			break;
		case R.id.num_four:
			displayKey("4");
			break;
		case R.id.num_five:
			displayKey("5");
			break;
		case R.id.num_six:
			displayKey("6");
			break;
		case R.id.num_seven:
			displayKey("7");
			break;
		case R.id.num_eight:
			displayKey("8");
			break;
		case R.id.num_nine:
			displayKey("9");
			break;
		case R.id.num_star:
			displayKey("*");
			break;
		case R.id.num_zero:
			displayKey("0");
			break;
		case R.id.num_hash:
			displayKey("#");
			break;
		}
	}

	/**
	 * Cursor range and text captured by the delete listener for backPressed; displayKey also
	 * updates selectionCursorStart.
	 */
	int selectionCursorEnd, selectionCursorStart;
	String enteredNumbers;

	/**
	 * Inserts the key at the cursor rather than at the end, then moves the cursor past it. For
	 * digits, parseInt gives the tone directly, because ToneGenerator's TONE_DTMF_0 to TONE_DTMF_9
	 * are the values 0 to 9.
	 */
	private void displayKey(String number) {
		String totalString = phoneNumber.getText().toString();
		selectionCursorStart = phoneNumber.getSelectionStart();

		if (number.equals("#")) {
			// # plays the pound tone TONE_DTMF_P and * plays the star tone TONE_DTMF_S; + has no
			// tone.
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_P, 100);
		} else if (number.equals("*")) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_S, 100);
		} else if (!number.equals("+")) {
			toneGenerator.startTone(Integer.parseInt(number), 100);
		}
		// With 1234 and the cursor at 2, pressing 5 gives 12 + 5 + 34, which is 12534, with the
		// cursor moved to 3.
		String firstHalf = totalString.substring(0, selectionCursorStart);
		String secondHalf = totalString.substring(selectionCursorStart,
				totalString.length());
		totalString = firstHalf + number + secondHalf;
		selectionCursorStart = selectionCursorStart + 1;
		phoneNumber.setText(totalString);
		phoneNumber.setSelection(selectionCursorStart);
	}

	/**
	 * Deletes one character before a collapsed cursor, or the whole selected range, using the
	 * values the delete listener captured, and returns the new text. For example, 1234 with the
	 * cursor at 3 becomes 124 with the cursor at 2. 1234 with 1 to 3 selected becomes 14 with the
	 * cursor at 1.
	 */
	private String backPressed() {

		String totalString = enteredNumbers;

		// With the cursor at 0 and nothing selected there is nothing to delete, so the same text
		// is set back.
		if (selectionCursorStart == 0 && selectionCursorEnd == 0) {
			Log.i("No Phone numbers found", enteredNumbers);
		} else if (selectionCursorStart == selectionCursorEnd
				&& selectionCursorStart > 0) {

			String firstHalf = enteredNumbers.substring(0,
					selectionCursorStart);
			String secondHalf = enteredNumbers.substring(selectionCursorStart,
					enteredNumbers.length());
			int firstHalfLength = firstHalf.length();
			firstHalf = firstHalf.substring(0, firstHalfLength - 1);
			totalString = firstHalf + secondHalf;
			selectionCursorStart = selectionCursorStart - 1;

		} else if (selectionCursorStart != selectionCursorEnd) {

			String firstHalf = enteredNumbers.substring(0,
					selectionCursorStart);
			String secondHalf = enteredNumbers.substring(selectionCursorEnd,
					enteredNumbers.length());

			totalString = firstHalf + secondHalf;

		}

		phoneNumber.setText(totalString);
		// The cursor lands at the deletion point: one place left after a single-character delete,
		// or at the range start after a selection.
		phoneNumber.setSelection(selectionCursorStart);

		return totalString;
	}

	public void onSettingsMenuClick(MenuItem item) {
		Intent settingIntend = new Intent(this, SettingsPreferenceActivity.class);
		startActivityForResult(settingIntend, settingBack_Click);

	}

	public void changeContactStatus() {

		Log.e("Unregister all", "Offline all contacts");
		callLogHelper.offlineContact("offline");
	}

	/**
	 * Asks for confirmation first. Yes clears the stored opcode, user name, password and
	 * auto-login, then restarts at StartActivity; No leaves everything unchanged.
	 */
	public void resetOpcode() {
		new AlertDialog.Builder(this)
				.setTitle("Reset Opcode")
				.setMessage(
						"Do you want to Reset Opcode "
								+ sharedPreferences.getString(OPCODE, "") + " ?")
				.setNegativeButton(android.R.string.no, null)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								SharedPreferences prefsFinal = PreferenceManager
										.getDefaultSharedPreferences(activity);
								SharedPreferences.Editor editor = prefsFinal
										.edit();
								// putString with null removes the OPCODE key, so later reads get
								// their default value.
								editor.putString(OPCODE, null);
								editor.putString(PREF_USERNAME, "");
								editor.putString(PREF_PASSWORD, "");
								editor.putBoolean(AUTO_LOGIN, false);
								editor.commit();
								editor.apply();
								finish();
								startActivity(new Intent(activity,
										StartActivity.class));
							}
						}).create().show();

	}

	private void clearDisplay() {
		phoneNumber.setText("");
	}

	String callingName;

	/**
	 * getLastDialCall only fills the field: numberStr still holds the empty text, so this tap
	 * places no call, and the next tap dials the filled-in number.
	 */
	public void onCallClick(View view) {
		String numberStr = phoneNumber.getText().toString();

		if (numberStr.trim().equals("")) {
			getLastDialCall();
		}

		// No call is placed while the status text equals the forbidden or registration-failed
		// message from SettingsPreferenceActivity.getMsg, or while the number is empty.
		if (!statusMsg.getText().toString()
				.equals(SettingsPreferenceActivity.getMsg(IStatusCommand.FORBIDDEN))
				&& !statusMsg.getText().toString()
						.equals(SettingsPreferenceActivity.getMsg(IStatusCommand.REGISTER_FAIL))
				&& !"".equals(numberStr)) {

			callBut.setVisibility(View.GONE);
			callEndBut.setVisibility(View.VISIBLE);
			if (!numberStr.equals("false") || numberStr.length() > 0) {
				callingName = getContactName(getApplicationContext(), numberStr);
				callerName.setText(callingName);

				try {

					// A result of -1 makes the helper insert the number with count 1; any other
					// count goes up by one and is stored as text, so 4 becomes "5".
					int noOfTimes = callLogHelper.checkContact(numberStr, "1", host);

					if (noOfTimes == -1) {

						callLogHelper.insertContact(numberStr, "1", "1",
								callingName, host);

					} else {
						noOfTimes = noOfTimes + 1;
						callLogHelper.updateContact(numberStr, "1", noOfTimes
								+ "", host);
					}

				} catch (Exception e) {
					Log.e("Error", e.toString());
					e.printStackTrace();
				}
			}

			// The in-call layout is shown before the engine is asked to dial.
			atCall();

			makeCall(numberStr);
		}
	}

	/**
	 * Queries the contacts PhoneLookup filter by number and returns the first match's display
	 * name. It returns Unknown when nothing matches, and null when the query returns no cursor.
	 */
	public static String getContactName(Context context, String phoneNumber) {
		ContentResolver cr = context.getContentResolver();
		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		Cursor cursor = cr.query(uri,
				new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME },
				null, null, null);
		if (cursor == null) {
			return null;
		}
		String contactName = null;
		if (cursor.moveToFirst()) {
			contactName = cursor
					.getString(cursor
							.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		if (contactName == null) {
			contactName = "Unknown";
		}

		return contactName;
	}

	public void onCallStatus(View view) {
		callBut.setVisibility(View.GONE);
		callEndBut.setVisibility(View.VISIBLE);
	}

	/**
	 * Tears a call down in this order: restore the volume stream, stop the proximity service, turn
	 * speaker and mute back off, show the idle layout, hang up, reset the timer, refresh the
	 * balance. The end button calls it, and so does the receiver on disconnect, limit and opcode
	 * errors, passing a null view.
	 */
	public void onCallEnd(View view) {
		setVolumeControlStream(volumControlStream);
		ProximityServiceHelper.stopService(mContext);
		
		// Each flag is cleared before its audio call, so a repeated onCallEnd skips these steps.
		if(speakerON){
			speakerON=false;
			am.setSpeakerphoneOn(speakerON);
		}
		if(muteON){
			muteON=false;
			onUnMute();
		}
			
		callBut.setVisibility(View.VISIBLE);
		callEndBut.setVisibility(View.GONE);
		atEndCall();
		hangUp();
		callTimer.stop();
		callTimerLo.setVisibility(View.INVISIBLE);
		reInitilizeTimer();
		
		getBalance(this);
		resetIcons();
	}

	/**
	 * Sets the mute and speaker buttons back to their idle drawables, matching the flags onCallEnd
	 * has just cleared.
	 */
	public void resetIcons() {
		((Button) findViewById(R.id.call_mute)).setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.mutee, 0, 0);
		((Button) findViewById(R.id.call_loud)).setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.speaker, 0, 0);
	}

	private void setStatusMsg(String data) {
		statusMsg.setText(data);
	}

	/**
	 * Ends the call only when isActiveCall returns 1.
	 */
	private void checkCallEnd() {
		if (SettingsActivity.engineService.isActiveCall() == 1) {
			onCallEnd(null);
		}
	}

	/**
	 * Unregisters from the server, restores the audio state saved in onCreate, sets the restarting
	 * flag and restarts at StartActivity. If any step throws, the exception is printed and this
	 * activity stays open.
	 */
	public void showExit() {
		Toast.makeText(getApplicationContext(),
				"Server Changed. Please wait while Restarting application.", Toast.LENGTH_LONG)
				.show();
		try {
			SettingsActivity.engineService.unRegister();
			AudioControl.restoreAudioState();

			SettingsPreferenceActivity.restarting = true;
			MainActivity.this.finish();
			startActivity(new Intent(this, StartActivity.class));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The stream the volume keys controlled when onCreate ran; onCallEnd restores it.
	 */
	int volumControlStream;

	public void setVolumnMode() {

	}

	/**
	 * Two checks run on every broadcast. First, the statusCode switch ends an active call on
	 * FORBIDDEN or Timeout. Then the from extra picks the handling: REG messages update the
	 * registration status, and CALL messages map opcode and limit errors to onCallEnd and the call
	 * state to the status text.
	 */
	private final BroadcastReceiver mainReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			// Missing extras read as -1 for both codes and as null for the strings.
			int callStatus = intent.getIntExtra("callStatus", -1);
			int statusCode = intent.getIntExtra("statusCode", -1);
			String data = intent.getStringExtra("data");
			String from = intent.getStringExtra("from");
			switch (statusCode) {
			case IStatusCommand.FORBIDDEN:
				checkCallEnd();
				break;
			case IStatusCommand.Timeout:
				checkCallEnd();
				break;
			}

			// While isActiveCall is not 0, REG messages are skipped, so the call status text is
			// left as it is.
			if (SettingsActivity.engineService.isActiveCall() == 0
					&& from != null && from.equals("REG")) {
				if (statusCode == IStatusCommand.REGISTER_SUCCESS) {
					setStatusMsg("Registered");
				} else if (statusCode == IStatusCommand.opcodeExpired) {

					Toast.makeText(getApplicationContext(),
							"Opcode Expired. Please contact Administrator !", Toast.LENGTH_LONG)
							.show();
					setStatusMsg("Opcode Expired");
					onSettingsClick(null);
				} else if (statusCode == IStatusCommand.serverChanged) {

					showExit();

				} else if (statusCode == IStatusCommand.serverError) {

					Toast.makeText(getApplicationContext(),
							"Server Error. Please Restart application.", Toast.LENGTH_LONG)
							.show();

				} else {

					setStatusMsg(data);
				}
			}

			if (from != null && from.equals("CALL")) {

				if (statusCode == IStatusCommand.opcodeExpired) {

					Toast.makeText(getApplicationContext(),
							"Opcode Expired. Please contact Administrator !", Toast.LENGTH_LONG)
							.show();
					onCallEnd(null);

					onSettingsClick(null);

				}  else if (statusCode == IStatusCommand.limitexceeded) {

					Toast.makeText(getApplicationContext(),
							"Call Limit Exceed!", Toast.LENGTH_LONG)
							.show();
					onCallEnd(null);

				} else if (callStatus == IStatusCommand.CALL_STATUS.PJSIP_INV_STATE_CONNECTING
						.ordinal()) {
					setStatusMsg("connecting...");
				} else if (callStatus == IStatusCommand.CALL_STATUS.PJSIP_INV_STATE_CONFIRMED
						.ordinal()) {
					setStatusMsg("connected");
					// Once connected, the volume keys drive the voice-call stream and the timer
					// counts from this moment.
					setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
					startTimer();
				} else if (callStatus == IStatusCommand.CALL_STATUS.PJSIP_INV_STATE_DISCONNECTED
						.ordinal()) {
					setStatusMsg("Call Cleared");
					onCallEnd(null);

				} else {
					setStatusMsg(data);
				}

			}
		}
	};

	/**
	 * Toggle state for speaker and mute; onCallEnd clears both flags and resetIcons restores the
	 * matching icons.
	 */
	boolean speakerON=false,muteON=false;
	
	private void wakeUp() {
		Intent intent = new Intent();
		intent.setAction("com.tutorialspoint.CUSTOM_INTENT");
		sendBroadcast(intent);
	}

	/**
	 * Flips muteON, asks the engine to mute or unmute, and swaps the icon to match.
	 */
	public void onCallmute(View v) {
		Button call_mute=(Button)findViewById(R.id.call_mute);
		if(!muteON){
			muteON = true;
			onMute();
			call_mute.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.muted, 0, 0);
			
		}else{
			muteON = false;
			onUnMute();
			call_mute.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.mutee, 0, 0);
		}
	}

	public void onCallHold(View v) {

	}

	public void onCallLoud(View v) {

		Button call_loud=(Button)findViewById(R.id.call_loud);
		// ADJUST_SAME leaves the level unchanged; FLAG_SHOW_UI only brings up the system volume
		// panel.
		am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME,
				AudioManager.FLAG_SHOW_UI);
		if(!speakerON){
			speakerON = true;
			am.setSpeakerphoneOn(speakerON);
			call_loud.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.speakerloud, 0, 0);
		}else{
			speakerON = false;
			am.setSpeakerphoneOn(speakerON);
			call_loud.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.speaker, 0, 0);
		}
	}

	public void onCallConf(View v) {

	}

	/**
	 * Back is ignored while isActiveCall returns 1, so the back key cannot leave the dialer
	 * mid-call.
	 */
	@Override
	public void onBackPressed() {
		int call_status = SettingsActivity.engineService.isActiveCall();
		if (call_status != 1) {

			super.onBackPressed();
		}

	}

	/**
	 * Sets the chronometer text back to the call_timer string on the UI thread; onCallEnd has
	 * already stopped the chronometer.
	 */
	public void reInitilizeTimer() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					callTimer.setText(R.string.call_timer);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Resets the base to the current elapsed time, so each connected call counts from zero.
	 */
	public void startTimer() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					callTimerLo.setVisibility(View.VISIBLE);
					callTimer.setBase(SystemClock.elapsedRealtime());
					callTimer.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		try {
			// The unregister exception is swallowed; unregisterReceiver throws
			// IllegalArgumentException for a receiver that is not registered.
			unregisterReceiver(mainReceiver);
		} catch (Exception e) {
		}
		toneGenerator.release();

		super.onDestroy();
	}

	/**
	 * Checks the engine again, marks this screen as current, and registers when userRegistered is
	 * false, setting that flag afterwards. It then shows any stored status and takes a number
	 * chosen on another screen from selected_no.
	 */
	@Override
	protected void onResume() {
		if (!SipEngineService.ispresent) {
			Intent intent = new Intent(this, StartActivity.class);
			startActivity(intent);
			finish();
		}
		SettingsPreferenceActivity.screenName = "MainActivity";

		if (!SettingsActivity.userRegistered) {
			SettingsActivity.engineService.register(getApplicationContext());
			SettingsActivity.userRegistered = true;
		}

		if (SettingsPreferenceActivity.STATUS_RETURN != null) {
			setStatusMsg(SettingsPreferenceActivity.STATUS_RETURN);
		}

		try {
			// selected_no is stripped to letters and digits, so +1 (555) 123-4567 becomes
			// 15551234567, then emptied so it is used once; a null value throws into the empty
			// catch.
			if (!SettingsPreferenceActivity.selected_no.equals("")) {
				SettingsPreferenceActivity.selected_no = SettingsPreferenceActivity.selected_no
						.replaceAll("[^a-zA-Z0-9]+", "");
				Log.e("Call Log", SettingsPreferenceActivity.selected_no
						+ " selected no");
				phoneNumber.setText(SettingsPreferenceActivity.selected_no);
				SettingsPreferenceActivity.selected_no = "";
			}
		} catch (Exception e) {

		}

		fromIncommingAct = "1";

		super.onResume();
	}

	/**
	 * Without stored footer text the layout's own text stays; otherwise the text is prefixed with
	 * the poweredBy string.
	 */
	public void showHideFooter() {

		if (footerTxt != null)
			footer.setText(getResources().getString(R.string.poweredBy)
					+ footerTxt);
	}

	/**
	 * Views bound in onCreate and used by the call and keypad handlers.
	 */
	CircleButton callBut, callEndBut;
	TextView statusMsg, callerName;
	TableRow beforeCall, aftercall;
	Chronometer callTimer;
	LinearLayout callTimerLo;
	ImageView contactImg, imageView;
	EditText phoneNumber;
	TableLayout numberPad;
	LinearLayout phoneNoLO;
	ImageButton lastButton;
	TextView actTitle;
	/**
	 * Whether the keypad is showing during a call; atCall resets it to false with the keypad
	 * hidden.
	 */
	boolean clicked = false;
	TextView actBalance;
	
	/**
	 * Switches to the in-call layout: hides the keypad and delete key, shows the caller name and
	 * photo, and starts the proximity service that onCallEnd stops.
	 */
	public void atCall() {
		beforeCall.setVisibility(View.GONE);
		aftercall.setVisibility(View.VISIBLE);
		lastButton.setVisibility(View.INVISIBLE);
		callerName.setVisibility(View.VISIBLE);
		openDisplayPhoto(phoneNumber.getText().toString());
		numberPad
				.setBackgroundColor(getResources().getColor(R.color.lgtTransparent));
		numberPad.setVisibility(View.INVISIBLE);
		contactImg.setVisibility(View.VISIBLE);
		ProximityServiceHelper.startService(mContext);
		clicked = false;
	}

	/**
	 * Reverses atCall, sets the caller name and photo back to their defaults, and refreshes the
	 * footer.
	 */
	public void atEndCall() {
		beforeCall.setVisibility(View.VISIBLE);
		aftercall.setVisibility(View.GONE);
		lastButton.setVisibility(View.VISIBLE);
		callerName.setVisibility(View.GONE);
		callerName.setText(R.string.callerName);
		numberPad.setBackgroundColor(getResources().getColor(R.color.dialPadBG));
		numberPad.setVisibility(View.VISIBLE);
		contactImg.setVisibility(View.GONE);

		Bitmap defaultPhoto = BitmapFactory.decodeResource(getResources(),
				R.drawable.login_icon);
		imageView.setImageBitmap(defaultPhoto);
		showHideFooter();
	}

	/**
	 * Looks up the contact photo URI for the number and loads it into imageView. No match, an
	 * empty URI or a failed load leaves the current image. The work is posted with runOnUiThread,
	 * so the query and decode run on the UI thread.
	 */
	public void openDisplayPhoto(final String enteredNumber) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				Cursor cursor;
				String contactImage;
				try {
					ContentResolver cr = getApplicationContext()
							.getContentResolver();
					Uri uri = Uri.withAppendedPath(
							ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
							Uri.encode(enteredNumber));
					cursor = cr.query(
							uri,
							new String[] { ContactsContract.PhoneLookup.PHOTO_URI },
							null, null, null);

					if (cursor.moveToFirst()) {
						contactImage = cursor
								.getString(cursor
										.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));

						if (contactImage != null) {						
							
							if (!contactImage.equals("")) {
								
								Bitmap bitmap=null;
								try {
									bitmap = MediaStore.Images.Media
											.getBitmap(cr,Uri.parse(contactImage));
									
									imageView.setImageBitmap(bitmap);
									
								} catch (FileNotFoundException e) {

									
								} catch (IOException e) {

								} catch (Exception e1) {
									
								}
							}
						}

					}
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();

				}

				Log.e("Loading finished", "loading finished");
			}
		});
	}

	/**
	 * Walks every row that getLastCall returns and keeps the contact_id of the final row. It
	 * writes that value to the field only when there was at least one row.
	 */
	private void getLastDialCall() {
		String c_id = "";
		Cursor c = callLogHelper.getLastCall(host);

		if (c != null && c.moveToFirst()) {
			do {
				try {
					c_id = c.getString(c.getColumnIndex("contact_id"));

					Log.e("Last call no", c_id);

				} catch (Exception e) {
					e.printStackTrace();

				}
			} while (c.moveToNext());
			phoneNumber.setText(c_id);
		}
		if (c != null)
			c.close();

	}

	/**
	 * Toggles the keypad during a call: it slides up from its own height, or back down, over 500
	 * ms. clicked records which way the next tap goes.
	 */
	public void showKeypadClick(View view) {
		if (!clicked) {
			numberPad.setVisibility(View.VISIBLE);
			TranslateAnimation translation = new TranslateAnimation(0, 0,
					numberPad.getHeight(), 0);
			translation.setDuration(500);
			numberPad.startAnimation(translation);
			clicked = true;
		} else {
			TranslateAnimation translation = new TranslateAnimation(0, 0, 0,
					numberPad.getHeight());
			translation.setDuration(500);
			numberPad.startAnimation(translation);
			numberPad.setVisibility(View.INVISIBLE);
			clicked = false;
		}
	}

	public void makeCall(String numberStr) {

		SettingsActivity.engineService.makeCall(numberStr, getApplicationContext());
	}

	public void onUnMute() {
		SettingsActivity.engineService.unMute();
	}

	public void onMute() {
		SettingsActivity.engineService.mute();
	}

	public void hangUp() {

		// Asks the engine to hang up only when isActiveCall is not 0, so a repeated onCallEnd does
		// not hang up twice.
		if (SettingsActivity.engineService.isActiveCall() != 0) {
			SettingsActivity.engineService.hangup();
		}
	}

	public void onUnRegister() {
		SettingsActivity.engineService.unRegister();
	}

}
