/*
 * Callbacks SwipeHandler invokes directly for connect, disconnect, start, stop, raw data, parsed
 * replies and chip-card insert or remove.
 */
package com.symevan;

public interface SwipeListener {
  void onDisconnected(SwipeEvent event);

  void onConnected(SwipeEvent event);

  void onStarted(SwipeEvent event);

  void onStopped(SwipeEvent event);

  void onReadData(SwipeEvent event);

  void onParseData(SwipeEvent event);

  void onICDetected(SwipeEvent event);
}
