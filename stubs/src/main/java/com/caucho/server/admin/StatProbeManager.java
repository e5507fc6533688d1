// Stand-in for the host server's statistics probes.
package com.caucho.server.admin;

public class StatProbeManager
{
}
