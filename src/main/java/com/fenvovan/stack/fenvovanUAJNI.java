/*
 * Declares every native entry point behind the stack wrapper and the callback class, so the shared
 * library must be loaded before this class is first used. Its static initializer calls
 * swig_module_init once, when the class loads. Calls also run the other way: native code invokes
 * the SwigDirector methods with the registered Java callback, and they dispatch through normal
 * virtual calls, so an override like MyCallback.onCallCallback runs and may call super, reaching
 * the matching explicit native.
 */
package com.fenvovan.stack;

public class fenvovanUAJNI {
  public final static native int stackStart(String jarg1, int jarg2);
  public final static native void stackDestroy();
  public final static native int stackRestart(String jarg1, int jarg2);
  public final static native int makeCall(String jarg1, String jarg2);
  public final static native int hangupCall();
  public final static native int is_active_call();
  public final static native int unRegisterAccount();
  public final static native void mute(boolean jarg1);
  public final static native int registerAccount(String jarg1, String jarg2, String jarg3, String jarg4, String jarg5);
  /**
   * The pointer and the object describe the same callback; a null object arrives with pointer 0.
   */
  public final static native void setCallbackObject(long jarg1, StackAppCallback jarg1_);
  /**
   * Returns the new native object's pointer, which the Java constructor stores as swigCPtr.
   */
  public final static native long new_StackAppCallback();
  public final static native void delete_StackAppCallback(long jarg1);
  /**
   * take_or_release true hands ownership to Java, false hands it back to native code.
   */
  public final static native void StackAppCallback_change_ownership(StackAppCallback obj, long cptr, boolean take_or_release);
  public final static native void StackAppCallback_director_connect(StackAppCallback obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void StackAppCallback_onStarted(long jarg1, StackAppCallback jarg1_, String jarg2);
  public final static native void StackAppCallback_onStopped(long jarg1, StackAppCallback jarg1_, int jarg2);
  public final static native void StackAppCallback_onRegCallback(long jarg1, StackAppCallback jarg1_, int jarg2, int jarg3, String jarg4);
  public final static native void StackAppCallback_onCallCallback(long jarg1, StackAppCallback jarg1_, int jarg2, int jarg3, String jarg4);
  public final static native void StackAppCallback_stackLogging(long jarg1, StackAppCallback jarg1_, int jarg2, String jarg3);
  /**
   * These explicit variants run the native base behaviour without dispatching back into Java,
   * avoiding endless recursion when a subclass calls super.
   */
  public final static native void StackAppCallback_onStartedSwigExplicitStackAppCallback(long jarg1, StackAppCallback jarg1_, String jarg2);
  public final static native void StackAppCallback_onStoppedSwigExplicitStackAppCallback(long jarg1, StackAppCallback jarg1_, int jarg2);
  public final static native void StackAppCallback_onRegCallbackSwigExplicitStackAppCallback(long jarg1, StackAppCallback jarg1_, int jarg2, int jarg3, String jarg4);
  public final static native void StackAppCallback_onCallCallbackSwigExplicitStackAppCallback(long jarg1, StackAppCallback jarg1_, int jarg2, int jarg3, String jarg4);
  public final static native void StackAppCallback_stackLoggingSwigExplicitStackAppCallback(long jarg1, StackAppCallback jarg1_, int jarg2, String jarg3);

  // Called from native code to dispatch into the Java callback object
  public static void SwigDirector_StackAppCallback_onStarted(StackAppCallback jself, String jarg2) {
    // Dispatch is virtual, so the subclass override runs rather than the base forwarding.
    jself.onStarted(jarg2);
  }
  public static void SwigDirector_StackAppCallback_onStopped(StackAppCallback jself, int jarg2) {
    jself.onStopped(jarg2);
  }
  public static void SwigDirector_StackAppCallback_onRegCallback(StackAppCallback jself, int jarg2, int jarg3, String jarg4) {
    jself.onRegCallback(jarg2, jarg3, jarg4);
  }
  public static void SwigDirector_StackAppCallback_onCallCallback(StackAppCallback jself, int jarg2, int jarg3, String jarg4) {
    jself.onCallCallback(jarg2, jarg3, jarg4);
  }
  public static void SwigDirector_StackAppCallback_stackLogging(StackAppCallback jself, int jarg2, String jarg3) {
    jself.stackLogging(jarg2, jarg3);
  }

  private final static native void swig_module_init();
  static {
    // Runs once, on class load, before any native method of this class is called.
    swig_module_init();
  }
}
