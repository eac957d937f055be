package com.symevan;

/**
 * Called synchronously by SwipeHandler. IC insertion and removal arrive through onICDetected, not
 * onParseData.
 */
public abstract interface SwipeListener {
  public abstract void onDisconnected(SwipeEvent event);

  public abstract void onConnected(SwipeEvent event);

  public abstract void onStarted(SwipeEvent event);

  public abstract void onStopped(SwipeEvent event);

  public abstract void onReadData(SwipeEvent event);

  public abstract void onParseData(SwipeEvent event);

  public abstract void onICDetected(SwipeEvent event);
}
