/*
 * Collects the integer status and event codes and the display strings that the SIP and media code
 * compare against by name. Several values match standard SIP response codes, such as 200, 404,
 * 408, 487 and 503; the rest are application-defined.
 */
package com.selsafen.sip.media;

public interface IStatusCommand {

	public static final int Invite = 0;

	public static final int Timeout = 2006;

	public static final int Cancel = 2005;

	public static final int CallBye = 2004;

	public static final int CallRefused = 2007;

	/**
	 * CallClosed and callEnd share 487, so both cannot be case labels in one switch, and a check
	 * for either one also matches the other.
	 */
	public static final int CallClosed = 487;

	public static final int CallAccepted = 202;

	public static final int CallRinging = 2009;

	public static final int TimerReInitilize = 2013;

	public static final int NotifyMsg = 2014;

	public static final int MsgBody = 2015;

	public static final int CallIncoming = 2011;

	public static final int CallProgress = 2012;

	public static final int REGISTER_SUCCESS = 200;

	public static final int REGISTER_FAIL = 1001;

	public static final int TransTimeout = 408;

	public static final int NOTFOUND = 404;

	public static final int serverError = 500;

	public static final int TransSuccessResponse = 6002;

	public static final int TransProvisionalResponse = 6001;

	public static final int TransFailureResponse = 6003;

	/**
	 * Ordinals follow the listed order, from PJSIP_INV_STATE_NULL at 0 to PJSIP_INV_STATE_ENDED at
	 * 7.
	 */
	public enum CALL_STATUS {
		PJSIP_INV_STATE_NULL, PJSIP_INV_STATE_CALLING, PJSIP_INV_STATE_INCOMING, PJSIP_INV_STATE_EARLY, PJSIP_INV_STATE_CONNECTING, PJSIP_INV_STATE_CONFIRMED, PJSIP_INV_STATE_DISCONNECTED, PJSIP_INV_STATE_ENDED
	}

	public static final int SERVICE_UNAVAILABLE = 503;

	public static final int FORBIDDEN = 403;

	public static final int callStarted = 183;

	public static final int callEnd = 487;

	public static final int ReceivedMessage = 5001;

	public static final int opcodeExpired = 520;

	public static final int limitexceeded = 522;

	public static final int serverChanged = 521;

	/**
	 * These four values are distinct powers of two, each setting a different single bit.
	 */
	public static final int ofestication_minimum = 4;
	public static final int ofestication_disable = 1;
	public static final int ofestication_low = 2;
	public static final int ofestication_high = 8;
	public static final String engineName = "mars-android";
	public static final String msgTitle = "New Message Received";
	public static final String title = "Mars Dialer";
	public static final String msgTitles = "New Messages Received";

}
