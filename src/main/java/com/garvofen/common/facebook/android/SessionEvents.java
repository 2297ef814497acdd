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
  private static LinkedList<AuthListener>   authListeners   = new LinkedList<AuthListener>();
  private static LinkedList<LogoutListener> logoutListeners = new LinkedList<LogoutListener>();

  /**
   * Associate the AuthListener with the Session.
   * 
   * @param listener
   *          the AuthListener
   */
  public static void addAuthListener(AuthListener listener) {
    authListeners.add(listener);
  }

  /**
   * Associate the LogoutListener with the Session.
   * 
   * @param listener
   *          the LogoutListener
   */
  public static void addLogoutListener(LogoutListener listener) {
    logoutListeners.add(listener);
  }

  /**
   * Report to the listeners on login success.
   */
  public static void notifyAuthSucceed() {
    // Listeners run in the order added, on the calling thread; adding a listener during this loop
    // makes the LinkedList iterator throw ConcurrentModificationException.
    for (AuthListener l : authListeners) {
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
    for (AuthListener l : authListeners) {
      l.onAuthFail(error);
    }
  }

  /**
   * Report to the listeners of logout begin.
   */
  public static void notifyLogoutBegin() {
    for (LogoutListener l : logoutListeners) {
      l.onLogoutBegin();
    }
  }

  /**
   * Report to the listeners of logout finish.
   */
  public static void notifyLogoutFinish() {
    for (LogoutListener l : logoutListeners) {
      l.onLogoutFinish();
    }
  }

  /**
   * Interface for listening to logout from Facebook event.
   */
  public interface LogoutListener {
    /**
     * SessionEvents calls begin and finish separately; nothing here enforces their order.
     */
    public void onLogoutBegin();

    public void onLogoutFinish();
  }

  /**
   * Interface for listening to login to Facebook event.
   */
  public interface AuthListener {
    /**
     * Called by SessionEvents.notifyAuthSucceed for each registered listener.
     */
    public void onAuthSucceed();

    public void onAuthFail(String error);
  }
}
