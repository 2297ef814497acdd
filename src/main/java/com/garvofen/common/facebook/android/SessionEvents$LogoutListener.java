package com.garvofen.common.facebook.android;

/**
 * Interface for listening to logout from Facebook event.
 */
public interface SessionEvents$LogoutListener {
  /**
   * SessionEvents calls begin and finish separately; nothing here enforces their order.
   */
  public void onLogoutBegin();

  public void onLogoutFinish();
}
