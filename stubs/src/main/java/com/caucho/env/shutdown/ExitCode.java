// Stand-in for the host's exit codes: why a server shuts down.
package com.caucho.env.shutdown;

public enum ExitCode
{
  NETWORK;
}
