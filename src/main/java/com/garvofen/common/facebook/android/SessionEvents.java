package com.garvofen.common.facebook.android;

import java.util.LinkedList;

/***************************************************************************
 * A simple static helper for storing persistent auth Events.
 ***************************************************************************
 */
public class SessionEvents {
  /**
   * Static lists live for the whole process and listeners are never removed here; one added twice
   * is notified twice.
   */
  private static LinkedList<SessionEvents$AuthListener>   authListeners   = new LinkedList<SessionEvents$AuthListener>();
  private static LinkedList<SessionEvents$LogoutListener> logoutListeners = new LinkedList<SessionEvents$LogoutListener>();

  /**
   * Associate the AuthListener with the Session.
   * 
   * @param listener
   *          the AuthListener
   */
  public static void addAuthListener(SessionEvents$AuthListener listener) {
    authListeners.add(listener);
  }

  /**
   * Associate the LogoutListener with the Session.
   * 
   * @param listener
   *          the LogoutListener
   */
  public static void addLogoutListener(SessionEvents$LogoutListener listener) {
    logoutListeners.add(listener);
  }

  /**
   * Report to the listeners on login success.
   */
  public static void notifyAuthSucceed() {
    // Listeners run in the order added, on the calling thread; adding a listener during this loop
    // makes the LinkedList iterator throw ConcurrentModificationException.
    for (SessionEvents$AuthListener l : authListeners) {
      l.onAuthSucceed();
    }
  }

  /**
   * Report to the listeners on login failure.
   * 
   * @param error
   *          error message
   */
  public static void notifyAuthFail(String error) {
    for (SessionEvents$AuthListener l : authListeners) {
      l.onAuthFail(error);
    }
  }

  /**
   * Report to the listeners of logout begin.
   */
  public static void notifyLogoutBegin() {
    for (SessionEvents$LogoutListener l : logoutListeners) {
      l.onLogoutBegin();
    }
  }

  /**
   * Report to the listeners of logout finish.
   */
  public static void notifyLogoutFinish() {
    for (SessionEvents$LogoutListener l : logoutListeners) {
      l.onLogoutFinish();
    }
  }
}
