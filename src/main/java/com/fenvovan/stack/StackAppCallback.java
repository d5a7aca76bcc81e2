/*
 * Holds a pointer to a native callback object in swigCPtr, with swigCMemOwn recording whether this
 * Java object must free it. The no-argument constructor creates the native object and connects it
 * as a director, so native events reach Java overrides such as those in a subclass. Each callback
 * method on the base class itself calls the native implementation; on a subclass, it calls the
 * explicit base-class native version, so a subclass calling super reaches native defaults without
 * re-entering Java.
 */
package com.fenvovan.stack;

/*
 * Base Callback class for controlling Responses
 *
 */

public class StackAppCallback {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected StackAppCallback(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(StackAppCallback obj) {
    // A null callback maps to pointer 0, which setCallbackObject then passes to native code.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    // Clearing swigCMemOwn before freeing and zeroing swigCPtr afterwards turn later calls, such
    // as from finalize, into no-ops, so the native object is freed at most once.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        fenvovanUAJNI.delete_StackAppCallback(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    // Dropping ownership first makes delete only zero the pointer, leaving the native object
    // alive.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    fenvovanUAJNI.StackAppCallback_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    fenvovanUAJNI.StackAppCallback_change_ownership(this, swigCPtr, true);
  }

  public void onStarted(String msg) {
    // The exact-class check picks the native route: direct for the base class, explicit for
    // subclasses.
    if (getClass() == StackAppCallback.class) fenvovanUAJNI.StackAppCallback_onStarted(swigCPtr, this, msg);
    else fenvovanUAJNI.StackAppCallback_onStartedSwigExplicitStackAppCallback(swigCPtr, this, msg);
  }

  public void onStopped(int restart) {
    if (getClass() == StackAppCallback.class) fenvovanUAJNI.StackAppCallback_onStopped(swigCPtr, this, restart);
    else fenvovanUAJNI.StackAppCallback_onStoppedSwigExplicitStackAppCallback(swigCPtr, this, restart);
  }

  public void onRegCallback(int status, int isExpire, String data) {
    if (getClass() == StackAppCallback.class) fenvovanUAJNI.StackAppCallback_onRegCallback(swigCPtr, this, status, isExpire, data);
    else fenvovanUAJNI.StackAppCallback_onRegCallbackSwigExplicitStackAppCallback(swigCPtr, this, status, isExpire, data);
  }

  public void onCallCallback(int call_state, int status, String data) {
    if (getClass() == StackAppCallback.class) fenvovanUAJNI.StackAppCallback_onCallCallback(swigCPtr, this, call_state, status, data);
    else fenvovanUAJNI.StackAppCallback_onCallCallbackSwigExplicitStackAppCallback(swigCPtr, this, call_state, status, data);
  }

  public void stackLogging(int level, String data) {
    if (getClass() == StackAppCallback.class) fenvovanUAJNI.StackAppCallback_stackLogging(swigCPtr, this, level, data);
    else fenvovanUAJNI.StackAppCallback_stackLoggingSwigExplicitStackAppCallback(swigCPtr, this, level, data);
  }

  public StackAppCallback() {
    // The native object must exist before director_connect, which receives its pointer and
    // ownership flag.
    this(fenvovanUAJNI.new_StackAppCallback(), true);
    fenvovanUAJNI.StackAppCallback_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

}
