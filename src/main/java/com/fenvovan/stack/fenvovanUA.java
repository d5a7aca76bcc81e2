package com.fenvovan.stack;

/**
 * Static wrapper over the native stack. The native library must already be loaded, as done in
 * init_lib.
 */
public class fenvovanUA {
  /**
   * Start the stack
   * @param useragent Useragent of the stackApp
   */
  public static int stackStart(String useragent, int ptime) {
    // The caller treats a nonzero result as a failed start.
    return fenvovanUAJNI.stackStart(useragent, ptime);
  }

  /**
   * Destroy the stack
   */
  public static void stackDestroy() {
    fenvovanUAJNI.stackDestroy();
  }

  /**
   * To restart the stack
   * @param useragent Useragent of the stackApp
   */
  public static int stackRestart(String useragent, int ptime) {
    return fenvovanUAJNI.stackRestart(useragent, ptime);
  }

  /**
   * To make an Sip call - Response in onCallCallback
   * @param pUri Full calling URL [eg: sip:number1@host]
   * @param opcode Operator Code
   */
  public static int makeCall(String pUri, String opcode) {
    // Returns at once. Progress arrives later through onCallCallback.
    return fenvovanUAJNI.makeCall(pUri, opcode);
  }

  /**
   * To Hang up all the calls and to cancel the calls which are not still answered
   */
  public static int hangupCall() {
    return fenvovanUAJNI.hangupCall();
  }

  public static int is_active_call() {
    return fenvovanUAJNI.is_active_call();
  }

  /**
   * To Unregister the Account
   */
  public static int unRegisterAccount() {
    return fenvovanUAJNI.unRegisterAccount();
  }

  public static void mute(boolean isMute) {
    fenvovanUAJNI.mute(isMute);
  }

  /**
   * To Register the Account - Response in onRegCallback
   * @param username Username of the account to register
   * @param password Password
   * @param domain Domain or IP where the sipServer is
   * @param proxy Outbound Proxy Server [IP : Port]
   * @param opcode Operator Code
   */
  public static int registerAccount(String username, String password, String domain, String proxy, String opcode) {
    // The result arrives later through onRegCallback. SipEngineService builds proxy as
    // "host:port".
    return fenvovanUAJNI.registerAccount(username, password, domain, proxy, opcode);
  }

  /**
   * To set the CallBack object on to the stackApp
   */
  public static void setCallbackObject(StackAppCallback callback_arg) {
    // Passes both the native pointer and the Java object. A null callback gives pointer 0.
    fenvovanUAJNI.setCallbackObject(StackAppCallback.getCPtr(callback_arg), callback_arg);
  }

}
