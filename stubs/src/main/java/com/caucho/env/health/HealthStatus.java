// Stand-in for the host server's health check states.
package com.caucho.env.health;

public enum HealthStatus
{
  OK,
  WARNING,
  UNKNOWN;
}
