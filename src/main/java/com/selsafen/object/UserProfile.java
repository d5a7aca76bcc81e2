/*
 * Holds one account's pin, password, SIP server and port, outbound proxy and port, and operator
 * code as final values, set once in the constructor and read through getters.
 */
package com.selsafen.object;

/**
 * The signed-in account and the SIP server it registers with, as read from the preferences by
 * SettingsPreferenceActivity.getUserProfile.
 */
public class UserProfile {

	private final String userName;
	private final String password;
	private final String host;
	private final int port;
	private final String outBound;
	private final int outBoundPort;
	private final String opCode;

	/**
	 * Arguments are stored as given, with no checks; the ports are plain ints, so any parsing or
	 * default has to happen before construction.
	 */
	public UserProfile(String userName, String password, String host, int port,
			String outBound, int outBoundPort, String opCode) {
		this.userName = userName;
		this.password = password;
		this.host = host;
		this.port = port;
		this.outBound = outBound;
		this.outBoundPort = outBoundPort;
		this.opCode = opCode;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getOutBound() {
		return outBound;
	}

	public int getOutBoundPort() {
		return outBoundPort;
	}

	public String getOpCode() {
		return opCode;
	}
}
