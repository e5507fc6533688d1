package com.caucho.server.repository;

import com.caucho.util.Alarm;
import com.caucho.util.AlarmListener;

/**
 * Background alarm to repository update checking.
 */
class RepositoryUpdateAlarm implements AlarmListener {
  /**
   * Both delays are in milliseconds: 5 seconds while polling fast, 2 minutes afterwards.
   */
  public static final long FAST_UPDATE_TIMEOUT = 5000L;
  public static final long UPDATE_TIMEOUT = 120000L;

  private ClusterRepository _repository;
  private int _updateCount;

  /**
   * Constructs a new client cluster repository listener.
   */
  RepositoryUpdateAlarm(ClusterRepository repository)
  {
    _repository = repository;
  }

  /**
   * Restarts the fast phase, so the next 25 checks run 5 seconds apart.
   */
  public void resetUpdateCount(Alarm alarm)
  {
    _updateCount = 0;

    alarm.queue(FAST_UPDATE_TIMEOUT);
  }

  /**
   * Called when the alarm expires
   */
  @Override
  public void handleAlarm(Alarm alarm)
  {
    // The reschedule sits in finally so a failing update check does not stop the polling.
    try {
      // Check for root updates
      _repository.checkForUpdate();
    } finally {
      // If we are still active, restart the timeout check.
      if (_repository.isActive()) {
        // Post-increment means counts 0 through 23 queue the fast delay. After about 25 checks,
        // roughly two minutes, polling drops to every 2 minutes until resetUpdateCount is called.
        if (_updateCount++ < 24) {
          alarm.queue(FAST_UPDATE_TIMEOUT);
        }
        else {
          alarm.queue(UPDATE_TIMEOUT);
        }
      }
    }
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + _repository + "]";
  }
}
