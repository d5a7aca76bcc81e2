package com.fenvovan.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.fenvovan.stack.StackAppCallback;
import com.fenvovan.stack.fenvovanUA;
import com.selsafen.object.UserProfile;
import com.selsafen.sip.media.IStatusCommand;
import com.selsafen.ui2.SettingsPreferenceActivity;

import java.util.Random;

/**
 * Service that owns the native SIP stack. Local clients bind through LocalBinder and call its
 * methods directly, and stack events come back through MyCallback and go out as broadcasts.
 */
public class SipEngineService extends Service {

	private static final String TAG = "SipEngineService";
	/**
	 * Class used for the client Binder. Clients bound locally get the service instance directly.
	 */
	public class LocalBinder extends Binder {
		public  SipEngineService getService() {
			// Return this instance so clients can call public methods
			return  SipEngineService.this;
		}
	}

	// Binder given to clients
	private final IBinder mBinder = new LocalBinder();
	// Random number generator
	private final Random mGenerator = new Random();
	public static boolean ispresent = false;
	Intent mainBReceiver = null;
	/**
	 * Static and created only once by init_lib, so a later init_lib reuses it and it keeps
	 * pointing at the service instance that first created it.
	 */
	private static MyCallback callback;

	/**
	 * method for clients
	 */
	public int getRandomNumber() {
		Log.i(TAG, "---------------------------");
		return mGenerator.nextInt(100);
	}

	@Override
	public void onCreate() {
		// Built once and reused by statusChange. Every broadcast rewrites all four extras, so none
		// carry over from the previous event.
		mainBReceiver = new Intent(SettingsPreferenceActivity.MAIN_ACTIVITY_BRECEIVER);
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system recreates the service after killing it and passes a null intent. The intent
		// is ignored here, so no null handling is needed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * loading library..
	 **/
	public int init_lib() {
		int r = 0;
		Log.i(TAG, "Loading module..." );
		ispresent = true;
		// The library must be loaded before anything touches fenvovanUAJNI. Its static
		// initializer and the MyCallback constructor both call native methods.
		System.loadLibrary(SettingsPreferenceActivity.LIB_NAME);
		// The callback is registered before stackStart so that events raised during start reach
		// it.
		if (callback == null)
			callback = new MyCallback(this);
		//register Callback
		fenvovanUA.setCallbackObject(callback);
		//start module
		Log.i(TAG, "Starting module.." );
		//call init method
		r = fenvovanUA.stackStart(IStatusCommand.engineName, 1);
		if (r != 0) {
			Log.i(TAG, "Failed starting telnet" );
		}

		return r;
	}

	private static class MyCallback extends StackAppCallback {
		SipEngineService sipEngineService;
		public MyCallback(SipEngineService sipEngineService) {
			Log.e("MyCallBack", "call back started");
			this.sipEngineService = sipEngineService;

		}

		@Override
		public void onStarted(String msg) {
			Log.i("PJLOG", msg);
			Log.e("onStarted", msg);
		}

		@Override
		public void stackLogging(int level, String data) {
			Log.i("PJLOG", data);
		}

		@Override
		public void onCallCallback(int call_state, int status, String data) {
			Log.i("onCallCallback", call_state+ "--------------->" + status +"--------->"+ data);
			sipEngineService.statusChange(call_state, status, data, "CALL");
			super.onCallCallback(call_state, status, data);
		}

		@Override
		public void onRegCallback(int status, int isExpire, String data) {
			// 200 is the SIP OK code. Any other code shows the stack's own text as the status.
			if (status == IStatusCommand.REGISTER_SUCCESS) {
				SettingsPreferenceActivity.STATUS_RETURN = "Registered";
			} else{
				SettingsPreferenceActivity.STATUS_RETURN = data;
			}
			Log.i("onRegCallback",status +"------"+ isExpire +"--->"+ SettingsPreferenceActivity.STATUS_RETURN );
			// For registration events, isExpire goes into the callStatus extra and "REG" into
			// from.
			sipEngineService.statusChange(isExpire, status, data, "REG");
			super.onRegCallback(status, isExpire, data);
		}

		@Override
		public void onStopped(int restart) {
			Log.e("onStopped", restart+"");
		}
	}

	/**
	 * Extras are callStatus, statusCode, data and from ("CALL" or "REG"). This relies on onCreate
	 * having built mainBReceiver.
	 */
	public void statusChange(int callStatus, int statusCode, String data, String from) {
		mainBReceiver.putExtra("callStatus", callStatus);
		mainBReceiver.putExtra("statusCode", statusCode);
		mainBReceiver.putExtra("data", data);
		mainBReceiver.putExtra("from", from);
		sendBroadcast(mainBReceiver);
	}
	/**
	 * register the user
	 * @param context Current context, use to get user details
	 */
	public void register(Context context) {
		UserProfile userProfile = SettingsPreferenceActivity.getUserProfile(context);
		String host1 = userProfile.getHost();
		// 5060 is the default SIP port, so it is left out. For example, host h with port 5080
		// gives "h:5080", while port 5060 gives just "h".
		if (userProfile.getPort() != 5060) {
			host1 += ":" + userProfile.getPort();
		}
		fenvovanUA
				.registerAccount(
						userProfile.getUserName(),
						userProfile.getPassword(),
						host1,
						userProfile.getOutBound() + ":"
								+ userProfile.getOutBoundPort(),
						userProfile.getOpCode());
		Log.e("Registered..", "Registered...");
	}

	/**
	 * make new Sip call
	 * @param numberStr number to call
	 * @param context Current context, use to get user details
	 */
	public void makeCall(String numberStr, Context context) {
		Log.e("make call", "make call");
		UserProfile userProfile = SettingsPreferenceActivity.getUserProfile(context);
		String host1 = userProfile.getHost();
		if (userProfile.getPort() != 5060) {
			host1 += ":" + userProfile.getPort();
		}
		// For example, number 123, host h and port 5060 give "sip:123@h".
		fenvovanUA.makeCall("sip:" +numberStr+ "@" + host1, userProfile.getOpCode());
	}

	public void hangup() {
		fenvovanUA.hangupCall();
	}

	public void unRegister() {
		fenvovanUA.unRegisterAccount();
	}

	public void unMute() {
		fenvovanUA.mute(false);
	}

	public void mute() {
		fenvovanUA.mute(true);
	}

	public int isActiveCall(){
		return fenvovanUA.is_active_call();
	}

	public void destroyService() {
		fenvovanUA.stackDestroy();
	}
}
