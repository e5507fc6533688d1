package com.caucho.server.repository;

/**
 * Told when a tree load is over.
 */
public interface LoadCallback {
  /**
   * Called once the load is over; isComplete is false when a file could not be had in time.
   */
  void onLoad(boolean isComplete);
}
