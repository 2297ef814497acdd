package com.garvofen.common.facebook.android;

/**
 * Interface for listening to login to Facebook event.
 */
public interface SessionEvents$AuthListener {
  /**
   * Called by SessionEvents.notifyAuthSucceed for each registered listener.
   */
  public void onAuthSucceed();

  public void onAuthFail(String error);
}
